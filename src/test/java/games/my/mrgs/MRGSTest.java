/*
 * Checks small MRGS helpers: keyed encode/decode, md5 text, HTTP form encoding of nested maps,
 * archive round trips, platform lookup by name, the Optional type, and service params surviving a
 * JSON round trip.
 */
package games.my.mrgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.utils.optional.Optional;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSTest {

    @Test
    public void encodeDecodeRoundTripAndWrongKey() {
        byte[] data = "{\"userId\":\"u1\"}".getBytes(StandardCharsets.UTF_8);
        byte[] key = "key-one".getBytes(StandardCharsets.UTF_8);
        byte[] encoded = MRGS.encode(data, key);
        // The tail of the encoded bytes is not the plain data, so the data is not simply appended.
        assertFalse(Arrays.equals(data, Arrays.copyOfRange(encoded, encoded.length - data.length, encoded.length)));
        assertArrayEquals(data, MRGS.decode(encoded, key));
        // A wrong key, or input too short to decode, gives null when the third argument is false.
        assertNull(MRGS.decode(encoded, "key-two".getBytes(StandardCharsets.UTF_8), false));
        assertNull(MRGS.decode(new byte[3], key, false));
    }

    @Test
    public void md5IsLowerCaseHex() {
        // The md5 result is 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MRGS.md5("abc"));
    }

    @Test
    public void formatForHttpEncodesValuesAndNestsMaps() {
        MRGSMap map = new MRGSMap("action", "user login");
        // Spaces become "+". The nested key becomes application[version] with its brackets
        // percent-encoded, "&" in a value becomes %26, and a null map gives an empty string.
        assertEquals("action=user+login", MRGS.formatForHTTP(map, null));
        MRGSMap nested = new MRGSMap("application", new MRGSMap("version", "1.0&2"));
        assertEquals("application%5Bversion%5D=1.0%262", MRGS.formatForHTTP(nested, null));
        assertEquals("", MRGS.formatForHTTP(null, null));
    }

    @Test
    public void archiveRoundTrip() {
        MRGSMap map = new MRGSMap("userId", "u1");
        map.put("loginTime", 5);
        // A map archived and then unarchived is equal to the original. Bytes that are not an
        // archive, or null, give null.
        byte[] bytes = MRGSArchive.archiveWithObject(map).encodeObject();
        assertEquals(map, MRGSArchive.unarchiveObjectWithData(bytes));
        assertNull(MRGSArchive.unarchiveObjectWithData(new byte[]{1, 2, 3}));
        assertNull(MRGSArchive.unarchiveObjectWithData(null));
    }

    @Test
    public void platformFromName() {
        // A lowercase name finds its platform; an unknown name throws IllegalArgumentException.
        assertEquals(MRGSPlatform.HUAWEI, MRGSPlatform.from("huawei"));
        assertThrows(IllegalArgumentException.class, () -> MRGSPlatform.from("symbian"));
    }

    @Test
    public void optionalAsCallersUseIt() {
        Optional<String> empty = Optional.ofNullable(null);
        assertEquals("", empty.orElse(""));
        // Mapping an empty Optional stays empty, and `ifPresent` on it runs nothing, so only "u1"
        // is appended.
        assertEquals(Optional.empty(), empty.map(String::length));
        assertEquals(Integer.valueOf(2), Optional.of("u1").map(String::length).get());
        StringBuilder seen = new StringBuilder();
        Optional.of("u1").ifPresent(seen::append);
        empty.ifPresent(seen::append);
        assertEquals("u1", seen.toString());
    }

    @Test
    public void paramsComeBackWholeFromTheirJson() throws Exception {
        MRGServiceParams params = MRGServiceParams.init("1234", "test-secret", MRGSPlatform.ANDROID);
        params.setUserAnonymizationEnabled(true);
        params.setDeferredPushStart(true);
        params.setClearNotificationTrayEnabled(false);
        params.setBillingVersionAtFirstRun(2);
        // Each flag set above, including one set to false, and the billing version come back
        // through `toJson` and `from`.
        MRGServiceParams back = MRGServiceParams.from(params.toJson());
        assertTrue(back.isUserAnonymizationEnabled());
        assertTrue(back.isDeferredPushStart());
        assertFalse(back.isClearNotificationTrayEnabled());
        assertEquals(2, back.getBillingVersionAtFirstRun());
    }
}
