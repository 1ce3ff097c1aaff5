/*
 * Checks three storage paths. First, the transfer manager's sending buffer saved to sendBuf.buf
 * must not show its contents in plain, yet must decode with the buffer key into a serialized List.
 * Second, RequestStorage must write a list of HTTP requests and read it back with order, URL,
 * method, body length and the persistent flag kept. Third, the integration check must report
 * DISABLED for params that are not in debug mode.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSStorageTest {

    @Test
    public void packetBufferIsSavedEncryptedWithTheBufferKey() throws Exception {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        MRGSMap packet = new MRGSMap();
        packet.put("GET", new MRGSMap("action", "bufferProbe"));
        MRGSTransferManager.addToSendingBufferReadyObject(new MRGSMap("params", packet), false);
        // The synchronous save means the file is complete before it is read back below.
        MRGSTransferManager.saveSendingBufferSync();

        byte[] file = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
        // ISO-8859-1 maps each byte to one character, so the marker would appear if the buffer
        // were stored in plain.
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("bufferProbe"));
        // Decodes with the key that show_encript_string returns for ENCRIPT_BUFFER; the plain
        // bytes form a Java object stream.
        byte[] plain = MRGS.decode(file, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        List<?> saved = (List<?>) new ObjectInputStream(new ByteArrayInputStream(plain)).readObject();
        assertTrue(saved.toString().contains("bufferProbe"));
    }

    @Test
    public void restRequestQueueRoundTrip() {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        HttpRequest metrics = new HttpRequest.Builder().url("https://localhost/api/1/event/metrics/add/")
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, "[{\"metric\":1}]")).persistent(true).build();
        HttpRequest config = new HttpRequest.Builder().url("https://localhost/api/1/config").build();
        RequestStorage storage = new RequestStorage();
        storage.write(Arrays.asList(metrics, config));
        List<HttpRequest> read = storage.read();
        assertEquals(2, read.size());
        assertEquals(metrics.url(), read.get(0).url());
        assertEquals(metrics.method(), read.get(0).method());
        // The body "[{\"metric\":1}]" is 14 ASCII bytes, so the full body length survives the
        // round trip.
        assertEquals(14, read.get(0).body().contentLength());
        assertTrue(read.get(0).persistent());
        assertEquals(config.url(), read.get(1).url());
    }

    @Test
    public void integrationCheckIsDisabledOutsideDebugMode() {
        AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();
        MRGServiceParams params = MRGServiceParams.init("1", "secret", MRGSPlatform.ANDROID);
        // The params never enable debug mode; the callback runs before checkIntegration returns,
        // since its result is asserted right after.
        MRGSIntegrationCheck.getInstance().checkIntegration(params, new MRGSModulesManager(), result::set);
        assertEquals(MRGSIntegrationCheckResult.Status.DISABLED, result.get().getStatus());
    }
}
