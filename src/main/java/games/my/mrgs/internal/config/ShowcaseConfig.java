/*
 * Reads the showcase section: a header-hiding flag and an image URL.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

public final class ShowcaseConfig {

    private final boolean hideHeader;
    private final String imgUrl;

    private ShowcaseConfig(JSONObject convert) {
        // Only 1 hides the header. A missing imageUrl becomes an empty string, not null.
        this.hideHeader = convert.optInt("hideHeader", 0) == 1;
        this.imgUrl = convert.optString("imageUrl");
    }

    @Override
    public String toString() {
        return "ShowcaseConfig{" +
                "hideHeader=" + hideHeader +
                " imgUrl=" + imgUrl +
                '}';
    }

    static ShowcaseConfig from(JSONObject jsonObject) {
        return new ShowcaseConfig(jsonObject);
    }

}
