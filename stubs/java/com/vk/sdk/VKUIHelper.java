/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.VKUIHelper.
 */
package com.vk.sdk;

import android.app.Activity;

public class VKUIHelper {
    /** Nothing of VK's UI runs here, so there is nothing to attach to the activity. */
    public static void onResume(Activity activity) {
    }
}
