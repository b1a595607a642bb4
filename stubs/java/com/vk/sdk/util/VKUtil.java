/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.util.VKUtil.
 */
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VKUtil {
    public static boolean isVkAppInstalled(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo("com.vkontakte.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
