/*
 * Rebuilds an outgoing HttpRequest as a nested MRGSMap: params holds GET, made of the action plus
 * the query pairs, and POST, made from the JSON body. The action comes from the URL path, and it
 * also decides whether a JSON array body is kept.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

public abstract class TransferUtils {

    public static MRGSMap toMRGSMap(HttpRequest request) {
        final MRGSMap get = new MRGSMap();
        // The action is put before the query pairs, so a query key named action overwrites it.
        get.put("action", retrieveAction(request.url()));
        get.putAll(retrieveQuery(request.url()));

        final MRGSMap post = retrieveBody(request);

        final MRGSMap params = new MRGSMap();
        params.put("GET", get);
        params.put("POST", post);

        return new MRGSMap("params", params);
    }

    /**
     * Drops the first three split segments. For example, "/x/y/event/metrics/add" splits into "",
     * "x", "y", "event", "metrics" and "add", giving "event_metrics_add". Paths with three or
     * fewer segments give an empty action.
     */
    static String retrieveAction(URL url) {
        final String[] segments = url.getPath().split("/");
        if (segments.length <= 3) {
            return "";
        }

        final String[] actionSegments = Arrays.copyOfRange(
                segments,
                3,
                segments.length
        );
        return MRGSStringUtils.join("_", actionSegments);
    }

    private static Map retrieveQuery(URL url) {
        Map result = new MRGSMap();
        String query = url.getQuery();
        if (MRGSStringUtils.isNotEmpty(query)) {
            final String[] parameters = query.split("&");
            for (String pair : parameters) {
                // A bare key like "flag" or "flag=" gets an empty value.
                String[] keyValue = pair.split("=");
                String key = keyValue[0];
                String value = keyValue.length > 1 ? keyValue[1] : "";
                result.put(key, value);
            }
        }

        return result;
    }

    private static MRGSMap retrieveBody(HttpRequest request) {
        final HttpRequest.Body body = request.body();
        if (body == null) {
            return new MRGSMap();
        }
        // The content type is compared by reference, so only the MediaType.APPLICATION_JSON
        // constant itself matches; any other body gives an empty POST map.
        if (body.contentType() != MediaType.APPLICATION_JSON) {
            return new MRGSMap();
        }
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            body.writeTo(os);
            String json = os.toString("utf-8");
            if (MRGSStringUtils.isEmpty(json)) {
                return new MRGSMap();
            }
            if (json.startsWith("{")) {
                return MRGSJson.mapWithString(json);
            }
            if (json.startsWith("[")) {
                return parseArray(
                        retrieveAction(request.url()),
                        MRGSJson.listWithString(json)
                );
            }
            return new MRGSMap();
        } catch (Exception e) {
            MRGSStreamUtils.closeSilently(os);
            return new MRGSMap();
        }
    }

    /**
     * Only the event_metrics_add action keeps an array body, stored under the metrics key; arrays
     * for other actions are dropped.
     */
    private static MRGSMap parseArray(String action, MRGSList array) {
        if ("event_metrics_add".equals(action)) {
            return new MRGSMap("metrics", array);
        } else {
            return new MRGSMap();
        }
    }
}
