/*
 * Keeps the raw mediationMapping object from the X3MAds section; it is null if absent.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

public class X3MAdsConfig {

    private final JSONObject mediationMapping;

    public X3MAdsConfig(JSONObject convert) {
        mediationMapping = convert.optJSONObject("mediationMapping");
    }

    @Override
    public String toString() {
        return "X3MAdsConfig{" +
                "mediationMapping=" + mediationMapping +
                '}';
    }
}
