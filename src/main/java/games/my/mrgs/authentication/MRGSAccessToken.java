package games.my.mrgs.authentication;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONObject;

/**
 * A signed-in user's token: the access token, the refresh token (token secret) and its expiry in
 * unix seconds (0 or less: never expires).
 */
public interface MRGSAccessToken extends Parcelable {

    @NonNull
    String getSocialId();

    String getAccessToken();

    String getTokenSecret();

    /**
     * Compare against unix seconds, e.g. MRGS.timeUnix(). A value of 0 or less stays valid however
     * old it is.
     */
    long getExpirationDate();

    @NonNull
    List<String> getGrantedScopes();

    /**
     * Extra values the sign-in service sent with the token.
     */
    @NonNull
    JSONObject optionalParams();
}
