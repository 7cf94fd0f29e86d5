/*
 * Each helper opens the named private preferences file on every call and writes or reads one key.
 * Writes use apply, so they reach disk later, but later reads in the same process see them at
 * once; a missing key reads as false or 0.
 */
package com.velvonex.sdk.utils;

import android.content.Context;

/**
 * Values kept in a named shared preferences file.
 */
public class SPUtil {

    public static void saveToSharedPreferences(Context context, String key, boolean value, String fileName) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void saveToSharedPreferences(Context context, String key, long value, String fileName) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static boolean getBooleanFromSharedPreferences(Context context, String key, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static long getLongFromSharedPreferences(Context context, String key, String fileName) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getLong(key, 0);
    }
}
