/*
 * Static getters and setters over one private SharedPreferences file named settings. init must run
 * first: prefs stays null until then, and every static call uses it.
 */
package com.brivitor.trmpclient.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: one SharedPreferences file, reached through static calls.
 */
public class Sets {

    private static final Sets instance = new Sets();
    /**
     * Static and shared by every caller; each init call replaces it.
     */
    private static SharedPreferences prefs;
    public Context mContext;

    public static Sets getInstance() {
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void set(String key, String value) {
        // apply updates memory at once, so a following get sees the value, and writes to disk in
        // the background.
        prefs.edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void set(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void set(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public static int getInteger(String key, int def) {
        return prefs.getInt(key, def);
    }

    public static long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    /**
     * True for a stored key of any type, even one holding the default.
     */
    public static boolean has(String key) {
        return prefs.contains(key);
    }

    public static void removeSetting(String key) {
        prefs.edit().remove(key).apply();
    }
}
