package games.my.mrgs.authentication;

import androidx.annotation.Nullable;

/**
 * What a sign-in gives: the token and, when the service sent one, the user.
 */
public interface MRGSCredentials {

    String getSocialId();

    @Nullable
    String getUserId();

    MRGSAccessToken getAccessToken();

    @Nullable
    MRGSUser getUser();
}
