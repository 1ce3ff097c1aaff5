package games.my.mrgs.authentication;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Entry point for signing a user in, reading the session token and profile, and logging out. All
 * results are delivered through callbacks.
 */
public interface MRGSAuthentication  {

    /**
     * If user logged in or not.
     *
     * @return true if user logged in or false otherwise.
     */
    boolean isLoggedIn();

    /**
     * Asynchronously check the availability of current user session.
     */
    void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback);

    /**
     * Log out current user.
     */
    void logout();

    /**
     * Set a listener to the error responses related to the server side logout.
     *
     * @param logoutListener a logout callback.
     */
    void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener logoutListener);

    /**
     * Request user login.
     *
     * @param activity {@link  Activity} The activity for UI creation.
     * @param callback The login callback.
     */
    void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback);

    /**
     * Request user login.
     *
     * @param activity {@link  Activity} The activity for UI creation.
     * @param callback The login callback.
     */
    void login(@NonNull Activity activity, @Nullable List<String> scopes, @NonNull MRGSLoginCallback callback);

    /**
     * Request user login.
     *
     * @param callback The login callback.
     */
    @Deprecated
    void login(@NonNull MRGSLoginCallback callback);

    /**
     * Request user login.
     *
     * @param callback The login callback.
     */
    @Deprecated
    void login(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback);

    /**
     * Obtains user access token.
     */
    void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback);

    /**
     * Obtains current user information.
     */
    void getCurrentUser(@NonNull UserCallback callback);

    /**
     * Loads user avatar.
     *
     * @param user {@link  MRGSUser} the user to obtain avatar for.
     * @param callback {@link MRGSAvatarCallback}
     */
    void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback);

    /**
     * Loads user avatar.
     *
     * @param user {@link  MRGSUser} the user to obtain avatar for.
     * @param width avatar width.
     * @param height avatar height.
     * @param callback {@link MRGSAvatarCallback}
     */
    void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback);

    /**
     * Obtains name of the social network for current user.
     *
     * @return social network id.
     */
    @NonNull
    String getSocialId();

    /**
     * Receives logouts that were not started by logout(), for example when the server ends the
     * session.
     */
    interface OnExternalLogoutListener {

        /**
         * Called when a user is logged out in a background.
         */
        void onUserLogout(String socialId);
    }

    /**
     * Result of getCurrentUser. On each call exactly one of the two methods is expected to run.
     */
    interface UserCallback {

        void onSuccess(@NonNull MRGSUser user);

        void onError(@NonNull MRGSError error);
    }
}
