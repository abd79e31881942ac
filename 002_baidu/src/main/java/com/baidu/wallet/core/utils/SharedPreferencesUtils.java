/*
 * Reads and writes single values in a named private preferences file, picking the typed getter or
 * setter from the runtime class of the default or the value; String is the catch-all.
 */
package com.baidu.wallet.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed preferences chosen by the type of the default or the value.
 */
public class SharedPreferencesUtils {

    /** Reads a value of the default's type (String, Integer, Long, Boolean, Float). */
    public static Object getParam(Context context, String fileName, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // The default's type must match what was stored under the key; on a mismatch
        // SharedPreferences throws ClassCastException.
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Any other default, such as a Double, is read as its toString(); a null default yields
        // null when the key is absent.
        return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    /** Stores a value by its type. */
    public static void setParam(Context context, String fileName, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes to disk before returning, so the value is saved once setParam ends.
        editor.commit();
    }
}
