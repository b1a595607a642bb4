/*
 * Describes one scheduled episode of a series. It falls back to the original titles when the main
 * ones are empty and derives the series id and a poster file name from URLs. Deletion is stored
 * inverted, so isMySerial reports the opposite of mIsDeleted.
 */
package com.brivitor.trmpclient.objects;

public class Schedule {
    public String mSerialId;
    public String mPosterFilename;
    public String mSerialTitle = "";
    public String mOriginalTitle;
    public String mEpisodeTitle = "";
    public String mEpisodeOriginalTitle;
    public String mEpisodeNum;
    public String mAirDate = "";
    public String mAirDateRemains = "";
    private String mPosterUrl;
    public String mEpisodeId = "";
    public boolean mEpisodeWatched = false;
    private boolean mIsDeleted = false;
    private boolean mIsReleased = false;
    public String mDelayOffset = "";

    public String getSerialTitle() {
        // mSerialTitle starts as "", so this returns mOriginalTitle until a title is set; that may
        // be null if mOriginalTitle was never assigned.
        return mSerialTitle.isEmpty() ? mOriginalTitle : mSerialTitle;
    }

    public String getEpisodeTitle() {
        return mEpisodeTitle.isEmpty() ? mEpisodeOriginalTitle : mEpisodeTitle;
    }

    /**
     * Takes the text after the last '='; a URL without '=' becomes the id whole.
     */
    public void setIdFromUrl(String url){
        int index = url.lastIndexOf("=");
        mSerialId = url.substring(index+1);
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    public String getPosterUrl() {
        return mPosterUrl;
    }

    public boolean isMySerial() {
        return !mIsDeleted;
    }

    public void setIsMySerial(boolean mySerial) {
        mIsDeleted = !mySerial;
    }

    /**
     * Prefixes the last path segment, e.g. ".../posters/12.jpg" gives "chart_12.jpg"; a URL with
     * no '/' is used whole. The argument must be non-null.
     */
    public void setPoster(String mPosterUrl) {
        this.mPosterUrl = mPosterUrl;
        int index = this.mPosterUrl.lastIndexOf("/");
        mPosterFilename = "chart_" + this.mPosterUrl.substring(index+1);
    }

    /**
     * One-way: nothing in this class clears the released flag.
     */
    public void setReleased() {
        mIsReleased = true;
    }
}
