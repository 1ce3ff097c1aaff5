/*
 * Builds JSON payloads for device configuration, metric batches, custom event batches and two
 * kinds of purchase notification, and queues each as a POST request through TransferManager rather
 * than sending it directly. Every endpoint URL comes from host for the appId fixed at
 * construction. Metric and event requests are marked persistent and put at the front of the queue
 * with addRequestFirst. Purchase requests are also persistent but go through addRequestToBuffer,
 * as does the config request, which is not marked persistent. The config request is built only
 * inside the device ID callback, so it is queued whenever that ID arrives, not when config
 * returns.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of MRG service api
 */
public class MRGServiceApiImpl implements MRGServiceApi {

    // app identifer
    final String appId;

    /**
     * Supplies every endpoint URL used here, always from the same appId.
     */
    final MRGSHost host;


    public MRGServiceApiImpl(String appId, MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void config(final boolean enableMobTracking) {
        // The payload needs the device ID, so all of its work runs in the callback. Any exception
        // thrown while building or queueing the request is only logged, and the request is
        // dropped.
        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                try {
                    JSONObject userIdentifiersJSON = new JSONObject();
                    userIdentifiersJSON.put("deviceId", openUDID);

                    // The flag is sent as the integer 1 or 0, not as a JSON boolean.
                    userIdentifiersJSON.put("mobTrackingEnabled", enableMobTracking ? 1 : 0);
                    userIdentifiersJSON.put("appBuild", MRGSApplication.getInstance().getApplicationBuild());
                    userIdentifiersJSON.put("appVersion",MRGSApplication.getInstance().getApplicationVersion());
                    userIdentifiersJSON.put("libVersion", "6.29.1:11425");
                    // putOpt leaves the userId key out when no current user ID is available.
                    userIdentifiersJSON.putOpt("userId", MRGSUsers.getInstance().getCurrentUserId());

                    String requestUrl = host.getConfig(appId);

                    HttpRequest req = new HttpRequest.Builder()
                            .url(requestUrl)
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, userIdentifiersJSON.toString()))
                            .build();
                    TransferManager.addRequestToBuffer(req);
                } catch (Exception e) {
                    MRGSLog.error("MRGServiceApi#config, exception: " + e);
                }
            }
        });
    }

    @Override
    public void metrics(List events) {
        JSONArray jsonMetrics = new JSONArray();
        // The unchecked cast means every element must be a MetricEvent. One that is not fails the
        // whole call with a ClassCastException instead of being skipped.
        for (MetricEvent metric : (List<MetricEvent>) events) {
            try {
                JSONObject item = metric.toJson();
                // A metric whose toJson throws is logged and left out, but the rest are still
                // sent. For example, three events with one failure produce an array of two.
                jsonMetrics.put(item);
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi#metrics, exception: " + e);
            }
        }

        // Nothing is queued when the list is empty or when every metric failed to serialize. Only
        // the error is logged.
        if (jsonMetrics.length() > 0) {
            String requestUrl = host.getMetrics(appId);

            HttpRequest req = new HttpRequest.Builder()
                    .url(requestUrl)
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonMetrics.toString()))
                    .persistent(true)
                    .build();
            TransferManager.addRequestFirst(req);
        } else {
            MRGSLog.error("MRGServiceApi#metrics, wasn't sent, because events size is 0: ");
        }
    }

    @Override
    public void events(String endpoint, List events) {
        JSONArray jsonEvents = new JSONArray();
        for (JSONObject ev : (List<JSONObject>) events) {
            // Null entries are dropped, so a list that holds only nulls counts as empty below.
            if (ev != null) {
                jsonEvents.put(ev);
            }
        }

        if (jsonEvents.length() == 0) {
            MRGSLog.error("MRGServiceApi#customLogs, wasn't sent, because events size is 0: ");
            return;
        }

        // The caller's endpoint is combined with appId by host, so one method serves any event
        // route.
        String requestUrl = host.makeEndpoint(appId, endpoint);

        HttpRequest req = new HttpRequest.Builder()
                .url(requestUrl)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonEvents.toString()))
                .persistent(true)
                .build();
        TransferManager.addRequestFirst(req);
    }

    @Override
    public void customPurchaseEvent(MRGSRevenue revenue, String userId, String deviceId, String country, String idfa, String idfv, String appsflyerId, String platform) {
        // Only a JSONException is caught. In that case the stack trace is printed and no request
        // is queued.
        try {
            JSONObject payload = new JSONObject();
            payload.put("transactionId", revenue.getTransactionId());
            // The optional identifiers (appsflyerId, idfa, idfv, userId, platform) are added only
            // when non-empty. deviceId and country are always passed to put.
            if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
                payload.put("appsflyerId", appsflyerId);
            }

            JSONObject productParam = new JSONObject();
            productParam.put("sku", revenue.getProductId());
            productParam.put("price", revenue.getPrice());
            productParam.put("currency", revenue.getPriceCurrency());
            productParam.put("title", revenue.getTitle());
            productParam.put("description", revenue.getDescription());
            payload.put("productParams", productParam);

            JSONObject deviceParam = new JSONObject();
            deviceParam.put("deviceId", deviceId);
            deviceParam.put("country", country);
            if (MRGSStringUtils.isNotEmpty(idfa)) {
                deviceParam.put("idfa", idfa);
            }
            if (MRGSStringUtils.isNotEmpty(idfv)) {
                deviceParam.put("idfv", idfv);
            }
            payload.put("device", deviceParam);

            // The user object is left out entirely when userId is empty, unlike in
            // historyPurchaseEvent.
            if (MRGSStringUtils.isNotEmpty(userId)) {
                JSONObject userParam = new JSONObject();
                userParam.put("userId", userId);
                payload.put("user", userParam);
            }

            if (MRGSStringUtils.isNotEmpty(platform)) {
                payload.put("paymentPlatform", platform);
            }

            String url = host.paymentsNotify(appId);

            HttpRequest req = new HttpRequest.Builder()
                    .url(url)
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, payload.toString()))
                    .persistent(true)
                    .build();
            TransferManager.addRequestToBuffer(req);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void historyPurchaseEvent(InAppHistoryPurchase purchase, String userId, String deviceId, String country, String idfa, String idfv, String appsflyerId) {
        try {
            JSONObject payload = new JSONObject();
            if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
                payload.put("appsflyerId", appsflyerId);
            }

            JSONArray productParams = new JSONArray();
            // Each product ID becomes its own object holding only an sku, so ["a","b"] gives
            // [{"sku":"a"},{"sku":"b"}].
            for (String productId : (List<String>) purchase.getProductIds()) {
                JSONObject productParam = new JSONObject();
                productParam.put("sku", productId);
                productParams.put(productParam);
            }
            payload.put("productParams", productParams);

            JSONObject deviceParam = new JSONObject();
            deviceParam.put("deviceId", deviceId);
            deviceParam.put("country", country);
            if (MRGSStringUtils.isNotEmpty(idfa)) {
                deviceParam.put("idfa", idfa);
            }
            if (MRGSStringUtils.isNotEmpty(idfv)) {
                deviceParam.put("idfv", idfv);
            }

            payload.put("device", deviceParam);
            JSONObject transactionReceipt = new JSONObject();
            transactionReceipt.put("signature", purchase.getSignature());
            transactionReceipt.put("data", purchase.getOriginalJson());
            // The receipt is stored as a serialized JSON string, not as a nested object, so the
            // server receives signature and data inside one text field.
            payload.put("transactionReceipt", transactionReceipt.toString());
            // isSubscription is true only when the purchase type is exactly "subs".
            payload.put("isSubscription", (purchase.getPurchaseType().equals("subs")));
            payload.put("developerPayload", purchase.getDeveloperPayload());
            // The user object is always present here, even when userId is empty.
            JSONObject userParam = new JSONObject();
            userParam.put("userId", userId);
            payload.put("user", userParam);
            // Integer division turns the millisecond purchase time into whole seconds, for example
            // 1700000000123 becomes 1700000000.
            payload.put("createTime", purchase.getPurchaseTime() / 1000L);

            String url = host.paymentsGoogle(appId);

            HttpRequest req = new HttpRequest.Builder()
                    .url(url)
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, payload.toString()))
                    .persistent(true)
                    .build();
            TransferManager.addRequestToBuffer(req);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
