/*
 * Turns the ExternalSDK section of the settings XML into a map from each child element's name to a
 * JSONObject of its trimmed attributes. deserialize walks the children and hands each start tag to
 * readSDK, which consumes that element through its end tag so the loop resumes at the next
 * sibling. Checked parser errors pass through both methods unchanged via rethrowUnchecked.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public final class ExternalSDKDeserializer extends XmlDeserializer {

    @NonNull
    public static ExternalSDKDeserializer newInstance() {
        return new ExternalSDKDeserializer();
    }

    ExternalSDKDeserializer() {
    }

    @NonNull
    public Map deserialize(@NonNull XmlPullParser parser) {
        try {
            Map map = new HashMap();
            parser.require(XmlPullParser.START_TAG, null, "ExternalSDK");
            // The loop stops at the first end tag, which is the closing ExternalSDK tag because
            // readSDK consumes each child's end tag. For example, <ExternalSDK><AppsFlyer key=" a
            // "/></ExternalSDK> yields {AppsFlyer: {key: "a"}}, and a repeated child name replaces
            // the earlier entry.
            while (parser.next() != XmlPullParser.END_TAG && !"ExternalSDK".equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                map.put(parser.getName(), readSDK(parser, parser.getName()));
            }
            parser.require(XmlPullParser.END_TAG, null, "ExternalSDK");
            return map;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Nullable
    private JSONObject readSDK(@Nullable XmlPullParser parser, @NonNull String name) {
        try {
            if (parser == null) {
                return null;
            }

            JSONObject sdk = new JSONObject();

            parser.require(XmlPullParser.START_TAG, null, name);
            final int count = parser.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String attr = parser.getAttributeName(i);
                String value = parser.getAttributeValue(i);
                sdk.putOpt(attr.trim(), value.trim());
            }
            // Each child must be empty, because nested elements or text make nextTag or the
            // following require throw.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, name);
            return sdk;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the erased T checks nothing, so the original throwable is thrown; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
