/*
 * Keeps the current remote config in memory, filled from disk on first access or from a parsed
 * server reply. A reply is passed to uploadFinished as a transfer-manager delegate. When it yields
 * a config, setConfig stores it, persists it and notifies listeners under one lock. Malformed
 * replies only reach uploadFailed, which logs. The cached config stays unchanged.
 */
package games.my.mrgs.internal.config;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate  {

    private MRGSConfig config = null;
    private final RemoteConfigStorage storage = new RemoteConfigStorage();
    /**
     * Guarded by this, as setConfig holds it while notifyUpdate copies the list; the copy lets
     * listeners register during a callback.
     */
    private final List<OnUpdateConfigListener> listeners = new ArrayList<>();
    /**
     * Passed with each config request; defaults to off.
     */
    private boolean isMobTrackingEnabled = false;

    RemoteConfigImpl() {
    }

    @Override
    public MRGSConfig getLatestConfig() {
        // Lazily restores from disk. If nothing is stored, the result is null and the read is
        // retried on the next call.
        if (config == null) {
            synchronized (this) {
                if (config == null) {
                    config = storage.read(); // restore from disk
                }
            }
        }

        return config;
    }

    public void setMobTrackingEnabled(boolean isMobTrackingEnabled) {
        this.isMobTrackingEnabled = isMobTrackingEnabled;
    }

    public synchronized void addOnUpdateConfigListener(OnUpdateConfigListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Only issues the request. The new config becomes visible later through uploadFinished, not as
     * a return value.
     */
    public void updateConfig() {
        TransferManager
                .serviceApi()
                .config(isMobTrackingEnabled);
    }

    /**
     * Order matters: the field is set before saving and notifying, because both read it. Holding
     * the lock keeps a concurrent getLatestConfig or addOnUpdateConfigListener from interleaving.
     */
    private void setConfig(MRGSConfig config) {
        synchronized (this) {
            this.config = config;
            saveConfig();
            notifyUpdate();
        }
    }

    private void saveConfig() {
        if (config != null) {
            storage.write(config);
        }
    }

    private void notifyUpdate() {
        if (config != null) {
            // Listeners run on the caller's thread while the lock is held.
            final List<OnUpdateConfigListener> copy = new ArrayList<>(listeners);
            for (OnUpdateConfigListener it : copy) {
                it.onConfigUpdated(config);
            }
        }
    }

    @Override
    public void uploadFinished(String data, MRGSMap params) {
        MRGSMap response = MRGSJson.mapWithString(data);

        // A reply that is not parseable or lacks an action key is ignored silently, without
        // calling uploadFailed.
        if (response == null || response.valueForKey("action") == null) {
            return;
        }

        if (!response.containsKey("response")) {
            uploadFailed(null, "response is null", params);
            return;
        }

        // Assumes the response value is a nested map.
        MRGSMap responseContent = (MRGSMap)response.get("response");
        if (responseContent == null || responseContent.isEmpty()) {
            uploadFailed(null, "response is null", params);
            return;
        }

        try {
            // The map is converted to JSON text and reparsed so MRGSConfig gets a JSONObject.
            MRGSConfig config = MRGSConfig.from(new JSONObject(responseContent.asJsonString()));
            setConfig(config);
            MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());
        } catch (JSONException e) {
            // The previous config is kept; failure is only logged.
            uploadFailed(null, e.getMessage(), params);
        }
    }

    @Override
    public void uploadFailed(MRGSMap sendItem, String description, MRGSMap params) {
        MRGSLog.vp(TAG + " update config, failed: " + description);
    }
}
