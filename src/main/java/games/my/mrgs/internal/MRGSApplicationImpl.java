/*
 * Holds the host app's identity (ids, package, label, version, installer) and tracks its sessions
 * for analytics. Package and version details are looked up lazily from the app Context, cached in
 * fields and assembled by getDictionary. registerApplication and getInstallTime share an
 * encrypted, Base64-encoded record under the "MRGServiceApplication" user default, written by
 * saveAppInfo and read by loadAppInfo. startSession, endSession and dateChange keep running
 * session totals in user defaults and queue "applicationRun" and "applicationExit" packs on
 * MRGSTransferManager. share opens a share sheet through a proxy activity and allows one at a
 * time.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.ContextExtKt;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Map;

public final class MRGSApplicationImpl extends MRGSApplication {

    private String appId;
    private String appSecret;
    private String packageName;

    private String applicationLabel;
    private String applicationVersionName;
    private String applicationVersionCode;

    /**
     * Empty until startSession generates an id.
     */
    private String sessionId = "";
    /**
     * Unix seconds when the current session began; dateChange also resets it at a day change.
     */
    private int _currentSession = 0;
    /**
     * When true, getDictionary adds registrationDate under "updated".
     */
    private boolean markedAsUpdated = false;
    private long registrationDate = 0;
    /**
     * Unix seconds of the last endSession; it is 0 before any, so the first startSession always
     * makes a new session id.
     */
    private int _logoutTime = 0;
    /**
     * Null means not looked up yet; an empty string caches a lookup that found no installer.
     */
    private String packageInstall = null;

    @Override
    public String getAppId() {
        // Null becomes "" so callers never see null.
        return appId != null ? appId : "";
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String getAppSecret() {
        return appSecret != null ? appSecret : "";
    }

    void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }


    @Override
    public String getPackageName(){
        // Cached after the first success; if the lookup fails the field stays null and the next
        // call tries again.
        if (packageName == null) {
            try {
                packageName = MRGService.getAppContext().getPackageName();
            } catch (Throwable e) {
                MRGSLog.error("getPackageName", e);
            }
        }

        return packageName;
    }

    @Override
    public String getApplicationBundleName() {
        // An empty label counts as not cached, so lookups repeat until one yields text.
        if (MRGSStringUtils.isNotEmpty(applicationLabel)) {
            return applicationLabel;
        }

        final Context context = MRGService.getAppContext();

        if (context == null) {
            MRGSLog.d("Context is null, looks like MRGService wasn't initialised.");
            return "";
        }

        try {
            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                final ApplicationInfo ai =
                        pm.getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                applicationLabel = pm.getApplicationLabel(ai).toString();
            }
        } catch (Throwable throwable) {
            MRGSLog.error("Exception on getApplicationBundleName - " + throwable.getMessage(), throwable);
        }

        // Returns "" when the lookup failed or gave nothing.
        return applicationLabel != null ? applicationLabel : "";
    }

    @Override
    public String getApplicationVersion() {

        if (applicationVersionName != null) {
            return applicationVersionName;
        }

        try {
            final Context context = MRGService.getAppContext();

            if (context == null) {
                // Returns null without caching, so a later call after initialisation can still
                // succeed.
                return null;
            }

            final String packageName = context.getPackageName();

            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // If versionName itself is null, the lookup repeats on each call.
                applicationVersionName = pm.getPackageInfo(packageName, 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            // An unknown package gives null.
            applicationVersionName = null;
        } catch (Throwable throwable) {
            MRGSLog.error("Exception on getApplicationVersion - " + throwable.getMessage(), throwable);
        }

        return applicationVersionName;
    }

    @Override
    public String getApplicationBuild() {

        if (applicationVersionCode != null) {
            return applicationVersionCode;
        }

        try {
            final Context context = MRGService.getAppContext();

            if (context == null) {
                return null;
            }

            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // versionCode is an int turned into text by string concatenation, e.g. 42 becomes
                // "42".
                applicationVersionCode = "" +
                        pm.getPackageInfo(context.getPackageName(), 0).versionCode;
            }

        } catch (PackageManager.NameNotFoundException exception) {
            applicationVersionCode = null;
        } catch (Throwable throwable) {
            Log.e("MRGSApplication", "getApplicationBuild " + throwable.getMessage(), throwable);
        }

        return applicationVersionCode;
    }

    public MRGSMap getDictionary() {
        MRGSMap result = new MRGSMap();

        // Each key is added only when its value is present, so absent details are left out instead
        // of being sent empty.
        if (getPackageName() != null) {
            result.put("applicationBundleIdentifier", getPackageName());
        }
        String bundleName = getApplicationBundleName();
        if (MRGSStringUtils.isNotEmpty(bundleName)) {
            result.put("applicationBundleName", bundleName);
            result.put("applicationBundleDisplayName", bundleName);
        }

        if (getApplicationVersion() != null) {
            result.put("applicationVersion", getApplicationVersion());
        }
        if (getApplicationBuild() != null) {
            result.put("applicationBuild", getApplicationBuild());
        }
        // An empty value means the installer is known to be missing, so it is skipped like null.
        String installPackage = getInstallerAppPackage();
        if (MRGSStringUtils.isNotEmpty(installPackage)) {
            result.put("installerSource", installPackage);
        }

        final String legalStatus = MRGS.getAgeGateLegalStatus();
        if (MRGSStringUtils.isNotEmpty(legalStatus)) {
            result.put("legalStatus", legalStatus);
        }

        if (markedAsUpdated) {
            result.put("updated", registrationDate);
        }

        return result;
    }

    /**
     * Reads the stored application information from UserDefaults.
     *
     * @return time stamp of application registration in milliseconds, or -1 if it is not stored
     */
    public long getInstallTime() {
        // A null map from loadAppInfo or a missing key both end in NullPointerException (a null
        // Integer is unboxed), which gives -1.
        String storedInfo = MRGS.getUserDefaults("MRGServiceApplication", null);
        int installTime = 0;
        try {
            MRGSMap appDict = loadAppInfo(storedInfo);
            installTime = (Integer) appDict.get("applicationRegisterTime");
        } catch (NullPointerException e) {
            return -1;
        }
        // Stored seconds are multiplied by 1000L in long arithmetic: 1000 becomes 1000000 ms with
        // no int overflow.
        return installTime * 1000L;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Synchronized so two callers cannot both see no record and both write a first registration.
     */
    synchronized boolean registerApplication() {
        int currentTime = MRGS.timeUnix();

        String storedInfo = MRGS.getUserDefaults("MRGServiceApplication", null);
        // Application information is stored
        if (storedInfo != null) {
            MRGSMap appDict = loadAppInfo(storedInfo);
            // update save data
            if (appDict != null) {
                appDict.addObject("applicationLoginTime", currentTime);
                saveAppInfo(appDict);
            }
            // Also returns false when the record does not decode into a map, leaving the stored
            // record unchanged.
            return false;
        } else {// application info absent
            MRGSMap appDict = new MRGSMap();
            appDict.addObject("applicationBundleIdentifier", getPackageName());

            appDict.addObject("applicationRegisterTime", currentTime);
            appDict.addObject("applicationLoginTime", currentTime);

            // true tells the caller this is the first registration in this app's storage.
            saveAppInfo(appDict);

            return true;
        }
    }

    /**
     * The order is archive, encode with the key from MRGSDefine, then Base64; loadAppInfo undoes
     * the same steps in reverse, so both must change together.
     */
    private void saveAppInfo(MRGSMap appInfo) {
        byte[] archivedInfo = MRGSArchive
                .archiveWithObject(appInfo)
                .encodeObject();
        byte[] encryptedInfo = MRGS.encode(
                archivedInfo,
                MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes()
        );
        String encodedInfo = Base64.encodeToString(encryptedInfo, Base64.DEFAULT);

        MRGS.setUserDefaults("MRGServiceApplication", encodedInfo);
    }

    private MRGSMap loadAppInfo(String storedInfo) {
        byte[] info = Base64.decode(storedInfo, Base64.DEFAULT);
        byte[] decryptedInfo = MRGS.decode(
                info,
                MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes()
        );

        Object decodedInfo = MRGSArchive.unarchiveObjectWithData(decryptedInfo);

        // Anything that does not unarchive to a map yields null.
        if (decodedInfo instanceof MRGSMap) {
            return (MRGSMap) decodedInfo;
        }

        return null;
    }

    void startSession() {
        CoreDiagnostic core = SelfDiagnostics.core;
        core.onApplicationRunCalled();

        _currentSession = MRGS.timeUnix();
        // A new id is made only after 300 seconds (5 minutes) away: logout at 1000 and restart at
        // 1200 keeps the id, while a restart at 1400 makes a new one.
        if (_currentSession - _logoutTime >= 60*5) {
            generateNewSessionId();
        }

        // On the first run of a new day, the today counter restarts at 0.
        int currentDay = MRGS.getUserDefaults("currentDayKey", 0);
        if (currentDay != MRGS.day()) {
            MRGS.setUserDefaults("todaySessionKey", 0);
            MRGS.setUserDefaults("currentDayKey", MRGS.day());
        }

        core.onApplicationRunWithDeviceIdCalled();

        // Computed before the async collection so it reflects the record at start time; the -1 for
        // a missing record counts as first launch.
        final boolean firstLaunch = getInstallTime() <= 0;

        // The pack is built and queued in the callback once device info is ready.
        DeviceUtils.collectDeviceInfo(map -> {
            MRGSMap sendingPack = new MRGSMap();
            sendingPack.put("GET", new MRGSMap("action", "applicationRun"));

            MRGSMap postParams = new MRGSMap();
            postParams.putAll(map);

            // Carries package, label, installer and legal status, but not version or build.
            final Map applicationDict = getSendDictionary();
            if (firstLaunch) {
                applicationDict.put("isFirstLaunch", 1);
            }
            postParams.addObject("application", applicationDict);
            sendingPack.put("POST", postParams);

            SelfDiagnostics.core.onApplicationRunRequestCalled();
            MRGSTransferManager.addToSendingBuffer(sendingPack);
        });
    }

    private void generateNewSessionId() {
        sessionId = MRGS.generateUniqueIdNew();
        MRGSLog.d("generateNewSessionId: " + getSessionId());
    }

    void endSession() {
        final int currentTime = MRGS.timeUnix();
        // Seconds since startSession or the last day change; both totals grow by it, e.g. a
        // 120-second session adds 120 to each.
        int session = currentTime - _currentSession;
        // Recorded so the next startSession can tell whether to reuse the session id.
        _logoutTime = currentTime;
        int allSession = MRGS.getUserDefaults("allSessionKey", 0);
        int todaySession = MRGS.getUserDefaults("todaySessionKey", 0);
        allSession += session;
        todaySession += session;
        MRGS.setUserDefaults("allSessionKey", allSession);
        MRGS.setUserDefaults("todaySessionKey", todaySession);

        MRGSMap sendingPack = new MRGSMap();
        sendingPack.put("GET", new MRGSMap("action", "applicationExit"));

        MRGSMap postParams = new MRGSMap();
        postParams.addObject("session", session);
        postParams.addObject("allSession", allSession);
        postParams.addObject("todaySession", todaySession);
        postParams.addObject("application", getSendDictionary());
        sendingPack.put("POST", postParams);

        MRGSTransferManager.addToSendingBuffer(sendingPack);
    }

    private MRGSMap getSendDictionary(){
        MRGSMap application = getDictionary();
        // Version and build are dropped from what the run and exit packs send.
        application.remove("applicationVersion");
        application.remove("applicationBuild");

        return application;
    }

    void dateChange() {
        int currentDay = MRGS.getUserDefaults("currentDayKey", 0);
        // Checked once without the lock and again inside it, so the rollover runs once when
        // several threads see a new day.
        if (currentDay != MRGS.day()) {
            synchronized (MRGSApplicationImpl.this) {
                currentDay = MRGS.getUserDefaults("currentDayKey", 0);
                if (currentDay != MRGS.day()) {
                    // Time since the session start is added to the total, but a gap over 24 hours
                    // (86400 s) or a negative gap counts as 0.
                    float duration = (float) (MRGS.timeUnix() - _currentSession);
                    if (duration > 60*60*24 || duration < 0) {
                        duration = 0;
                    }
                    final int allSession = (int) ((float) MRGS.getUserDefaults("allSessionKey", 0) + duration);
                    // Restarts the session clock so endSession later counts only time within the
                    // new day.
                    _currentSession = MRGS.timeUnix();

                    MRGS.setUserDefaults("todaySessionKey", 0);
                    MRGS.setUserDefaults("allSessionKey", allSession);
                    MRGS.setUserDefaults("currentDayKey", MRGS.day());
                }
            }
        }
    }

    /**
     * Set while a share sheet is open; a second request fails at once with -1.
     */
    private volatile boolean isShareDialogRunning = false;

    @Override
    public void share(@NonNull MRGSShareOptions options, @NonNull BiConsumer<MRGSShareResult, MRGSError> listener) {
        if (isShareDialogRunning) {
            listener.accept(null, new MRGSError(-1, "Share dialog is already running."));
            return;
        }
        isShareDialogRunning = true;
        // Static hand-off: the broadcast receiver reads this listener when an app is chosen.
        MRGSShareBroadcastReceiver.shareResultListener = listener;
        // The ResultReceiver runs on the main looper, so the flag is cleared there when the proxy
        // activity reports back.
        MRGSShareActivityProxy.start(MRGService.getAppContext(), options, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                isShareDialogRunning = false;
                // The broadcast receiver reports a chosen app and clears its listener; one still set
                // means the chooser closed with no app chosen.
                final BiConsumer<MRGSShareResult, MRGSError> pending = MRGSShareBroadcastReceiver.shareResultListener;
                MRGSShareBroadcastReceiver.shareResultListener = null;
                if (pending != null) {
                    pending.accept(null, new MRGSError(-2, "Share dialog closed with no app chosen."));
                }
            }
        });
    }

    public String getInstallerAppPackage() {
        String installerApp = this.packageInstall;
        if (installerApp != null) {
            return installerApp;
        }

        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("MRGSApplication couldn't get installer package name, cause: Context is null.");
            return null;
        }

        installerApp = ContextExtKt.getInstallerPackageName(context);
        // A null answer is stored as "" so the lookup runs only once.
        if (installerApp == null) {
            installerApp = "";
        }

        packageInstall = installerApp;

        return packageInstall;
    }
}
