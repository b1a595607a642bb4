/*
 * Caches the app's remote data in local SQLite tables and rebuilds model objects from them. The
 * cached data covers the top-50 list, the user's lists and followed serials, new unwatched
 * episodes, full serial pages with seasons and episodes, per-serial delays, air schedules, yearly
 * news, genres, statuses and the last notification. Writers mostly replace a whole table or one
 * slice of it (clear, then batch insert), and most of them hold DataBase.Lock so another writer
 * cannot interleave between the clear and the refill. Readers walk a cursor and return null or an
 * empty result when nothing is cached. Several readers first compare a stored load time against a
 * day limit, and return null or empty to tell the caller the cache is stale and must be reloaded.
 */
package com.brivitor.trmpclient.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.brivitor.trmpclient.App;
import com.brivitor.trmpclient.objects.DelaySetting;
import com.brivitor.trmpclient.objects.MySerialItem;
import com.brivitor.trmpclient.objects.NewsYear;
import com.brivitor.trmpclient.objects.Schedule;
import com.brivitor.trmpclient.objects.Season;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.objects.SerialInfo;
import com.brivitor.trmpclient.objects.Serie;
import com.brivitor.trmpclient.objects.SimpleData;
import com.brivitor.trmpclient.objects.Top50Serial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;

/**
 * Builds on DataBase, which supplies the db handle, the shared Lock and the getTable, clearTable,
 * insertBatch, isRowExists and query helpers that most methods here call.
 */
public class DBHelper extends DataBase {

    /**
     * Opens the writable database at construction, so the methods below can use db straight away.
     */
    public DBHelper(Context context, boolean bIsWriteable) {
        super(context, bIsWriteable);
        db = getWritableDatabase();
    }

    /**
     * Single shared instance handed out by getInstance.
     */
    private static DBHelper Instance;

    /**
     * Lazily creates the shared helper on first call, always writable and built from the
     * application context. Creation happens under the class lock so two threads arriving together
     * do not each build one.
     */
    public static DBHelper getInstance() {
        synchronized (DBHelper.class) {
            if (Instance == null)
                Instance = new DBHelper(App.getContext(), true);
        }

        synchronized (DBHelper.class) {
            if (Instance == null)
                Instance = new DBHelper(App.getContext(), true);
        }

        return Instance;
    }

