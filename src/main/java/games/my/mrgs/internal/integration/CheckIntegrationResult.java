/*
 * Turns the server's check-integration response map into typed fields, keeping the raw map for
 * callers: integer flags become booleans and text fields fall back to empty.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

public final class CheckIntegrationResult {

    private final boolean isInvalidPlatform;
    private final boolean isEmptyPaymentsSecret;
    private final String invalidPaymentsSettings;
    private final String applicationId;
    private final MRGSMap originalResponse;

    CheckIntegrationResult(MRGSMap response) {
        Integer defaultValue = 0;
        // A missing flag falls back to 0 and reads as false, and any other Integer, such as 1,
        // reads as true. A value that is not an Integer makes the cast throw.
        isInvalidPlatform = ((Integer) response.get("ivalid_platform", defaultValue)).intValue() != 0;
        isEmptyPaymentsSecret = ((Integer) response.get("empty_payments_secret", defaultValue)).intValue() != 0;
        // The empty defaults let callers call length() on these fields without a null check.
        invalidPaymentsSettings = (String) response.get("invalid_payments_settings", "");
        applicationId = (String) response.get("bundle_id", "");
        originalResponse = response;
    }

    public static CheckIntegrationResult fromMap(MRGSMap response) {
        return new CheckIntegrationResult(response);
    }

    /**
     * Raw data of check integration response.
     */
    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }

    public boolean isInvalidPlatform() {
        return isInvalidPlatform;
    }

    public boolean isEmptyPaymentsSecret() {
        return isEmptyPaymentsSecret;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getInvalidPaymentsSettings() {
        return invalidPaymentsSettings;
    }
}
