package games.my.mrgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * MRGService interface.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class MRGService {

    // Volatile backs the double-checked locking in getInstance.
    private static volatile MRGService instance;

    /**
     * @return a {@code MRGService} instance.
     */
    @NonNull
    public static MRGService getInstance() {
        // The same lazy singleton pattern as the other managers, so the implementation is built on
        // first use and shared afterwards.
        MRGService result = instance;
        if (result == null) {
            synchronized (MRGService.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGServiceImpl();
                }
            }
        }

        return result;
    }

    /**
     * Initializes the SDK.
     *
     * @param context   the context.
     * @param appId     the MRGS application identifier.
     * @param appSecret the MRGS application secret.
     */
    public static void service(@NonNull Context context, @NonNull String appId, @NonNull String appSecret) {
        // Every overload funnels into one of two implementation entry points; null delegates and
        // module lists are passed through unchanged.
        service(context, appId, appSecret, null);
    }

    /**
     * Initializes the SDK.
     *
     * @param context            the context.
     * @param appId              the MRGS application identifier.
     * @param appSecret          the MRGS application secret.
     * @param serverDataDelegate a server data delegate.
     */
    public static void service(@NonNull Context context, @NonNull String appId, @NonNull String appSecret, @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        MRGServiceImpl.service(context, appId, appSecret, serverDataDelegate);
    }

    /**
     * Initializes the SDK.
     *
     * @param context the context.
     * @param params  MRGS params object.
     */
    public static void service(@NonNull final Context context, @NonNull final MRGServiceParams params) {
        // Delegates with no module params and no server data delegate.
        service(context, params, null);
    }

    /**
     * Initializes the SDK.
     *
     * @param context the context.
     * @param params  MRGS params object.
     */
    public static void service(@NonNull final Context context, @NonNull final MRGServiceParams params, @Nullable final List<MRGSModuleParams> moduleParams) {
        service(context, params, moduleParams, null);
    }

    /**
     * Initializes the SDK.
     *
     * @param context the context.
     * @param params  MRGS params object.
     */
    public static void service(@NonNull Context context, @NonNull MRGServiceParams params, @Nullable List<MRGSModuleParams> moduleParams, @Nullable MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        // This is the single entry point for params-based initialization, so new options belong in
        // the params object rather than in new overloads.
        MRGServiceImpl.service(context, params, moduleParams, serverDataDelegate);
    }


    /**
     * Checks the MRGS API integration.
     */
    public abstract void checkIntegration();

    /**
     * Asynchronously request for MRGS API integration status
     *
     * @param handler a {@link Consumer} Called when the integration check completed.
     */
    public abstract void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> handler);

    /**
     * Returns a value indicating whether this application is visible to the user.
     *
     * @return true, if the current activity is resumed.
     */
    public abstract boolean isAppActive();

    /**
     * Returns a value indicating whether this application in debug mode.
     *
     * @return true, if the app is in debug mode.
     */
    public abstract boolean isDebuggable();

    /**
     * @return test device status.
     */
    public abstract boolean isTestDevice();

    /**
     * @return crash report enabled or non.
     */
    public abstract boolean isCrashReportEnabled();

    /**
     * Sets the server host.
     *
     * @param host the server host.
     */
    public abstract void setHost(@Nullable String host);

    /**
     * @return a current / top activity
     */
    @Nullable
    public abstract Activity getCurrentActivity();

    /**
     * @return MRGS service initialization flag.
     */
    public abstract boolean isInitialized();

    /**
     * @return MRGS server world time, unix based seconds.
     */
    public abstract int getServerTime();

    /**
     * @return Application context
     */
    public static Context getAppContext() {
        //noinspection ConstantConditions
        return ((MRGServiceImpl) getInstance()).getContext();
    }

    // This casts to the concrete implementation, which getInstance always returns; the call just
    // forwards the activity result to it.
    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        //noinspection ConstantConditions
        ((MRGServiceImpl) getInstance()).onActivityResultInternal(activity, requestCode, resultCode, data);
    }

    // Forwards the raw arguments to the implementation without checking them.
    public static void mmCookieSend(final String[] args) {
        //noinspection ConstantConditions
        ((MRGServiceImpl) getInstance()).mmCookieSendInertanl(args);
    }
}
