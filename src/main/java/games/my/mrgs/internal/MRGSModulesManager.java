/*
 * Finds module classes by reflection, creates and initialises each one once, then forwards
 * lifecycle, remote-config and integration-check callbacks to the modules that implement the
 * matching listener interface. initModules must run first. Until then the module list is empty, so
 * every broadcast does nothing and doesModuleExists returns false. Init failures go to the
 * MRGSIntegrationCheck singleton: a false result marks that some SDK was not initialised, and a
 * thrown error records a problem under the module's name. Failed modules stay in the list, so they
 * still receive every later callback.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.utils.AppsFlyerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MRGSModulesManager implements OnIntegrationInterceptor {

    /**
     * Replaced as a whole by initModules. Iteration order is the order from createModules, and
     * every broadcast follows it.
     */
    private List<MRGSModule> mrgsModules = new ArrayList<>();

    public MRGSModulesManager() {
    }

    public void initModules(MRGService service, MRGServiceParams params, Map<String, Object> initParams, Map<String, String> extra) {
        // Makes repeated calls no-ops once any module exists. If discovery found nothing, the next
        // call searches again.
        if (mrgsModules.isEmpty()) {
            mrgsModules = createModules();
            for (MRGSModule module : mrgsModules) {
                try {
                    // A false return is only logged and flagged. The module is not removed.
                    if (module.init(service, params, initParams, extra)) {
                        MRGSLog.d(String.format("Module %s (%s) was initialised", module.getName(), module.getVersionString()));
                    }
                    else {
                        MRGSLog.d("Couldn't initialise module " + module.getName() + "!!!");
                        MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
                    }
                }
                catch (Throwable error) {
                    // Catching Throwable means one module's failure, even an Error, does not stop
                    // the modules after it.
                    MRGSLog.error("Couldn't initialise module " + module.getName() + " : " + error.getMessage(), error);
                    MRGSIntegrationCheck.getInstance().addProblems(module.getName(), error.getMessage());
                }
            }
        }
    }

    /**
     * Walks the MRGSModules enum in declaration order. It keeps only classes present at runtime
     * whose declared no-arg constructor produced an instance. When construction fails with an
     * exception, createDeclaredInstance logs it and leaves the instance null, so that entry is
     * skipped.
     */
    private List<MRGSModule> createModules() {
        List<MRGSModule> modules = new ArrayList<>(MRGSModules.values().length);
        for (MRGSModules module : MRGSModules.values()) {
            String fullName = module.fullName();
            if (MRGSReflection.isClassExists(fullName)) {
                MRGSReflection.Instance ref = MRGSReflection.createDeclaredInstance(fullName);
                if (ref.getOriginalInstance() != null) {
                    // Each class named by the enum must implement MRGSModule. The cast runs
                    // outside initModules' per-module try block, so a mismatch would abort the
                    // whole initialisation.
                    modules.add((MRGSModule) ref.getOriginalInstance());
                }
            }
        }
        return modules;
    }

    public void onAppStart(Activity activity) {
        for (MRGSModule module : mrgsModules) {
            // Only modules implementing MRGSLifecycleListener see this event. The other three
            // lifecycle methods below filter the same way.
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onAppStart(activity);
            }
        }
    }

    public void onStart(Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onStart(activity);
            }
        }
    }

    public void onStop(Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onStop(activity);
            }
        }
    }

    public void onAppStop(Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onAppStop(activity);
            }
        }
    }

    public void onConfigUpdated(MRGSConfig config) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                ((MRGSRemoteConfig.OnUpdateConfigListener) module).onConfigUpdated(config);
            }
        }
    }

    public void onSetCustomerUserId(final String customerUserId) {
        for (MRGSModule module : mrgsModules) {}
    }

    /**
     * Delegates straight to AppsFlyerUtils and does not consult the module list.
     */
    public String getAppsFlyerId(Context context) {
        return AppsFlyerUtils.getAppsFlyerId(context);
    }

    /**
     * The manager is itself an interceptor and passes the request to each module that also
     * implements OnIntegrationInterceptor, in list order.
     */
    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor) module).onInterceptRequest(request);
            }
        }
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor) module).onIntegrationResult(result);
            }
        }
    }

    public boolean doesModuleExists(String moduleName) {
        if (!mrgsModules.isEmpty()) {
            for (MRGSModule module : mrgsModules) {
                // Exact, case-sensitive comparison with each module's getName(). The first match
                // returns true.
                if (module.getName().equals(moduleName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public AppsFlyerProvider getAppsFlyerProvider() {
        return null;
    }

    public MobTrackingBridge getMobTrackingBridge() {
        return null;
    }
}
