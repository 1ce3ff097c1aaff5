/*
 * Turns the server's remote-config JSON into immutable settings. Scalar flags, the platform data
 * and optional sub-configs for showcase, IronSource, the IronSource adapter and X3MAds are all
 * read leniently, so missing keys fall back to defaults instead of failing. The raw JSON text is
 * kept so RemoteConfigStorage can persist it and rebuild an equal config through from.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

public final class MRGSConfig {

    private final String bundleId;

    private final String externId;

    private final long gdprDate;

    private final int gdprVersion;

    private final boolean shouldUseLocaleForMyGames;

    private final int platformNum;

    private final String platformTitle;

    private final boolean isTestProject;

    private final boolean isNewBillingAvailable;
    private final boolean isAfAdRevenueReportingEnabled;

    private final ShowcaseConfig showcaseConfig;

    private final IronSourceConfig ironSourceConfig;
    private final IronSourceAdapterConfig ironSourceAdapterConfig;
    private final X3MAdsConfig x3MAdsConfig;

    private final boolean autotrackingDisabled;

    private final boolean enableSendNotificationsLogs;

    private final String originalJson;

    private final boolean isSupportCentrifugeEnabled;

    private final boolean canRestAttemptsOnSubscribe;

    private final boolean canGeneratePayloadToken;

    private final boolean shouldSendPayloadToServer;

    private MRGSConfig(JSONObject convert) {
        this.bundleId = convert.optString("bundleId");
        this.externId = convert.optString("externId");
        // Both GDPR fields use this default when the key is missing.
        this.gdprDate = convert.optLong("gdprDate", 1591736400);
        this.gdprVersion = convert.optInt("gdprVersion", 1591736400);

        // Integer flags in this constructor mostly require exactly 1. A boolean true or a 2
        // therefore reads as false here.
        shouldUseLocaleForMyGames = convert.optInt("mygamesLocale") == 1;

        platformNum = convert.optInt("platformNum");
        platformTitle = convert.optString("platformTitle");

        // These two keys are read as JSON booleans, not the 0/1 integers used elsewhere.
        isTestProject = convert.optBoolean("testProject");
        // Default 1 means only an explicit billingVersion of 2 enables it.
        isNewBillingAvailable = convert.optInt("billingVersion", 1) == 2;
        isAfAdRevenueReportingEnabled = convert.optBoolean("afAdRevenueReportingEnabled");

        // Each sub-config is null when its key is absent or not an object, so readers must
        // null-check.
        final JSONObject showcaseJson = convert.optJSONObject("showcase");
        this.showcaseConfig = showcaseJson != null ? ShowcaseConfig.from(showcaseJson) : null;

        final JSONObject ironSourceJson = convert.optJSONObject("ironsource");
        this.ironSourceConfig = ironSourceJson != null ? IronSourceConfig.from(ironSourceJson) : null;

        final JSONObject ironSourceAdapterJson = convert.optJSONObject("ironsource-adapter");
        this.ironSourceAdapterConfig = ironSourceAdapterJson != null ? IronSourceAdapterConfig.from(ironSourceAdapterJson) : null;

        final JSONObject x3MAdsJson = convert.optJSONObject("x3mads");
        this.x3MAdsConfig = x3MAdsJson != null ? new X3MAdsConfig(x3MAdsJson) : null;


        // Unlike the flags above, any nonzero value counts. For example, 2 disables autotracking
        // and enables notification logs.
        this.autotrackingDisabled = convert.optInt("disableAutotracking") != 0;

        this.enableSendNotificationsLogs = convert.optInt("enableSendNotificationsLogs") != 0;

        // Serialized from the parsed object, so the stored text reflects the JSON as received,
        // including keys this class ignores.
        this.originalJson = convert.toString();

        this.isSupportCentrifugeEnabled = convert.optInt("enableSupportCentrifugeTicketsCheck") == 1;

        this.canRestAttemptsOnSubscribe = convert.optInt("resetAttemptsOnSubscribe") == 1;


        // Both payload options default to 1, so they are on unless the key is present with another
        // value.
        this.canGeneratePayloadToken = convert.optInt("usePaymentsObfuscatedUserIdForDeveloperPayload",1) == 1;

        this.shouldSendPayloadToServer = convert.optInt("shouldSendPayloadToServer",1) == 1;
    }

    /**
     * Package-private: configs are created only from server replies or from storage.
     */
    static MRGSConfig from(JSONObject config) {
        return new MRGSConfig(config);
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    public boolean isAutoTrackingDisabled() {
        return autotrackingDisabled;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        // Includes the full original JSON, so the output can be long.
        return "MRGSConfig{" +
                "bundleId='" + bundleId + '\'' +
                ", externId='" + externId + '\'' +
                ", gdprDate=" + gdprDate +
                ", gdprVersion=" + gdprVersion +
                ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames +
                ", platformNum=" + platformNum +
                ", platformTitle='" + platformTitle + '\'' +
                ", isTestProject=" + isTestProject +
                ", afAdRevenueReportingEnabled=" + isAfAdRevenueReportingEnabled +
                ", originalJson='" + originalJson + '\'' +
                ", showcaseConfig=" + showcaseConfig +
                ", ironSourceConfig=" + ironSourceConfig +
                ", ironSourceAdapterConfig=" + ironSourceAdapterConfig +
                ", autotrackingDisabled=" + autotrackingDisabled +
                ", enableSendNotificationsLogs="  + enableSendNotificationsLogs  +
                ", isSupportCentrifugeEnabled=" + isSupportCentrifugeEnabled +
                ", canResetAttemptsOnSubscribe=" + canRestAttemptsOnSubscribe +
                '}';
    }
}
