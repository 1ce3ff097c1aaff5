package games.my.mrgs.internal.integration;

/**
 * A module that adds its own data to the integration check request and reads the server's answer.
 */
public interface OnIntegrationInterceptor {
    void onInterceptRequest(CheckIntegrationRequest request);

    /**
     * Called with the answer to the check request; see onInterceptRequest.
     */
    void onIntegrationResult(CheckIntegrationResult result);
}
