/*
 * Parses text into the type of the given default, supporting Integer, Float and Boolean; null
 * text, parse errors and any other type all yield the default.
 */
package com.rallaria.srp.screenrecord;

public class ValueParser {
    public static<T> T parseOrDefault(String value, T defVal) {
        if (value == null) {
            return defVal;
        }
        try {
            if (defVal instanceof Integer) {
                // Example: parseOrDefault("12x", 5) returns 5.
                return (T) Integer.valueOf(value);
            } else if (defVal instanceof Float) {
                return (T) Float.valueOf(value);
            } else if (defVal instanceof Boolean) {
                return (T) Boolean.valueOf(value);
            }

            return defVal;
        } catch (Exception e) {
            return defVal;
        }
    }
}
