/*
 * Adds context to metric events in two stages. enrichBefore attaches user, locale and app fields
 * when an event is queued, and enrichAfter attaches device and advertising identifiers to a whole
 * batch just before it is sent. Both rebuild from copies made by newBuilder, hand the result to
 * the consumer instead of returning it, and keep each event's original eventTime.
 */
package games.my.mrgs.metrics;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.List;

abstract class MetricEventEnrichment {
    public static void enrichBefore(MetricEvent event, Consumer consumer) {
        // Runs synchronously, so the consumer receives the rebuilt event before this method
        // returns; putOpt leaves out any lookup that returns null.
        consumer.accept(event.newBuilder()
                .putOpt("userId", MRGSUsers.getInstance().getCurrentUserId())
                .putOpt("mygamesUserId", MyGamesUtils.retrieveUserId())
                .putOpt("country", MRGSDevice.getInstance().getCountry())
                .putOpt("language", MRGSDevice.getInstance().getLanguage())
                .putOpt("appVersion", MRGSApplication.getInstance().getApplicationVersion())
                .putOpt("appBuild", MRGSApplication.getInstance().getApplicationBuild())
                .build());
    }

    public static void enrichAfter(List list, Consumer consumer) {
        // The consumer is only called from inside the device-id callback, so the batch is
        // delivered whenever that id becomes available.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            final MRGServiceImpl impl = (MRGServiceImpl) MRGService.getInstance();
            // Read once per batch, so every event in it carries the same identifiers.
            final String idfa = DeviceUtils.getAdvertisingId();
            final String idfv = DeviceUtils.getVendorId();
            final String appsFlyerID = impl.getAppsFlyerId();
            List result = new ArrayList();
            for (MetricEvent event : (List<MetricEvent>) list) {
                MetricEvent.Builder builder = event.newBuilder()
                        .putOpt("deviceId", deviceId)
                        .putOpt("idfa", idfa)
                        .putOpt("idfv", idfv);
                // Unlike the other identifiers, an empty string here is left out as well as null.
                if (MRGSStringUtils.isNotEmpty(appsFlyerID)) {
                    builder.putOpt("appsflyerId", appsFlyerID);
                }
                // Rebuilding keeps each event's own eventTime.
                result.add(builder.build());
            }
            consumer.accept(result);
        });
    }
}
