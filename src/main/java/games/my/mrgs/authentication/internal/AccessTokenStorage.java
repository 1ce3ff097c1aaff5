/*
 * Stores one access token in a file under the auth path and reads it back. save writes the token
 * as JSON, Base64-encodes it without line breaks, and passes the bytes through MRGS.encode with
 * the key string. The private load undoes these steps in reverse order. readToken tries that JSON
 * format first. If the JSON format yields nothing, it reads the same file in an older parcel
 * layout and uses the caller's social id, because that layout stores none. clear deletes the file,
 * so every later read returns null until the next save.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccessTokenStorage {

    /**
     * Key string whose bytes go to both MRGS.encode and MRGS.decode. save and both load methods
     * must use the same value for a saved file to be read back.
     */
    private final String encryptString;
    private final String fileName;

    /**
     * Both factories use the same file name, so they read and write the same file. They differ
     * only in where the key string comes from.
     */
    public static AccessTokenStorage createMyGamesStorage(String encryptString) {
        return new AccessTokenStorage(encryptString, "mygames.dat");
    }

    public static AccessTokenStorage createMyGamesStorageDefault() {
        String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        return new AccessTokenStorage(encryptString, "mygames.dat");
    }

    private AccessTokenStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    /**
     * The auth path is looked up on every call rather than cached.
     */
    private File getTokenFile() {
        File directory = new File(MRGSFileManager.getAuthPath());
        return new File(directory, fileName);
    }

    /**
     * Any failure while building or writing the token is logged and swallowed, so the caller gets
     * no signal that nothing was stored.
     */
    public void save(MRGSAccessToken accessToken) {
        try {
            JSONArray grantedScopes = new JSONArray();
            for (String scope : accessToken.getGrantedScopes()) {
                grantedScopes.put(scope);
            }

            JSONObject json = new JSONObject();
            json.put("social_id", accessToken.getSocialId());
            json.put("access_token",accessToken.getAccessToken());
            json.put("refresh_token" ,accessToken.getTokenSecret());
            json.put("expired_time" ,accessToken.getExpirationDate());
            json.put("granted_scopes" ,grantedScopes);
            json.put("optional_params" ,accessToken.optionalParams());

            // Base64 comes first and MRGS.encode second. load reverses this as MRGS.decode then
            // Base64.decode, so the two orders must stay mirrored.
            byte[] data = Base64.encode(json.toString().getBytes(), Base64.NO_WRAP);
            data = MRGS.encode(data, encryptString.getBytes());
            MRGSFileManager.writeFile(data, getTokenFile());
        } catch (Exception e) {
            MRGSLog.error("TokenStorage couldn't save token to storage, cause: " + e);
        }
    }

    /**
     * Returns null only when neither the JSON format nor the old parcel format can be read, for
     * example when the file is absent.
     */
    public MRGSAccessToken readToken(String socialId) {
        MRGSAccessToken token = load();
        if (token != null) {
            return token;
        }

        return load(socialId);
    }

    private MRGSAccessToken load() {
        byte[] data = MRGSFileManager.readFile(getTokenFile());
        if (data == null) {
            return null;
        }

        data = MRGS.decode(data, encryptString.getBytes(), false);
        if (data == null) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }

        // Base64.decode throws on bad input, such as a file in the old parcel format, which the
        // caller then reads.
        String json;
        try {
            json = new String(Base64.decode(data, Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (MRGSStringUtils.isEmpty(json)) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }

        try {
            // access_token is read with getString, so a missing value throws and the whole token
            // is dropped. The other fields fall back to opt defaults, so a missing expired_time
            // gives 0 and a missing social_id gives an empty string.
            JSONObject tokenJson = new JSONObject(json);

            ArrayList<String> grantedScopes = new ArrayList<>();
            JSONArray scopes = tokenJson.optJSONArray("granted_scopes");
            // Empty or missing scope entries are skipped, so a stored array of "a" and "" restores
            // as just "a".
            if (scopes != null && scopes.length() > 0) {
                for (int i = 0; i < scopes.length(); i++) {
                    if (MRGSStringUtils.isNotEmpty(scopes.optString(i))) {
                        grantedScopes.add(scopes.optString(i));
                    }
                }
            }

            Map<String, Object> optionalParams = null;
            JSONObject params = tokenJson.optJSONObject("optional_params");
            // An absent or empty optional_params object leaves the map null rather than empty.
            if (params != null && params.length() > 0) {
                optionalParams = MRGSJson.toHashMap(params);
            }

            return AuthToken.builder(tokenJson.optString("social_id"))
                .withAccessToken(tokenJson.getString("access_token"))
                .withTokenSecret(tokenJson.optString("refresh_token"))
                .withExpirationDate(tokenJson.optLong("expired_time"))
                .withGrantedScopes(grantedScopes)
                .withOptionalParams(optionalParams)
                .build();
        } catch (Exception e) {
            // Any parse failure ends in null, which makes readToken fall through to the old-format
            // reader.
            MRGSLog.error("TokenStorage couldn't restore token from storage, cause: " + e);
        }

        return null;
    }

    /* Reads a token stored in the old format, as an encoded parcel */
    public MRGSAccessToken load(String socialId) {
        byte[] data = MRGSFileManager.readFile(getTokenFile());
        if (data == null) {
            return null;
        }

        // This is the same decode step as the JSON path, but the bytes are unmarshalled directly
        // as a parcel, with no Base64 layer.
        byte[] decodedData = MRGS.decode(data, encryptString.getBytes(), false);
        if (decodedData == null) {
            MRGSLog.error("TokenStorage can not decode old token.");
            return null;
        }

        try {
            // TokenData's constructor consumes fields in the stored order: two strings, a long, an
            // int, then a string list.
            TokenData tokenData = MRGSParcelableUtil.unmarshall(decodedData, TokenData.CREATOR);
            // The old layout carries no social id or optional params, so the caller's id is used
            // and optional params are left unset.
            return AuthToken.builder(socialId)
                .withAccessToken(tokenData.accessToken)
                .withTokenSecret(tokenData.tokenSecret)
                .withExpirationDate(tokenData.expirationDate)
                .withGrantedScopes(tokenData.grantedScopes)
                .build();
        } catch (Exception ex) {
            MRGSLog.error(ex);
            return null;
        }
    }

    /**
     * The result of delete is ignored, so clearing when no file exists does nothing.
     */
    public void clear() {
        File tokenFile = getTokenFile();
        //noinspection ResultOfMethodCallIgnored
        tokenFile.delete();
    }

    /**
     * Read-side view of the old parcel layout. Only CREATOR and the Parcel constructor are used to
     * restore it.
     */
    private static final class TokenData implements Parcelable {

        public static final Creator<TokenData> CREATOR = new Creator<TokenData>() {
            @Override
            public TokenData createFromParcel(Parcel source) {
                return new TokenData(source);
            }

            @Override
            public TokenData[] newArray(int size) {
                return new TokenData[size];
            }
        };

        private final String accessToken;

        private final String tokenSecret;

        private final long expirationDate;

        private final ArrayList<String> grantedScopes;

        private TokenData(Parcel parcel) {
            this.accessToken = parcel.readString();
            this.tokenSecret = parcel.readString();
            this.expirationDate = parcel.readLong();
            // skipped int value preceding the scopes list
            parcel.readInt();
            this.grantedScopes = parcel.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {}
    }

}
