/*
 * Collects the detail fields of one series, with its seasons and delay setting, and derives
 * episode counts from the seasons. A poster link without a scheme is made absolute with
 * Parser.host(). The watching status takes the schedule status when that is non-empty.
 */
package com.brivitor.trmpclient.objects;

import com.brivitor.trmpclient.utils.Parser;

import java.util.ArrayList;

public class SerialInfo {
    public ArrayList<Season> mSeasons;
    public String mUserNote;
    public String mTitle;
    public String mOriginalTitle;
    public String mGenre;
    public String mRateMy;
    public String mRateGlobal;
    public String mRateVotesCount;
    public String mStatus;
    public String mDate;
    public String mEpisodeLength;
    public String mMyScheduleStatus;
    public String mAirChannel;
    public String mAdditionalInfo;
    public String mDescrition;
    public String mPosterFile;
    public String mPosterUrl;
    public boolean mAllowRate = true;
    public DelaySetting mDelaySetting;
    public String mArticleUrl;
    public String mWatchingStatus = "";
    public String id;
    private int cached_watch_count = -1;

    public void setPoster(String posterLink) {
        this.mPosterUrl = posterLink;
        // A link without "://" is treated as relative, e.g. "img/a.jpg" becomes host +
        // "/img/a.jpg"; the file name is the last '/' segment of the link as passed.
        if (!posterLink.contains("://")) {
            this.mPosterUrl = Parser.host() + "/" + posterLink;
        }
        int index = posterLink.lastIndexOf("/");
        mPosterFile = posterLink.substring(index + 1);
    }

    /**
     * Adds each season's larger of listed and announced totals, e.g. seasons giving 10 and 8 yield
     * 18; mSeasons must be non-null.
     */
    public int getAnounsedSeriesCount() {
        int result = 0;
        for (Season season : mSeasons) {
            result += season.getTotalSeriesWithAnnonsed();
        }
        return result;
    }

    public int getReleasedSeriesCount() {
        int result = 0;
        for (Season season : mSeasons) {
            for (Serie serie : season.mSeries)
                if (serie.isReleased()) result++;
        }
        return result;
    }

    public boolean isDescriptionEmpty() {
        // Also treats a fixed site placeholder text, written with non-breaking spaces, as empty;
        // mDescrition must be non-null.
        return mDescrition.isEmpty() || mDescrition.equals("К\u00A0данному сериалу еще не\u00A0был написан сюжет.");
    }

    public int getUserWatchedSeriesCount() {
        // Only a positive cached value is reused, so a count of zero is computed again on every
        // call; nothing here clears the cache.
        if (cached_watch_count > 0) return cached_watch_count;
        int result = 0;
        for (Season season : mSeasons) {
            for (Serie serie : season.mSeries)
                if (serie.isWatched()) result++;
        }
        cached_watch_count = result;
        return result;
    }

    public String getWatchingStatus() {
        // Copies a non-empty schedule status into mWatchingStatus, so it stays there;
        // mMyScheduleStatus must be non-null.
        if (!mMyScheduleStatus.isEmpty()) {
            mWatchingStatus = mMyScheduleStatus;
        }
        return mWatchingStatus;
    }

    public String getNote() {
        return mUserNote == null ? "" : mUserNote;
    }

}
