/*
 * Defines how callers obtain, check, read and discard an OAuth access token, used by the header
 * interceptor.
 */
package games.my.mrgs.internal.auth;

public interface AuthCenter {

    AuthToken authorize();

    boolean isAuthorized();

    boolean isSoonExpired();

    String getAccessToken();

    void reset();
}
