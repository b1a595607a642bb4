/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.VKSdkListener.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {
    void onReceiveNewToken(VKAccessToken newToken);

    void onTokenExpired(VKAccessToken expiredToken);

    void onCaptchaError(VKError captchaError);

    void onAccessDenied(VKError authorizationError);

    void onAcceptUserToken(VKAccessToken token);
}
