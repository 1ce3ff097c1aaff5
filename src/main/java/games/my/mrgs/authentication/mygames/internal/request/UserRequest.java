/*
 * Fetches the My.Games user profile for an access token. The constructor builds the request URL
 * once. getUser runs executeRequest on a background thread, which posts to that URL and screens
 * the reply for HTTP status, an empty body and an "error" field. A valid reply's "user" map goes
 * through ParseUtils.parseUser to onSuccess, and every failure goes to onError on that same
 * thread.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.NoSslTrustingFactory;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.net.HttpURLConnection;

@WorkerThread
public class UserRequest {

    @NonNull
    private final String path;

    /**
     * The token is put in as access_token, with no encoding. With mrgsId "a1", authToken "t5",
     * isDev false and host "h", the URL ends "mygamesauth.php?mrgs_id=a1&access_token=t5&host=h".
     * The cast throws if the service is not an MRGServiceImpl.
     */
    public UserRequest(@NonNull String mrgsId,
                       @NonNull String authToken,
                       @NonNull String host,
                       boolean isDev) {
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

        final String devEnvParam = isDev ? "&dev_env=1" : "";

        this.path = String.format(
                "%spub/mygamesauth.php?mrgs_id=%s&access_token=%s%s%s",
                service.getHost().getMRGSHost(),
                mrgsId,
                authToken,
                devEnvParam,
                "&host=" + host);
    }

    public void getUser(@NonNull final MRGSAuthentication.UserCallback callback) {
        ThreadUtils.invokeInBackground(() -> {
            // Only one side of the pair is ever non-null, so the callback is called at most once
            // per request.
            MRGSPair<String, MRGSError> result = executeRequest();
            String data = result.first;
            if (!MRGSStringUtils.isEmpty(data)) {
                MRGSMap map = MRGSJson.mapWithString(data);
                if (map == null) {
                    map = new MRGSMap();
                }
                // JSON that can't be parsed leaves an empty map, so a missing user and an
                // unreadable body both end in the "Can not get user info" error.
                MRGSMap userData = (MRGSMap) map.get("user", new MRGSMap());
                if (userData == null || userData.isEmpty()) {
                    callback.onError(AuthErrors.apiError("Can not get user info from request"));
                } else {
                    MRGSUser user = ParseUtils.parseUser(userData);
                    callback.onSuccess(user);
                }
            }
            MRGSError error = result.second;
            if (error != null) {
                callback.onError(error);
            }
        });
    }

    @NonNull
    private MRGSPair<String, MRGSError> executeRequest() {
        // A reachability of zero or less fails at once, without using the network.
        if (MRGSDevice.getInstance().getReachability() <= 0) {
            return new MRGSPair<>(null, AuthErrors.noInternetConnection());
        }
        try {
            MRGSRestClient restClient = createRequest();
            restClient.Execute(MRGSRestClient.RequestMethod.POST);
            // Even a 200 reply is rejected when its body is empty or holds an "error" key.
            if (restClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String data = restClient.getResponse();
                if (MRGSStringUtils.isEmpty(data)) {
                    return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
                }
                Optional<MRGSError> errorOptional = tryParseAsError(data);
                if (errorOptional.isPresent()) {
                    return new MRGSPair<>(null, errorOptional.get());
                }
                return new MRGSPair<>(data, null);
            } else if (restClient.isTimeout()) {
                return new MRGSPair<>(null, AuthErrors.timeoutError());
            } else {
                return new MRGSPair<>(null, new MRGSError(restClient.getResponseCode(), "HTTP Response error"));
            }
        } catch (Throwable t) {
            return new MRGSPair<>(null, AuthErrors.apiError(t.getMessage()));
        }
    }

    @NonNull
    private MRGSRestClient createRequest() {
        final NoSslTrustingFactory trustingFactory = NoSslTrustingFactory.provide();
        final HostProvider hostProvider = HostProvider.getInstance();
        final MRGSRestClient restClient = new MRGSRestClient(path, trustingFactory, hostProvider);

        restClient.setConnectionTimeout(30000);
        restClient.setSocketTimeout(30000);
        return restClient;
    }

    @NonNull
    private Optional<MRGSError> tryParseAsError(String response) {
        MRGSMap error = MRGSJson.mapWithString(response);
        if (error != null && error.containsKey("error")) {
            return Optional.of(AuthErrors.apiError((String) error.get("error")));
        }
        return Optional.empty();
    }
}
