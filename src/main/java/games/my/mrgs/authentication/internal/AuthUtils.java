/*
 * Static helpers for the authentication module. They find MyGames parameters in overrides or JSON
 * config, test a token's expiry against MRGS.timeUnix, and copy user and token data into Bundles.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class AuthUtils {

    /**
     * Five minutes expressed in seconds, which is 300. isAlmostExpired uses it as its warning
     * window.
     */
    private static final long MIN_EXPIRED_TIME = TimeUnit.MINUTES.toSeconds(5);

    @Nullable
    /* package */ static MRGSMyGamesAuthParams findMyGamesParams(Map<?, ?> overrides, Map<?, ?> config) {
        // An override entry wins even when it maps to null, in which case the config is never
        // consulted.
        if (overrides.containsKey(MRGSMyGamesAuthParams.class)) {
            return (MRGSMyGamesAuthParams) overrides.get(MRGSMyGamesAuthParams.class);
        }

        JSONObject myGamesConfig = (JSONObject) config.get("MyGames");
        return parseMyGamesAuth(myGamesConfig);
    }

    @Nullable
    /* package */static MRGSMyGamesAuthParams parseMyGamesAuth(JSONObject myGamesConfig) {
        // Params are built only when the block exists and has enable set to true. Missing keys
        // fall back to optString and optBoolean defaults. A missing clientId therefore reaches
        // init as an empty string and is rejected by its precondition. A missing host is stored as
        // an empty string rather than null.
        if (myGamesConfig != null && myGamesConfig.optBoolean("enable", false)) {
            MRGSMyGamesAuthParams params = MRGSMyGamesAuthParams.init(myGamesConfig.optString("clientId"));
            params.setHost(myGamesConfig.optString("host"));
            params.setDevEnvironment(myGamesConfig.optBoolean("devEnvironmentEnabled", false));
            return params;
        }

        return null;
    }

    /**
     * Return whether the access token has expired or not.
     *
     * @param token access token
     * @return true, if the session has expired, false otherwise.
     */
    public static boolean isExpired(@NonNull MRGSAccessToken token) {
        // An expiration of 0 or below is treated as never expiring. Otherwise the token counts as
        // expired once the current time reaches that value.
        long expirationDate = token.getExpirationDate();
        return expirationDate > 0 && expirationDate <= MRGS.timeUnix();
    }

    public static boolean isAlmostExpired(@NonNull MRGSAccessToken token) {
        long expirationDate = token.getExpirationDate();
        // For example, a token expiring 200 seconds from now gives 200 <= 300, so the result is
        // true. At 600 seconds the result is false. A time already past also gives true, and 0 or
        // below gives false.
        return expirationDate > 0 && expirationDate - MRGS.timeUnix() <= MIN_EXPIRED_TIME;
    }

    public static Bundle toBundle(@NonNull String socialNetworkId, @NonNull MRGSUser user) {
        Bundle bundle = new Bundle();
        bundle.putString("social", socialNetworkId);
        bundle.putString("userId", user.getUserId());
        bundle.putString("name", user.getFullName());
        bundle.putString("nick", user.getNickName());
        bundle.putString("birthDate", user.getBirthDate());
        bundle.putString("gender", user.getGender());
        bundle.putString("avatarUrl", user.getAvatarUrl());
        return bundle;
    }

    /**
     * A null token yields an empty Bundle rather than null.
     */
    public static Bundle toBundle(@Nullable MRGSAccessToken token) {
        Bundle bundle = new Bundle();
        if (token != null) {
            bundle.putString("accessToken", token.getAccessToken());
            bundle.putString("tokenSecret", token.getTokenSecret());
            bundle.putLong("expirationDate", token.getExpirationDate());
        }
        return bundle;
    }

}
