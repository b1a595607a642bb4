/*
 * Wraps a JSON-over-HTTP API: password login and registration, loading the user's profile, and
 * fetching upcoming episodes, trending series and the user's series lists, plus marking seasons,
 * episodes and series status. Every request goes through Jsoup with HTTP errors ignored, so each
 * method inspects the status itself. Authenticated calls read the bearer token from the
 * toramp_access_token setting, which login and registration write after a token response. The api
 * helpers leave the last status in the shared mStatusCode field, which callers read right after,
 * so one instance used from several threads could see another call's status. Failures mostly end
 * as null or false after the stack trace is printed.
 */
package com.brivitor.trmpclient.utils;

import android.util.Base64;

import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.objects.MySerialItem;
import com.brivitor.trmpclient.objects.Schedule;
import com.brivitor.trmpclient.objects.TrendingItemSerial;

import java.io.IOException;
import java.util.ArrayList;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class TorampApi {
    /**
     * Set to true only by requestRelogin when re-authentication fails; nothing in this class sets
     * it back to false.
     */
    public boolean isLoginFailed = false;
    /**
     * True whenever a token is stored under the setting, whether or not the server still accepts
     * it.
     */
    public static boolean isAuthorized() {
        return Sets.has("toramp_access_token");
    }

    /**
     * HTTP 401, compared against the status of login, profile and api responses to detect rejected
     * credentials or tokens.
     */
    static final int AUTH_TOKEN_ERROR = 401;

    /** The API's address: the setting api_uri, the real API by default. */
    static String apiHost() {
        return Sets.getString("api_uri", "https://nevles.com/api/v1");
    }
    /**
     * Status of the most recent request made through api(...), 0 before the first; login,
     * registration and loadUserProfile do not update it.
     */
    public int mStatusCode = 0;

    /**
     * Posts a password-grant token request; on success stores the token and returns
     * loadUserProfile's result, on a 401 with an error field returns AuthData carrying that error,
     * and any exception (null login or pass, timeout, non-JSON body) returns null.
     */
    public TorampAuth.AuthData getProfileInfoForNative(String login, String pass) {
        try {
            TorampAuth.AuthData data = new TorampAuth.AuthData();
            // the API expects the password Base64-encoded
            String pwd = Base64.encodeToString(pass.getBytes(), Base64.NO_WRAP);
            String json = new JSONObject()
                    .put("client_id", "YOUR_CLIENT_ID")
                    .put("client_secret", "YOUR_CLIENT_SECRET")
                    .put("grant_type", "password")
                    .put("username", login)
                    .put("password", pwd)
                    .toString();
            // Because ignoreHttpErrors is set, a 401 still returns a response whose body is parsed
            // below instead of throwing.
            Connection.Response response = Jsoup.connect(apiHost() + "/token")
                    .userAgent(getUserAgent())
                    .ignoreHttpErrors(true)
                    .timeout(getTimeout())
                    .method(Connection.Method.POST)
                    .ignoreContentType(true)
                    .followRedirects(true)
                    .maxBodySize(0) // no max
                    .requestBody(json)
                    .header("Accept-Encoding", "gzip,deflate,br")
                    .execute();
            int status = response.statusCode();
            MyLog.log("auth: api statusCode " + status);
            String responseBody = response.body();
            // A 401 body without an error field falls through to the access_token check and ends
            // as an "Unresolved error" result.
            if (status == AUTH_TOKEN_ERROR) {
                JSONObject jsonObject = new JSONObject(responseBody);
                if (jsonObject.has("error")) {
                    String error = jsonObject.optString("error_description");
                    // A description containing "invalid username" in any case is replaced by a
                    // fixed Russian wrong-credentials message; other descriptions pass through
                    // unchanged, and a missing one becomes the empty string from optString.
                    if (error.toLowerCase().contains("invalid username")) {
                        data.setError("Неверный логин или пароль");
                    } else {
                        data.setError(error);
                    }
                    return data;
                }
            }
            // For non-401 statuses the body must still be JSON; an HTML error page throws here and
            // the method returns null.
            JSONObject jsonObject = new JSONObject(responseBody);
            if (jsonObject.has("access_token")) {
                MyLog.log("api auth success");
                String token = jsonObject.getString("access_token");
                // The token is stored before the profile load, since every later api(...) call
                // reads it from the setting rather than from this method.
                Sets.set("toramp_access_token", token);
                return loadUserProfile(token);
            } else {
                MyLog.log("api auth error " + responseBody);
                data.setError("Unresolved error: " + responseBody);
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.log("api auth error");
            return null;
        }
    }

    /**
     * GETs the profile with the given token, stores username, id and email in settings and returns
     * them in a new AuthData; a 401 returns an "Error 401" result, and a missing id, username or
     * email key or a non-JSON body throws, so the method returns null.
     */
    private TorampAuth.AuthData loadUserProfile(String token) {
        try {
            Connection.Response response = Jsoup.connect(apiHost() + "/user")
                    .userAgent(getUserAgent())
                    .timeout(getTimeout())
                    .ignoreHttpErrors(true)
                    .method(Connection.Method.GET)
                    .ignoreContentType(true)
                    .followRedirects(true)
                    .maxBodySize(0) // no max
                    .header("Accept-Encoding", "gzip,deflate,br")
                    .header("Authorization", "Bearer " + token)
                    .execute();
            int status = response.statusCode();
            String responseBody = response.body();
            if (status == AUTH_TOKEN_ERROR) {
                TorampAuth.AuthData data = new TorampAuth.AuthData();
                data.setError("Error 401");
                return data;
            }
            JSONObject jsonObject = new JSONObject(responseBody);

            // The id must be a JSON number; for example 42 becomes "42", while a non-numeric value
            // throws.
            String uid = String.valueOf(jsonObject.getInt("id"));
            String nickname = jsonObject.getString("username");
            String mail = jsonObject.getString("email");
            Sets.set("login", nickname);
            Sets.set("c_uid", uid);
            // The email setting is written only when the value contains '@', so a previously
            // stored one is kept otherwise, though the returned data carries the value either way.
            if (mail.contains("@")) {
                Sets.set("u_mail", mail);
            }

            TorampAuth.AuthData data = new TorampAuth.AuthData();
            data.login = nickname;
            data.email = mail;
            data.user_id = uid;
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * GET shortcut for the method-taking overload.
     */
    private String api(String url) throws IOException {
        return api(url, Connection.Method.GET);
    }

    /**
     * Sends an authenticated request without a body and returns the raw body for any status,
     * leaving the status in mStatusCode; with no stored token the header is "Bearer " with nothing
     * after it. An IOException propagates before the assignment, so mStatusCode then still holds
     * the previous request's status.
     */
    private String api(String url, Connection.Method method) throws IOException {
        String token = Sets.getString("toramp_access_token", "");
        Connection.Response response = Jsoup.connect(url)
                .userAgent(getUserAgent())
                .timeout(getTimeout())
                .ignoreHttpErrors(true)
                .method(method)
                .ignoreContentType(true)
                .followRedirects(true)
                .maxBodySize(0) // no max
                .header("Accept-Encoding", "gzip,deflate,br")
                .header("Authorization", "Bearer " + token)
                .execute();
        mStatusCode = response.statusCode();
        if (mStatusCode == AUTH_TOKEN_ERROR) {
            return response.body();
        }
        return response.body();
    }

    /**
     * Same as the bodiless form but sends data as the raw request body; used here for PATCH
     * requests with JSON.
     */
    private String api(String url, String data, Connection.Method method) throws IOException {
        String token = Sets.getString("toramp_access_token", "");
        Connection.Response response = Jsoup.connect(url)
                .userAgent(getUserAgent())
                .timeout(getTimeout())
                .ignoreHttpErrors(true)
                .method(method)
                .ignoreContentType(true)
                .followRedirects(true)
                .maxBodySize(0) // no max
                .requestBody(data)
                .header("Accept-Encoding", "gzip,deflate,br")
                .header("Authorization", "Bearer " + token)
                .execute();
        mStatusCode = response.statusCode();
        if (mStatusCode == AUTH_TOKEN_ERROR) {
            return response.body();
        }
        return response.body();
    }

    /**
     * Fetches upcoming episodes with absolute dates and maps each element to a Schedule; returns
     * null on a 401 without logging in again, and on any failure, so one malformed element
     * discards the whole list, while an empty array gives an empty list.
     */
    public ArrayList<Schedule> getMyShedule() {
        try {
            String json = api(apiHost() + "/user/series/upcoming-episodes?relative=false");
            if (mStatusCode == AUTH_TOKEN_ERROR) {
                return null;
            }
            JSONArray jsonArray = new JSONArray(json);
            ArrayList<Schedule> schedules = new ArrayList<>(jsonArray.length());
            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Schedule schedule = new Schedule();
                schedule.mSerialId = String.valueOf(jsonObject.getInt("series_id"));
                schedule.mSerialTitle = jsonObject.getString("title_ru");
                schedule.mOriginalTitle = jsonObject.getString("title_orig");
                schedule.setPoster(jsonObject.optString("poster_url_tail"));
                JSONObject episode = jsonObject.getJSONObject("episode");
                schedule.mEpisodeId = String.valueOf(episode.getInt("id"));
                int season_num = jsonObject.getInt("season_num");
                int episode_num = episode.getInt("num");
                // Formats season and padded episode, e.g. season 3, episode 7 gives "3x07" and
                // episode 12 gives "3x12".
                schedule.mEpisodeNum = season_num + "x" + addZero(episode_num);
                // When the original episode title is null, a Russian fallback label is built from
                // the unpadded episode number.
                if (!episode.isNull("title_orig")) {schedule.mEpisodeOriginalTitle = episode.getString("title_orig");}
                else {schedule.mEpisodeOriginalTitle = "Серия " + episode_num;}
                // When title_ru is null, mEpisodeTitle keeps whatever default Schedule gives it.
                if (!episode.isNull("title_ru")) {schedule.mEpisodeTitle = episode.getString("title_ru");}
                schedule.mAirDate = episode.getString("release_date");
                schedules.add(schedule);
            }
            return schedules;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Pads only values up to 9 to two digits: 5 gives "05", 10 gives "10", 123 gives "123".
     */
    private static String addZero(int number) {
        if (number > 9) return String.valueOf(number);
        else return "0"+number;
    }

    /**
     * Unlike the other list fetches, a 401 here triggers requestRelogin before returning null, so
     * a later retry by the caller can use the fresh token.
     */
    public ArrayList<TrendingItemSerial>getTrendings() {
        try {
            String json = api(apiHost() + "/trending/series");
            if (mStatusCode == AUTH_TOKEN_ERROR) {
                requestRelogin();
                return null;
            }
            JSONArray jsonArray = new JSONArray(json);
            ArrayList<TrendingItemSerial> list = new ArrayList<>(jsonArray.length());
            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String serialNameEn = jsonObject.optString("title_orig");
                String serialNameRu = jsonObject.optString("title_ru");
                String name;
                String subname;
                // With both titles present, name is the Russian one and subname the original; with
                // only one, both hold it. Example: title_orig "Dark" and title_ru null give name
                // "Dark" and subname "Dark", and name is then cleared below. With neither, both
                // are empty.
                if (!jsonObject.isNull("title_orig") && !serialNameEn.isEmpty()) {
                    if (!jsonObject.isNull("title_ru") && !serialNameRu.isEmpty()) {
                        subname = serialNameEn;
                        name = serialNameRu;
                    } else {
                        name = serialNameEn;
                        subname = serialNameEn;
                    }
                } else {
                    name = serialNameRu;
                    subname = serialNameRu;
                }
                // only one title known: it is shown as the subname
                if (name.equals(subname)) {
                    name = "";
                }
                String user_status = jsonObject.optString("user_status");
                // current_place, poster_url_tail and id are required and a missing one loses the
                // whole list, while user_status and the viewer count default to "" and 0.
                int currentPlace = jsonObject.getInt("current_place");
                String posterUrl = jsonObject.getString("poster_url_tail");
                int id = jsonObject.getInt("id");
                int viewers_count = jsonObject.optInt("number_of_unique_watched_marks");

                TrendingItemSerial serial = new TrendingItemSerial(
                        id + "",
                        name,
                        subname,
                        currentPlace,
                        user_status,
                        posterUrl,
                        viewers_count);
                list.add(serial);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.log(e);
            return null;
        }
    }

    /**
     * Logs in again with the saved login and pass settings; on success getProfileInfoForNative has
     * already stored the new token. A failed result, or null from an exception, sets
     * isLoginFailed.
     */
    private void requestRelogin() {
        String login = Sets.getString("login", "");
        String password = Sets.getString("pass", "");
        TorampAuth.AuthData result = getProfileInfoForNative(login, password);
        if (result != null && result.isSuccess()) {
            MyLog.log("reauth success");
        } else {
            MyLog.log("reauth fail: " + (result != null ? result.error : "no answer"));
            isLoginFailed = true;
        }
    }

    /**
     * The state is appended unchanged as the last path segment; returns null on a 401 (with no new
     * login) or on any network or parse failure.
     */
    public ArrayList<MySerialItem> getMySerialsList(String state) {
        String url = apiHost() + "/user/series/" + state;
        try {
            String response = api(url);
            if (mStatusCode == AUTH_TOKEN_ERROR) {
                return null;
            }
            JSONArray jsonArray = new JSONArray(response);
            ArrayList<MySerialItem> list = new ArrayList<>(jsonArray.length());
            for (int i=0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = jsonObject.getInt("id");
                String year = jsonObject.getString("first_air_date");
                String titleRu = jsonObject.optString("title_ru");
                String titleEn = jsonObject.optString("title_orig");
                // A missing user_score becomes "0" through optInt, whereas first_air_date and
                // series_status.status are required and throw when absent.
                String rate = String.valueOf(jsonObject.optInt("user_score"));
                String status = jsonObject.getJSONObject("series_status").getString("status");
                String posterUrl = jsonObject.optString("poster_url_tail");
                // Falls back to the original title when the Russian one is empty; with both
                // missing the item's title is empty.
                if (titleRu.isEmpty()) titleRu = titleEn;

                MySerialItem item = new MySerialItem();
                item.mTitle = titleRu;
                item.mYear = year;
                item.mUserRate = rate;
                item.mStatus = status;
                item.setId(String.valueOf(id));
                item.poster_url_api = posterUrl;
                list.add(item);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts a registration with the same client fields and Base64 password plus the email; the
     * success path matches login by storing the token and returning the loaded profile, and any
     * exception returns null.
     */
    public TorampAuth.AuthData createAccount(String nickname, String password, String email) {
        TorampAuth.AuthData result = new TorampAuth.AuthData();
        try {
            String pwd = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
            String json = new JSONObject()
                    .put("client_id", "YOUR_CLIENT_ID")
                    .put("client_secret", "YOUR_CLIENT_SECRET")
                    .put("grant_type", "password")
                    .put("username", nickname)
                    .put("password", pwd)
                    .put("email", email)
                    .toString();
            Connection.Response response = Jsoup.connect(apiHost() + "/register")
                    .userAgent(getUserAgent())
                    .ignoreHttpErrors(true)
                    .timeout(getTimeout())
                    .method(Connection.Method.POST)
                    .ignoreContentType(true)
                    .followRedirects(true)
                    .maxBodySize(0) // no max
                    .requestBody(json)
                    .header("Accept-Encoding", "gzip,deflate,br")
                    .execute();
            int status = response.statusCode();
            MyLog.log("createAccount: api statusCode " + status);
            String responseBody = response.body();
            JSONObject jsonObject = new JSONObject(responseBody);
            // An error field wins for any status: its description, or failing that its error code,
            // goes through decodeError, and a text it does not map becomes a generic message with
            // the raw body. A non-JSON body throws before any status check, so the method returns
            // null.
            if ((status == 401) || status == 422 || jsonObject.has("error")) {
                if (jsonObject.has("error")) {
                    String error = jsonObject.optString("error_description");
                    if (!error.isEmpty()) {
                        error = decodeError(error);
                    } else {
                        error = jsonObject.optString("error");
                        error = decodeError(error);
                    }
                    if (error.isEmpty()) {
                        error = "Ошибка авторизации: " + responseBody;
                    }
                    result.setError(error);
                    return result;
                }
            }
            // Other statuses without an error field count as success only when access_token is
            // present.
            if (status != 401 && status != 422) {
                if (jsonObject.has("access_token")) {
                    MyLog.log("api create account success");
                    String token = jsonObject.getString("access_token");
                    Sets.set("toramp_access_token", token);
                    return loadUserProfile(token);
                } else {
                    MyLog.log("api create account error " + responseBody);
                    result.setError("Unresolved error: " + responseBody);
                    return result;
                }
            }
            // Reached only for 401 or 422 without an error field: the body is attached to a silent
            // ACRA report and the result carries the body and status.
            ACRA.getErrorReporter().putCustomData("Unknown error create accout", responseBody);
            ACRA.getErrorReporter().handleSilentException(null);
            result.setError("Unknown error: " + responseBody + " " + status);
            return result;
        } catch (Exception e) {
            MyLog.log("api create account Unexcepted error " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the known registration error codes to Russian user messages; any other input, including
     * a free-text description, yields "", which createAccount treats as unmapped.
     */
    private String decodeError(String error) {
        switch (error) {
            case "email_taken":
                error = "Данный е-майл уже был зарегистрирован ранее. Если это ваш емайл, попробуйте восстановить пароль";
                break;
            case "username_taken":
                error = "Данное имя пользователя уже занято. Придумайте другое";
                break;
            case "invalid_password":
                error = "Некорректный пароль. Пароль должен содержать не менее 7 символов";
                break;
            case "invalid_email":
                error = "Некорректный e-mail. Допустимы только латинские символы";
                break;
            case "invalid_username":
                error = "Некорректное имя пользователя.\n" +
                        "Имя пользователя может содержать только латинские символы и цифры, без пробела.";
                break;
            default:
                error = "";
        }
        return error;
    }

    /**
     * PATCHes the profile with the gender; the response and status are not checked and exceptions
     * are only printed, so nothing tells the caller whether it applied.
     */
    public void setGender(String gender) {
        try {
            String json = new JSONObject()
                    .put("gender", gender)
                    .toString();
            String url = apiHost() + "/user";
            api(url, json, Connection.Method.PATCH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The body always carries both arrays, one holding the season number and the other empty; a
     * non-numeric season makes Integer.valueOf throw, giving false. Only a 204 status counts as
     * success.
     */
    public boolean setSeasonWatched(String serialId, String season, boolean isRemove) {
        String url = apiHost() + "/user/series/" + serialId + "/watched-seasons";
        try {
            JSONObject json = new JSONObject();
            JSONArray data = new JSONArray().put(Integer.valueOf(season));
            if (!isRemove) {
                json.put("add_to_watched_seasons", data)
                        .put("remove_from_watched_seasons", new JSONArray());
            } else {
                json.put("remove_from_watched_seasons", data)
                        .put("add_to_watched_seasons", new JSONArray());
            }
            api(url, json.toString(), Connection.Method.PATCH);
            // On a 401 checkError logs in again but the request is not repeated, and mStatusCode
            // still reads 401, so false is returned and the caller must retry.
            checkError();
            if (mStatusCode == 204) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * PUT with no body; the URL takes serialId first and then status, opposite to the parameter
     * order. Only a 204 counts as success.
     */
    public boolean setSerialStatus(String status, String serialId) {
        String url = String.format(apiHost() + "/user/series/%s/%s", serialId, status);
        try {
            api(url, Connection.Method.PUT);
            checkError();
            if (mStatusCode == 204) return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * PUT marks the episode watched and DELETE unmarks it; only IOException is caught here, so
     * other exceptions reach the caller.
     */
    public boolean setEpisodeWatched(String episodeId, boolean watched) {
        String url = apiHost() + "/user/series/watched-episodes/" + episodeId;
        try {
            api(url, (watched ? Connection.Method.PUT : Connection.Method.DELETE));
            checkError();
            if (mStatusCode == 204) return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike requestRelogin, ignores the login result and leaves isLoginFailed untouched; a
     * successful login still stores the new token for the next request.
     */
    private void checkError() {
        if (mStatusCode == AUTH_TOKEN_ERROR) {
            String login = Sets.getString("login", "");
            String password = Sets.getString("pass", "");
            getProfileInfoForNative(login, password);
        }
    }

    /**
     * 25000 milliseconds, used as the Jsoup timeout for every request in this class.
     */
    private int getTimeout() {
        return 25 * 1000; // 25 sec
    }

    private String getUserAgent() {
        return "Toramp/10 CFNetwork/1121.2.2 Darwin/19.2.0";
    }

}
