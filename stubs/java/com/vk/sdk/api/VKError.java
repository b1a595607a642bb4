/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.api.VKError.
 */
package com.vk.sdk.api;

public class VKError {
    public static final int ACCESS_DENIED = -1;
    public static final int NO_NETWORK = -2;

    public final int errorCode;
    /** The error VK's API answered with; VK is never reached here, so it stays null. */
    public VKError apiError;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
