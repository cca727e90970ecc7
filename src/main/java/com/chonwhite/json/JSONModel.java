package com.chonwhite.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object with lenient getters, backed by an org.json JSONObject. A child from getModel
 * shares its parent's storage, so a value set on the child is seen through the parent. Equality
 * is identity: models serve as map keys and selections while they change.
 */
public class JSONModel {

    final JSONObject json;

    public JSONModel() {
        this(new JSONObject());
    }

    JSONModel(JSONObject json) {
        this.json = json;
    }

    /** A number or numeric string; 0 when missing, null or not numeric. */
    public int getInt(String key) {
        return (int) toLong(json.opt(key));
    }

    /** The value as text (numbers and booleans included); null when missing or null. */
    public String getString(String key) {
        return toText(json.opt(key));
    }

    /** true, 1, "true" or "1" are true; anything else, a missing key included, is false. */
    public boolean getBoolean(String key) {
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.equalsIgnoreCase("true") || text.equals("1");
        }
        return false;
    }

    /** The nested object under key, sharing this model's storage; null when it is no object. */
    public JSONModel getModel(String key) {
        Object value = json.opt(key);
        return value instanceof JSONObject ? new JSONModel((JSONObject) value) : null;
    }

    /**
     * Reads a dotted path through nested objects, e.g. "order.location.lat". String gives the
     * value as text or null when missing; Integer and Long give 0 when missing or not numeric;
     * any other type gives the raw value when it is of that type, else null.
     */
    @SuppressWarnings("unchecked")
    public <V> V getKeyPath(String keyPath, Class<V> type) {
        Object value = json;
        for (String key : keyPath.split("\\.")) {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
        }
        if (type == String.class) {
            return (V) toText(value);
        }
        if (type == Integer.class) {
            return (V) Integer.valueOf((int) toLong(value));
        }
        if (type == Long.class) {
            return (V) Long.valueOf(toLong(value));
        }
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /** Overwrites key in place; a null value removes it. */
    public void set(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String toJsonString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    private static String toText(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value.toString();
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(text);
                } catch (NumberFormatException e2) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
