/*
 * Collects the MyGames authentication state for the SDK's integration diagnostics. setParams and
 * myGamesInitialized record setup, and onIntegrationResult records the server's client-id check.
 * The overridden methods render this state as text. The client-id flag has three states, and null
 * means no check result has arrived yet.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class AuthDiagnostic extends DiagnosticInfo {

    private MRGSMyGamesAuthParams myGamesParams;
    private boolean isMyGamesInitialized;
    private Boolean isMyGamesClientIdValid;

    private AuthDiagnostic() {}

    public void setParams(MRGSMyGamesAuthParams myGamesParams) {
        this.myGamesParams = myGamesParams;
    }

    public void myGamesInitialized() {
        isMyGamesInitialized = true;
    }

    /**
     * MRGSMyGames is reported as enabled whenever params were set. The client-id line prints
     * unknown while the flag is still null.
     */
    @Override
    public String getIntegrationResult() {
        return "MRGSAuthentication{\n" +
                "\tisEnabled: true\n" +
                "\tMRGSMyGames: {\n" +
                "\t\tisEnabled: " + (myGamesParams != null) + '\n' +
                "\t\tisInitialized: " + isMyGamesInitialized + '\n' +
                "\t\tisMyGamesClientIdValid: " + (isMyGamesClientIdValid != null ? isMyGamesClientIdValid : "unknown") + '\n' +
                "\t}" +
                '\n' + "}";
    }

    @Override
    public String getRecommendations() {
        String result = "";
        // With params set, a null flag takes the first branch, so the second branch only ever
        // unboxes a non-null value. With no params, both branches are skipped and the result is an
        // empty string.
        if (myGamesParams != null && isMyGamesClientIdValid == null) {
            result += "MRGSMyGames: Couldn't validate client id. Make sure you have a stable internet connection and try aging.\n";
        } else if (myGamesParams != null && !isMyGamesClientIdValid) {
            result += "MyGames client id is incorrect. Please get valid one at mrgs.my.games in app setting view in integrations section.\n";
        }
        return result;
    }

    @Override
    public boolean hasSettings() {
        return myGamesParams != null;
    }

    @Override
    public String getSettingsInfo() {
        String result = "";
        if (myGamesParams != null) {
            result += myGamesParams.toString();
        }
        return result;
    }

    /* package */ void onIntegrationResult(MRGSMap integrationResult) {
        // The key reports an invalid id, and the stored flag means valid: a Boolean false or an
        // int 0 counts as valid. Any other type leaves the flag unchanged.
        Object valid = integrationResult.get("invalid_mygames_client_id", null);
        if (valid instanceof Boolean) {
            isMyGamesClientIdValid = !(Boolean) valid;
        } else if (valid instanceof Integer) {
            // The value is read again with a default of 0. For example, 1 gives a flag of false
            // and 0 gives true.
            isMyGamesClientIdValid = (int) integrationResult.get("invalid_mygames_client_id", 0) == 0;
        }
    }
}
