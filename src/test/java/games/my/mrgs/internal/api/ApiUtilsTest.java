package games.my.mrgs.internal.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.utils.MRGSPair;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ApiUtilsTest {

    @Test
    public void contentEncodingHeaderIsFoundAmongPairs() {
        assertTrue(ApiUtils.bodyHasUnknownEncoding(Arrays.asList(
                new MRGSPair<>("Content-Type", "text/plain"), new MRGSPair<>("Content-Encoding", "br"))));
        assertFalse(ApiUtils.bodyHasUnknownEncoding(Collections.singletonList(new MRGSPair<>("Content-Encoding", "gzip"))));
        assertFalse(ApiUtils.bodyHasUnknownEncoding(Collections.singletonList(new MRGSPair<>("Accept", "br"))));
    }
}
