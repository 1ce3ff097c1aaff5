/*
 * Declares the client's service calls: event batches sent to a given endpoint, metrics, custom and
 * history purchase events tagged with user, device and advertising identifiers, and a config
 * request.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;

import java.util.List;

public interface MRGServiceApi {

    /**
     * The event list is a raw List, so its element type is not checked here.
     */
    void events(String endpoint, List events);

    void metrics(List events);

    void customPurchaseEvent(MRGSRevenue revenue, String userId, String deviceId, String country, String idfa,
                             String idfv, String appsflyerId, String platform);

    void historyPurchaseEvent(InAppHistoryPurchase purchase, String userId, String deviceId, String country, String idfa,
                              String idfv, String appsflyerId);


    /**
     * The flag is sent as mobTrackingEnabled, 1 or 0.
     */
    void config(boolean enableMobTracking);
}
