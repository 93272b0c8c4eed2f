/*
 * Holds process-wide settings in one static SparseArray keyed by int, written through the put
 * methods and read back through typed getters. Each getter returns its default unless the stored
 * object has exactly the requested boxed type.
 */
package com.rallaria.srp.screenrecord;

import android.util.SparseArray;

public class ConfigCache  {
    /**
     * Shared by every caller; a put on an existing key replaces the old value, whatever its type.
     */
    public static SparseArray<Object> values = new SparseArray<>();

    public static float getFloat(int key, float defValue) {
        Object value = values.get(key);
        if (value == null || !(value instanceof Float)) {
            return defValue;
        }
        return (float) values.get(key);
    }

    public static int getInt(int key, int defValue) {
        Object value = values.get(key);
        if (value == null || !(value instanceof Integer)) {
            return defValue;
        }
        return  (int) values.get(key);
    }

    public static long getLong(int key, long defValue) {
        Object value = values.get(key);
        // No widening between types: after putInt(7, 3), getLong(7, 0L) returns 0 because an
        // Integer is not a Long.
        if (value == null || !(value instanceof Long)) {
            return defValue;
        }
        return (long) values.get(key);
    }

    /**
     * Takes no default and returns the empty string when the key is absent or holds something
     * other than a String.
     */
    public static String getString(int key) {
        Object value = values.get(key);
        if (value == null || !(value instanceof String)) {
            return "";
        }
        return (String) values.get(key);
    }

    public static boolean getBoolean(int key, boolean defValue) {
        Object value = values.get(key);
        if (value == null || !(value instanceof Boolean)) {
            return defValue;
        }
        return (boolean) values.get(key);
    }

    public static void putFloat(int key, float value) {
        values.put(key, value);
    }

    public static void putInt(int key, int value) {
        values.put(key, value);
    }

    public static void putBoolean(int key, boolean value) {
        values.put(key, value);
    }
}
