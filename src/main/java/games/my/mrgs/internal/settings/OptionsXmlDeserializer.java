/*
 * Reads the Options section of the settings XML into MRGServiceParams. deserialize collects each
 * child element's name and its readString text into a map. parseData then removes every key it
 * recognises while setting the matching option, so whatever remains is reported as unknown to the
 * integration check and the log. The application id and secret come from the constructor, not the
 * XML, and a missing or unrecognised platform aborts the whole read.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public final class OptionsXmlDeserializer extends XmlDeserializer {

    @NonNull
    public static OptionsXmlDeserializer newInstance(@Nullable String appId, @Nullable String clientSecret) {
        return new OptionsXmlDeserializer(appId, clientSecret);
    }

    private final String appId;
    private final String appSecret;

    OptionsXmlDeserializer(@Nullable String appId, @Nullable String clientSecret) {
        this.appId = appId;
        appSecret = clientSecret;
    }

    @NonNull
    public MRGServiceParams deserialize(@NonNull XmlPullParser parser) {
        try {
            Map values = new HashMap();
            parser.require(XmlPullParser.START_TAG, null, "Options");
            // Stops at the first end tag it meets, and the require after the loop then insists
            // that it closes Options.
            while (parser.next() != XmlPullParser.END_TAG && !"Options".equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // A repeated child name keeps only its last value.
                values.put(name, readString(parser, name));
            }

            parser.require(XmlPullParser.END_TAG, null, "Options");

            MRGServiceParams result = parseData(values);

            // For example, a leftover entry named foo is reported as unknown "Options" params:
            // {foo=...}, yet the parsed result is still returned.
            if (!values.isEmpty()) {
                String problem = "unknown \"Options\" params: " + values.toString();
                MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", problem);
                MRGSLog.warning("MRGService.xml " + problem);
            }

            return result;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Absent keys fall back to the defaults passed in: clearNotificationTray and
     * automaticPaymentTracking default to true, billingVersionAtFirstRun defaults to 1, other
     * flags default to false, and string options default to null.
     */
    private MRGServiceParams parseData(@NonNull Map params) {
        String platform = (String) params.remove("platform");
        MRGSPlatform paramPlatform = readPlatform(platform);
        if (paramPlatform == null) {
            // Passes unchanged through the catch in deserialize, so MRGSSettings.parse logs it and
            // records it as a problem with MRGService.xml.
            throw new IllegalArgumentException("Couldn't read \"platform\": " + platform + " from \"Options\" section of MRGService.xml config");
        }
        MRGServiceParams result = MRGServiceParams.init(appId, appSecret, paramPlatform);

        result.setDebuggable(readBoolean(params.remove("debug"), false));
        result.setTestDevice(readBoolean(params.remove("testDevice"), false));
        result.setCrashReportEnabled(readBoolean(params.remove("crashReports"), false));
        result.setPushIcon((String) params.remove("pushIcon"));
        result.setPushIconLarge((String) params.remove("pushLargeIcon"));
        result.setDeferredPushStart(readBoolean(params.remove("deferredPushStart"), false));
        result.setClearNotificationTrayEnabled(readBoolean(params.remove("clearNotificationTray"), true));
        result.setBillingSubstitution((String) params.remove("billingSubstitution"));
        result.setUserAnonymizationEnabled(readBoolean(params.remove("userAnonymization"), false));
        result.setUtmSource((String) params.remove("utmSource"));
        result.setAutomaticPaymentTracking(readBoolean(params.remove("automaticPaymentTracking"), true));
        result.setBillingVersionAtFirstRun(readInt(params.remove("billingVersionAtFirstRun"), 1));
        return result;
    }

    @Nullable
    private MRGSPlatform readPlatform(@Nullable String value) {
        // Null or empty values match nothing; otherwise the first platform whose platformName
        // equals the value, ignoring case, is returned.
        if (MRGSStringUtils.isNotEmpty(value)) {
            for (MRGSPlatform platform : MRGSPlatform.values()) {
                if (platform.platformName.equalsIgnoreCase(value)) {
                    return platform;
                }
            }
        }
        return null;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the original throwable escapes unchanged.
        throw (T) thrown;
    }
}
