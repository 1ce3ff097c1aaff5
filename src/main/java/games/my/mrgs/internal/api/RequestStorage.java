/*
 * Saves and restores the queue of persistent HTTP requests as one file named request_buf.buf in
 * the app's writable directory. write turns each request into JSON with ApiUtils.toJson, gathers
 * them in an array, encodes the array with MRGS.encode and overwrites the file. read runs the same
 * steps in reverse. Both use a key that encryptString derives from ENCRIPT_BUFFER. Both methods
 * are synchronized, so on one instance a read never interleaves with a write.
 */
package games.my.mrgs.internal.api;

import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSFileManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Storage for persistent request
 */
public class RequestStorage {
    // placeholder key
    public static final int[] ENCRIPT_BUFFER =
            {0x00, 0x00, 0x00, 0x00};


    /**
     * Returns an empty list when the file is missing, when decoding yields null, or when the text
     * is not a JSON array. An entry that fails ApiUtils.fromJson is logged and skipped, and the
     * others are kept.
     */
    public synchronized List<HttpRequest> read() {
        List<HttpRequest> requests = new ArrayList<>();
        String path = MRGSFileManager.getWritableAppPath() + "request_buf.buf";

        byte[] content = MRGSFileManager.readFile(path);
		if(content != null) {
            // The key must be derived exactly as in write, or the stored queue cannot be decoded.
            byte[] encodeBytes = MRGS.decode(content, this.encryptString(ENCRIPT_BUFFER).getBytes());
			if(encodeBytes != null) {
				try {
					String resultString = new String(encodeBytes, Charset.forName("utf-8"));
					JSONArray jsonArray = new JSONArray(resultString);
					for(int i = 0; i < jsonArray.length(); ++i){
						try {
						    HttpRequest httpRequest = ApiUtils.fromJson(jsonArray.getJSONObject(i));
							requests.add(httpRequest);
						} catch (Exception e) {
							Log.e("MRGService", e.getMessage(), e);
						}
					}
				} catch (Exception e) {
					Log.e("MRGService", e.getMessage(), e);
				}
			}
        }

        return requests;
    }

    /**
     * Replaces the whole file each time, so callers must pass the complete queue. Requests that
     * fail to serialize are logged and left out of the saved copy.
     */
    public synchronized void write(List<HttpRequest> requests) {
        JSONArray jsonArray = new JSONArray();
        for(HttpRequest httpRequest : requests){
            try {
                jsonArray.put(ApiUtils.toJson(httpRequest));
            } catch (Exception e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }

        String path = MRGSFileManager.getWritableAppPath() + "request_buf.buf";
        byte[] bytes = MRGS.encode(jsonArray.toString().getBytes(), this.encryptString(ENCRIPT_BUFFER).getBytes());
        MRGSFileManager.writeFile(bytes, path);
    }

    // builds the key string: each value XORed with its index plus 0x27
    private String encryptString(int[] bytes) {
        String outString = "";
        for (int i = 0; i < bytes.length; ++i) {
            outString = outString + (char) (bytes[i] ^ (i + 0x27));
        }
        return outString;
    }
}
