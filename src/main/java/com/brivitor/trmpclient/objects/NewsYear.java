/*
 * Tracks the day entries of one news year together with loading, loaded and error flags and a
 * cache timestamp.
 */
package com.brivitor.trmpclient.objects;

import java.util.ArrayList;

public class NewsYear {
    public boolean dataIsLoading;
    public boolean dataIsLoaded;
    public boolean load_news_error = false;
    public String mYearTitle;
    public String year_id;
    ArrayList<SimpleData> mDays;
    public long cache_ts;

    public NewsYear(String mYearTitle, String year_id) {
        dataIsLoading = false;
        dataIsLoaded = false;
        this.mYearTitle = mYearTitle;
        this.year_id = year_id;
        // Starts with an empty list, so getDays does not return null before setDays is called.
        mDays = new ArrayList<>(0);
    }

    public ArrayList<SimpleData> getDays(){
        return this.mDays;
    }

    /**
     * Storing days clears dataIsLoading and sets dataIsLoaded, so together the two flags mark a
     * finished load.
     */
    public void setDays(ArrayList<SimpleData> days){
        mDays = days;
        dataIsLoading = false;
        dataIsLoaded = true;
    }
}
