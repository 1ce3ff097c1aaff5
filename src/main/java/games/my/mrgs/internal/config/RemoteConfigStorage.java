/*
 * Persists the raw remote-config JSON to a fixed file in the app's writable directory. Writing
 * encodes the text with MRGS.encode and a key from MRGSDefine, then stores it as Base64. Reading
 * undoes both steps in reverse order and rebuilds the config through MRGSConfig.from. Both methods
 * lock this instance, so a read never sees a half-written file from the same storage object.
 */
package games.my.mrgs.internal.config;

import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import org.json.JSONObject;

final class RemoteConfigStorage {

    public void write(MRGSConfig config) {
        synchronized (this) {
            String json = config.getOriginalJson();
            byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes();


            // Encoding happens before Base64 here, the reverse of AuthStorage's order.
            byte[] crypted = MRGS.encode(json.getBytes(), key);
            String base64 = Base64.encodeToString(crypted, Base64.DEFAULT);

            MRGSFileManager.writeFile(base64.getBytes(), MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini");
        }
    }

    public MRGSConfig read() {
        synchronized (this) {
            byte[] data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini");
            // A missing file means nothing has been stored yet.
            if (data == null) {
                return null;
            }

            try {
                byte[] decoded = Base64.decode(data, Base64.DEFAULT);
                byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes();
                byte[] decrypted = MRGS.decode(decoded, key);
                String jsonData = new String(decrypted);
                return MRGSConfig.from(new JSONObject(jsonData));
            } catch (Exception e) {
                MRGSLog.error("MRGSRemoveConfigStorage failed: " + e);
                return null;
            }
        }
    }
}
