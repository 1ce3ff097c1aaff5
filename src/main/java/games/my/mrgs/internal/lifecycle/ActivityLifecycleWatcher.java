/*
 * Tracks whether the app is in the foreground by counting started activities, remembering the
 * latest activity and the latest event, and passing them on to a single listener. Only the first
 * start and the last stop become application-level start and stop notifications. A listener may be
 * attached after callbacks have already fired, so setting it replays the events it missed, using
 * the stored activity, last event and count. dump() reports the same state for diagnostics.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivityLifecycleWatcher extends LifecycleWatcher {

    private final static String TAG = "ActivityLifecycleWatcher";

    /**
     * Set on the first start and on every resume, and never cleared, so after all activities stop
     * it still holds the last one.
     */
    private Activity currentActivity;

    private volatile LifecycleEvent lastEvent = null;

    private OnLifecycleListener lifecycleListener;

    /**
     * Counts activities that have started and not yet stopped; a value above zero means the app is
     * in the foreground.
     */
    private final AtomicInteger activitiesCount = new AtomicInteger(0);

    /**
     * Holds the dump() snapshot taken the first time a replay could not be decided; it is kept and
     * added to later dumps.
     */
    private Map blockingCondition = null;

    public void registerActivityLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted with activity: " + activity);
                lastEvent = LifecycleEvent.ON_START;
                // getAndIncrement returns the old count, so only the step from 0 to 1 reports the
                // application as started.
                if (activitiesCount.getAndIncrement() == 0) {
                    currentActivity = activity;
                    if (null != lifecycleListener)
                        lifecycleListener.onApplicationStarted(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed with activity: " + activity);
                lastEvent = LifecycleEvent.ON_RESUME;
                currentActivity = activity;
                if (null != lifecycleListener) lifecycleListener.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "onActivityPaused with activity: " + activity);
                lastEvent = LifecycleEvent.ON_PAUSE;
                if (null != lifecycleListener) lifecycleListener.onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped with activity: " + activity);
                lastEvent = LifecycleEvent.ON_STOP;
                // decrementAndGet returns the new count, so only the step from 1 to 0 reports the
                // application as stopped, passing the activity that stopped last.
                if (activitiesCount.decrementAndGet() == 0 && null != lifecycleListener)
                    lifecycleListener.onApplicationStopped(activity);
            }
        });
    }

    @Override
    public void setOnLifecycleListener(OnLifecycleListener listener) {
        Log.d(TAG, "setOnLifecycleListener: " + listener);
        lifecycleListener = listener;
        sendMissedEvents();
    }

    /**
     * Works out from the stored state which callbacks a late listener missed and replays them. It
     * needs a listener, a known activity and at least one recorded event; otherwise it only
     * records that nothing was missed.
     */
    private void sendMissedEvents() {
        if (null != lifecycleListener && null != currentActivity && null != lastEvent) {
            // A resume, or a stop while other activities remain started, means a resumed activity
            // exists, so both start and resume are replayed; e.g. two activities started and one
            // stopped leaves count 1 with ON_STOP.
            if (lastEvent == LifecycleEvent.ON_RESUME || (activitiesCount.get() > 0 && lastEvent == LifecycleEvent.ON_STOP)) {
                SelfDiagnostics.core.missedTwoEvents();
                lifecycleListener.onApplicationStarted(currentActivity);
                lifecycleListener.onActivityResumed(currentActivity);
            } else if (lastEvent == LifecycleEvent.ON_START || (activitiesCount.get() > 0 && lastEvent == LifecycleEvent.ON_PAUSE)) {
                SelfDiagnostics.core.missedOneEvent();
                lifecycleListener.onApplicationStarted(currentActivity);
            } else {
                SelfDiagnostics.core.missedEventBlocked();
                if (null == blockingCondition) {
                    blockingCondition = dump();
                }
            }
        } else {
            SelfDiagnostics.core.noMissedEvent();
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public boolean isApplicationActive() {
        return activitiesCount.get() > 0;
    }

    @Override
    public Map dump() {
        final Activity activity = currentActivity;
        final LifecycleEvent event = lastEvent;

        Map<String, Object> dump = new HashMap<>();
        dump.put("currentActivity", activity != null ? activity.getClass().getName() : null);
        dump.put("activitiesCount", activitiesCount.get());
        dump.put("lastEvent", event != null ? event.name() : null);
        final Map condition = blockingCondition;
        if (condition != null) {
            dump.put("blockingCondition", condition);
        }
        return dump;
    }

}
