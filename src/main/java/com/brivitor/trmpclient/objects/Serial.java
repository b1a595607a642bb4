/*
 * Models a series with its descriptive fields and the seasons that hold unwatched episodes,
 * flattened into one episode list when the seasons are set. The unwatched count is either given
 * through setUnwatchedCount or counted once from that list and cached until resetUnwatchedCount.
 * The id is set directly or taken from the text after the last '=' of a URL.
 */
package com.brivitor.trmpclient.objects;

import java.util.ArrayList;

public class Serial {
    public String mTitle;
    public String mOriginalTitle;
    private String mId;
    private String mGenre;
    private String mReleaseDates;
    private String mStatus;
    private String mSeasonsCount;
    private String mPosterUrl;
    private ArrayList<Serie> mAllSeries;
    /**
     * -1 means not computed; any value of 0 or more is returned as is.
     */
    private int mUnwatchedCount = -1;
    private boolean mSerialInMyList = false;
    public ArrayList<Season> mUnwatchedSeasons;
    public String mDelayOffset = "";
    public String mPosterFileName = "";

    public Serial(String title, String originalTitle, String posterUrl) {
        this.mTitle = title;
        this.mOriginalTitle = originalTitle;
        this.mPosterUrl = posterUrl;
    }

    public void setUnwatchedCount(int count) {
        mUnwatchedCount = count;
    }

    /**
     * Rebuilds the flat episode list at once, so this must run before getAllSeries or a computed
     * getUnwatchedCount.
     */
    public void setUnwatchedSeasons(ArrayList<Season> unwatchedSeasons) {
        mUnwatchedSeasons = unwatchedSeasons;
        setAllSeries();
    }

    public String getId() {
        return mId;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String genre) {
        this.mGenre = genre;
    }

    public String getReleaseDates() {
        return mReleaseDates;
    }

    public void setReleaseDates(String releaseDates) {
        this.mReleaseDates = releaseDates;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getSeasonsCount() {
        return mSeasonsCount;
    }

    public void setSeasonsCount(String seasonsCount) {
        this.mSeasonsCount = seasonsCount;
    }

    /**
     * Copies episode references in season order, e.g. seasons of 3 and 2 episodes give 5 entries;
     * later changes to a season's list are not reflected until the seasons are set again.
     */
    private void setAllSeries() {
        mAllSeries = new ArrayList<>(10);
        for (Season season : mUnwatchedSeasons) {
            for (Serie serie : season.mSeries) {
                mAllSeries.add(serie);
            }
        }
    }

    public ArrayList<Serie> getAllSeries() {
        return mAllSeries;
    }

    /**
     * Without a cached value this needs mAllSeries, which stays null until setUnwatchedSeasons has
     * run. It counts episodes not marked watched: 5 episodes with 2 watched give 3.
     */
    public int getUnwatchedCount() {
        if (mUnwatchedCount > -1) {
            return mUnwatchedCount;
        }
        int result = 0;
        for (Serie serie : mAllSeries) {
            if (!serie.isWatched()) result++;
        }
        mUnwatchedCount = result;
        return result;
    }

    public void setSerialInMyList(boolean flag) {
        mSerialInMyList = flag;
    }

    public boolean isMySerial() {
        return mSerialInMyList;
    }

    public void setIdFromUrl(String url) {
        // An empty URL leaves the id unchanged; a URL without '=' becomes the id whole.
        if (url.isEmpty()) return;
        int index = url.lastIndexOf("=");
        mId = url.substring(index+1);
    }

    private String parsePosterUrl(String url){
        int index = url.lastIndexOf("/");
        return url.substring(index+1);
    }

    public String getPosterUrl() {
        return mPosterUrl;
    }

    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Call after watched flags change so the next getUnwatchedCount recounts from mAllSeries.
     */
    public void resetUnwatchedCount() {
        mUnwatchedCount = -1;
    }
}
