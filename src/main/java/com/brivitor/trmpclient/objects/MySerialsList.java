/*
 * Groups the series of one list section under a title and section URL. It also keeps an int state
 * and a flag telling whether the series were filled from the local database.
 */
package com.brivitor.trmpclient.objects;

import com.brivitor.trmpclient.utils.DBHelper;

import java.util.ArrayList;

public class MySerialsList {
    public String mItemTitle;
    public ArrayList<MySerialItem> mSerials = new ArrayList<>(0);
    /**
     * Stored and returned as given; this class attaches no meaning to its values.
     */
    private int childs_state = 0;
    public boolean cached = false;
    public String section_url;

    public MySerialsList(String mItemTitle, String section_url) {
        this.mItemTitle = mItemTitle;
        this.section_url = section_url;
    }

    public int getState() {
        return childs_state;
    }

    public void setState(int childs_state) {
        this.childs_state = childs_state;
    }

    public boolean isCached() {
        return cached;
    }

    /**
     * Replaces mSerials only when DBHelper returns a list, and sets cached to true only if that
     * list has entries; a null result leaves both fields as they were.
     */
    public void setCachedSeries() {
        ArrayList<MySerialItem> cachedSeries = DBHelper.getInstance().getMySerialsList(section_url);
        if (cachedSeries != null){
            mSerials = cachedSeries;
            cached  = !cachedSeries.isEmpty();
        }

    }
}
