package games.my.mrgs.authentication.internal.utils;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsClient;

import java.util.Collections;

/**
 * Finds the browser that opens Custom Tabs.
 */
public final class CustomTabsUtils {

    private CustomTabsUtils() {
    }

    /**
     * @return the package of the default browser or of another one with the Custom Tabs service,
     * or null when there is none.
     */
    @Nullable
    public static String getPackage(Context context) {
        // No preferred packages are passed, so no particular browser is favoured over the device
        // default.
        return CustomTabsClient.getPackageName(context, Collections.emptyList());
    }
}
