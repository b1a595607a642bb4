/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.api.VKParameters.
 */
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {

    /** Name and value pairs: from("fields", "sex", ...). */
    public static VKParameters from(Object... pairs) {
        VKParameters params = new VKParameters();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            params.put(String.valueOf(pairs[i]), pairs[i + 1]);
        return params;
    }
}
