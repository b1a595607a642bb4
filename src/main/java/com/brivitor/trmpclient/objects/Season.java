/*
 * Holds one season's id and episodes, with counts of released and watched episodes that are cached
 * after the first computation. resetWatchedCount clears the watched cache. The released cache has
 * no reset, and setSeries and addSerie clear neither cache.
 */
package com.brivitor.trmpclient.objects;

import java.util.ArrayList;

public class Season {
    public String mTitle;
    private String mId = "";
    public String mTotalEpisodes = "??";
    private int mReleasedCountCache = -1;
    private int mWatchedCountCache = -1;
    public ArrayList<Serie> mSeries;

    public Season(String mTitle) {
        this.mTitle = mTitle;
        this.mSeries = new ArrayList<>(5);
    }

    /**
     * Stamps each episode with the current season id, so setid or setIdFromTag must run first for
     * the episodes to carry the right id.
     */
    public void setSeries(ArrayList<Serie> data) {
        for(Serie serie: data) serie.setSeasonId(getId());
        mSeries = data;
    }

    public void addSerie(Serie serie){
        mSeries.add(serie);
    }

    public void setid(String id) {
        this.mId = id;
    }

    public int getReleasedCount() {
        // -1 means not yet computed; later changes to the episodes are not seen once a count is
        // cached.
        if (mReleasedCountCache > -1) return mReleasedCountCache;
        int count = 0;
        for (Serie serie : mSeries) {
            if (serie.isReleased())
                count++;
        }
        mReleasedCountCache = count;
        return count;
    }

    public String getId(){
        return mId;
    }

    public void setIdFromTag(String tag){
        int index = tag.lastIndexOf("=");
        this.mId = tag.substring(index+1);
    }

    public int getWatchedCount() {
        if (mWatchedCountCache > -1) return mWatchedCountCache;
        int count = 0;
        for (Serie serie : mSeries) {
            if (serie.isWatched())
                count++;
        }
        mWatchedCountCache = count;
        return count;
    }

    /**
     * Call after an episode's watched state changes so the next getWatchedCount recounts.
     */
    public void resetWatchedCount(){
        mWatchedCountCache = -1;
    }

    /**
     * Parses mTotalEpisodes, which is "??" until set; non-numeric text counts as 0. So 8 listed
     * episodes with "??" give 8, and "10" with 8 listed gives 10.
     */
    public int getTotalSeriesWithAnnonsed(){
        int total = 0;
        try {
            total = Integer.valueOf(this.mTotalEpisodes);
        } catch (Exception e) {
        }
        return Math.max(mSeries.size(), total);
    }
}
