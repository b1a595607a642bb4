/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.api.photo.VKImageParameters.
 */
package com.vk.sdk.api.photo;

public class VKImageParameters {
    public String fileExtension;
    public float quality;

    public static VKImageParameters jpgImage(float quality) {
        VKImageParameters params = new VKImageParameters();
        params.fileExtension = "jpg";
        params.quality = quality;
        return params;
    }
}
