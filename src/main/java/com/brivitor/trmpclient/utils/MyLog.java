package com.brivitor.trmpclient.utils;

import android.util.Log;

/**
 * The app's log: Logcat under one tag while enabled.
 */
public class MyLog {

    public static boolean IS_ENABLED = true;
    public static boolean WRITE_TO_FILE = false;
    private static String TAG = "MyLog";

    public static void init(String tag) {
        TAG = tag;
    }

    public static void log(String text) {
        if (IS_ENABLED) Log.d(TAG, text);
    }

    public static void log(Throwable e) {
        if (IS_ENABLED) Log.e(TAG, "", e);
    }
}
