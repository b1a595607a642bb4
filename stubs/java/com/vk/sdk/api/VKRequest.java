/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.api.VKRequest.
 */
package com.vk.sdk.api;

public class VKRequest {
    public final String methodName;
    public final VKParameters parameters;

    public VKRequest(String methodName) {
        this(methodName, new VKParameters());
    }

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    /** No network to VK here: the listener hears an error. */
    public void executeWithListener(VKRequestListener listener) {
        listener.onError(new VKError(VKError.NO_NETWORK));
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
