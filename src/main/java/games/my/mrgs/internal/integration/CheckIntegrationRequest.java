/*
 * Builds the server request for the integration check: the action goes into the GET parameters,
 * and the platform name plus any later additions go into the POST parameters.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.internal.MRGSRequest;

public final class CheckIntegrationRequest extends MRGSRequest {

    private CheckIntegrationRequest(String platform) {
        mGet.put("action", "checkIntegration");

        mPost.put("platform", platform);
    }

    public static CheckIntegrationRequest createRequest(String platform) {
        return new CheckIntegrationRequest(platform);
    }

    public void addPostParam(String key, Object value) {
        mPost.put(key, value);
    }
}
