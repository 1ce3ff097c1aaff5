/*
 * Opens a URI in a Custom Tab as an activity started for a result, optionally pinned to one
 * browser package. It reports whether the launch found an activity to handle it.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;

public class CustomTab {
    private final Uri uri;
    private final String browserPackage;

    /**
     * The URI string is parsed once here. browserPackage must not be null, because
     * openCustomTabForResult calls equals on it.
     */
    public CustomTab(String uri, String browserPackage) {
        this.uri = Uri.parse(uri);
        this.browserPackage = browserPackage;
    }

    public boolean openCustomTabForResult(Activity activity, int requestCode) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setData(uri);
        // The special value leaves the intent without a package, so the system chooses the
        // browser; any other value limits the intent to that package.
        if (!browserPackage.equals("games.my.mrgs.BROWSER_SYSTEM_CHOICE")) {
            customTabsIntent.intent.setPackage(browserPackage);
        }
        try {
            safeStartActivityForResult(activity, customTabsIntent.intent, requestCode,
                    customTabsIntent.startAnimationBundle);
            return true;
        } catch (ActivityNotFoundException e) {
            MRGSLog.error("MRGSAuthentication#openCustomTabForResult failed: " + e.getMessage(), e);
            return false;
        }
    }

    // Logs the call and skips it when there is no intent.
    public static void safeStartActivityForResult(Activity activity,
            Intent intent, int requestCode, Bundle options) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/core/app/ActivityCompat;->startActivityForResult(Landroid/app/Activity;Landroid/content/Intent;ILandroid/os/Bundle;)V");
        if (intent == null) {
            return;
        }
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }
}
