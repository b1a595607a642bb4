/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.VKSdk.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public class VKSdk {
    private static VKSdkListener sListener;

    public static void initialize(VKSdkListener listener, String appId, VKAccessToken token) {
        sListener = listener;
    }

    /** No VK app or network to ask: the listener hears that access was not granted. */
    public static void authorize(String... scope) {
        sListener.onAccessDenied(new VKError(VKError.ACCESS_DENIED));
    }
}
