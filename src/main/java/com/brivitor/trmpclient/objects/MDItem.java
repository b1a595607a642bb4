/*
 * Pairs a display title with an integer action code chosen by the caller.
 */
package com.brivitor.trmpclient.objects;

public class MDItem {
    public String mTitle;
    public int action;

    public MDItem(String mTitle, int action) {
        this.mTitle = mTitle;
        this.action = action;
    }
}
