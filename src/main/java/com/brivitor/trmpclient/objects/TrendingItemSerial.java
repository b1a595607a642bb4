/*
 * Holds one entry of a trending list with its id, titles, rank, viewer count, poster URL and the
 * user's status for the series.
 */
package com.brivitor.trmpclient.objects;

public class TrendingItemSerial {
    public String mTitle;
    public String mOriginalTitle;
    public String user_status;
    public String poster_url;
    public int trending_number;
    public int viewers_count;
    private String id;
    private boolean isMySerial = false;

    public TrendingItemSerial(String serial_id, String mTitle, String mOriginalTitle, int trending_number, String user_status, String posterUrl, int viewers_count) {
        this.id = serial_id;
        this.mTitle = mTitle;
        this.mOriginalTitle = mOriginalTitle;
        this.trending_number = trending_number;
        this.user_status = user_status;
        this.poster_url = posterUrl;
        this.viewers_count = viewers_count;
        // Only the exact status "watching" marks the series as in the user's list; other statuses
        // leave it false, and a null user_status throws.
        setSerialInMyList(user_status.equals("watching"));
    }

    public String getId() {
        return id;
    }

    public boolean isMySerial() {
        return isMySerial;
    }

    /**
     * Can override the flag that the constructor derived from user_status.
     */
    public void setSerialInMyList(boolean inMyList) {
        isMySerial = inMyList;
    }
}
