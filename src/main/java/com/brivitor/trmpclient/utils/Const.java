package com.brivitor.trmpclient.utils;

/**
 * Схема базы данных (DataBase.onCreate / onUpgrade), версия 22.
 */
public class Const {

    public static final String DB_CREATE_TABLE_GENRES = "CREATE TABLE IF NOT EXISTS genres ("
            + "_id TEXT, genre_title TEXT);";

    public static final String DB_CREATE_TABLE_FILTER_STATUSES = "CREATE TABLE IF NOT EXISTS filter_statuses ("
            + "_id TEXT, title TEXT);";

    public static final String DB_CREATE_TABLE_SHEDULE = "CREATE TABLE IF NOT EXISTS shedule ("
            + "_id TEXT PRIMARY KEY, title TEXT, episode_title TEXT, air_timestamp INTEGER, air_date TEXT, "
            + "serial_id TEXT, episode_num TEXT, showed INTEGER DEFAULT 0);";

    public static final String DB_CREATE_TABLE_WATCHING_SERIES = "CREATE TABLE IF NOT EXISTS my_serials ("
            + "_id TEXT, title TEXT);";

    public static final String DB_CREATE_TABLE_NEW_SERIAL = "CREATE TABLE IF NOT EXISTS new_serial ("
            + "_id TEXT PRIMARY KEY, mTitle TEXT, mOriginalTitle TEXT, mPosterFileName TEXT, mNewSeriesCount TEXT);";

    public static final String DB_CREATE_TABLE_NEW_SEASONS = "CREATE TABLE IF NOT EXISTS new_season ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, serial_id TEXT, season_id TEXT);";

    public static final String DB_CREATE_TABLE_NEW_SERIES = "CREATE TABLE IF NOT EXISTS new_series ("
            + "_id TEXT, mSerieSeasonId TEXT, mTitle TEXT, mOriginalTitle TEXT, mNum TEXT, mDate TEXT, "
            + "mAirDaysRemain TEXT);";

    public static final String DB_CREATE_TABLE_TOP_50 = "CREATE TABLE IF NOT EXISTS top50_cache ("
            + "_id TEXT, mTitle TEXT, mOriginalTitle TEXT, mTopPosition INTEGER, mYear TEXT, mRate TEXT, "
            + "votes_count TEXT DEFAULT '');";

    /** type - список (смотрю, буду смотреть...) */
    public static final String DB_CREATE_TABLE_MY_LISTS = "CREATE TABLE IF NOT EXISTS my_lists ("
            + "_id TEXT, type TEXT, title TEXT, year TEXT, status TEXT, rate TEXT, note TEXT);";

    public static final String DB_CREATE_TABLE_SERIAL_INFO = "CREATE TABLE IF NOT EXISTS serial_info ("
            + "_id TEXT PRIMARY KEY, title TEXT, original_title TEXT, genre TEXT, date TEXT, description TEXT, "
            + "status TEXT, channel TEXT, episode_len TEXT, shedule_status TEXT, addit_info TEXT, posterfile TEXT, "
            + "poster_url TEXT, rating_my TEXT, rating_global TEXT, rating_count INTEGER, article_url TEXT, "
            + "rating_allow INTEGER, user_note TEXT, last_visit_ts INTEGER);";

    /** _id серии не первичный ключ (см. обновление до v14) */
    public static final String DB_CREATE_TABLE_SERIAL_SERIES = "CREATE TABLE IF NOT EXISTS serial_series ("
            + "_id INTEGER, serial_id TEXT, season_id INTEGER, title TEXT, original_title TEXT, num INTEGER, "
            + "date TEXT, is_watched INTEGER, days_torelease TEXT, is_released INTEGER);";

    /** порядок столбцов важен: DBHelper читает _id и delay по номерам 0 и 1 */
    public static final String DB_CREATE_TABLE_DELAYS = "CREATE TABLE IF NOT EXISTS delays_list ("
            + "_id INTEGER PRIMARY KEY, delay INTEGER);";

    /** строка года: ts>0; строки дней года: ts=0, в порядке _id */
    public static final String DB_CREATE_TABLE_NEWS = "CREATE TABLE IF NOT EXISTS news ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, year TEXT, year_id TEXT, day TEXT, content_html TEXT, "
            + "ts INTEGER);";

    public static final String DB_CREATE_TABLE_LAST_NOTIF = "CREATE TABLE IF NOT EXISTS last_notification ("
            + "title TEXT, text TEXT, bigtext TEXT);";
}
