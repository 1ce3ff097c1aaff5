/*
 * Reads the loadWhileShow flag from the IronSource adapter section of the remote config.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

public class IronSourceAdapterConfig {
    private final boolean isLoadWhileShow;

    private IronSourceAdapterConfig(JSONObject convert) {
        // Only the integer 1 enables it; a missing key, a boolean true or any other number gives
        // false.
        isLoadWhileShow = convert.optInt("loadWhileShow") == 1;
    }

    @Override
    public String toString() {
        return "IronSourceAdapterConfig{" +
                "isLoadWhileShow=" + isLoadWhileShow +
                '}';
    }

    public static IronSourceAdapterConfig from(JSONObject convert) {
        return new IronSourceAdapterConfig(convert);
    }
}
