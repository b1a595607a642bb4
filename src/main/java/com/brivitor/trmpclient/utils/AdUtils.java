package com.brivitor.trmpclient.utils;

import android.app.Activity;

/**
 * Plain stand-in for the ad network, which can't be reached here: no banner or rewarded video
 * is ever ready, so nothing is shown. The user's choice to switch ads off is kept in Sets.
 */
public class AdUtils {

    public static boolean isDisabledByUser() {
        return Sets.getBoolean("ads_disabled_by_user", false);
    }

    public static void setDisabledByUser(boolean disabled) {
        Sets.set("ads_disabled_by_user", disabled);
    }

    public static void prepareVideoAd(Activity activity) {
        MyLog.log("AdUtils: no video ad here");
    }

    public static boolean videoIsReady() {
        return false;
    }

    public static void showVideo(Activity activity) {
    }

    public static void hideBanner(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
