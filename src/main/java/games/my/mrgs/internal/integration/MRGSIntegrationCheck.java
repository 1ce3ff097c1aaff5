/*
 * Gathers integration health signals from the SDK and turns them into a text report with a pass or
 * fail status. Other code flips flags, adds start-up problems and registers per-module
 * DiagnosticInfo objects on one shared instance. checkIntegration sends a checkIntegration request
 * through the transfer manager until one has succeeded, and after that it builds the report at
 * once. The delegate callbacks record the request's outcome, parse the server flags and pass the
 * finished report to the caller's callback. The report joins raw state lines, advice that decides
 * the status, the service params and module settings.
 */
package games.my.mrgs.internal.integration;

import android.util.Log;
import android.util.Pair;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModulesManager;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MRGSIntegrationCheck {

    /**
     * Double-checked locking in getInstance needs this to be volatile, so other threads see a
     * fully built instance.
     */
    private static volatile MRGSIntegrationCheck instance;

    /**
     * New entries are inserted under the class lock; the report code iterates it without that lock,
     * which a concurrent map allows.
     */
    private final Map<Class, DiagnosticInfo> diagnostics = new ConcurrentHashMap<>();

    /**
     * Each of these flags is only ever set to true, so the report tells whether an event happened
     * at any point, not whether it still holds.
     */
    private boolean mrgsStartedInitialization;
    private boolean mrgsInitialized;
    private boolean initializationMethodCalledMoreThanOnce;
    private boolean onStartCalled;
    private boolean onStopCalled;
    private boolean atLeastOneNetworkRequestCompleted;
    private boolean integrationCheckNetworkRequestCompleted;
    private boolean networkRequestCompletedSuccessfully;
    private boolean userAuthorizationSuccessful;
    /**
     * Client-side bundle id, compared with the server's bundle_id in the advice; it stays empty
     * until setApplicationId is called.
     */
    private String applicationId = "";
    /**
     * Starts true and can only turn false, once any SDK reports that it did not start.
     */
    private boolean allExternalSdkInitialized = true;
    /**
     * Empty before any attempt and null after a success; the report treats both as no failure.
     */
    private String networkRequestFailReason = "";
    /**
     * Written in addProblems and copied in getRecommendations, both while holding this object's
     * lock.
     */
    private final List<String> initialisationProblems = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static <T extends DiagnosticInfo> T getDiagnosticInfo(Class<T> key) {
        MRGSIntegrationCheck check = getInstance();
        DiagnosticInfo info = check.diagnostics.get(key);

        if (info == null) {
            synchronized (MRGSIntegrationCheck.class) {
                info = check.diagnostics.get(key);
                if (info == null) {
                    Object instance = MRGSReflection.createDeclaredInstance(key.getName()).getOriginalInstance();
                    info = (DiagnosticInfo) instance;
                    check.diagnostics.put(key, info);
                }
            }
        }

        return (T) info;
    }

    /**
     * Creates the shared instance lazily; all the state the report reads lives on it.
     */
    public static MRGSIntegrationCheck getInstance() {
        if (instance == null) {
            synchronized (MRGSIntegrationCheck.class) {
                if (instance == null) {
                    instance = new MRGSIntegrationCheck();
                }
            }
        }
        return instance;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void mrgsInitialized() {
        mrgsInitialized = true;
    }

    public void mrgsStartedInitialization() {
        mrgsStartedInitialization = true;
    }

    public void initializationMethodCalledMoreThanOnce() {
        initializationMethodCalledMoreThanOnce = true;
    }

    public void onStartCalled() {
        onStartCalled = true;
    }

    public void onStopCalled() {
        onStopCalled = true;
    }

    public void userAuthorizationSuccessful() {
        userAuthorizationSuccessful = true;
    }

    public void atLeastOneNetworkRequestCompleted() {
        atLeastOneNetworkRequestCompleted = true;
    }

    public void setSomeSdkWasNotInitialized() {
        allExternalSdkInitialized = false;
    }

    /**
     * Synchronized so that parallel SDK start-up reports can add entries safely; tag "Ads" with
     * problem "no key" is stored as "Ads: no key".
     */
    public synchronized void addProblems(String tag, String problem) {
        initialisationProblems.add(tag + ": " + problem);
    }

    /**
     * Builds the report for the caller. A non-debuggable build gets a DISABLED result at once and
     * no network call is made. Until a check request has succeeded, each call sends a new request
     * and the callback fires later from the delegate. After that, the report is rebuilt right away
     * from the current state. The callback may be null.
     */
    public void checkIntegration(MRGServiceParams serviceParams, MRGSModulesManager modulesManager, Consumer<MRGSIntegrationCheckResult> callback) {
        if (!serviceParams.isDebuggable()) {
            Log.d("MRGService", "checkIntegration failed. Please enable debug mode");
            if (callback != null) {
                callback.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.DISABLED,
                        "checkIntegration failed. Please enable debug mode"));
            }
            return;
        }
        // A failed earlier attempt leaves this false, so the next call sends the request again.
        if (!integrationCheckNetworkRequestCompleted) {
            loadIntegrationData(serviceParams, modulesManager, callback);
        } else {
            MRGSIntegrationCheckResult result = getCheckIntegrationResult(serviceParams);
            MRGSLog.d(result.getCheckResult());
            if (callback != null) {
                callback.accept(result);
            }
        }
    }

    /**
     * Parsed server flags, still null until a successful reply holds a "response" map; while null,
     * the server-checks section is left out.
     */
    private CheckIntegrationResult integrationResult;

    /**
     * Registers a delegate under the "checkIntegration" key before the request is queued, so it is
     * in place when the reply arrives. Each callback unregisters it and builds a report for the
     * caller.
     */
    private void loadIntegrationData(MRGServiceParams serviceParams, MRGSModulesManager modulesManager, Consumer<MRGSIntegrationCheckResult> callback) {
        MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String loadData, MRGSMap params) {
                // Both flags are set even if the body fails to parse; the report then shows the
                // request as completed but gives no server checks.
                networkRequestCompletedSuccessfully = true;
                integrationCheckNetworkRequestCompleted = true;
                // An earlier attempt's failure no longer holds.
                networkRequestFailReason = null;
                ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);
                // The loaded data is parsed as JSON and its "response" object holds the server
                // flags.
                MRGSMap responseObject = MRGSJson.mapWithString(loadData);
                if (responseObject != null) {
                    Object integrationData = responseObject.get("response");
                    if (integrationData instanceof  MRGSMap) {
                        integrationResult = CheckIntegrationResult.fromMap((MRGSMap)integrationData);
                        // Modules receive the parsed result before the report is built.
                        modulesManager.onIntegrationResult(integrationResult);
                    } else {
                        MRGSLog.error("MRGSIntegrationCheck request failed, cause response invalid: " + loadData);
                    }
                }

                // Built from the flags just set, so this report already counts the check request
                // as completed.
                MRGSIntegrationCheckResult result = MRGSIntegrationCheck.this.getCheckIntegrationResult(serviceParams);
                MRGSLog.d(result.getCheckResult());
                if (callback != null) {
                    callback.accept(result);
                }
            }

            @Override
            public void uploadFailed(MRGSMap sendItem, String reason, MRGSMap params) {
                // A non-empty fail reason makes the network section report failure until a later
                // success clears it.
                networkRequestFailReason = reason;
                ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);

                // The completed flag stays false here, so this report includes the request-failed
                // advice and the next checkIntegration call retries.
                MRGSIntegrationCheckResult result = MRGSIntegrationCheck.this.getCheckIntegrationResult(serviceParams);
                MRGSLog.d(result.getCheckResult());
                if (callback != null) {
                    callback.accept(result);
                }
            }
        };
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("checkIntegration", delegate);
        requestIntegrationData(serviceParams, modulesManager);
    }

    /**
     * Sends the platform name and the external SDK versions under "sdks", passes the request to
     * the modules manager, then queues it for sending.
     */
    private void requestIntegrationData(MRGServiceParams serviceParams, MRGSModulesManager modulesManager) {
        CheckIntegrationRequest request = CheckIntegrationRequest.createRequest(serviceParams.getPlatform().platformName);
        ExternalSDKVersionsInfo info = ExternalSDKVersionsInfo.getInstance();
        request.addPostParam("sdks", info.getExternalSdkVersions());

        modulesManager.onInterceptRequest(request);

        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Puts the full report text together. Only getRecommendations decides the status, so the state
     * lines never change pass or fail. Each built-in advice line already ends in a newline, which
     * is why no separator comes before the dashes.
     */
    private MRGSIntegrationCheckResult getCheckIntegrationResult(MRGServiceParams serviceParams) {
        Pair<MRGSIntegrationCheckResult.Status, String> recommendations = getRecommendations();
        String checkInfo = getIntegrationCheck();
        final String integrationRecommendations = recommendations.second;
        String serviceParamsString = String.valueOf(serviceParams);
        String sdkSettings = getModulesParams();

        String checkResult =
                "checkIntegration" + '\n'
                        + "---------------------------------------------------------------------------" + '\n'
                        + "---------------------- [MRGS INTEGRATION CHECK] ---------------------------" + '\n'
                        + "---------------------------------------------------------------------------" + '\n'
                        + "MRGS integration check results: " + '\n'
                        + checkInfo + '\n'
                        + '\n'
                        + "---------------------------------------------------------------------------" + '\n'
                        + "MRGS integration recommendations:" + '\n'
                        + integrationRecommendations
                        + "---------------------------------------------------------------------------" + '\n'
                        + '\n'
                        + "MRGS settings: " + '\n'
                        + "\t" + serviceParamsString + '\n'
                        + '\n'
                        + "MRGS external SDK settings: [" + '\n'
                        + "\t" + sdkSettings + '\n'
                        + "]" + '\n'
                        + "---------------------------------------------------------------------------" + '\n'
                        + "---------------------- [MRGS INTEGRATION CHECK] ---------------------------" + '\n'
                        + "---------------------------------------------------------------------------" + '\n';

        return IntegrationCheckResult.newInstance(recommendations.first, checkResult);
    }

    /**
     * Lists raw state as "name: value" lines under headings; the values are printed as they are,
     * not judged.
     */
    private String getIntegrationCheck() {
        StringBuilder message = new StringBuilder();
        message.append("\nMRGService:");
        message.append("\n\tversionName: 6.29.1");
        message.append("\n\tversionCode: 11425");
        message.append("\nBaseSettings:");
        message.append("\n\tappID: ").append(MRGSApplication.getInstance().getAppId());
        // The secret goes through cutCredentials instead of being printed in full.
        message.append("\n\tappSecret: ").append(MRGSStringUtils.cutCredentials(MRGSApplication.getInstance().getAppSecret()));
        message.append("\n\tisTestDevice: ").append(DeviceUtils.isTestDevice());
        // The deviceID line is left out when no advertising id is known.
        if (!MRGSStringUtils.isEmpty(MRGSDevice.getInstance().getAdvertisingId())) {
            message.append("\n\tdeviceID: ").append(MRGSDevice.getInstance().getAdvertisingId());
        }
        message.append("\n\tbundleId: ").append(applicationId);

        message.append("\nInitialisationProcess:");
        message.append("\n\tmrgsStartedInitialization: ").append(mrgsStartedInitialization);
        message.append("\n\tmrgsInitialized: ").append(mrgsInitialized);
        // Printed negated, so true here means the init method was seen at most once.
        message.append("\n\tinitializationMethodCalledOnlyOnce: ").append(!initializationMethodCalledMoreThanOnce);
        message.append("\n\tonStartCalled: ").append(onStartCalled);
        message.append("\n\tonStopCalled: ").append(onStopCalled);
        message.append("\n\tadvertisingIdentifierCollected: ").append(DeviceUtils.hasAdvertisingId());
        message.append("\n\tallExternalSDKStarted: ").append(allExternalSdkInitialized);

        message.append("\nNetwork:");
        // Success is printed only if the success flag is set and the failure reason is null or
        // empty.
        final boolean hasNetworkFailReason = !(networkRequestFailReason == null || networkRequestFailReason.length() == 0);
        message.append("\n\tnetworkRequestCompletedSuccessfully: ").append(!hasNetworkFailReason && networkRequestCompletedSuccessfully);
        message.append("\n\tatLeastOneNetworkRequestCompleted: ").append(atLeastOneNetworkRequestCompleted);
        message.append("\n\tintegrationCheckNetworkRequestCompleted: ").append(integrationCheckNetworkRequestCompleted);
        message.append("\nUsers:");
        message.append("\n\tuserAuthorizationSuccessful: ").append(userAuthorizationSuccessful);

        // This section appears only after a reply with a "response" map has been parsed.
        if (integrationResult != null) {
            message.append("\nMRGSServerChecks:");
            message.append("\n\tMRGSAppIdPlatformIsValid: ").append(integrationResult != null && !integrationResult.isInvalidPlatform());
            message.append("\n\tPaymentsSecretAreUpToDate: ").append(integrationResult != null && !integrationResult.isEmptyPaymentsSecret());
            // An empty invalid-settings string counts as correct console settings.
            message.append("\n\tPaymentsSettingOnWebIsCorrect: ").append(integrationResult != null && integrationResult.getInvalidPaymentsSettings().length() == 0);
        }

        // Module lines come in the map's iteration order, which ConcurrentHashMap does not tie to
        // registration order; empty results add nothing.
        Collection<DiagnosticInfo> diagnostics = this.diagnostics.values();

        for (DiagnosticInfo info : diagnostics) {
            String moduleResult = info.getIntegrationResult();

            if (MRGSStringUtils.isNotEmpty(moduleResult)) {
                message.append("\n").append(moduleResult);
            }
        }

        return message.toString();
    }

    /**
     * Collects advice lines and derives the status from them: any advice text means FAILED, and
     * none means PASSED. If initialization never started or never finished, it returns FAILED at
     * once with only that line and skips every later check.
     */
    private Pair<MRGSIntegrationCheckResult.Status, String> getRecommendations() {
        final StringBuilder integrationRecommendations = new StringBuilder();
        if (!mrgsStartedInitialization) {
            integrationRecommendations.append("MRGS was not initialized at all. You should call method MRGService.service() to start MRGS.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, integrationRecommendations.toString());
        }
        if (!mrgsInitialized) {
            integrationRecommendations.append("MRGS initialization was not finished. Please, look for some exceptions in log.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, integrationRecommendations.toString());
        }
        // A test device only adds advice, but any advice text makes the final status FAILED.
        if (DeviceUtils.isTestDevice()) {
            integrationRecommendations.append("Turn off testDevice setting in MRGService.xml or in mrgs initialization params.\n");
        }
        if (initializationMethodCalledMoreThanOnce) {
            integrationRecommendations.append("Initialization method called more than once - you should call init method only once\n");
        }
        // The advice here depends on whether any request has finished and whether the check
        // request itself has succeeded.
        if (atLeastOneNetworkRequestCompleted) {
            if (integrationCheckNetworkRequestCompleted) {
                if (!networkRequestCompletedSuccessfully || MRGSStringUtils.isNotEmpty(networkRequestFailReason)) {
                    integrationRecommendations.append("Failed to connect to MRGS server. ");
                    if (MRGSStringUtils.isNotEmpty(networkRequestFailReason)) {
                        integrationRecommendations.append(String.format("Network failure reason: %s. Maybe, did you initialize MRGService with wrong appId or secret?\n", networkRequestFailReason));
                    } else {
                        integrationRecommendations.append("Unknown reason. Please, contact us.\n");
                    }
                }
            } else {
                integrationRecommendations.append("No response-based network requests was completed to MRGS server. Just now we've added a special response-based request to server. Please, call this method later, to see, if networking is correct.\n");
            }
        } else {
            integrationRecommendations.append("No network requests was completed to MRGS server, please, call this method later, to see, if networking is correct.\n");
        }
        if (!userAuthorizationSuccessful) {
            integrationRecommendations.append("User was not authorized! You MUST to authorize user by calling MRGSUsers#setUserId(<USER_ID>);.\n");
        }

        // Each module's text is appended exactly as given; if it has no trailing newline, it runs
        // into the next line.
        Collection<DiagnosticInfo> diagnostics = this.diagnostics.values();

        for (DiagnosticInfo info : diagnostics) {
            integrationRecommendations.append(info.getRecommendations());
        }

        // Server-side checks need a parsed reply. Without one, after a failed or unparsable
        // request, a generic credentials hint is added, and that alone makes the status FAILED.
        if (integrationCheckNetworkRequestCompleted && integrationResult != null) {
            if (integrationResult.isInvalidPlatform()) {
                integrationRecommendations.append("MRGS appId is incorrect. Maybe you took it from IOS application. Please get valid appId from https://console.example. Learn more: https://console.example/Doc/ru/install/\n");
            }
            if (integrationResult.isEmptyPaymentsSecret()) {
                integrationRecommendations.append("Payments validation key was not added to https://console.example. We can't track payments without it. Please add a valid payments validation key in app settings at https://console.example. Learn more: https://console.example/Doc/ru/payments/environment-setting/#android\n");
            }
            if (MRGSStringUtils.isNotEmpty(integrationResult.getInvalidPaymentsSettings())) {
                integrationRecommendations.append("Payments settings of application at console.example are incorrect: ");
                integrationRecommendations.append(integrationResult.getInvalidPaymentsSettings());
                integrationRecommendations.append("\n");
            }
            // Compared only when the server sent a bundle id; a client with "a.b" against a server
            // with "a.c" adds one mismatch line.
            if (MRGSStringUtils.isNotEmpty(integrationResult.getApplicationId()) && !integrationResult.getApplicationId().equals(applicationId)) {
                integrationRecommendations.append(String.format(
                        "BundleId doesn't match with MRGS console. Client has %s, but MRGS console has %s.",
                        applicationId,
                        integrationResult.getApplicationId()
                ));
                integrationRecommendations.append("\n");
            }
        } else {
            integrationRecommendations.append("Check integration request failed. Please check initialization params: MRGS APP_ID and MRGS SIGNATURE\n");
        }

        if (!allExternalSdkInitialized) {
            integrationRecommendations.append("Failed to start all external SDKs. Check linking of all external SDKs, which are enabled in MRGS settings.\n");
            if (initialisationProblems.isEmpty() == false) {
                integrationRecommendations.append("SDKs problems:");
                integrationRecommendations.append("\n");
                // The loop holds the same lock as addProblems, so the list cannot change while it
                // is being copied.
                synchronized (this) {
                    for (String problem : initialisationProblems) {
                        integrationRecommendations.append("\t").append("- ").append(problem).append("\n");
                    }
                }
            }
        }

        // The status is decided before the pass message is appended, so that message never makes
        // the result FAILED.
        MRGSIntegrationCheckResult.Status status = integrationRecommendations.length() == 0
                ? MRGSIntegrationCheckResult.Status.PASSED : MRGSIntegrationCheckResult.Status.FAILED;
        if (integrationRecommendations.length() == 0) {
            integrationRecommendations.append("All checks have passed correctly.\n");
        }
        return new Pair<>(status, integrationRecommendations.toString());
    }

    /**
     * Joins the settings of modules whose hasSettings is true, separated by a comma, newline and
     * tab. It returns "<empty>" only when no modules are registered, and an empty string when
     * modules exist but none has settings.
     */
    private String getModulesParams() {
        Collection<DiagnosticInfo> diagnostics = this.diagnostics.values();

        if (diagnostics.isEmpty()) {
            return "<empty>";
        }

        StringBuilder message = new StringBuilder();
        for (DiagnosticInfo info : diagnostics) {
            if (!info.hasSettings()) {
                continue;
            }

            if (message.length() > 0) {
                message.append(",");
                message.append("\n\t");
            }

            message.append(info.getSettingsInfo());
        }

        return message.toString();
    }
}
