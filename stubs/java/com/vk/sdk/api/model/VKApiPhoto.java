/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.api.model.VKApiPhoto.
 */
package com.vk.sdk.api.model;

public class VKApiPhoto {
    /** An uploaded photo named as in a VK attachment: photo{owner_id}_{id}. */
    public final String attachment;

    public VKApiPhoto(String attachment) {
        this.attachment = attachment;
    }
}
