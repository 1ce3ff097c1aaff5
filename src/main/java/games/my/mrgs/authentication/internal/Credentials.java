/*
 * Holds the outcome of one authentication step. The social id is fixed when the object is built,
 * while the user id, access token and user are filled in later through the setters, so any of them
 * may still be null when read. Nothing here is synchronised, so the code that fills an instance
 * should finish before passing it on.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

/**
 * The {@link MRGSCredentials} a sign-in, a refresh or a subscription builds.
 */
public final class Credentials implements MRGSCredentials {

    private final String socialId;
    /**
     * Stays null until setUserId is called, and getUserId returns it exactly as stored.
     */
    private String userId;
    private MRGSAccessToken accessToken;
    private MRGSUser user;

    public Credentials(@NonNull String socialId) {
        this.socialId = socialId;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    @NonNull
    @Override
    public String toString() {
        return "Credentials{socialId=" + socialId + ", userId=" + userId + ", accessToken=" + accessToken + ", user=" + user + '}';
    }
}