    public ArrayList<Top50Serial> getTop50() {

        // Rows come back in the order cacheTop50 numbered them, starting from mTopPosition 0.
        final String query = "SELECT * FROM top50_cache ORDER BY mTopPosition ASC";

        try {
            // A null cursor is taken as an empty cache and gives null; otherwise the first row is
            // read at once, before any move.
            Cursor cursor = getTable(query);
            if (cursor == null)
                return null;

            ArrayList<Top50Serial> mList = new ArrayList<Top50Serial>(50);
            // Positions are renumbered from 1 while reading, so stored positions 0, 1, 2 become 1,
            // 2, 3 on the returned items.
            int curPos = 1;
            do {
                final String id = cursor.getString(cursor.getColumnIndex("_id")),
                        mTitle = cursor.getString(cursor.getColumnIndex("mTitle")),
                        mOriginalTitle = cursor.getString(cursor.getColumnIndex("mOriginalTitle")),
                        mYear = cursor.getString(cursor.getColumnIndex("mYear")),
                        mRate = cursor.getString(cursor.getColumnIndex("mRate")),

                        votes_count = cursor.getString(cursor.getColumnIndex("votes_count"));

                Top50Serial serial = new Top50Serial(mTitle, mOriginalTitle, mYear, mRate, curPos++, votes_count);
                serial.setId(id);

                mList.add(serial);

            } while (cursor.moveToNext());

            cursor.close();
            return mList;

        } catch (Exception e) {
            // Any read failure is only printed and falls through to the null return, the same
            // result as an empty cache.
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Replaces the new-episodes cache with three linked tables: new_serial holds one row per
     * serial, new_season links serial ids to season ids, and new_series holds episodes keyed by a
     * serial/season string. getMyNewSerials reads them back in the same shape.
     */
    public void cacheNewSeries(final ArrayList<Serial> mSerials) {

        synchronized (DataBase.Lock) {
            // All three tables are cleared even for an empty list, so an empty input leaves the
            // cache empty.
            clearTable("new_serial");
            clearTable("new_season");
            clearTable("new_series");
            if (!mSerials.isEmpty()) {
                // The inserts run in one transaction so a serial's season links and episodes are
                // written together.
                getDB().beginTransaction();

                for (Serial ser : mSerials) {
                    addCacheNewSerial(ser);
                    for (Season season : ser.mUnwatchedSeasons) {
                        addCacheNewSeriesSeason(ser.getId(), season.getId());
                        for (Serie serie : season.mSeries)
                            addCacheNewEpisode(ser.getId(), serie);
                    }
                }

                getDB().setTransactionSuccessful();
                getDB().endTransaction();
            }
        }


    }

    private void addCacheNewSerial(Serial serial) {

        ContentValues v = new ContentValues();
        v.put("_id", serial.getId());
        v.put("mTitle", serial.mTitle);
        v.put("mOriginalTitle", serial.mOriginalTitle);
        v.put("mPosterFileName", serial.mPosterFileName);
        // Stored as text; getMyNewSerials parses it back with Integer.valueOf.
        v.put("mNewSeriesCount", "" + serial.getUnwatchedCount());

        getDB().insert("new_serial", null, v);
    }

    private void addCacheNewSeriesSeason(final String serialId, final String seasonId) {

        ContentValues v = new ContentValues();
        v.put("serial_id", serialId);
        v.put("season_id", seasonId);

        getDB().insert("new_season", null, v);
    }

    private void addCacheNewEpisode(String serialId, Serie serie) {

        ContentValues v = new ContentValues();
        v.put("_id", serie.getId());
        // For serial 12 and season 3 the key is 12/3, the same string getMyNewSerials builds to
        // look the episodes up.
        v.put("mSerieSeasonId", serialId + "/" + serie.getSeasonId()); // season numbers repeat across shows
        v.put("mTitle", serie.mTitle);
        v.put("mOriginalTitle", serie.mOriginalTitle);
        v.put("mNum", serie.mNum);
        v.put("mDate", serie.mDate);
        v.put("mAirDaysRemain", serie.getAirDaysRemain());
        db.insert("new_series", null, v);
    }

    /**
     * Rebuilds the serials cached by cacheNewSeries, each marked as in the user's list, with its
     * unwatched seasons and their episodes attached.
     */
    public ArrayList<Serial> getMyNewSerials() {

        ArrayList<Serial> mList = new ArrayList<>(5);

        try {

            Cursor cursor = getTable("SELECT * from new_serial");
            // No cached serials gives null rather than an empty list.
            if (cursor == null)
                return null;

            do {

                final String id = cursor.getString(cursor.getColumnIndex("_id")),
                        title = cursor.getString(cursor.getColumnIndex("mTitle")),
                        o_title = cursor.getString(cursor.getColumnIndex("mOriginalTitle")),
                        poster_file = cursor.getString(cursor.getColumnIndex("mPosterFileName")),
                        newSeriesCount = cursor.getString(cursor.getColumnIndex("mNewSeriesCount"));

                Serial serial = new Serial(title, o_title, poster_file);
                // A non-numeric count throws here; the catch below logs it and the serials read so
                // far are returned without seasons.
                serial.setUnwatchedCount(Integer.valueOf(newSeriesCount));
                serial.setId(id);
                serial.setSerialInMyList(true);
                mList.add(serial);

            } while (cursor.moveToNext());

            cursor.close();

            if (mList.isEmpty())
                return null;

            for (Serial serial : mList) {

                ArrayList<Season> mSeasons = new ArrayList<>(1);

                // One extra query per serial fetches its season ids from the link table.
                Cursor c = getTable("SELECT season_id from new_season WHERE serial_id = ?", new String[]{serial.getId()});

                if (c != null) {
                    do {
                        String seasonId = c.getString(c.getColumnIndex("season_id"));
                        // Seasons built here carry only an id; the title is left empty.
                        Season season = new Season("");
                        season.setid(seasonId); // get season id
                        // Episodes are found with the same serial/season key addCacheNewEpisode
                        // stored, for example 12/3.
                        season.setSeries(getNewSeriesById(serial.getId() + "/" + seasonId));
                        mSeasons.add(season);

                    } while (c.moveToNext());

                    c.close();
                }
                serial.setUnwatchedSeasons(mSeasons);

            }
        } catch (Exception e) {
            // A failure is logged and the partly built list is still returned.
            MyLog.log(e);
        }

        return mList;
    }

    /**
     * Returns an empty list, not null, when the key matches no episodes, so the caller can attach
     * the result to a season without a check.
     */
    private ArrayList<Serie> getNewSeriesById(final String seasonId) {

        ArrayList<Serie> mList = new ArrayList<>(2);


        Cursor cc = getTable("SELECT * FROM new_series WHERE mSerieSeasonId = ?", new String[]{seasonId});
        if (cc == null)
            return mList;

        do {
            String id = cc.getString(cc.getColumnIndex("_id")),
                    title = cc.getString(cc.getColumnIndex("mTitle")),
                    o_title = cc.getString(cc.getColumnIndex("mOriginalTitle")),
                    mNum = cc.getString(cc.getColumnIndex("mNum")),
                    mDate = cc.getString(cc.getColumnIndex("mDate")),
                    mAirDaysRemain = cc.getString(cc.getColumnIndex("mAirDaysRemain"));

            Serie s = new Serie(title, o_title, mNum, mDate, "");
            // Air days remaining come from their own cached column and are set after construction.
            s.setAirDaysRemain(mAirDaysRemain);
            s.setId(id);
            mList.add(s);

        } while (cc.moveToNext());

        cc.close();

        return mList;
    }

    /**
     * Replaces the top-50 cache with the given list, storing each item's index from 0 as its
     * position.
     */
    public void cacheTop50(ArrayList<Top50Serial> mSerials) {

        // The rows are built before taking the lock, so the lock covers only the clear and the
        // insert.
        ArrayList<ContentValues> mList = new ArrayList<>();
        int curPos = 0;

        for (Top50Serial t50 : mSerials) {

            ContentValues v = new ContentValues();
            v.put("_id", t50.getId());
            v.put("mTitle", t50.mTitle);
            v.put("mOriginalTitle", t50.mOriginalTitle);
            v.put("mTopPosition", curPos++);
            v.put("mYear", t50.mYear);
            v.put("mRate", t50.mRate);
            v.put("votes_count", t50.mVotesCount);
            mList.add(v);
        }

        synchronized (DataBase.Lock) {
            try {
                // Clear and refill happen in one lock hold, so another writer using the lock
                // cannot add rows in between.
                clearTable("top50_cache");
                insertBatch("top50_cache", mList);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Replaces only the rows of one list type in my_lists, leaving the cached rows of other list
     * types untouched.
     */
    public void cacheMyList(ArrayList<MySerialItem> mSerials, String listType) {

        ArrayList<ContentValues> mList = new ArrayList<>();

        for (MySerialItem item : mSerials) {
            ContentValues v = new ContentValues();
            v.put("_id", item.getId());
            v.put("type", listType);
            v.put("title", item.mTitle);
            v.put("year", item.mYear);
            v.put("status", item.mStatus);
            v.put("rate", item.mUserRate);
            v.put("note", item.getNote());
            mList.add(v);
        }

        synchronized (DataBase.Lock) {
            // Deletes by type rather than clearing the table, and logs how many rows went.
            Log.d("toramp", "cache cleared " + db.delete("my_lists", "type = ?", new String[]{listType}));
            insertBatch("my_lists", mList);
        }

    }

    /**
     * Drops every list type at once, unlike cacheMyList, which clears one.
     */
    public void clearMySerialsListCache() {
        try {
            synchronized (DataBase.Lock) {
                Log.d("toramp", "cache cleared " + db.delete("my_lists", null, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the list type has no cached rows, otherwise its items sorted by title.
     */
    public ArrayList<MySerialItem> getMySerialsList(final String listType) {

        Cursor cc = getTable("SELECT * FROM my_lists WHERE type=? " +
                " ORDER BY title ASC", new String[]{listType});

        if (cc == null)
            return null;

        ArrayList<MySerialItem> mList = new ArrayList<>(5);

        do {

            MySerialItem item = new MySerialItem();
            item.setId(cc.getString(cc.getColumnIndex("_id")));
            item.mTitle = cc.getString(cc.getColumnIndex("title"));
            item.mYear = cc.getString(cc.getColumnIndex("year"));
            item.mStatus = cc.getString(cc.getColumnIndex("status"));
            item.mUserRate = cc.getString(cc.getColumnIndex("rate"));
            item.setNote(cc.getString(cc.getColumnIndex("note")));
            mList.add(item);


        } while (cc.moveToNext());

        cc.close();

        return mList;
    }

    /**
     * Moving a serial between lists only rewrites its type column; the row keeps its title, year,
     * status, rate and note.
     */
    public void moveFromMyList(String id, String listType) {

        synchronized (DataBase.Lock) {
            ContentValues v = new ContentValues();
            v.put("type", listType);
            db.update("my_lists", v, "_id=?", new String[]{id});
        }
    }

    /**
     * Deletes the serial's my_lists row whatever list type it is in.
     */
    public void removeFromMySerials(String id) {

        synchronized (DataBase.Lock) {
            Log.d("toramp", "remove from db result: " + db.delete("my_lists", "_id =?", new String[]{id}));
        }
    }

    /**
     * Rebuilds a cached serial page from the serial_info row, its delay setting and each season
     * with its episodes from serial_series. Reading a page also stamps its last visit, which keeps
     * it out of clearOldSerialInfo's purge.
     */
    public SerialInfo getSerialInfo(String serialId) {

        try {

            // The lock covers all reads and the visit update, so cacheSerialInfo cannot replace
            // the episode rows while they are being read.
            synchronized (DataBase.Lock) {

                Cursor cursor = getTable("SELECT * FROM serial_info WHERE _id=?",
                        new String[]{serialId});

                if (cursor == null)
                    return null;


                SerialInfo serialInfo = new SerialInfo();
                serialInfo.id = serialId;
                serialInfo.mTitle = cursor.getString(cursor.getColumnIndex("title"));
                serialInfo.mOriginalTitle = cursor.getString(cursor.getColumnIndex("original_title"));
                serialInfo.mGenre = cursor.getString(cursor.getColumnIndex("genre"));
                serialInfo.mDate = cursor.getString(cursor.getColumnIndex("date"));
                serialInfo.mDescrition = cursor.getString(cursor.getColumnIndex("description"));
                serialInfo.mStatus = cursor.getString(cursor.getColumnIndex("status"));
                serialInfo.mAirChannel = cursor.getString(cursor.getColumnIndex("channel"));
                serialInfo.mEpisodeLength = cursor.getString(cursor.getColumnIndex("episode_len"));
                serialInfo.mMyScheduleStatus = cursor.getString(cursor.getColumnIndex("shedule_status"));
                serialInfo.mAdditionalInfo = cursor.getString(cursor.getColumnIndex("addit_info"));
                serialInfo.mPosterFile = cursor.getString(cursor.getColumnIndex("posterfile"));
                serialInfo.mPosterUrl = cursor.getString(cursor.getColumnIndex("poster_url"));
                serialInfo.mRateMy = cursor.getString(cursor.getColumnIndex("rating_my"));
                serialInfo.mRateGlobal = cursor.getString(cursor.getColumnIndex("rating_global"));
                // Read as an integer and turned back into a string, matching cacheSerialInfo,
                // which stores it with Integer.valueOf.
                serialInfo.mRateVotesCount = "" + cursor.getInt(cursor.getColumnIndex("rating_count"));
                serialInfo.mArticleUrl = cursor.getString(cursor.getColumnIndex("article_url"));
                // cacheSerialInfo stores this flag as a boolean, so only a stored 1 means rating
                // is allowed.
                serialInfo.mAllowRate = cursor.getInt(cursor.getColumnIndex("rating_allow")) == 1;
                serialInfo.mUserNote = cursor.getString(cursor.getColumnIndex("user_note"));
                cursor.close();

                // Refreshes last_visit_ts, so a page that keeps being opened never passes the
                // 31-day limit in clearOldSerialInfo.
                updateSerialLastVisit(serialId);

                // May be null when the delay cache is stale and the network is up; see
                // getDelaySettingForSerial.
                serialInfo.mDelaySetting = getDelaySettingForSerial(serialId);

                // Grouping gives one row per season id, and descending order puts the highest
                // season number first.
                Cursor cc = getTable("SELECT season_id FROM serial_series WHERE serial_id=? " +
                        "GROUP BY season_id ORDER BY season_id DESC", new String[]{serialId});

                serialInfo.mSeasons = new ArrayList<>();

                if (cc != null) {

                    do {

                        final String seasonId = "" + cc.getInt(0);
                        Season season = new Season("Сезон " + seasonId);
                        season.setid(seasonId);
                        serialInfo.mSeasons.add(season);

                        // A second query per season pulls its episodes ordered by num, so a serial
                        // with N seasons costs N+1 queries here.
                        Cursor seriesCursor = getTable("SELECT * FROM serial_series" +
                                " WHERE serial_id=? AND season_id=? ORDER BY  num", new String[]{serialId, seasonId});

                        if (seriesCursor != null) {

                            do {

                                String title = seriesCursor.getString(seriesCursor.getColumnIndex("title")),
                                        o_title = seriesCursor.getString(seriesCursor.getColumnIndex("original_title")),
                                        mNum = seriesCursor.getString(seriesCursor.getColumnIndex("num")),
                                        mDate = seriesCursor.getString(seriesCursor.getColumnIndex("date")),
                                        id = "" + seriesCursor.getInt(seriesCursor.getColumnIndex("_id")),
                                        is_watched = "" + seriesCursor.getInt(seriesCursor.getColumnIndex("is_watched")),
                                        is_released = "" + seriesCursor.getInt(seriesCursor.getColumnIndex("is_released"));

                                Serie serie = new Serie(title, o_title, mNum, mDate, "");
                                serie.setId(id);
                                // The flags were stored as booleans and come back as 1 or 0
                                // through getInt, so comparing the text with 1 restores them.
                                serie.setWatched(is_watched.equals("1"));
                                serie.setReleased(is_released.equals("1"));

                                season.mSeries.add(serie);

                            } while (seriesCursor.moveToNext());

                            seriesCursor.close();
                        }


                    } while (cc.moveToNext());

                    cc.close();
                }

                return serialInfo;

            }

        } catch (Exception e) {

            // Any failure prints the trace and the method returns null, the same as a serial that
            // was never cached.
            e.printStackTrace();

        }

        return null;
    }

    private void updateSerialLastVisit(final String serialId) {

        ContentValues v = new ContentValues();
        // Stores seconds, not milliseconds, matching the threshold clearOldSerialInfo compares
        // against.
        v.put("last_visit_ts", System.currentTimeMillis() / 1000);

        MyLog.log("upd last visit: " + db.update("serial_info", v, "_id=?", new String[]{serialId}));
    }

    /**
     * Inserts or updates a serial page and replaces all its episode rows; getSerialInfo reads back
     * the same columns.
     */
    public void cacheSerialInfo(SerialInfo serialInfo) {

        ContentValues v = new ContentValues();
        v.put("_id", serialInfo.id);
        v.put("title", serialInfo.mTitle);
        v.put("original_title", serialInfo.mOriginalTitle);
        v.put("genre", serialInfo.mGenre);
        v.put("date", serialInfo.mDate);
        v.put("description", serialInfo.mDescrition);
        v.put("status", serialInfo.mStatus);
        v.put("channel", serialInfo.mAirChannel);
        v.put("episode_len", serialInfo.mEpisodeLength);
        v.put("shedule_status", serialInfo.mMyScheduleStatus);
        v.put("addit_info", serialInfo.mAdditionalInfo);
        v.put("posterfile", serialInfo.mPosterFile);
        v.put("poster_url", serialInfo.mPosterUrl);
        v.put("rating_my", serialInfo.mRateMy);
        v.put("rating_global", serialInfo.mRateGlobal);
        // This and the Integer.valueOf calls on episode and season ids throw on non-numeric text
        // before the lock is taken, so a bad value leaves the cache untouched.
        v.put("rating_count", Integer.valueOf(serialInfo.mRateVotesCount));
        v.put("article_url", serialInfo.mArticleUrl);
        v.put("rating_allow", serialInfo.mAllowRate);
        v.put("user_note", serialInfo.mUserNote);
        v.put("last_visit_ts", System.currentTimeMillis() / 1000); // now

        ArrayList<ContentValues> mList = new ArrayList<>();

        for (Season season : serialInfo.mSeasons) {

            for (Serie ser : season.mSeries) {

                ContentValues sv = new ContentValues();
                sv.put("_id", Integer.valueOf(ser.getId()));
                sv.put("title", ser.mTitle);
                sv.put("original_title", ser.mOriginalTitle);
                sv.put("num", ser.mNum);
                sv.put("date", ser.mDate);
                sv.put("is_watched", ser.isWatched()); // true / false
                sv.put("days_torelease", ser.getAirDaysRemain());
                sv.put("season_id", Integer.valueOf(season.getId()));
                sv.put("is_released", ser.isReleased()); // true / false
                sv.put("serial_id", serialInfo.id);

                mList.add(sv);

            }

        }

        synchronized (DataBase.Lock) {

            // isRowExists chooses between update and insert, so an existing page is updated in
            // place rather than inserted a second time.
            if (isRowExists("serial_info", "_id", serialInfo.id))
                db.update("serial_info", v, "_id=?", new String[]{serialInfo.id});
            else
                db.insert("serial_info", null, v);

            // Episodes are deleted and reinserted for this serial only, so episodes missing from
            // the new data do not linger.
            db.delete("serial_series", "serial_id =?", new String[]{serialInfo.id});
            insertBatch("serial_series", mList);

        }
    }

    /**
     * Changes one serial's delay in place. A serial with no row in delays_list gains nothing,
     * since update only touches existing rows, and the logged count is then 0. A non-numeric id
     * throws in Integer.valueOf and is only printed.
     */
    public void updateSerialDelaySettings(DelaySetting delaySetting) {

        try {

            ContentValues c = new ContentValues();
            c.put("_id", Integer.valueOf(delaySetting.id));
            c.put("delay", delaySetting.getValue());
            MyLog.log("updateSerialDelaySettings " + db.update("delays_list",
                    c, "_id=?", new String[]{delaySetting.id}));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole delay cache and stamps the load time that getDelaysList and
     * getDelaySettingForSerial use to judge staleness.
     */
    public void cacheDelaySettings(ArrayList<DelaySetting> mDelays) {

        ArrayList<ContentValues> mList = new ArrayList<>(mDelays.size());
        for (DelaySetting delay : mDelays) {

            // Zero delays are not stored, so getDelaySettingForSerial finds no row for such a
            // serial and returns null.
            if (delay.getValueInt() == 0)
                continue;

            ContentValues c = new ContentValues();
            c.put("_id", Integer.valueOf(delay.id));
            c.put("delay", delay.getValueInt());
            mList.add(c);
        }

        synchronized (DataBase.Lock) {
            try {
                clearTable("delays_list");
                insertBatch("delays_list", mList);
                // Stamped in seconds, and only reached when the clear and the insert threw
                // nothing, so a failed refill does not mark the cache fresh.
                Sets.set("set_delayload_time", System.currentTimeMillis() / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns cached delays keyed by serial id, or null to ask the caller to reload them.
     */
    public HashMap<String, DelaySetting> getDelaysList() {

        int countDays = Utils.getDaysFromNow("set_delayload_time", 8);

        // A cache more than 7 days old with a network means reload: 10 days online gives null,
        // while 10 days offline still reads the cache.
        if (countDays > 7 && Utils.isNetworkExists(App.getContext()))
            return null;

        HashMap<String, DelaySetting> mList = new HashMap<>(10);
        Cursor cursor = getTable("SELECT * FROM delays_list");

        // With no rows, a day count of exactly 8 also gives null; any other count gives an empty
        // map.
        if (cursor == null) {
            if (countDays == 8)
                return null;
            return mList;
        }

        if (cursor.moveToFirst()) {
            do {
                // Column 0 is read as the id and column 1 as the delay, the two columns
                // cacheDelaySettings writes.
                String id = "" + cursor.getInt(0);
                int delay = cursor.getInt(1);

                mList.put(id, new DelaySetting(id, "", "" + delay));

            } while (cursor.moveToNext());
        }

        cursor.close();
        return mList;
    }

    /**
     * Same staleness check as getDelaysList but with a 2-day limit: 3 days online gives null,
     * while 3 days offline still reads the cache.
     */
    public DelaySetting getDelaySettingForSerial(String serialId) {

        int countDays = Utils.getDaysFromNow("set_delayload_time", 2);

        if (countDays > 2 && Utils.isNetworkExists(App.getContext()))
            return null;

        try {

            DelaySetting delay = new DelaySetting("0", "0", "0");

            Cursor cursor = getTable("SELECT * FROM delays_list where _id=?", new String[]{serialId});
            // No row for the serial returns null, as does any read error below.
            if (cursor == null)
                return null;

            String id = "" + cursor.getInt(0);
            int delayDays = cursor.getInt(1);
            delay = new DelaySetting(id, "", "" + delayDays);

            cursor.close();
            return delay;

        } catch (Exception e) {
            MyLog.log(e);
        }

        return null;
    }

    public void cleareOldSchedules() {   // все расписания старше восьми дней назад - удаляем

        // The cut-off is compared with air_timestamp directly, the same scale getSchedulesActual
        // compares with System.currentTimeMillis().
        long firstDayInRange = Utils.getMillisForNextDay(-8);
        Log.d("toramp", "cleaning old shedules: " + getDB().delete("shedule", "air_timestamp <  " + firstDayInRange, null));
    }

    /**
     * Returns schedules whose air time has passed and that setSheduleShowed has not yet marked; an
     * empty list, never null, when none match.
     */
    public ArrayList<Schedule> getSchedulesActual() {

        final long now = System.currentTimeMillis();
        ArrayList<Schedule> mList = new ArrayList<>(5);
        Cursor cc = getTable("SELECT * from shedule where air_timestamp<" + now + " AND showed = 0 ");

        if (cc == null)
            return mList;

        do {
            final String serial_id = cc.getString(cc.getColumnIndex("serial_id")),
                    title = cc.getString(cc.getColumnIndex("title")),
                    episode_title = cc.getString(cc.getColumnIndex("episode_title")),
                    episode_num = cc.getString(cc.getColumnIndex("episode_num")),
                    air_date = cc.getString(cc.getColumnIndex("air_date"));

            Schedule s = new Schedule();
            s.mOriginalTitle = title;
            s.mEpisodeOriginalTitle = episode_title;
            s.mSerialId = serial_id;
            s.mEpisodeNum = episode_num;
            s.mAirDate = air_date;
            mList.add(s);
        } while (cc.moveToNext());

        cc.close();

        return mList;
    }

    /**
     * Adds one schedule unless its key is already stored, so a repeated sync does not reset the
     * showed flag of an existing row.
     */
    public void addSchedule(Schedule schedule, long mTimeStamp) {

        // The key is the serial id followed by the episode number with no separator, so serial 12
        // and episode 5 give 125.
        final String key = schedule.mSerialId + schedule.mEpisodeNum;

        if (isRowExists("shedule", "_id", key))
            return;

        ContentValues values = new ContentValues();
        values.put("_id", key);
        values.put("title", schedule.getSerialTitle());
        values.put("episode_title", schedule.getEpisodeTitle());
        values.put("air_timestamp", mTimeStamp);
        values.put("air_date", schedule.mAirDate);
        values.put("serial_id", schedule.mSerialId);
        values.put("episode_num", schedule.mEpisodeNum);

        getDB().insert("shedule", null, values);
    }

    /**
     * Purges serial pages not visited for 31 days, together with their episodes, comparing
     * last_visit_ts in seconds.
     */
    public void clearOldSerialInfo() {

        synchronized (DataBase.Lock) {

            final String ts = String.valueOf(Utils.getMillisForNextDay(-31) / 1000);

            // The ids are collected first because the serial_info rows are gone after the delete,
            // and the episode delete below still needs them.
            Cursor cursor = getTable("SELECT _id FROM serial_info" +
                    " WHERE last_visit_ts<?", new String[]{ts});

            if (cursor == null)
                return;

            ArrayList<String> mToDelete = new ArrayList<>(5);

            do {
                mToDelete.add(cursor.getString(cursor.getColumnIndex("_id")));

            } while (cursor.moveToNext());

            cursor.close();

            Log.d("toramp", "remove old: " + db.delete("serial_info", "last_visit_ts < ?", new String[]{ts}));

            // delete series of removed
            final String ids = TextUtils.join(", ", mToDelete);

            // Builds an IN list from the collected ids; ids 4 and 9 give serial_id IN (4, 9).
            String delSeries = String.format("DELETE FROM %s WHERE %s IN (%s);", "serial_series", "serial_id", ids);
            db.execSQL(delSeries);

        }
    }

    /**
     * Stores each news year and its days in the one news table. A year header row has ts > 0 and
     * no content, while its day rows have ts = 0, so ts alone tells the two levels apart.
     */
    public void setNewsYears(final ArrayList<NewsYear> mNewsYears) {

        synchronized (DataBase.Lock) {
            for (NewsYear ny : mNewsYears) {

                // A new year header gets the current time as ts, which marks it as a header rather
                // than a day.
                boolean exists = isRowExists("news", "year_id", ny.year_id);

                if (!exists) {
                    ContentValues v = new ContentValues();
                    v.put("year", ny.mYearTitle);
                    v.put("year_id", ny.year_id);
                    v.put("day", "");
                    v.put("content_html", "");
                    v.put("ts", System.currentTimeMillis() / 1000);
                    getDB().insert("news", null, v);
                }

                // A year with no days keeps both its old day rows and its old ts.
                if (!ny.getDays().isEmpty()) {

                    this.setNewsByYears(ny.year_id, ny.getDays());

                    ContentValues vn = new ContentValues();
                    vn.put("ts", System.currentTimeMillis() / 1000);

                    // Only an existing header gets a fresh ts, since a new one was stamped on
                    // insert. The ts>0 condition keeps the year's day rows from being stamped and
                    // turned into headers.
                    if (exists)
                        db.update("news", vn, "year_id=? AND " + " ts>0", new String[]{ny.year_id});
                }

            }
        }
    }

    /**
     * Lists year headers only (ts > 0), highest year_id first, each with its cache time; null when
     * no cursor comes back.
     */
    public ArrayList<NewsYear> getNewsYears() {
        Cursor cursor = getTable("SELECT year_id, year, ts " +
                " FROM news " +
                " WHERE ts>0 " +
                "GROUP BY year_id ORDER BY year_id DESC");

        if (cursor != null) {
            ArrayList<NewsYear> mYears = new ArrayList<>(6);
            do {
                String year_id = cursor.getString(0);
                String year_title = cursor.getString(1);

                NewsYear ny = new NewsYear(year_id, year_title);
                ny.cache_ts = cursor.getLong(2);

                mYears.add(ny);
                Log.d("toramp", year_id);

            } while (cursor.moveToNext());

            cursor.close();

            return mYears;
        }

        return null;
    }

    /**
     * Returns the day rows (ts = 0) of one year in _id order; null when no cursor comes back or
     * the read fails.
     */
    public ArrayList<SimpleData> getNewsByYear(String mYear) {

        try {
            Cursor cursor = getTable("SELECT day, content_html " +
                    "FROM news " +
                    "WHERE year_id=? AND ts=0 " +
                    "ORDER BY _id ASC", new String[]{mYear});

            if (cursor != null) {
                ArrayList<SimpleData> mDays = new ArrayList<>();
                do {
                    String day = cursor.getString(0),
                            content_html = cursor.getString(1);

                    mDays.add(new SimpleData(day, content_html));
                } while (cursor.moveToNext());
                cursor.close();

                return mDays;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces a year's day rows; the delete leaves the year header alone because the header has
     * ts > 0. Each item's id goes to day and its title to content_html, which getNewsByYear reads
     * back in the same order.
     */
    public void setNewsByYears(String mYear, ArrayList<SimpleData> mNews) {

        synchronized (DataBase.Lock) {
            try {
                db.execSQL("DELETE FROM news WHERE year_id=? AND ts=0", new String[]{mYear});

                ArrayList<ContentValues> mList = new ArrayList<>(mNews.size());

                for (SimpleData sd : mNews) {

                    ContentValues v = new ContentValues();
                    v.put("year_id", mYear);
                    v.put("day", sd.id);
                    v.put("content_html", sd.title);
                    v.put("ts", 0);
                    mList.add(v);

                }

                insertBatch("news", mList);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only one notification, because the table is cleared before the insert.
     */
    public void saveLastNotification(final String title, final String text, final String bigText) {

        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("text", text);
        v.put("bigtext", bigText);
        try {
            clearTable("last_notification");
            db.insert("last_notification", null, v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns title, text and big text in that order, or null when nothing is saved or the read
     * fails; failures are also sent silently to ACRA.
     */
    public String[] getLastNotification() {

        try {
            Cursor cursor = getTable("SELECT * FROM  last_notification");
            if (cursor != null) {
                String title = cursor.getString(cursor.getColumnIndex("title")),
                        text = cursor.getString(cursor.getColumnIndex("text")),
                        bigtext = cursor.getString(cursor.getColumnIndex("bigtext"));
                cursor.close();

                return new String[]{title, text, bigtext};
            }
        } catch (Exception e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(e);
        }

        return null;
    }

    public void clearNotificationData() {
        try {
            clearTable("last_notification");
        } catch (Exception e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * Writes the note to both serial_info and my_lists so the serial page and the list view agree.
     * Each update changes nothing when the serial has no row in that table. The same ContentValues
     * is cleared and reused because the two tables name the column differently.
     */
    public void updateNote(final String serialId, final String note) {

        ContentValues v = new ContentValues(1);
        v.put("user_note", note);

        synchronized (DataBase.Lock) {
            try {
                int r = db.updateWithOnConflict("serial_info", v, "_id=?", new String[]{serialId}, SQLiteDatabase.CONFLICT_IGNORE);
                MyLog.log("result 1: " + r);

                v.clear();
                v.put("note", note);
                r = db.updateWithOnConflict("my_lists", v, "_id=?", new String[]{serialId}, SQLiteDatabase.CONFLICT_IGNORE);
                MyLog.log("result 2: " + r);
            } catch (Exception e) {
                MyLog.log(e);
            }
        }
    }

    /**
     * Returns an empty list when the genre cache is more than 14 days old, which tells the caller
     * to reload: 15 days gives empty, while 14 still reads the table.
     */
    public ArrayList<SimpleData> getGenres() {
        ArrayList<SimpleData> mList = new ArrayList<>(28);
        int countDays = Utils.getDaysFromNow("genresOld", 0);

        // refresh
        if (countDays > 14)
            return mList;

        Cursor cc = getReadableDatabase().rawQuery("SELECT * from genres", null);

        if (cc.moveToFirst()) {
            do {
                String id = cc.getString(cc.getColumnIndex("_id"));
                String title = cc.getString(cc.getColumnIndex("genre_title"));
                mList.add(new SimpleData(id, title));

            } while (cc.moveToNext());
        }
        cc.close();

        return mList;
    }

    /**
     * Replaces the genre table and then stamps genresOld in seconds, the age getGenres checks.
     */
    public void setGenres(final ArrayList<SimpleData> genres) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("genres", null, null);

            db.beginTransaction();
            // One compiled statement is reused for every row, with its bindings cleared between
            // rows.
            SQLiteStatement statement = db.compileStatement("INSERT INTO genres (_id, genre_title) VALUES (?, ?)");

            for (SimpleData genre : genres) {

                statement.bindString(1, genre.id);
                statement.bindString(2, genre.title);
                statement.execute();
                statement.clearBindings();

            }

            db.setTransactionSuccessful();
            db.endTransaction();

            // Reached only when the inserts threw nothing, so a failed refill leaves the old stamp
            // in place.
            Sets.set("genresOld", System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same 14-day rule as getGenres, applied to the statusesOld stamp; any read error also yields
     * the empty list.
     */
    public ArrayList<SimpleData> getStatuses() {
        ArrayList<SimpleData> mList = new ArrayList<SimpleData>(28);
        int countDays = Utils.getDaysFromNow("statusesOld", 0);
        // refresh
        if (countDays > 14)
            return mList;
        try {

            Cursor cc = db.rawQuery("SELECT * from filter_statuses", null);
            if (cc == null)
                return mList;

            if (cc.moveToFirst()) {
                do {
                    String id = cc.getString(cc.getColumnIndex("_id"));
                    String title = cc.getString(cc.getColumnIndex("title"));
                    mList.add(new SimpleData(id, title));

                } while (cc.moveToNext());
            }
            cc.close();


        } catch (Exception e) {
        }

        return mList;
    }

    /**
     * Works like setGenres for statuses; the stamp is written only after all inserts succeed.
     */
    public void setStatuses(final ArrayList<SimpleData> statuses) {

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("filter_statuses", null, null);

            db.beginTransaction();
            SQLiteStatement statement = db.compileStatement("INSERT INTO filter_statuses (_id, title) VALUES (?, ?)");

            for (SimpleData status : statuses) {

                statement.bindString(1, status.id);
                statement.bindString(2, status.title);
                statement.execute();
                statement.clearBindings();

            }

            db.setTransactionSuccessful();
            db.endTransaction();

            Sets.set("statusesOld", System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the followed-serials table with the given ids and titles inside one transaction.
     */
    public void setMySerials(ArrayList<Serial> serials) {
        db.delete("my_serials", null, null);

        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT INTO my_serials (_id, title) VALUES (?, ?)");

        for (Serial se : serials) {
            statement.bindString(1, se.getId());
            statement.bindString(2, se.mTitle);
            statement.execute();
            statement.clearBindings();
        }

        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Inserts one followed serial unless its id is already there, so repeated calls still leave
     * one row.
     */
    public void addMySerial(String id, String title) {

        SQLiteDatabase db = getWritableDatabase();
        Cursor cc = db.rawQuery("SELECT 1 FROM my_serials WHERE _id =? ", new String[]{id});

        if (cc.getCount() > 0) {
            cc.close();
            return;
        }

        cc.close();
        SQLiteStatement statement = db.compileStatement("INSERT INTO my_serials (_id, title) VALUES (?, ?)");
        statement.bindString(1, id);
        statement.bindString(2, title);
        statement.execute();
    }

    /**
     * Returns the ids of followed serials: an empty list when there are none, or null on a read
     * error.
     */
    public List<String> getMySerialsIds() {
        try {

            synchronized (DataBase.Lock) {
                SQLiteDatabase db = getReadableDatabase();
                Cursor cc = db.rawQuery("SELECT _id from my_serials", null);
                List<String> mList = new ArrayList<>(10);

                if (cc.moveToFirst()) {
                    do {
                        mList.add(cc.getString(cc.getColumnIndex("_id")));
                    } while (cc.moveToNext());
                }
                cc.close();

                return mList;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the number of rows deleted, 0 when the id was absent or the delete failed.
     */
    public int removeMySerial(final String id) {

        try {
            return db.delete("my_serials", "_id = ?", new String[]{id});
        } catch (
                Exception e
                )

        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * True only when a schedule row with this id exists and has been marked shown.
     */
    public boolean isScheduleShowed(String id) {
        Cursor cc = db.rawQuery("SELECT 1 FROM shedule WHERE _id =? AND showed=1 ", new String[]{id});
        boolean res = cc.getCount() > 0;
        cc.close();
        return res;
    }

    /**
     * Marks the schedule shown, which removes it from the results of getSchedulesActual.
     */
    public void setSheduleShowed(String id) {
        query("UPDATE shedule set showed=1 WHERE _id =? ", new String[]{id});
    }

}
