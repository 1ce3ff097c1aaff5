package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MRGService input parameters container.
 * <p>
 * <h5>Usage:</h5>
 * <pre>{@code
 * MRGServiceParams params = MRGServiceParams.init(appId, appSecret, platform);
 *
 * MRGService.service(context, params);
 * }</pre>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class MRGServiceParams {

    // Used when no billing version is set, also by the JSON constructor when its key is missing.
    public static final int DEFAULT_BILLING_VERSION = 1;

    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    private String pushIcon = null;
    private String pushIconLarge = null;
    private boolean deferredPushStart = false;
    // Unlike the other flags, this one defaults to true.
    private boolean isClearNotificationTrayEnabled = true;
    private boolean isUserAnonymizationEnabled = false;
    private int billingVersion = DEFAULT_BILLING_VERSION;
    private String substitutionBilling = null;
    private boolean automaticPaymentTracking = true;
    private String utmSource = null;

    @NonNull
    private final String appId;

    @NonNull
    private final String appSecret;

    @NonNull
    private final MRGSPlatform platform;

    // Copy constructor used by copy(). Every field is copied, including the billing version.
    MRGServiceParams(final MRGServiceParams params) {
        appId = params.appId;
        appSecret = params.appSecret;
        platform = params.platform;

        isDebuggable = params.isDebuggable;
        isTestDevice = params.isTestDevice;
        isCrashReportEnabled = params.isCrashReportEnabled;
        pushIcon = params.pushIcon;
        pushIconLarge = params.pushIconLarge;
        deferredPushStart = params.deferredPushStart;
        isClearNotificationTrayEnabled = params.isClearNotificationTrayEnabled;
        substitutionBilling = params.substitutionBilling;
        automaticPaymentTracking = params.automaticPaymentTracking;
        utmSource = params.utmSource;
        isUserAnonymizationEnabled = params.isUserAnonymizationEnabled;
        billingVersion = params.billingVersion;
    }

    // Performs no validation; the public init factory checks the arguments before calling it.
    MRGServiceParams(@NonNull final String appId, @NonNull final String appSecret, @NonNull final MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    MRGServiceParams(@NonNull final JSONObject json) throws JSONException {
        // optString returns an empty string for a missing key, so absent and empty ids both fail
        // the check below.
        appId = json.optString("app_id");
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new JSONException("App id cannot be null or empty.");
        }

        appSecret = json.optString("app_secret");
        if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
        }

        // An unrecognised platform name is rethrown as a JSONException, so callers handle a single
        // exception type for bad input.
        try {
            platform = MRGSPlatform.from(json.optString("platform"));
        } catch (final IllegalArgumentException e) {
            throw new JSONException("Invalid MRGS platform: " + json.optString("platform"));
        }
        isDebuggable = json.optBoolean("is_debuggable", false);
        isTestDevice = json.optBoolean("is_test_device", false);
        isCrashReportEnabled = json.optBoolean("is_crash_report_enabled", false);
        // Missing optional strings become empty strings here instead of null, so toString prints
        // them, which the three-argument constructor never does.
        pushIcon = json.optString("push_icon");
        pushIconLarge = json.optString("push_icon_large");
        deferredPushStart = json.optBoolean("deferred_push_start", false);
        isClearNotificationTrayEnabled = json.optBoolean("clear_notification_tray_enabled", true);
        substitutionBilling = json.optString("substitution_billing");
        automaticPaymentTracking = json.optBoolean("automatic_payment_tracking", true);
        utmSource = json.optString("utm_source");
        isUserAnonymizationEnabled = json.optBoolean("user_anonymization", false);
        billingVersion = json.optInt("billing_version", DEFAULT_BILLING_VERSION);
    }

    // Shares the same field as getBillingSubstitution.
    @Nullable
    public String getSubstitutionBilling() {
        return substitutionBilling;
    }

    public void setSubstitutionBilling(@Nullable final String substitutionBilling) {
        this.substitutionBilling = substitutionBilling;
    }

    /**
     * MRGS parameters factory method.
     *
     * @param appId     the application identifier.
     * @param appSecret the application secret.
     * @param platform  the MRGS platform.
     * @return a {@code MRGServiceParams} object.
     */
    @NonNull
    public static MRGServiceParams init(@NonNull final String appId, @NonNull final String appSecret, @NonNull final MRGSPlatform platform) {
        // Fails fast on null or empty credentials before any object is built.
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.checkNotNull(platform, "MRGS platform cannot be null");
        return new MRGServiceParams(appId, appSecret, platform);
    }

    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static MRGServiceParams from(@NonNull final JSONObject json) throws JSONException {
        // This is the only path that builds params from JSON, and it throws for a missing app id,
        // secret, or platform.
        return new MRGServiceParams(json);
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getAppSecret() {
        return appSecret;
    }

    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    /**
     * @return debug mode.
     */
    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Sets the debug property.
     *
     * @param debuggable debug property
     */
    public void setDebuggable(final boolean debuggable) {
        isDebuggable = debuggable;
    }

    /**
     * @return test device status.
     */
    public boolean isTestDevice() {
        return isTestDevice;
    }

    /**
     * Set current app instance as test device.
     *
     * @param testDevice test device property
     */
    public void setTestDevice(final boolean testDevice) {
        isTestDevice = testDevice;
    }

    /**
     * @return crash report enabled or non.
     */
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    /**
     * Uncaught exception handler switch
     * <p>By default uncaught exception handler is disabled.</p>
     *
     * @param crashReportEnabled enable or disable flag
     */
    public void setCrashReportEnabled(final boolean crashReportEnabled) {
        isCrashReportEnabled = crashReportEnabled;
    }

    /**
     * @return Push notification small icon asset
     */
    @Nullable
    public String getPushIcon() {
        return pushIcon;
    }

    /**
     * Small push notification icons.
     * <p>
     * Provide a string asset path.
     *
     * @param pushIcon an icon asset path
     */
    public void setPushIcon(@Nullable final String pushIcon) {
        this.pushIcon = pushIcon;
    }

    /**
     * @return Push notification large icon asset
     */
    @Nullable
    public String getPushIconLarge() {
        return pushIconLarge;
    }

    /**
     * Large push notification icons.
     * <p>
     * Provide a string asset path.
     *
     * @param pushIconLarge an large icon asset path
     */
    public void setPushIconLarge(@Nullable final String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }

    /**
     * Whether the push service start is deferred.
     *
     * @return the deferred push start flag
     */
    public boolean isDeferredPushStart() {
        return deferredPushStart;
    }

    /**
     * Defers the push service start.
     *
     * @param deferredPushStart the deferred push start flag
     */
    public void setDeferredPushStart(final boolean deferredPushStart) {
        this.deferredPushStart = deferredPushStart;
    }

    /**
     * Whether to clear notification tray when push notification is visited.
     *
     * @return the notification tray status
     */
    public boolean isClearNotificationTrayEnabled() {
        return isClearNotificationTrayEnabled;
    }

    /**
     * By default a visited push notification is not present at notification tray.
     *
     * @param clearNotificationTrayEnabled Clear notification tray property
     */
    public void setClearNotificationTrayEnabled(final boolean clearNotificationTrayEnabled) {
        isClearNotificationTrayEnabled = clearNotificationTrayEnabled;
    }

    /**
     * @return the billing identifier substitution.
     */
    @Nullable
    public String getBillingSubstitution() {
        return substitutionBilling;
    }

    /**
     * Replaces the billing service name with the given one.
     *
     * @param substitutionBilling the billing identifier.
     */
    public void setBillingSubstitution(@Nullable final String substitutionBilling) {
        this.substitutionBilling = substitutionBilling;
    }

    /**
     * @return an UTM source.
     */
    @Nullable
    public String getUtmSource() {
        return utmSource;
    }

    /**
     * Sets the UTM source.
     *
     * @param utmSource the UTM source identifier.
     */
    public void setUtmSource(@Nullable final String utmSource) {
        this.utmSource = utmSource;
    }

    /**
     * @param enabled An anonymization state.
     */
    public void setUserAnonymizationEnabled(final boolean enabled) {
        isUserAnonymizationEnabled = enabled;
    }

    /**
     * @return a anonymization status
     */
    public boolean isUserAnonymizationEnabled() {
        return isUserAnonymizationEnabled;
    }

    /**
     * @return an automatic paymentTracking state
     */
    public boolean isAutomaticPaymentTracking() {
        return automaticPaymentTracking;
    }

    /**
     * Enable/disable automatic payment transaction tracking.
     *
     * @param automaticPaymentTracking an automatic paymentTracking state.
     */
    @Deprecated
    public void setAutomaticPaymentTracking(final boolean automaticPaymentTracking) {
        this.automaticPaymentTracking = automaticPaymentTracking;
    }

    /**
     * @return the version of the Revenue API available at the time the application was first launched.
     */
    public int getBillingVersionAtFirstRun() {
        return billingVersion;
    }

    /**
     * @param billingVersion a version of the Revenue API available at the time the application was first launched.
     */
    public void setBillingVersionAtFirstRun(int billingVersion) {
        this.billingVersion = billingVersion;
    }

    // The copy is independent: changing it leaves this object's settings untouched.
    @NonNull
    public MRGServiceParams copy() {
        return new MRGServiceParams(this);
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // putOpt skips null values, so unset icons, billing substitution, and UTM source are left
        // out of the output rather than written as null.
        final JSONObject result = new JSONObject();
        // The keys mirror the JSON constructor.
        result.putOpt("app_id", appId);
        result.putOpt("app_secret", appSecret);
        result.putOpt("platform", platform.platformName);
        result.putOpt("is_debuggable", isDebuggable);
        result.putOpt("is_test_device", isTestDevice);
        result.putOpt("is_crash_report_enabled", isCrashReportEnabled);
        result.putOpt("push_icon", pushIcon);
        result.putOpt("push_icon_large", pushIconLarge);
        result.putOpt("substitution_billing", substitutionBilling);
        result.putOpt("automatic_payment_tracking", automaticPaymentTracking);
        result.putOpt("utm_source", utmSource);
        result.putOpt("user_anonymization", isUserAnonymizationEnabled);
        result.putOpt("deferred_push_start", deferredPushStart);
        result.putOpt("clear_notification_tray_enabled", isClearNotificationTrayEnabled);
        result.putOpt("billing_version", billingVersion);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("MRGServiceParams{");
        result.append("appId='");
        result.append(appId);
        result.append('\'');
        result.append(", appSecret='");
        // Only a cut form of the secret is printed, so logging this object does not expose the
        // full secret.
        result.append(MRGSStringUtils.cutCredentials(appSecret));
        result.append('\'');
        result.append(", platform=");
        result.append(platform);
        result.append(", isDebuggable=");
        result.append(isDebuggable);
        result.append(", isTestDevice=");
        result.append(isTestDevice);
        result.append(", isCrashReportEnabled=");
        result.append(isCrashReportEnabled);
        // Optional strings appear only when non-null; an empty string read from JSON still prints
        // as ''.
        if (pushIcon != null) {
            result.append(", pushIcon='");
            result.append(pushIcon);
            result.append('\'');
        }
        if (pushIconLarge != null) {
            result.append(", pushIconLarge='");
            result.append(pushIconLarge);
            result.append('\'');
        }
        if (utmSource != null) {
            result.append(", utmSource='");
            result.append(utmSource);
            result.append('\'');
        }
        if (substitutionBilling != null) {
            result.append(", substitutionBilling='");
            result.append(substitutionBilling);
            result.append('\'');
        }
        result.append(", isClearNotificationTrayEnabled=").append(isClearNotificationTrayEnabled);
        result.append(", isUserAnonymizationEnabled=").append(isUserAnonymizationEnabled);
        result.append(", automaticPaymentTracking=").append(automaticPaymentTracking);
        result.append('}');
        return result.toString();
    }
}
