/*
 * Builds the list of social-network credentials to send. When the MyGames login reports a
 * signed-in user that has an access token, it adds one map holding the network name and the token
 * string; otherwise the list stays empty.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
final class CredentialsProvider {
    private static final String J_NETWORK = "network";
    private static final String J_TOKEN = "token";
    private static final String NETWORK_FB = "fb";
    private static final String NETWORK_MY_GAMES = "mygames";

    private CredentialsProvider() {
    }

    /**
     * Never returns null, and the result holds zero or one entry. The cast assumes the MyGames
     * singleton is a MyGamesWrapper.
     */
    @NonNull
    public List<MRGSMap> get() {
        List<MRGSMap> credentials = new ArrayList<>(1);
        MRGSAuthentication auth = MRGSMyGames.getInstance();
        if (auth.isLoggedIn()) {
            applyCredentials(credentials, ((MyGamesWrapper) auth).getAccessToken());
        }
        return credentials;
    }

    /**
     * A null token adds nothing, so a user who is logged in but has no token still yields an empty
     * list.
     */
    private void applyCredentials(@NonNull List<MRGSMap> credentials, @Nullable MRGSAccessToken token) {
        if (token != null) {
            MRGSMap credentialMap = new MRGSMap();
            credentialMap.put(J_NETWORK, NETWORK_MY_GAMES);
            credentialMap.put(J_TOKEN, token.getAccessToken());
            credentials.add(credentialMap);
        }
    }
}
