/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.VKAccessToken.
 */
package com.vk.sdk;

import android.content.Context;

public class VKAccessToken {
    public String accessToken;

    /** Authorisation is never granted here, so no token is ever saved. */
    public static VKAccessToken tokenFromSharedPreferences(Context ctx, String key) {
        return null;
    }
}
