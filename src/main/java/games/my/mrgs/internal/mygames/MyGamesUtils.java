/*
 * Reads the locally stored user id. load reads the user file from the auth directory, decodes it
 * with a fixed key and unmarshalls it as MyGamesUser, and retrieveUserId returns its userId.
 */
package games.my.mrgs.internal.mygames;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MyGamesUtils {

    /**
     * Computed once when the class loads, and its bytes are used as the decode key.
     */
    private static final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    /**
     * Returns null when the file is absent, when decoding or unmarshalling fails, or when any
     * Throwable escapes load.
     */
    @Nullable
    public static String retrieveUserId() {
        String result = null;
        try {
            MyGamesUser user = load();
            if (user != null) {
                result = user.userId;
            }
        } catch (Throwable ignore) {
        }
        return result;
    }

    /**
     * Each stage returns null on a missing result; exceptions other than those from unmarshalling
     * propagate to retrieveUserId, which catches them.
     */
    private static MyGamesUser load() {
        File file = new File(MRGSFileManager.getAuthPath());

        byte[] data = MRGSFileManager.readFile(new File(file, "mygames.user.dat"));
        if (data == null) {
            return null;
        }

        byte[] dencodedData = MRGS.decode(data, encryptString.getBytes(), false);
        if (dencodedData == null) {
            return null;
        }

        MyGamesUser result;
        try {
            result = MRGSParcelableUtil.unmarshall(dencodedData, MyGamesUser.CREATOR);
        } catch (Exception e) {
            return null;
        }
        return result;
    }
}
