package com.melvovel.aiqcore.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class with utility functions for collection handling
 */
public final class CollectionUtils {
	/**
	 * Interface to convert a list value to the proper map key
	 */
	public static interface ListToMapConverter<K, V> {
		public K getKey(V value);
	}

    private CollectionUtils() {
        // Intentionally left empty
    }

	/**
	 * Helper for converting a list of objects to a map with objects as values
	 * @param values list of values
	 * @param keyRetriever utility to generate the key from the value
	 * @return map representation of the incoming collection
	 */
	public static <K, V> Map<K, V> listAsMap(Collection<V> values, ListToMapConverter<K, V> keyRetriever) {
		// A null key is allowed by HashMap. With duplicate keys, the later value wins.
		Map<K, V> ret = new HashMap<K, V>(values.size());
		for(V v : values) {
			K key = keyRetriever.getKey(v);
			ret.put(key, v);
		}
		return ret;
	}

	/**
	 * Helper for converting JSONObject props to a map of objects
	 * Will not convert the values. This must be done in application specific code
	 *
	 * @param jsonProps JSONObject of props
	 * @return String, String map representation of the props, including the values
	 */
	public static <V> Map<String, V> jsonObjectAsMap(JSONObject jsonProps) throws JSONException {
		Map<String, V> map = new HashMap<String, V>();
		if (jsonProps != null) {
			Iterator ki = jsonProps.keys();
			while(ki.hasNext()) {
				// JSONObject keys are always strings.
				String key = (String) ki.next();
				// Every value is read as its string form, so V must be String despite the generic
				// signature, or callers get ClassCastException later.
				map.put(key, (V)jsonProps.getString(key));
			}
		}
		return map;
	}

    /**
     * An empty array gives "". For example, {1,2,3} with "," gives "1,2,3".
     */
    public static String join(int[] values, String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<values.length; i++) {
            if (i!=0) {
                builder.append(delimiter);
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }
}
