package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * An extended HashMap implementation to simplify the process of storing data in
 * a hierarchical structure.
 */
public class MRGSMap extends HashMap<Object, Object> {
    private static final long serialVersionUID = 1L;

    public MRGSMap() {}

    // MARK: - init

    /**
     * Builds a new object from the given parameter.
     *
     * @param anotherMRGSMap with values.
     */
	public MRGSMap(MRGSMap anotherMRGSMap) {
		putAll(anotherMRGSMap);
	}

    /**
     * Builds the MRGSMap object by inserting the parameter values.
     */
    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    /**
     * Adds a value and key to this MRGSMap.
     *
     * @param key The key to insert.
     * @param obj The value to insert.
     * @return The self reference.
     */
	public MRGSMap addObject(Object key, Object obj) {
        // Null values are skipped rather than stored, so a key that already exists keeps its old
        // value.
        if (obj != null) {
            put(key, obj);
        }
        return this;
    }

    /**
     * Sets a value and key to this MRGSMap.
     *
     * @param key The key to insert.
     * @param obj The value to insert.
     * @return The self reference.
     */
	public MRGSMap setObject(Object key, Object obj) {
        // Unlike addObject, a null value is stored, leaving the key present with a null mapping.
        put(key, obj);
        return this;
    }

    /**
     * Adds key-value pairs to current map.
     *
     * @param keysAndObjects The key-value pairs to add to map.
     * @return A reference to this container.
     */
	public MRGSMap addWithKeysAndObjects(Object... keysAndObjects) {
    for (int i = 0; i < keysAndObjects.length; i += 2) {
      Object key = keysAndObjects[i];
      // An odd trailing key gets null as its value; for example ("a", 1, "b") stores a=1 and
      // b=null.
      Object value = keysAndObjects.length > i + 1 ? keysAndObjects[i + 1] : null;
      // Pairs with a null key are dropped entirely.
      if (key != null) {
        put(key, value);
      }
    }
    return this;
  }

    /**
     * Retrieves the object for a given key.
     *
     * @param key The key to object-
     * @return The object.
     */
    public Object valueForKey(Object key) {
        return get(key);
    }

    /**
     * Retrieves the object for a given key.
     *
     * @param key The key to object.
     * @return The object.
     */
    public Object objectForKey(Object key) {
        return get(key);
    }

    /**
     * Retrieves the object for a given key, wrapping nested maps and lists
     * into MRGSMap and MRGSList.
     *
     * @param key The key for object retrieval.
     * @return The object.
     */
    @Override
    public Object get(Object key) {
        Object value = super.get(key);

        // Nested JSON-like maps and lists come back as new MRGSMap / MRGSList copies, so changes
        // to the result do not reach the stored value.
        if (value instanceof LinkedHashMap) {
            MRGSMap result = new MRGSMap();
            result.putAll((LinkedHashMap) value);
            return result;

        } else if (value instanceof ArrayList) {
            MRGSList result = new MRGSList();
            result.addAll((ArrayList) value);
            return result;
        }

        return value;
    }

    /**
     * Retrieves the object for a given key.
     *
     * @param key The key for object retrieval.
     * @param defaultValue The value returned when no object is associated with the key.
     * @return The object associated with given key, or the default value.
     */
    public Object get(Object key, Object defaultValue) {
        Object value = super.get(key);

        if (value instanceof LinkedHashMap) {
            MRGSMap result = new MRGSMap();
            result.putAll((LinkedHashMap) value);
            return result;

        } else if (value instanceof ArrayList) {
            MRGSList result = new MRGSList();
            result.addAll((ArrayList) value);
            return result;

        } else if (value != null) {
            return value;
        }

        return defaultValue;
    }

    // MARK: Get objects from path

    /**
     * Returns the object for the whole path.
     *
     * @param paths The keys to follow through nested maps.
     * @return The object.
     */
    public Object getFromPath(Object... paths) {

        MRGSMap map = this;

        Object path;
        Object object = null;

        for (int i = 0; i < paths.length; i++) {
            path = paths[i];

            // considering last path item
            object = map.get(path);

            // nothing was found for this path item
            if (object == null) {
                // A missing or null step ends the walk with null rather than an exception.
                return null;
            }

            // if the object is a dictionary and the path does not end yet we proceed
            if (i < paths.length && (object instanceof MRGSMap)) {
                map = (MRGSMap) object;
            } else {
                // Stops at the first non-map value, so extra path items after it are ignored and
                // that value is returned.
                break;
            }
        }

        return object;
    }

    // MARK: JSON

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }

    /**
     * Creates a hash map containing key-value pairs that are passed as array of
     * objects.
     *
     * @param <K> Key type.
     * @param <V> Value type.
     * @param keysAndObjects Objects, ordered as key1, value1, key2, value2, etc.
     * @return A map with the passed key-value pairs, or null if an error occurred.
     */
	public static <K, V> HashMap<K, V> mapOf(Object... keysAndObjects) {
        // An odd number of arguments yields null instead of a partial map.
        if ((keysAndObjects.length % 2) != 0) {
            return null;
        }

        HashMap<K, V> map = new HashMap<K, V>();
        for (int i = 0; i < keysAndObjects.length; i += 2) {
            // Unchecked casts; a wrong element type surfaces only when the caller reads the map.
            K key = (K) keysAndObjects[i];
            V value = (V) keysAndObjects[i + 1];
            map.put(key, value);
        }

        return map;
    }
}
