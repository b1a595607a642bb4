package com.brivitor.trmpclient.utils;

import android.content.Context;

/**
 * Plain stand-in for the analytics service, which can't be reached here:
 * while enabled (setting set_analytics_enabled), each action goes to MyLog.
 */
public class Analytics {

    public static void init(Context context) {
        Sets.getInstance().init(context);
    }

    public static void setEnabled(boolean enabled) {
        Sets.set("set_analytics_enabled", enabled);
    }

    public static void sendAction(String... action) {
        if (Sets.getBoolean("set_analytics_enabled", true))
            MyLog.log("Analytics: " + String.join(" ", action));
    }
}
