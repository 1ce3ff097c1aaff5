/*
 * Gives modules no-op lifecycle callbacks, so a subclass overrides only the events it needs, while
 * the MRGSModule methods are left for each concrete subclass to implement.
 */
package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class MRGSLifecycleModule implements MRGSModule, MRGSLifecycleListener {
    @Override
    public void onAppStart(Activity activity) {
        // Stub empty
    }

    @Override
    public void onStart(Activity activity) {
        // Stub empty
    }

    @Override
    public void onStop(Activity activity) {
        // Stub empty
    }

    @Override
    public void onAppStop(Activity activity) {
        // Stub empty
    }
}
