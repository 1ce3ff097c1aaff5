/*
 * Contract for per-module report pieces: a results line, advice text, and settings text that is
 * off by default.
 */
package games.my.mrgs.internal.integration;

public abstract class DiagnosticInfo {

    public abstract String getIntegrationResult();

    public abstract String getRecommendations();

    public String getSettingsInfo(){
        return "";
    }

    public boolean hasSettings() {
        return false;
    }
}
