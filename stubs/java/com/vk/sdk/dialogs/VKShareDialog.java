/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.dialogs.VKShareDialog.
 */
package com.vk.sdk.dialogs;

import androidx.fragment.app.FragmentManager;

import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog {
    private CharSequence mText;
    private String mLinkTitle, mLinkUrl;
    private VKUploadImage[] mImages;
    private VKPhotoArray mPhotos;
    private VKShareDialogListener mListener;

    public void setText(CharSequence text) {
        mText = text;
    }

    public void setAttachmentLink(String title, String url) {
        mLinkTitle = title;
        mLinkUrl = url;
    }

    public void setAttachmentImages(VKUploadImage[] images) {
        mImages = images;
    }

    public void setUploadedPhotos(VKPhotoArray photos) {
        mPhotos = photos;
    }

    public void setShareDialogListener(VKShareDialogListener listener) {
        mListener = listener;
    }

    /** Nothing can be posted to VK here: the share is reported as cancelled. */
    public void show(FragmentManager manager, String tag) {
        mListener.onVkShareCancel();
    }

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();
    }
}
