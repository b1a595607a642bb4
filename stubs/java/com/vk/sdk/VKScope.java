/*
 * Plain stand-in for the VK SDK 1.x (com.vk.sdk, not served by any registry): VK is a social sign-in and
 * sharing service; there is no VK app or network here, so nothing is ever granted or sent.
 * Replaces com.vk.sdk.VKScope.
 */
package com.vk.sdk;

import java.util.ArrayList;

public class VKScope {
    /** The names of the scopes the app asks for, from VK's permission bit mask. */
    public static ArrayList<String> parseVkPermissionsFromInteger(int permissions) {
        ArrayList<String> scopes = new ArrayList<>();
        if ((permissions & 4) != 0) scopes.add("photos");
        if ((permissions & 8192) != 0) scopes.add("wall");
        if ((permissions & 65536) != 0) scopes.add("offline");
        return scopes;
    }
}
