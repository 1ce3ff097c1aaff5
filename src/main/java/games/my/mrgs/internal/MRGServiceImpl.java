/*
 * Runs the one-time setup of the shared MRGService instance: it stores and persists the settings,
 * applies the anonymization and platform options to every identifier source, starts the modules,
 * both transfer managers and remote config, and subscribes to the activity lifecycle. After setup,
 * lifecycle events are passed on to the store, session, transfer managers and modules. As the
 * transfer-manager delegate, it parses each server response or failure for its action name and
 * passes it to the delegates registered under that name. ServerData and PromoBanners results reach
 * the server-data delegate on the main thread through a Handler. Tracking, referrer and cookie
 * requests are built as nested maps with GET, POST and SENDING_PARAMS sections and queued in the
 * sending buffer. Fields such as storeManager, serverTimeManager and handler are only set during
 * initialization, so most behaviour depends on service() having run first.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.integration.IntegrationCheckResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.logger.MRGSFileLogger;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.payautotracker.InAppPurchaseTracker;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.internal.store.StoreManager;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as both the global transfer-manager delegate and the remote-config update listener; the
 * static entry points reach it by casting MRGService.getInstance(), so all of them work on that
 * one shared instance.
 */
public final class MRGServiceImpl extends MRGService
    implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener {

    /**
     * Application-level context, set by setAppContext or during initialization; checkReferrer
     * returns false while it is still null.
     */
    private Context context;
    /**
     * Receives server data and promo banners; when null, initialization does not enable
     * MRGSServerData and responses for those actions only log an error.
     */
    private MRGSServerData.MRGSServerDataDelegate serverDataDelegate;
    private StoreManager storeManager;
    private ServerTimeManager serverTimeManager;
    /**
     * Created during initialization; its sending switch is later driven by the "isTest" field of
     * server responses.
     */
    private MRGSLogger logger;

    /**
     * Exists from construction, so setHost can be called before initialization.
     */
    private final MRGSHostImpl mHost = new MRGSHostImpl();
    private final MRGSModulesManager moduleManager = new MRGSModulesManager();
    /**
     * Guarded by synchronizing on the list itself; dispatch iterates a copy, so a listener may
     * unregister during its own callback.
     */
    private final List<OnActivityResultListener> resultListeners =
            new ArrayList<>();
    /**
     * Maps an action or endpoint name to its delegates; writes go through the synchronized
     * register and unregister methods, and dispatch copies the list before calling anyone.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> transferManagerDelegates =
            new HashMap<>();
    /**
     * Built in initHandler on the main looper and stays null until initialization reaches that
     * step.
     */
    private Handler handler = null;

    //flags
    private boolean initCalled = false;
    /**
     * Set only at the very end of serviceInternal, after the first remote config request has been
     * started.
     */
    private boolean isInitialized = false;
    /**
     * Copied from params and may later be switched on, never off, by a server response with isTest
     * "1".
     */
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;

    private String utmSource = null;

    /**
     * Stays true until the first failed registration, so only that first failure is reported with
     * metric code 3 and later ones with 2.
     */
    private final AtomicBoolean isCleanStart = new AtomicBoolean(true);

    /**
     * Stores the context on the shared instance; a non-Application context is replaced by its
     * application context so no Activity is kept, and null is logged and ignored.
     */
    public static void setAppContext(Context context) {
        if (context == null) {
            MRGSLog.error("setAppContext value is null!!!");
            return;
        }
        MRGServiceImpl impl = (MRGServiceImpl) MRGService.getInstance();
        if (context instanceof Application) {
            impl.context = context;
        } else {
            impl.context = context.getApplicationContext();
        }
    }

    /**
     * Reads the options from the XML config in assets using the given id and secret, and throws
     * IllegalArgumentException if it cannot be read; otherwise it forwards to the params overload
     * with an empty external SDK list.
     */
    public static void service(final Context context,
            final String appId,
            final String appSecret,
            MRGSServerData.MRGSServerDataDelegate delegate) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");

        MRGSSettings settings = MRGSSettings.getDefault();
        if (!settings.readXmlConfig(context, appId, appSecret)) {
            throw new IllegalArgumentException(
                    "Couldn't read MRGService.xml config! \n"
                            + "Make sure you put your xml config in root assets folder or use "
                            + "MRGService.service(Context, MRGServiceParams, List<MRGSModuleParams>, MRGSServerDataDelegate); "
                            + "to initialise MRGService through code. \n"
                            + "Learn more: https://sdk-docs.example/Doc/ru/install/android/#2-");
        }
        service(context, settings.getOptions(), Collections.emptyList(),
                delegate);
    }

    /**
     * Checks the arguments and forwards to the singleton; the static lock serialises concurrent
     * callers of this entry point, and serviceInternal also locks the instance.
     */
    public static synchronized void service(Context context,
            MRGServiceParams options,
            List extSdkOptions,
            MRGSServerData.MRGSServerDataDelegate delegate) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkNotNull(options, "MRGServiceParams cannot be null");

        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        service.serviceInternal(context, options, extSdkOptions, delegate);
    }

    @Override
    public void setHost(String mode) {
        mHost.setHost(mode);
    }

    /**
     * Order matters here: the context, logger, store manager and server-time manager are set
     * before the modules start and before the lifecycle subscription, because the lifecycle
     * handlers and response handling use them.
     */
    private synchronized void serviceInternal(Context context,
            MRGServiceParams params,
            List extSdkOptions,
            MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {

        // Only the first call runs; any later call logs a warning, reports it to the integration
        // check and returns without touching state.
        if (initCalled) {
            MRGSLog.warning("MRGService initialization method was called more than once!");
            MRGSIntegrationCheck.getInstance().initializationMethodCalledMoreThanOnce();
            return;
        }
        initCalled = true;
        CoreDiagnostic diagnostic = SelfDiagnostics.core;
        diagnostic.onCoreInitializationCalled();

        long initStart = System.currentTimeMillis();
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setApplicationId(context.getPackageName());
        MRGSIntegrationCheck.getInstance().mrgsStartedInitialization();
        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", "6.29.1",
                Integer.valueOf(11425)));
        // Keeps only the application context, although the caller's context is still passed to the
        // logger and store manager below.
        this.context = context.getApplicationContext();
        this.serverDataDelegate = serverDataDelegate;
        this.logger = MRGSFileLogger.newInstance(context);
        this.storeManager = new StoreManager(context);
        this.serverTimeManager = ServerTimeManager.getInstance(context);
        MRGSLogImpl.getInstance().setLogger(logger);

        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.setAppId(params.getAppId());
        application.setAppSecret(params.getAppSecret());

        MRGSSettings settings = MRGSSettings.getDefault();
        // Stores a copy of the caller's params together with the external SDK options, then
        // persists the settings.
        settings.setOptions(params.copy());
        settings.setExtSdkOptions(extSdkOptions);
        settings.saveSettings(this.context);

        // Runs before the modules start, so the debug, test and crash flags and
        // MRGSReflection.THROW_EXCEPTIONS are already in place.
        updateOptions(params);

        MRGSPlatform mrgsPlatform = params.getPlatform();
        boolean isAnonymizationEnabled = params.isUserAnonymizationEnabled();
        // The anonymization flag is pushed into each identifier source here, before anything reads
        // device identifiers.
        DeviceUtils.isAnonymizationEnabled = isAnonymizationEnabled;
        AdvertisingIdClientWrapper.init(mrgsPlatform, isAnonymizationEnabled);
        VendorIdClientWrapper.init(mrgsPlatform, isAnonymizationEnabled);
        OpenUDID.getInstance().setPlatform(mrgsPlatform);
        OpenUDID.getInstance().setAnonymizationEnabled(isAnonymizationEnabled);

        Map extSdkMap = settings.getExtSdkOptions();
        Map xmlParams = settings.getXmlParams();
        // Modules receive the stored options, the external SDK map and the raw XML params.
        moduleManager.initModules(this, settings.getOptions(), extSdkMap, xmlParams);
        // Created before the transfer managers run, because uploadFinished posts ServerData and
        // PromoBanners results through this handler.
        initHandler();

        //Subscribe to crash reports
        MRGSCrashReports.subscribe(Thread.currentThread());

        MRGSLog.d("initialization MRGService!");
        // Throws a RuntimeException on a version mismatch; initCalled is already true at that
        // point, so a later call is rejected and isInitialized stays false.
        checkMRGServiceDependencies();

        //initialising
        MRGSTransferManager.run(logger, this);
        TransferManager.run(this);
        // Runs after MRGSTransferManager.run, since it may queue a tracking request into the
        // sending buffer.
        trackSource(context);

        //callbacks
        if (serverDataDelegate != null) {
            MRGSServerData.getInstance().enable();
        }
        subscribeOnLifecycle();
        //remote config
        RemoteConfigImpl remoteConfig = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
        getMobTrackingBridge();
        remoteConfig.setMobTrackingEnabled(false);
        // The listener and the "config" delegate are registered before updateConfig, so the first
        // config response reaches onConfigUpdated and the delegate list.
        remoteConfig.addOnUpdateConfigListener(this);
        registerTransferManagerDelegate("config", remoteConfig);
        remoteConfig.updateConfig();

        isInitialized = true;

        MRGSIntegrationCheck.getInstance().mrgsInitialized();
        diagnostic.onCoreInitializationFinished();

        // The built-in billing wrapper is used for automatic payment tracking only when no billing
        // module is present.
        if (settings.getOptions().isAutomaticPaymentTracking()
                && !moduleManager.doesModuleExists(MRGSModules.BILLING.moduleName)) {
            InAppPurchaseTracker.getInstance().initializeBillingWrapper(context);
        }
        long initEnd = System.currentTimeMillis();
        MRGSLog.d("[TIMING] MRGS.service() took " + (initEnd - initStart) + " ms");
    }

    /**
     * Copies the flags kept on this instance out of the params; THROW_EXCEPTIONS mirrors the
     * debuggable flag.
     */
    private void updateOptions(MRGServiceParams params) {
        MRGSLog.function();
        isDebuggable = params.isDebuggable();
        isCrashReportEnabled = params.isCrashReportEnabled();
        isTestDevice = params.isTestDevice();
        utmSource = params.getUtmSource();

        MRGSReflection.THROW_EXCEPTIONS = isDebuggable;
    }

    /**
     * Messages are told apart by arg1 rather than what: 1000 is server data and 1001 is promo
     * banners, each matched with an MRGSMap payload. Anything else returns false and falls through
     * to the Handler.
     */
    private void initHandler() {
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Reads arg1 because uploadFinished puts the message kind there.
                int what = msg.arg1;
                if (what == 1000 && msg.obj instanceof MRGSMap) {
                    MRGSMap serverData = (MRGSMap) msg.obj;
                    serverDataDelegate.loadServerDataDidFinished(serverData);
                    return true;
                }
                //server promo banners
                if (what == 1001 && msg.obj instanceof MRGSMap) {
                    MRGSMap promoBanners = (MRGSMap) msg.obj;
                    serverDataDelegate.loadPromoBannersDidFinished(promoBanners);
                    return true;
                }

                return false;
            }
        };
        handler = new Handler(Looper.getMainLooper(), callback);
    }

    /**
     * Aborts initialization when the dependencies library reports a different version from the one
     * this code expects.
     */
    private void checkMRGServiceDependencies() {
        if (!MRGSDependenciesChecker.hasSameVersion("6.29.1")) {
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    /**
     * Sends the UTM source once per install. It is skipped once MRGSIsSourceSent is true, and
     * uploadFinished sets that flag only after a successful Tracking response to a VENDOR-flagged
     * request. The source comes from the params, or else from a string resource in the vendor
     * package named after this app's package name.
     */
    private void trackSource(Context context) {
        boolean isSent = MRGS.getUserDefaults("MRGSIsSourceSent", false);
        if (isSent) {
            return;
        }

        String utmSource = null;
        if (MRGSStringUtils.isNotEmpty(this.utmSource)) {
            utmSource = this.utmSource;
        } else {
            String vendorPackage = "com.my.games.vendorapp";
            try {
                // A restricted package context is enough to read resources; if the package is not
                // installed, NameNotFoundException is logged and utmSource stays null.
                Context vendor = context.createPackageContext(vendorPackage,
                        Context.CONTEXT_RESTRICTED);
                String fullAppName = context.getPackageName();
                int resource = vendor.getResources()
                        .getIdentifier(fullAppName, "string", vendor.getPackageName());
                // getIdentifier returns 0 when no resource matches, so nothing is read in that
                // case.
                if (resource > 0) {
                    utmSource = vendor.getResources().getString(resource);
                }
            } catch (PackageManager.NameNotFoundException exception) {
                MRGSLog.d(String.format("Could not find source app %s", vendorPackage));
            }
        }
        // With no source nothing is sent and the flag is not set, so the check repeats on the next
        // initialization.
        if (utmSource == null || utmSource.length() <= 0) {
            return;
        }
        MRGSMap sendingObj = new MRGSMap();
        MRGSMap getDict = new MRGSMap("action", "Tracking");
        sendingObj.put("GET", getDict);


        MRGSMap data = new MRGSMap("utm_source", utmSource);

        MRGSMap postDict = new MRGSMap("tracking", data);
        sendingObj.put("POST", postDict);

        // VENDOR lets uploadFinished tell this request apart from referrer tracking, which sends
        // the same action without it.
        MRGSMap sendingParams = new MRGSMap("SEND_NOW", Boolean.TRUE)
                .addObject("VENDOR", Boolean.TRUE);
        sendingObj.put("SENDING_PARAMS", sendingParams);

        MRGSTransferManager.addToSendingBuffer(sendingObj);

        // The source is saved and broadcast right after queuing, before the server confirms it.
        MRGS.setUserDefaults("MRGSUtmSource", utmSource);

        MRGSBroadcastReceiver.onVendorReceive(context, utmSource);
    }

    /**
     * Installs a listener on the lifecycle watcher that forwards each callback to the private
     * handlers below.
     */
    private void subscribeOnLifecycle() {
        CoreDiagnostic core = SelfDiagnostics.core;
        core.onSubscribeOnLifecycleCalled();
        LifecycleWatcher lifecycleWatcher =
                LifecycleWatcher.getInstance();
        lifecycleWatcher.setOnLifecycleListener(new LifecycleWatcher.OnLifecycleListener() {
            @Override
            public void onApplicationStarted(Activity activity) {
                MRGServiceImpl.this.onApplicationStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                MRGServiceImpl.this.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                MRGServiceImpl.this.onActivityPaused(activity);
            }

            @Override
            public void onApplicationStopped(Activity activity) {
                MRGServiceImpl.this.onApplicationStopped(activity);
            }
        });
    }

    /**
     * Resumes both transfer managers and starts a session before the modules see the start.
     * Registration runs on a background thread and is recorded as a metric: code 1 on success, 3
     * on the first failure and 2 on later failures. For example, fail, fail, succeed gives 3, 2,
     * 1.
     */
    private void onApplicationStarted(Activity activity) {
        MRGSLog.d("App is starting");
        CoreDiagnostic core = SelfDiagnostics.core;
        core.onAppStartCalled();
        MRGSLog.d(
                "MRGService#onApplicationStarted called: " + activity.getClass().getName());
        MRGSIntegrationCheck.getInstance().onStartCalled();
        long started = System.currentTimeMillis();
        storeManager.onAppStarted();
        MRGSTransferManager.onResume();
        TransferManager.onResume();

        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.startSession();

        moduleManager.onAppStart(activity);
        ThreadUtils.invokeInBackground(() -> {
            boolean result = application.registerApplication();
            if (result) {
                MRGSMetrics.addMetric(-1, 1, 0, 1);
            } else if (isCleanStart.compareAndSet(true, false)) {
                MRGSMetrics.addMetric(-1, 1, 0, 3);
            } else {
                MRGSMetrics.addMetric(-1, 1, 0, 2);
            }
        });
        long now = System.currentTimeMillis();
        MRGSLog.d("[TIMING] MRGService#onApplicationStarted took " + (now - started) + "ms");
    }

    /**
     * Forwards an activity resume to the modules as onStart and times the call.
     */
    private void onActivityResumed(Activity activity) {
        CoreDiagnostic core = SelfDiagnostics.core;
        core.onActivityResumeCalled();
        MRGSLog.d(
                "MRGService#onActivityResumed called: " + activity.getClass().getName());
        long started = System.currentTimeMillis();
        moduleManager.onStart(activity);

        long now = System.currentTimeMillis();
        MRGSLog.d("[TIMING] MRGService#onActivityResumed took " + (now - started) + "ms");
    }

    /**
     * Gives the purchase tracker a chance to record purchases before the modules get onStop.
     */
    private void onActivityPaused(Activity activity) {
        MRGSLog.d("MRGService#onActivityPaused called: " + activity.getClass().getName());
        long started = System.currentTimeMillis();
        InAppPurchaseTracker.getInstance().trackPurchasesIfAvailable(activity);
        moduleManager.onStop(activity);

        long now = System.currentTimeMillis();
        MRGSLog.d("[TIMING] MRGService#onActivityPaused took " + (now - started) + "ms");
    }

    /**
     * Updates memory use and ends the session, then notifies the modules before both transfer
     * managers pause; the store's stop work runs on a background thread.
     */
    private void onApplicationStopped(Activity activity) {
        MRGSLog.d("App is closing");
        MRGSLog.d(
                "MRGService#onApplicationStopped called: " + activity.getClass().getName());
        MRGSIntegrationCheck.getInstance().onStopCalled();
        long started = System.currentTimeMillis();
        DeviceImpl device = (DeviceImpl) MRGSDevice.getInstance();
        device.updateHwMemoryUse();

        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.endSession();
        moduleManager.onAppStop(activity);
        MRGSTransferManager.onPause();
        TransferManager.onPause();
        ThreadUtils.invokeInBackground(() -> storeManager.onAppStopped());
        long now = System.currentTimeMillis();
        MRGSLog.d("[TIMING] MRGService#onApplicationStopped took " + (now - started) + "ms");
    }

    public Context getContext() {
        return context;
    }

    public MRGSHost getHost() {
        return mHost;
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public boolean isTestDevice() {
        return isTestDevice;
    }

    @Override
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    @Override
    public int getServerTime() {
        // Returns 0 before initialization; the manager's long value is narrowed to int.
        return serverTimeManager != null ? (int) serverTimeManager.getServerTime() : 0;
    }

    @Override
    public Activity getCurrentActivity() {
        return LifecycleWatcher.getInstance().getCurrentActivity();
    }

    @Override
    public boolean isAppActive() {
        return LifecycleWatcher.getInstance().isApplicationActive();
    }

    @Override
    public void checkIntegration() {
        checkIntegration(null);
    }

    /**
     * Before initialization it reports FAILED to the listener, if there is one, and returns;
     * otherwise it checks the stored options and modules.
     */
    @Override
    public void checkIntegration(final Consumer<MRGSIntegrationCheckResult> listener) {
        if (!isInitialized()) {
            MRGSLog.error("MRGService#checkIntegration failed: MRGService wasn't initialised");
            if (listener != null) {
                listener.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.FAILED,
                        "MRGService wasn't initialised"));
            }
            return;
        }
        MRGServiceParams options = MRGSSettings.getDefault().getOptions();
        MRGSIntegrationCheck.getInstance().checkIntegration(options, moduleManager, listener);
    }

    /**
     * Creates the list on first use and ignores a delegate already registered under that name; the
     * list is put back into the map each time.
     */
    public synchronized void registerTransferManagerDelegate(String endPoint,
            MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates =
                transferManagerDelegates.get(endPoint);
        if (delegates == null) {
            delegates = new LinkedList<>();
        }
        if (!delegates.contains(delegate)) {
            delegates.add(delegate);
        }
        this.transferManagerDelegates.put(endPoint, delegates);
    }

    /**
     * Removes the delegate but leaves an empty list in the map; an unknown name does nothing.
     */
    public synchronized void unregisterTransferManagerDelegate(String endPoint,
            MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates =
                transferManagerDelegates.get(endPoint);
        if (delegates == null) {
            return;
        }
        delegates.remove(delegate);
    }

    /**
     * Parses the response JSON and requires an "action" field. It then applies the "isTest"
     * switches, notifies the delegates registered under that action and updates the server time.
     * After that it does the tracking bookkeeping, stops if "errorText" is present, and finally
     * posts ServerData or PromoBanners results to the main thread.
     */
    @Override
    public void uploadFinished(final String loadData,
            final MRGSMap sendingObj) {
        MRGSLog.function();
        MRGSLog.d("loadData = " + loadData);

        MRGSMap loadedData = MRGSJson.mapWithString(loadData);
        if (loadedData == null) {
            return;
        }

        Object action = loadedData.valueForKey("action");
        if (action == null) {
            return;
        }

        // if test version set isDebuggable
        if (loadedData.containsKey("isTest")) {
            String isTestResult = (String) loadedData.get("isTest");
            // The debuggable flag can only be switched on here, while the logger's sending switch
            // follows the value both ways.
            isDebuggable = isDebuggable || "1".equals(isTestResult);

            isTestResult = (String) loadedData.get("isTest");
            if (logger != null) {
                logger.setSendingEnabled("1".equals(isTestResult));
            }
        }

        String actionString = action.toString();
        // Delegates are called before the errorText check, so they also see error responses.
        callUploadFinishedOnDelegates(loadData, sendingObj, actionString);

        // set curent time
        if (loadedData.containsKey("currentTime")) {
            Object currentTimeObj = loadedData.valueForKey("currentTime");
            // The value is parsed as a long from its string form and stored as the new server
            // time.
            serverTimeManager.setServerTime(Long.parseLong(currentTimeObj.toString()));
        }

        // A successful Tracking response clears the stored referral params and marks the referrer
        // as checked.
        if (actionString.equals("Tracking") && loadedData.containsKey("response") && loadedData.get("response")
                .equals("OK")) {
            MRGSBroadcastReceiver.removeReferralParams();
            MRGS.setUserDefaults("MRGSIsRefferChecked", true);

            Object isVendorObj = sendingObj
                    .getFromPath("SENDING_PARAMS", "VENDOR");
            // A missing VENDOR entry counts as false, so referrer tracking never sets
            // MRGSIsSourceSent.
            boolean isVendor = isVendorObj != null && (boolean) isVendorObj;
            if (isVendor) {
                MRGS.setUserDefaults("MRGSIsSourceSent", true);
            }
        }

        Object errorTextObj = loadedData.valueForKey("errorText");
        if (errorTextObj != null) {
            String errorText = errorTextObj.toString();
            MRGSLog.d("action = " + actionString);
            MRGSLog.d("errorText = " + errorText);
            return;
        }

        // Takes response.client and posts it with arg1 1000; a response without "client" posts
        // nothing.
        if (actionString.equals("ServerData")) {
            Object responseObj = loadedData.valueForKey("response");
            if (responseObj == null) {
                return;
            }

            MRGSMap response = (MRGSMap) responseObj;
            MRGSMap data = (MRGSMap) response.valueForKey("client");

            if (serverDataDelegate != null) {
                if (data != null) {
                    //send "loadServerDataDidFinished" delegate message
                    Message message = new Message();
                    message.arg1 = 1000;
                    message.obj = data;
                    handler.sendMessage(message);
                }
            } else {
                MRGSLog.error("_loadDelegate is null");
            }
        }

        //server promo banners
        if (actionString.equals("PromoBanners")) {
            if (serverDataDelegate != null) {
                MRGSMap response = (MRGSMap) loadedData.valueForKey("response");
                if (response == null) {
                    return;
                }
                MRGSMap promoBanners = (MRGSMap) response.valueForKey("client");

                if (promoBanners != null) {
                    //send "loadPromoBannersDidFinished" delegate message
                    Message message = new Message();
                    message.arg1 = 1001;
                    message.obj = promoBanners;
                    handler.sendMessage(message);
                }
            } else {
                MRGSLog.error("_loadDelegate is null");
            }
        }
    }

    /**
     * Looks up delegates by the response's action string; the remote config registered under
     * "config" gets responses whose action is "config". A copy of the list is iterated, so
     * delegates can unregister while being called.
     */
    private void callUploadFinishedOnDelegates(String loadData, MRGSMap sendingObj,
            String actionString) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates =
                transferManagerDelegates.get(actionString);
        if (delegates != null) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> list = new ArrayList<>(delegates);
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : list) {
                delegate.uploadFinished(loadData, sendingObj);
            }
        }
    }

    private void callUploadFailedOnDelegates(MRGSMap sendingObj, String errorText,
            MRGSMap requestParams, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates =
                transferManagerDelegates.get(action);
        if (delegates != null) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> list = new ArrayList<>(delegates);
            for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : list) {
                delegate.uploadFailed(sendingObj, errorText, requestParams);
            }
        }
    }

    /**
     * The action is taken from sendingObj.params.GET.action; a request without that path is only
     * logged, and no delegate is called.
     */
    @Override
    public void uploadFailed(MRGSMap sendingObj, String errorText, MRGSMap requestParams) {
        MRGSLog.error("uploadFailed error = " + errorText);
        if (sendingObj == null) {
            return;
        }
        Object paramsObj = sendingObj.valueForKey("params");
        if (paramsObj == null) {
            return;
        }

        MRGSMap params = (MRGSMap) paramsObj;
        MRGSMap getDict = (MRGSMap) params.valueForKey("GET");
        if (getDict != null) {
            String action = (String) getDict.valueForKey("action");
            MRGSLog.error("action = " + action + " uploadFailed error = " + errorText);
            callUploadFailedOnDelegates(sendingObj, errorText, requestParams, action);
        }
    }

    /**
     * Passes each new remote config on to the modules.
     */
    @Override
    public void onConfigUpdated(MRGSConfig config) {
        moduleManager.onConfigUpdated(config);
    }

    /**
     * Holds the list lock while calling the listeners; because the lock is reentrant and a copy is
     * iterated, a listener may unregister itself during the call.
     */
    public void onActivityResultInternal(Activity activity, int requestCode, int resultCode,
            Intent data) {
        MRGSLog.d(String.format("MRGService.onActivityResult(%s, %d, %d, %s)",
                activity.getComponentName().flattenToShortString(), requestCode, resultCode, data));
        synchronized (resultListeners) {
            List<OnActivityResultListener> listeners = new ArrayList<>(resultListeners);
            for (OnActivityResultListener listener : listeners) {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void registerResultListener(OnActivityResultListener listener) {
        synchronized (resultListeners) {
            if (listener != null && !resultListeners.contains(listener)) {
                resultListeners.add(listener);
            }
        }
    }

    public void unregisterResultListener(OnActivityResultListener listener) {
        synchronized (resultListeners) {
            resultListeners.remove(listener);
        }
    }

    /**
     * Returns true only when stored referral params were found and queued. Params containing
     * "_mrgs_removed" are never sent.
     */
    public boolean checkReferrer() {
        if (context == null) {
            return false;
        }

        Map<String, String> simpleDict = MRGSBroadcastReceiver.retrieveReferralParams();
        MRGSMap referrerParams = new MRGSMap();
        referrerParams.putAll(simpleDict);

        if (referrerParams.size() > 0) {
            //if referrer was removed - return immediately
            if (referrerParams.containsKey("_mrgs_removed")) {
                return false;
            }

            MRGSMap sendingObj = new MRGSMap();
            MRGSMap getDict = new MRGSMap("action", "Tracking");
            sendingObj.put("GET", getDict);

            MRGSMap postDict = new MRGSMap("tracking", referrerParams);
            sendingObj.put("POST", postDict);

            // No VENDOR flag here, so a successful response clears the referral params without
            // marking the UTM source as sent.
            MRGSMap sendingParams = new MRGSMap("SEND_NOW", Boolean.TRUE);
            sendingObj.put("SENDING_PARAMS", sendingParams);

            MRGSTransferManager.addToSendingBuffer(sendingObj);

            return true;
        }
        return false;
    }

    // cookie's list
    // [string0, string1, string2, string3, string4]
    public void mmCookieSendInertanl(String[] cookiesList) {
        // Keys each cookie by its index as a string, so ["a","b"] becomes {"0":"a","1":"b"}. The
        // map is posted under "cookie" with SEND_NOW and SECURE set.
        MRGSMap paramsDict = new MRGSMap();
        for (int i = 0; i < cookiesList.length; i++) {
            String cookie = cookiesList[i];
            paramsDict.addObject(i + "", cookie);
        }

        MRGSMap sendingObj = new MRGSMap();
        MRGSMap getDict = new MRGSMap("action", "mmCookieSend");
        sendingObj.put("GET", getDict);
        //cookie:string1..n:cookie0..n
        MRGSMap postDict = new MRGSMap("cookie", paramsDict);
        sendingObj.put("POST", postDict);

        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", Boolean.TRUE);
        sendingParams.put("SECURE", Boolean.TRUE);
        sendingObj.put("SENDING_PARAMS", sendingParams);

        MRGSTransferManager.addToSendingBuffer(sendingObj);
    }

    public void setCustomerUserId(String customerUserId) {
        moduleManager.onSetCustomerUserId(customerUserId);
    }

    public String getAppsFlyerId() {
        return moduleManager.getAppsFlyerId(context);
    }

    MobTrackingBridge getMobTrackingBridge() {
        moduleManager.getMobTrackingBridge();
        return null;
    }

    AppsFlyerProvider getAppsFlyerProvider() {
        moduleManager.getAppsFlyerProvider();
        return null;
    }
}
