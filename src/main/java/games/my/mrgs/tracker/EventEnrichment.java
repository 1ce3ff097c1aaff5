/*
 * Fills a tracker event's JSON object in place with device, session, user, locale, app and SDK
 * fields, then passes that same object to the consumer. Everything happens inside the device-id
 * callback, so the consumer runs only once that id is available. eventTime therefore reflects when
 * enrichment ran rather than when the event was tracked.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

abstract class EventEnrichment {
    public static void enrich(JSONObject event, final Consumer consumer) {
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            try {
                // put overwrites keys the caller already set, and a null value removes the key
                // instead of storing it.
                event.put("deviceId", deviceId);
                event.put("sessionId", ((MRGSApplicationImpl) MRGSApplication.getInstance()).getSessionId());
                event.put("userId", MRGSUsers.getInstance().getCurrentUserId());
                event.put("mygamesUserId", MyGamesUtils.retrieveUserId());
                event.put("idfa", DeviceUtils.getAdvertisingId());
                event.put("idfv", DeviceUtils.getVendorId());
                event.put("country", MRGSDevice.getInstance().getCountry());
                event.put("language", MRGSDevice.getInstance().getLanguage());
                event.put("appVersion", MRGSApplication.getInstance().getApplicationVersion());
                event.put("appBuild", MRGSApplication.getInstance().getApplicationBuild());
                event.put("eventTime", MRGS.timeUnix());
                event.put("systemVersion", MRGSDevice.getInstance().getSystemVersion());
                event.put("mrgsSDKVersion", "6.29.1:11425");

                final String appsFlyerID = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
                // Added only when non-empty, unlike the fields above, which are written even when
                // empty.
                if (MRGSStringUtils.isNotEmpty(appsFlyerID)) {
                    event.put("appsflyerId", appsFlyerID);
                }
                consumer.accept(event);
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker#enrich event failed, cause: " + e);
            }
        });
    }
}
