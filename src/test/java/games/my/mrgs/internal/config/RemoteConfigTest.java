/*
 * Tests the remote config path: a config reply is parsed, kept as the latest config, saved
 * encrypted to mrgs.remote_config.ini and read back by a new storage. A reply without a response,
 * or with an empty one, leaves the latest config unchanged, and a file the storage did not write
 * reads as null.
 */
package games.my.mrgs.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.utils.MRGSFileManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void aServerReplyIsParsedStoredEncryptedAndRestored() {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        RemoteConfigImpl config = new RemoteConfigImpl();
        // The second argument is null, and the reply's response object becomes the config.
        config.uploadFinished("{\"action\":\"config\",\"response\":{\"bundleId\":\"com.game\",\"billingVersion\":2}}", null);
        MRGSConfig latest = config.getLatestConfig();
        assertTrue(latest.getOriginalJson().contains("\"bundleId\":\"com.game\""));

        byte[] file = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini");
        // The bundle id must not appear in the raw file bytes, so the JSON is not stored in plain.
        assertTrue(!new String(file, StandardCharsets.UTF_8).contains("com.game"));
        assertEquals(latest.getOriginalJson(), new RemoteConfigStorage().read().getOriginalJson());

        config.uploadFinished("{\"action\":\"config\"}", null);
        config.uploadFinished("{\"action\":\"config\",\"response\":{}}", null);
        // assertSame shows that both later replies were ignored and the same instance is kept.
        assertSame(latest, config.getLatestConfig());
    }

    @Test
    public void aDamagedFileRestoresNothing() {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        // Overwrites the config file with bytes the storage did not produce.
        MRGSFileManager.writeFile("bm90IGEgY29uZmln".getBytes(StandardCharsets.UTF_8), MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini");
        // read returns null for such a file rather than throwing.
        assertNull(new RemoteConfigStorage().read());
    }
}
