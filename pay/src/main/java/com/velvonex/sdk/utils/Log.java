/*
 * Sends debug and error messages to Android's log under one fixed tag.
 */
package com.velvonex.sdk.utils;

public class Log {
    private static final String TAG = "VelvonexSDK";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
