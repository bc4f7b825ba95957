/*
 * Stand-in for Play services' Wearable DataMap: the typed key/value content of a data item.
 * Missing keys read as null, 0 or false (or the given default).
 */
package com.google.android.gms.wearable;

import android.os.Bundle;

import java.util.Arrays;
import java.util.TreeMap;

/**
 * Only String, String array, int, boolean, byte array and Asset values can be put in this stub,
 * unlike Play services' DataMap, which also takes longs, floats, doubles, nested DataMaps and
 * lists.
 */
public class DataMap {
    private final TreeMap<String, Object> values = new TreeMap<>();

    public DataMap() {
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    public void putStringArray(String key, String[] value) {
        values.put(key, value == null ? null : value.clone());
    }

    public String[] getStringArray(String key) {
        Object v = values.get(key);
        return v instanceof String[] ? ((String[]) v).clone() : null;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value == null ? null : value.clone());
    }

    public byte[] getByteArray(String key) {
        Object v = values.get(key);
        return v instanceof byte[] ? ((byte[]) v).clone() : null;
    }

    public void putAsset(String key, Asset asset) {
        values.put(key, asset);
    }

    public Asset getAsset(String key) {
        Object v = values.get(key);
        return v instanceof Asset ? (Asset) v : null;
    }

    public void putAll(DataMap other) {
        values.putAll(other.values);
    }

    /** The content as a Bundle, the form in which the stand-in link carries it to a listener. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (String key : values.keySet()) {
            Object v = values.get(key);
            if (v instanceof String) {
                bundle.putString(key, (String) v);
            } else if (v instanceof String[]) {
                bundle.putStringArray(key, (String[]) v);
            } else if (v instanceof Integer) {
                bundle.putInt(key, (Integer) v);
            } else if (v instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) v);
            } else if (v instanceof byte[]) {
                bundle.putByteArray(key, (byte[]) v);
            } else if (v instanceof Asset) {
                bundle.putParcelable(key, (Asset) v);
            } else {
                bundle.putString(key, null);
            }
        }
        return bundle;
    }

    public static DataMap fromBundle(Bundle bundle) {
        DataMap map = new DataMap();
        bundle.setClassLoader(Asset.class.getClassLoader());
        for (String key : bundle.keySet()) {
            map.values.put(key, bundle.get(key));
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataMap)) {
            return false;
        }
        DataMap other = (DataMap) o;
        if (!values.keySet().equals(other.values.keySet())) {
            return false;
        }
        for (String key : values.keySet()) {
            if (!Arrays.deepEquals(new Object[]{values.get(key)}, new Object[]{other.values.get(key)})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        return "DataMap" + values.keySet();
    }
}
