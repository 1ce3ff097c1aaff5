/*
 * Unit tests for request helpers. One checks that an unknown Content-Encoding is found among
 * header pairs; another checks that replacing the project id in a URL keeps percent escapes and
 * bare query keys, and that converting the request to a map splits its query into GET values.
 */
package games.my.mrgs.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.utils.TransferUtils;
import games.my.mrgs.utils.MRGSPair;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ApiUtilsTest {

    @Test
    public void contentEncodingHeaderIsFoundAmongPairs() {
        // br under Content-Encoding counts as unknown; gzip does not, and br under any other
        // header is ignored.
        assertTrue(ApiUtils.bodyHasUnknownEncoding(Arrays.asList(
                new MRGSPair<>("Content-Type", "text/plain"), new MRGSPair<>("Content-Encoding", "br"))));
        assertFalse(ApiUtils.bodyHasUnknownEncoding(Collections.singletonList(new MRGSPair<>("Content-Encoding", "gzip"))));
        assertFalse(ApiUtils.bodyHasUnknownEncoding(Collections.singletonList(new MRGSPair<>("Accept", "br"))));
    }

    @Test
    public void requestUrlsKeepTheirEscapesAndBareQueryKeys() {
        HttpRequest request = new HttpRequest.Builder().url("https://host/v1/12/a%20b?q=x%26y&flag&r=").build();
        // The path segment 12 becomes 7 and a slash is added before the query, while %20 and %26
        // stay encoded.
        assertEquals("https://host/v1/7/a%20b/?q=x%26y&flag&r=", ApiUtils.replaceProjectId("7", request).url().toString());
        MRGSMap get = (MRGSMap) ((MRGSMap) TransferUtils.toMRGSMap(request).get("params")).get("GET");
        assertEquals("x%26y", get.get("q"));
        // A key with no '=' maps to an empty string, and the escaped & stays inside q's value
        // instead of splitting it.
        assertEquals("", get.get("flag"));
    }
}
