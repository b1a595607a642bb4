/*
 * Represents one episode with its titles, number, air date, watch id and season id, plus watched
 * and released flags. A watch id of "0" marks the episode as unreleased.
 */
package com.brivitor.trmpclient.objects;

public class Serie {
    public String mTitle;
    public String mOriginalTitle;
    public String mNum;
    public String mDate;
    private String mWatchId;
    private String mSerieSeasonId;
    private boolean is_watched = false;
    private String mAirDaysRemain = "";
    private boolean isReleased = false;

    public Serie(String title, String originalTitle, String num, String date, String id) {
        this.mTitle = title;
        this.mOriginalTitle = originalTitle;
        this.mNum = num;
        this.mDate = date;
        this.mWatchId = id;
        // Any id other than "0" counts as released; id must be non-null.
        isReleased = !id.equals("0");
    }

    /**
     * Unlike the constructor, an id other than "0" leaves isReleased as it was, so this never
     * marks an episode released.
     */
    public void setId(String id) {
        this.mWatchId = id;
        if(id.equals("0")) isReleased = false;
    }

    private String ExtractIdFromUrl(String url) {
        if (url.isEmpty()) return "";
        return url.substring(1);
    }

    public boolean isWatched() {
        return is_watched;
    }

    public void setWatched(boolean watched) {
        this.is_watched = watched;
    }

    public String getId() {
        return mWatchId;
    }

    public String getAirDaysRemain() {
        return mAirDaysRemain;
    }

    public void setAirDaysRemain(String countAirDays) {
        mAirDaysRemain = countAirDays;
    }

    /**
     * Filled by Season.setSeries with that season's id.
     */
    public void setSeasonId(String id) {
        mSerieSeasonId = id;
    }

    public String getSeasonId() {
        return mSerieSeasonId;
    }

    public boolean isReleased() {
        return isReleased;
    }

    public void setReleased(boolean isReleased) {
        this.isReleased = isReleased;
    }

    public String getEpisodeTitle() {
        // Falls back to mOriginalTitle when mTitle is empty; mTitle must be non-null.
        return mTitle.isEmpty() ? mOriginalTitle : mTitle;
    }
}
