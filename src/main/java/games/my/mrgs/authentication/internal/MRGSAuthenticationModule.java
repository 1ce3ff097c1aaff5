/*
 * Connects the authentication feature to the SDK's module lifecycle. init picks the MyGames
 * params, builds a MyGamesImpl and installs it into the shared MyGamesWrapper singleton. Later
 * lifecycle, remote-config and integration-check callbacks forward to that wrapper or to the
 * AuthDiagnostic record. The stored myGamesAuthParams links these steps: it stays null when no
 * params were found, and the integration callbacks then do nothing.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

/**
 * Sets up MyGames login from the params given to the SDK or the local config and adds the MyGames
 * client id to integration-check requests.
 */
final class MRGSAuthenticationModule extends MRGSLifecycleModule implements MRGSRemoteConfig.OnUpdateConfigListener,
        OnIntegrationInterceptor {

    /**
     * Set only in initMyGames when params are found, and read by the two integration-check
     * callbacks.
     */
    private MRGSMyGamesAuthParams myGamesAuthParams;

    @Override
    public boolean init(MRGService core,
                        MRGServiceParams params,
                        Map moduleParams,
                        Map localConfig) {

        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);

        initMyGames(params, AuthUtils.findMyGamesParams(moduleParams, localConfig));

        // Always reports a successful init, whether or not MyGames params were found.
        return true;
    }

    private void initMyGames(MRGServiceParams params, MRGSMyGamesAuthParams authParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class)
                .setParams(myGamesAuthParams);
        // Without params, no MyGamesImpl is built or installed in the wrapper.
        if (authParams != null) {
            myGamesAuthParams = authParams;
            AuthDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);
            diagnosticInfo.setParams(myGamesAuthParams);

            String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
            final MyGamesWrapper wrapper = ((MyGamesWrapper) MRGSMyGames.getInstance());
            MyGamesImpl myGames = new MyGamesImpl(
                    params.getAppId(),
                    encryptString,
                    authParams);
            // Copies the wrapper's brand-hiding setting onto the new impl before setBase, so the
            // impl starts with the setting the wrapper already holds.
            myGames.setHideBrandOccurrences(wrapper.shouldHideBrandOccurrences());
            wrapper.setBase(myGames);
        }
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION.moduleName;
    }

    public String getVersion() {
        return "6.29.1";
    }

    public String getBuild() {
        return String.valueOf(11425);
    }

    @Override
    public String getVersionString() {
        // Joins the version and the build with a colon, so "6.29.1" and "11425" give
        // "6.29.1:11425".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(Activity activity) {
        // Runs the parent's handling first, then tells the MyGames wrapper that the app started.
        super.onAppStart(activity);
        ((MyGamesWrapper) MRGSMyGames.getInstance()).onAppStart();
    }

    /**
     * Each remote config update turns MyGames localisation on or off according to the config's
     * flag.
     */
    @Override
    public void onConfigUpdated(MRGSConfig remoteConfig) {
        ((MyGamesWrapper) MRGSMyGames.getInstance()).setLocalisationEnabled(remoteConfig.shouldUseLocaleForMyGames());
    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        // The client id is added only when MyGames was configured at init.
        if (myGamesAuthParams != null) {
            request.addPostParam("mygames_client_id", myGamesAuthParams.getClientId());
        }
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult checkIntegrationResult) {
        // The raw response goes to the diagnostic record only when MyGames params were found.
        if (myGamesAuthParams != null) {
            final AuthDiagnostic info = MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);
            info.onIntegrationResult(checkIntegrationResult.getOriginalResponse());
        }
    }
}
