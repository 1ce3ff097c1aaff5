/*
 * Persists the OAuth token in the app's writable directory. To write, it turns the token's JSON
 * into Base64, then runs MRGS.encode with a key from MRGSDefine. Reading reverses these steps.
 * Every failure is logged and turned into null or a skipped write, so callers never see storage
 * exceptions.
 */
package games.my.mrgs.internal.auth;

import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;

import org.json.JSONObject;

final class AuthStorage {

    private String getFilePath() {
        return MRGSFileManager.getWritableAppPath() + "oauth_token.dat";
    }

    public void write(AuthToken token) {
        try {
            String json = token.toJson().toString();

            // The key is derived the same way in read; both must match or decoding fails.
            byte[] bytes = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes();
            String path = getFilePath();

            MRGSFileManager.writeFile(MRGS.encode(Base64.encode(json.getBytes(), Base64.DEFAULT), bytes), path);
        } catch (Exception ex) {
            MRGSLog.error("API couldn't save oauth token, cause: ", ex);
        }
    }

    public AuthToken read() {
        try {
            byte[] bytes = MRGSFileManager.readFile(getFilePath());
            // A missing file yields null, which AuthCenterImpl treats as nothing stored.
            if (bytes == null) {
                return null;
            }

            String key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER);
            byte[] decoded = MRGS.decode(bytes, key.getBytes());
            if (decoded == null) {
                return null;
            }

            String json = new String(Base64.decode(decoded, Base64.DEFAULT));
            // The strict JSONObject constructor requires every field, so a partial file is
            // rejected and logged.
            return new AuthToken(new JSONObject(json));
        } catch (Exception ex) {
            MRGSLog.error("API couldn't restore oauth token, cause: ", ex);

            return null;
        }
    }

    public void clear() {
        MRGSFileManager.deleteFileSilently(new File(getFilePath()));
    }

}
