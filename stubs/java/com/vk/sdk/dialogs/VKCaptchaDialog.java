/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.dialogs.VKCaptchaDialog.
 */
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    private final VKError mCaptchaError;

    public VKCaptchaDialog(VKError captchaError) {
        mCaptchaError = captchaError;
    }

    /** VK is never reached here, so it never asks for a captcha: there is nothing to show. */
    public void show() {
    }
}
