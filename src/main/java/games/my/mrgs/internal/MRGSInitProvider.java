/*
 * Uses a content provider's early creation to start the SDK. onCreate records diagnostic steps,
 * passes the application context to MRGServiceImpl and registers the activity watcher on the
 * Application. The data methods serve nothing: query, getType and insert return null, and delete
 * and update return 0.
 */
package games.my.mrgs.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

/**
 * Created by the system before the first activity: gives the SDK the app context and starts
 * watching the activities, so sessions are counted from the first screen on. It serves no data.
 */
public final class MRGSInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        CoreDiagnostic core = SelfDiagnostics.core;
        // Recorded before the context is checked, so a run with no usable context still shows that
        // the provider was reached.
        core.onInitProviderCalled();
        Context context = getContext();
        Context app = context != null ? context.getApplicationContext() : null;
        // The instanceof test is also false for null, so with no context neither the app context
        // nor the watcher is set, and only the first diagnostic step is recorded.
        if (app instanceof Application) {
            core.onInitProviderCalledWithApp();
            MRGServiceImpl.setAppContext(app);
            ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle((Application) app);
            // Recorded only after registration returns, so a log that reached the second step but
            // not this one points at the registration call.
            core.initProviderInitializedWatcher();
        }
        // Returns true even when no Application was found, so the provider counts as loaded either
        // way.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
