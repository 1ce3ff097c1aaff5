/*
 * Defines the lifecycle-tracking contract and its listener callbacks, and hands out one shared
 * instance, which is always an ActivityLifecycleWatcher.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;

import java.util.Map;

public abstract class LifecycleWatcher {

    private static volatile LifecycleWatcher instance;

    /**
     * Double-checked locking on the volatile field creates the instance lazily and at most once,
     * even when called from several threads.
     */
    public static LifecycleWatcher getInstance() {
        if (null == instance) {
            synchronized (LifecycleWatcher.class) {
                if (null == instance) {
                    instance = new ActivityLifecycleWatcher();
                }
            }
        }
        return instance;
    }

    public interface OnLifecycleListener {
        void onApplicationStarted(Activity activity);

        void onApplicationStopped(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }

    public abstract void setOnLifecycleListener(OnLifecycleListener listener);

    public abstract Activity getCurrentActivity();

    public abstract boolean isApplicationActive();

    public abstract Map dump();
}
