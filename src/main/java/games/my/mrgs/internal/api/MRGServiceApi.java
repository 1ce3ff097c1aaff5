package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;

import java.util.List;

/**
 * Entry points for reporting events, metrics and purchases, and for fetching config.
 */
public interface MRGServiceApi {

    void events(String request, List data);

    void metrics(List data);

    void customPurchaseEvent(MRGSRevenue data, String receipt, String transaction, String identifier, String currency,
                             String signature, String price, String iapType);

    void historyPurchaseEvent(InAppHistoryPurchase data, String receipt, String transaction, String identifier, String currency,
                              String priceMicros, String iapType);


    /**
     * If true, the config is requested even when a cached copy exists.
     */
    void config(boolean ignoreCache);
}
