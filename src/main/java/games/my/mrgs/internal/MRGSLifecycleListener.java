package games.my.mrgs.internal;

import android.app.Activity;

/**
 * A module that follows the app's lifecycle: the first and last activity (onAppStart/onAppStop)
 * and each activity's start and stop.
 */
public interface MRGSLifecycleListener {
    /**
     * Each method receives the activity whose callback caused it.
     */
    void onAppStart(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onAppStop(Activity activity);
}
