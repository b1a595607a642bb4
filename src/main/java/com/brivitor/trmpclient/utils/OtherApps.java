package com.brivitor.trmpclient.utils;

import android.app.Activity;

/**
 * Plain stand-in for the promotion of the developer's other apps, a service that can't be
 * reached here: load() shows nothing.
 */
public class OtherApps {

    public OtherApps(Activity activity) {
    }

    /**
     * Writes one log line per call and changes no view.
     */
    public void load() {
        MyLog.log("OtherApps: nothing to promote");
    }
}
