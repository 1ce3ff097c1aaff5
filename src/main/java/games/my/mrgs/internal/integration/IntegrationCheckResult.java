/*
 * Pairs a check status with its result text. Instances come only from newInstance, which returns
 * them as MRGSIntegrationCheckResult. Both fields are stored as given, null included.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSIntegrationCheckResult;

public final class IntegrationCheckResult implements MRGSIntegrationCheckResult {

    private final Status status;
    private final String checkResult;

    private IntegrationCheckResult(Status status, String checkResult) {
        this.status = status;
        this.checkResult = checkResult;
    }

    public static MRGSIntegrationCheckResult newInstance(Status status, String checkResult) {
        return new IntegrationCheckResult(status, checkResult);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getCheckResult() {
        return checkResult;
    }

    @Override
    public String toString() {
        // The result text is printed in quotes, so an empty text shows as ''.
        return "MRGSIntegrationCheckResult{status=" + status + ", checkResult='" + checkResult + "'}";
    }
}
