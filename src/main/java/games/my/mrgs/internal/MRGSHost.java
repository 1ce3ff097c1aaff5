/*
 * Declares the URLs the SDK needs: the scheme and host pieces, the API, geo and oauth addresses,
 * and per-app endpoints built from an appId.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

public interface MRGSHost {

    String getScheme();
    String getHost();
    String getMRGSHost();
    String getSSLAPI();
    String getAPI();
    String getGEO();
    String getOauth();
    String getConfig(@NonNull String appId);
    String getMetrics(@NonNull String appId);
    String makeEndpoint(@NonNull String appId, String part);

    String paymentsNotify(@NonNull String appId);
    String paymentsGoogle(@NonNull String appId);
}
