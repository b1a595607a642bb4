/*
 * Holds one entry of a ranked series list: titles, year, rating, position and vote count, plus an
 * id and an in-my-list flag.
 */
package com.brivitor.trmpclient.objects;

public class Top50Serial {
    /**
     * Null until setIdFromUrl or setId is called.
     */
    private String id;

    public String mTitle;
    public String mOriginalTitle;
    public String mYear;
    public String mRate;
    public int top_number;
    public String mVotesCount;
    private boolean isMySerial = false;

    public Top50Serial(String mTitle, String mOriginalTitle, String mYear, String mRate, int top_number, String mVotesCount) {
        this.mTitle = mTitle;
        this.mOriginalTitle = mOriginalTitle;
        this.mYear = mYear;
        this.mRate = mRate;
        this.top_number = top_number;
        this.mVotesCount = mVotesCount;
    }

    /**
     * A URL without '=' gives id "0" rather than the whole string; otherwise the text after the
     * last '=' is used, e.g. "?id=77" gives "77".
     */
    public void setIdFromUrl(String url){
        int index = url.lastIndexOf("=");
        if (index == -1) {
            id = "0";
            return;
        }
        this.id = url.substring(index+1);
    }

    public String getId() {
        return id;
    }

    public boolean isMySerial() {
        return isMySerial;
    }

    public void setSerialInMyList(boolean inMyList) {
        isMySerial = inMyList;
    }

    public void setId(String id) {
        this.id = id;
    }
}
