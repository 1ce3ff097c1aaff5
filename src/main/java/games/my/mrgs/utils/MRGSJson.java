package games.my.mrgs.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRGSJson {

    /**
     * Maps are converted recursively. Iterable elements are added as they are, without conversion,
     * and other values are returned unchanged.
     */
    public static Object toJSON(Object orig) throws JSONException {
        if (orig instanceof Map<?, ?>) {
            JSONObject obj = new JSONObject();
            Map<?, ?> map = (Map<?, ?>) orig;

            for (Object key : map.keySet()) {
                // A null key throws NullPointerException through toString.
                obj.put(key.toString(), toJSON(map.get(key)));
            }

            return obj;
        } else if (orig instanceof Iterable<?>) {
            JSONArray json = new JSONArray();
            Iterable<Object> iterable = (Iterable<Object>) orig;
            for (Object element : iterable) {
                json.put(element);
            }

            return json;
        } else {
            return orig;
        }
    }

    /**
     * JSONObject.names() returns null when there are no keys, which is what this relies on.
     */
    public static boolean isEmptyObject(JSONObject object) {
        return object.names() == null;
    }

    public static MRGSMap getMap(JSONObject object, String key) throws JSONException {
        return toMap(object.getJSONObject(key));
    }

    public static MRGSMap toMap(JSONObject json) throws JSONException {

        MRGSMap map = new MRGSMap();

        Iterator<String> keys = json.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            Object value = fromJson(json.get(key));
            map.put(key, value);
        }

        return map;
    }

    public static Map<String, Object> toHashMap(JSONObject json) throws JSONException {

        Map<String, Object> map = new HashMap<>();

        Iterator<String> keys = json.keys();

        while(keys.hasNext()) {
            String key = keys.next();
            Object value = fromJson(json.get(key));

            map.put(key, value);
        }

        return map;
    }

    public static MRGSList toList(JSONArray array) throws JSONException {

        MRGSList list = new MRGSList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }

        return list;
    }

    /**
     * Converts values recursively: JSONObject.NULL becomes null, and nested objects and arrays
     * become MRGSMap and MRGSList, including under toHashMap.
     */
    private static Object fromJson(Object value) {
        try {
            if (value == JSONObject.NULL) {
                return null;
            } else if (value instanceof JSONObject) {
                return toMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                return toList((JSONArray) value);
            }

            return value;
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so this can be called from loops
            // without a throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns null for empty input and for invalid JSON; the parse error is only logged.
     */
    @Nullable
    public static MRGSMap mapWithString(final String jsonstring) {

        if (MRGSStringUtils.isEmpty(jsonstring)) return null;

        final class Helper {

            MRGSMap _mapWithString(String _jsonstring) throws IOException {

                MRGSMap result = null;

                try {

                    JSONObject jsonObject = new JSONObject(_jsonstring);
                    result = toMap(jsonObject);

                } catch (JSONException e) {
                    Log.e("MRGService", e.getMessage(), e);
                }

                return result;
            }
        }

        Helper helper = new Helper();

        try {
            return helper._mapWithString(jsonstring);
        }

        catch (IOException e) {
            MRGSLog.error("Error create map from json string");
            Log.e("MRGService", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Unlike mapWithString, there is no empty-string check here; empty input fails parsing and
     * returns null after logging.
     */
    @Nullable
    public static MRGSList listWithString(final String jsonstring) {

        final class Helper {

            MRGSList _listWithString(String _jsonstring) throws IOException {

                MRGSList result = null;

                try {
                    JSONArray arr = new JSONArray(_jsonstring);
                    result = toList(arr);

                } catch (JSONException e) {
                    Log.e("MRGService", e.getMessage(), e);
                }

                return result;
            }
        }

        Helper helper = new Helper();

        try {
            return helper._listWithString(jsonstring);
        }

        catch (IOException e) {
            MRGSLog.error("Error create list from json string");
            Log.e("MRGService", e.getMessage(), e);
        }

        return null;
    }

    @Nullable
    public static String stringWithMap(MRGSMap map) {

        final class Helper {

            /**
             * Only MRGSMap and MRGSList are converted. Other Map or List types are passed to
             * JSONObject as they are.
             */
            Object _createJSON(Object object) throws JSONException {

                if (object instanceof MRGSMap) {
                    JSONObject obj = new JSONObject();
                    MRGSMap map = (MRGSMap) object;

                    for (Object key : map.keySet()) {
                        Object value = _createJSON(map.get(key));
                        obj.put(key.toString(), value);
                    }

                    return obj;
                } else if (object instanceof MRGSList) {
                    JSONArray json = new JSONArray();

                    for (Object el : (MRGSList) object) {
                        json.put(_createJSON(el));
                    }

                    return json;
                } else {
                    return object;
                }
            }
        }

        Helper helper = new Helper();

        try {
            // A null map falls through to the else branch, and calling toString on it throws
            // NullPointerException.
            return helper._createJSON(map).toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }

        return null;
    }

    @Nullable
    public static String stringWithList(MRGSList list) {

        final class Helper {

            Object _createJSON(Object object) throws JSONException {

                if (object instanceof MRGSMap) {
                    JSONObject obj = new JSONObject();
                    MRGSMap map = (MRGSMap) object;

                    for (Object key : map.keySet()) {
                        Object value = _createJSON(map.get(key));
                        obj.put(key.toString(), value);
                    }

                    return obj;
                } else if (object instanceof MRGSList) {
                    JSONArray json = new JSONArray();

                    for (Object el : (MRGSList) object) {
                        json.put(_createJSON(el));
                    }

                    return json;
                } else {
                    return object;
                }
            }
        }

        Helper helper = new Helper();

        try {
            return helper._createJSON(list).toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }

        return null;
    }

    @NonNull
    public static String optString(@NonNull JSONObject jsonObject, @Nullable String key) {
        return optString(jsonObject, key, "");
    }

    @NonNull
    public static String optString(@NonNull JSONObject jsonObject, @Nullable String key, @NonNull String defaultValue) {
        // isNull is true both for an absent key and for an explicit JSON null. Without this check
        // optString would return the text "null".
        if (jsonObject.isNull(key)) {
            return defaultValue;
        }

        return jsonObject.optString(key, defaultValue);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
