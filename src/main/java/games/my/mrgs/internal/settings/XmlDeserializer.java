package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shared reading of MRGService.xml's simple elements and their values.
 */
abstract class XmlDeserializer {

    /**
     * The text of a simple element such as {@code <debug>true</debug>}; the parser ends on its end
     * tag.
     */
    @NonNull
    String readString(@NonNull XmlPullParser parser, @NonNull String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String result = "";
        // An empty element such as <debug/> goes straight to its end tag and gives "".
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText().trim();
            // A nested element after the text makes the END_TAG require below throw
            // XmlPullParserException.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tag);
        return result;
    }

    /**
     * "true" or "1", ignoring case, is true; any other text is false; a missing value gives the
     * default.
     */
    boolean readBoolean(@Nullable Object value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String text = value.toString().trim();
        // Example: " TRUE " and "1" are true; "yes" and "01" are false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * A missing or unreadable number gives the default.
     */
    int readInt(@Nullable Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Example: " 42 " gives 42, while "4.2" or "2147483648" gives the default.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
