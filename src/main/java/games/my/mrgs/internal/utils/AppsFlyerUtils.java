/*
 * Returns the AppsFlyer UID for the context, but touches AppsFlyerLib only after confirming that
 * its class is present at runtime, and gives null when the SDK is absent.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.internal.MRGSReflection;

public abstract class AppsFlyerUtils {

    @Nullable
    public static String getAppsFlyerId(@NonNull Context context) {
        return MRGSReflection.isClassExists("com.appsflyer.AppsFlyerLib")
                ? AppsFlyerLib.getInstance().getAppsFlyerUID(context)
                : null;
    }
}
