/*
 * Obtains and caches an OAuth token for the app credentials. On the first authorize call it tries
 * the token saved on disk; otherwise it posts a client-credentials form to the host's OAuth URL.
 * It parses the reply, stores it and keeps it in memory. The query methods only read the cached
 * token, so they report unauthorized until authorize has succeeded.
 */
package games.my.mrgs.internal.auth;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthCenterImpl implements AuthCenter {

    private final String appId;
    private final String appSecret;
    private final MRGSHost host;

    private final AuthStorage storage;
    private final RestClient client;

    private AuthToken authToken;
    /**
     * Set once and never cleared, so disk is consulted at most once per instance, even after
     * reset.
     */
    private final AtomicBoolean wasRestored;

    public AuthCenterImpl(String appId, String appSecret, MRGSHost host) {
        this.storage = new AuthStorage();
        this.client = new RestClient.Builder()
                .build();
        this.authToken = null;
        this.wasRestored = new AtomicBoolean(false);

        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @Override
    public String getAccessToken() {
        return authToken != null ? authToken.accessToken : null;
    }

    @Override
    public boolean isAuthorized() {
        return authToken != null && authToken.isAuthorized();
    }

    @Override
    public boolean isSoonExpired() {
        // A missing token counts as soon expired, so the interceptor authorizes before the first
        // request; the margin is 300 seconds.
        return authToken == null || authToken.isSoonExpired(5 * 60);
    }

    @Override
    public void reset() {
        authToken = null;
        storage.clear();
    }

    @Override
    public AuthToken authorize() {
        try {
            // check stored
            if (wasRestored.compareAndSet(false, true)) {
                AuthToken restored = storage.read();
                if (restored != null && !restored.isSoonExpired(5 * 60)) {
                    authToken = restored;
                    return restored;
                }
            }

            MRGSMap params = new MRGSMap();
            params.put("client_id", appId);
            params.put("client_secret", appSecret);
            params.put("grant_type", "client_credentials");

            // The standard OAuth client_credentials grant, sent as a form-encoded POST body.
            HttpRequest.Body body = HttpRequest.Body.create(MediaType.APPLICATION_FORM, MRGS.formatForHTTP(params, null));
            HttpRequest request = new HttpRequest.Builder()
                    .url(host.getOauth())
                    .post(body)
                    .build();

            HttpResponse response = client.newCall(request).execute();

            // Storage and the cached field are updated only after the reply parses into a token. A
            // reply without access_token_expire throws here and leaves the previous token in
            // place.
            try {
                String json = response.body();
                AuthToken token = new AuthToken(json);
                storage.write(token);
                authToken = token;
                return token;
            } catch (Exception ex) {
                throw new IOException(ex.getMessage(), ex);
            }
        } catch (Exception ex) {
            // Rethrows checked exceptions such as IOException and JSONException unchanged, without
            // declaring them.
            throw sneakyThrow(ex);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // noinspection unchecked
        throw (T) t;
    }
}
