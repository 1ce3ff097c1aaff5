/*
 * Builds every service URL from a configurable host. While _host holds the default value, host
 * names come from HostProvider. setHost switches to a custom host, derives a matching API host and
 * disables the provider, while an empty name restores the defaults and re-enables it. Endpoints
 * such as the API, geo and oauth addresses hang off getHost, which ends in a slash, while per-app
 * endpoints use getApiHost, which has none, plus an explicit slash.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.utils.MRGSStringUtils;

final class MRGSHostImpl implements MRGSHost {

    private String _host = "mrgs.my.games/";
    private String apiHost = "mrgs-api.my.games";
    /**
     * Only getScheme reads this; getSSLAPI and getSSLMRGSHost always use https.
     */
    private boolean _useSSL = true; // https

    public String getScheme() {
        return _useSSL ? "https://" : "http://";
    }

    public String getHost() {
        if (!isUsingDefaultHost()) {
            return _host;
        }
        // A provider host may come with or without a trailing slash, so one is appended to let
        // paths such as pub/api.php join cleanly.
        String host = HostProvider.getInstance().getCurrentHost();
        if (host.endsWith("/")) {
            return host;
        } else {
            return host + "/";
        }
    }

    public String getApiHost() {
        String host;

        if (isUsingDefaultHost()) {
            host = HostProvider.getInstance().getCurrentApiHost();
        } else {
            host = apiHost;
        }

        // Strips one trailing slash so getMRGSApiHost, which adds its own, does not produce a
        // double slash.
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }

        return host;
    }

    private String getMRGSApiHost() {
        return getScheme() + getApiHost() + "/";
    }

    public void setHost(String hostName) {
        Log.d("MRGService", "#setHost: " + hostName);
        // getHost always ends in a slash, so a name passed without one is not seen as unchanged
        // and goes on to be normalized.
        if (getHost().equals(hostName)) {
            Log.d("MRGService", "setting host was skipped, cause: there's no changes");
            return;
        }
        if (MRGSStringUtils.isEmpty(hostName)) {
            Log.d("MRGService", "reset to default host");
            this._host = "mrgs.my.games/";
            this.apiHost = "mrgs-api.my.games";
            HostProvider.getInstance().enable();
            return;
        }
        StringBuilder builder = new StringBuilder(hostName);
        if (hostName.startsWith("https://")) {
            builder.delete(0, 8);
        } else if (hostName.startsWith("http://")) {
            builder.delete(0, 7);
        }
        this._host = builder.toString();
        if (!this._host.endsWith("/")) {
            this._host += "/";
        }

        Log.d("MRGService", "custom host was setup " + _host);

        final int first = this._host.indexOf('.');
        final int last = this._host.lastIndexOf('.');
        apiHost = (first == -1 || first == last) ? builder.toString()
                : builder.insert(first, "-api").toString();

        Log.d("MRGService", "custom host was setup " + apiHost);
        // Passing the default name itself leaves _host equal to the default, so the provider stays
        // enabled.
        if (!isUsingDefaultHost()) {
            Log.d("MRGService", "Disable host provider, cause: used custom host.");
            HostProvider.getInstance().disable();
        }
    }

    public String getMRGSHost() {
        return getScheme() + getHost();
    }

    public String getSSLMRGSHost() {
        return "https://" + getHost();
    }

    public String getPubApi() {
        return "pub/api.php";
    }

    public String getGEOAPI() {
        return "country2";
    }

    public String getSSLAPI() {
        return getSSLMRGSHost() + getPubApi();
    }

    public String getAPI() {
        return getMRGSHost() + getPubApi();
    }

    public String getGEO() {
        return getMRGSHost() + getGEOAPI();
    }

    public String getOauth() {
        return getMRGSHost() + "oauth/token/";
    }

    public String getConfig(@NonNull String appId) {
        return (getMRGSApiHost() + "api/{app_id}/config").replace("{app_id}", appId);
    }

    public String getMetrics(@NonNull String appId) {
        return (getMRGSApiHost() + "api/{app_id}/event/metrics/add/").replace("{app_id}", appId);
    }

    public String makeEndpoint(@NonNull String appId, String part) {
        String endpoint = "api/{app_id}/" + (part != null ? part : "");
        endpoint = endpoint.replaceAll("/+", "/");
        return (getMRGSApiHost() + endpoint).replace("{app_id}", appId);
    }

    @Override
    public String paymentsNotify(@NonNull String appId) {
        return (getMRGSApiHost() + "api/{app_id}/payments/notify").replace("{app_id}", appId);
    }

    @Override
    public String paymentsGoogle(@NonNull String appId) {
        return (getMRGSApiHost() + "api/{app_id}/payments/android/add").replace("{app_id}", appId);
    }

    public boolean isUsingDefaultHost() {
        return "mrgs.my.games/".equals(_host);
    }

}
