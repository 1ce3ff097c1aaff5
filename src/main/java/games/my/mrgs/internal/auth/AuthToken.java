/*
 * Represents an OAuth token plus the MRGS.elapsedRealtime value at which it was obtained. Its
 * validity window runs from that timestamp to the timestamp plus expires_in. One constructor
 * parses a fresh server reply and stamps the current time. The other restores the form written by
 * toJson, keeping the original timestamp.
 */
package games.my.mrgs.internal.auth;

import games.my.mrgs.MRGS;

import org.json.JSONObject;

final class AuthToken {

    public final String accessToken;
    public final String tokenType;
    public final String scope;
    public final int expireInSeconds;
    public final int accessTokenExpireSeconds;
    private final long timestamp;

    /**
     * Lenient parsing: missing fields become empty or 0, except access_token_expire, which is
     * required. With expires_in 0 the token is soon expired immediately.
     */
    public AuthToken(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.accessToken = jsonObject.optString("access_token");
            this.tokenType = jsonObject.optString("token_type");
            this.scope = jsonObject.optString("scope");
            this.expireInSeconds = jsonObject.optInt("expires_in");
            this.accessTokenExpireSeconds = jsonObject.getInt("access_token_expire");
            this.timestamp = MRGS.elapsedRealtime();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public AuthToken(JSONObject jsonObject) {
        try {
            this.accessToken = jsonObject.getString("access_token");
            this.tokenType = jsonObject.getString("token_type");
            this.scope = jsonObject.getString("scope");
            this.expireInSeconds = jsonObject.getInt("expires_in");
            this.accessTokenExpireSeconds = jsonObject.getInt("access_token_expire");
            // Restores the saved stamp so age keeps counting across restarts. Without one, the
            // restore time is used.
            this.timestamp = jsonObject.optLong("timestamp", MRGS.elapsedRealtime());
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    public boolean isAuthorized() {
        final long now = MRGS.elapsedRealtime();
        final long expires = timestamp + expireInSeconds;
        // A clock reading earlier than the timestamp counts as invalid. Example: timestamp 1000,
        // expires_in 3600 gives expires 4600, so it is authorized for now 1000 to 4600.
        return now >= timestamp && expires >= now;
    }

    public boolean isSoonExpired(long timeInSeconds) {
        final long now = MRGS.elapsedRealtime();
        final long expires = timestamp + expireInSeconds;
        // The same example with a margin of 300 returns true once now reaches 4300, or if now is
        // below 1000.
        return now < timestamp || expires <= now || (expires - now) <= timeInSeconds;
    }

    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("access_token", accessToken);
            jsonObject.put("token_type", tokenType);
            jsonObject.put("scope", scope);
            jsonObject.put("expires_in", expireInSeconds);
            jsonObject.put("access_token_expire", accessTokenExpireSeconds);
            jsonObject.put("timestamp", timestamp);
            return jsonObject;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows JSONException from the constructors and toJson without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // noinspection unchecked
        throw (T) t;
    }

}
