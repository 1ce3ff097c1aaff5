/*
 * Keeps install-referrer parameters in their own preferences file and forwards every received
 * intent to the mob-tracking dispatcher. onReceive parses the referrer text as a URL query and
 * stores each parameter. removeReferralParams wipes them and leaves a removal mark, and
 * retrieveReferralParams returns whatever the file holds, mark included.
 */
package games.my.mrgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import games.my.mrgs.internal.MRGSMobTrackingDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the install referrer broadcast ("referrer" = utm_source=..&utm_medium=..) and keeps its
 * parameters until the SDK has sent them; after that only the "_mrgs_removed" mark stays.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {

    private static final String PREFERENCES = "MRGSReferrer";
    /**
     * After a removal this is the only entry, so a later retrieve returns it as _mrgs_removed = 1.
     */
    private static final String REMOVED = "_mrgs_removed";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null && !referrer.isEmpty()) {
            // The leading ? makes Uri read the referrer as a query string; e.g.
            // utm_source=a&utm_medium=b yields two parameters, stored under their own names, and a
            // name already stored is overwritten.
            Uri query = Uri.parse("?" + referrer);
            SharedPreferences.Editor editor = preferences(context).edit();
            for (String name : query.getQueryParameterNames()) {
                editor.putString(name, query.getQueryParameter(name));
            }
            editor.apply();
        }
        // Runs whether or not the intent carried a referrer.
        MRGSMobTrackingDispatcher.dispatchBroadcastReceiverResult(context, intent);
    }

    /**
     * The source that a vendor app named for this game, handed on as a referrer.
     */
    public static void onVendorReceive(Context context, String utmSource) {
        // Builds the same intent shape as the install-referrer broadcast but hands it only to the
        // dispatcher, so nothing reaches the preferences file.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=" + utmSource);
        MRGSMobTrackingDispatcher.dispatchBroadcastReceiverResult(context, intent);
    }

    public static void removeReferralParams() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            // Android applies clear before the puts of the same edit, so the file ends up holding
            // only the mark.
            preferences(context).edit().clear().putString(REMOVED, "1").apply();
        }
    }

    public static Map<String, String> retrieveReferralParams() {
        Map<String, String> result = new HashMap<>();
        Context context = MRGService.getAppContext();
        if (context != null) {
            for (Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
                // Every stored value is turned into text; with no app context the map stays empty.
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return result;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
