/*
 * Adds a Bearer Authorization header to each outgoing request. Before proceeding it refreshes the
 * token through AuthCenter whenever the token is missing, expired or within its expiry margin. A
 * 405 reply discards the token, so the next request authorizes again.
 */
package games.my.mrgs.internal.auth;

import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;

import java.io.IOException;

public final class AuthHeaderProvider implements Interceptor {

    private final AuthCenter authCenter;

    public AuthHeaderProvider(AuthCenter authCenter) {
        this.authCenter = authCenter;
    }

    @Override
    public HttpResponse intercept(Chain chain) {
        try {
            // Double-checked: the cheap test runs unlocked, then again under the AuthCenter
            // monitor, so concurrent requests trigger only one authorize call.
            if (!authCenter.isAuthorized() || authCenter.isSoonExpired()) {
                synchronized (authCenter) {
                    if (!authCenter.isAuthorized() || authCenter.isSoonExpired()) {
                        authCenter.authorize();
                    }
                }
            }

            // Covers a refresh that returned a token already outside its validity window.
            if (!authCenter.isAuthorized()) {
                throw new IOException("Couldn't request auth token.");
            }

            HttpResponse response = continueWithAuth(chain);
            // The current response is still returned; only later requests get a new token.
            if (response.code() == 405) {
                authCenter.reset();
            }

            return response;
        } catch (Exception ex) {
            // Lets IOException escape intercept, which declares no checked exceptions.
            throw sneakyThrow(ex);
        }
    }

    private HttpResponse continueWithAuth(Chain chain) {
        HttpRequest request = chain.request()
                .newBuilder()
                .addHeader("Authorization", "Bearer " + authCenter.getAccessToken())
                .build();
        return chain.proceed(request);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // noinspection unchecked
        throw (T) t;
    }
}
