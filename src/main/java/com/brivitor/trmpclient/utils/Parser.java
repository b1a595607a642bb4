/*
 * Fetches pages of the series-tracking site with Jsoup and turns their HTML into app objects: the
 * user's unwatched episodes, catalog and search results, schedules, single-series details,
 * personal lists, news, the top 50 and the activity feed. Every request shares the cookie map held
 * by CookiesUtils, and a timeout and user agent cached in static fields. Each instance also keeps
 * state: mDoc holds the last parsed page, mStatusCode the last HTTP status, and error_code the
 * failure reason. The genre, status, page-navigation and my-serials parsers fetch nothing and read
 * whatever an earlier call left in mDoc. When a page turns out to be the login prompt (it contains
 * "join.php"), several parsers set ERROR_AUTH_REQUARE, log in again with the stored credentials
 * and repeat themselves, at most once while error_code stays set.
 */
package com.brivitor.trmpclient.utils;

import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.objects.CatalogFilter;
import com.brivitor.trmpclient.objects.DelaySetting;
import com.brivitor.trmpclient.objects.ItemUserActivity;
import com.brivitor.trmpclient.objects.MySerialItem;
import com.brivitor.trmpclient.objects.NewsYear;
import com.brivitor.trmpclient.objects.PageNavigator;
import com.brivitor.trmpclient.objects.Schedule;
import com.brivitor.trmpclient.objects.Season;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.objects.SerialInfo;
import com.brivitor.trmpclient.objects.Serie;
import com.brivitor.trmpclient.objects.SimpleData;
import com.brivitor.trmpclient.objects.Top50Serial;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Connection.Method;
import org.jsoup.Connection.Response;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Parser {
    /**
     * Codes written to error_code; 0 means nothing has failed. Only reset, which runs only from
     * get, puts it back to 0.
     */
    public static final int ERROR_AUTH_REQUARE = 1;
    public static final int ERROR_OTHER = -1;
    public static final int ERROR_OUT_OF_MEMORY = 2;
    public static final int ERROR_TIMEOUT = 3;
    public static final String TORAMP_HOST = "https://www.toramp.com";
    /**
     * Timeout in milliseconds, shared by every instance. 0 means it has not been loaded from
     * settings yet.
     */
    private static int timeout;
    /**
     * Finished user-agent string, built once by myUserAgent and then reused for the life of the
     * process.
     */
    private static String userAgent = "";
    /**
     * The last parsed page. Methods that fetch a page store it here, and parsers that take no URL
     * read from it.
     */
    public Document mDoc;
    /**
     * Catalog filter. parseCatalogSerials needs it set through setFilter first; if it is unset,
     * the resulting NullPointerException is caught and the method returns null.
     */
    private CatalogFilter mFilter;
    /**
     * Holds the body from the last get, or the error text left by registerUser. Callers read it
     * through getResult.
     */
    private String result;
    /**
     * HTTP status of the last response this instance received. It stays 0 until a response
     * arrives, and failed connections do not change it.
     */
    public int mStatusCode = 0;
    /**
     * Failure reason, from the constants above or the literal 2 set by parseSearch. The auth-retry
     * paths act only while it is 0, and that check is what stops a retry from recursing forever.
     */
    public int error_code = 0;
    /**
     * Passed to Jsoup by getResponse and postRequest. When false, postRequest turns a 302 into an
     * empty string.
     */
    public boolean followRedirects = true;
    /**
     * Jsoup body limit in bytes; 0 means no limit.
     */
    public int maxBodySize = 0;
    /**
     * Once set, every later request from this instance carries the ajax_token cookie as an
     * X-CSRF-TOKEN header. Nothing sets it back to false.
     */
    private boolean isSetXCSRFTOKEN = false;

    /**
     * One-way switch; it stays on for the rest of this instance's life.
     */
    public void setUseXCSRFTOKEN(){
        isSetXCSRFTOKEN = true;
    }

    /**
     * Takes seconds and stores milliseconds, for example 15 becomes 15000. Because the field is
     * static, this changes the timeout for every instance.
     */
    public static void setTimeout(int time) {
        timeout = time * 1000;
    }

    /** The site's address: the setting site_uri, the real site by default. */
    public static String host() {
        return Sets.getString("site_uri", TORAMP_HOST);
    }

    /**
     * Loads the timeout lazily from the set_conn_timeout setting; the default of 30 gives 30000
     * ms. If the setting holds 0, the field stays 0 and the setting is read again on each call,
     * and Jsoup treats a timeout of 0 as no limit.
     */
    private static int getTimeout() {
        if (timeout == 0) {
            timeout = Sets.getInteger("set_conn_timeout", 30) * 1000;
        }
        return timeout;
    }

    /**
     * Clears the error and the stored body before a new get. The parse methods never call it, so
     * an error code set by one of them stays on this instance.
     */
    private void reset() {
        this.error_code = 0;
        this.result = "";
    }

    /**
     * Loads the home page and stores the user id, login and, when both are found, the e-mail in
     * settings. Nothing is returned; callers read the settings afterwards.
     */
    public void testAccount() {
        loadUserAccountInfo();
    }

    public String getResult() {
        return this.result;
    }

    /**
     * Returns the response body, or "" on any failure. When getResponse returns null, the call to
     * body() throws, and that exception is caught here. postData follows Jsoup's alternating key,
     * value form, and because the request is a GET it ends up in the query string.
     */
    public String get(String url, String... postData) {
        String str = "";
        try {
            reset();
            this.result = getResponse(url, postData).body();
            str = this.result;
        } catch (Exception ignored) {
        }
        return str;
    }

    /**
     * Saves the reply's cookies only on a 200 and only for requests to the configured host. An
     * empty requestUrl skips the host check; callers pass it when they built the URL from host()
     * themselves.
     */
    private void updateCookies(Response response, String requestUrl) {
        if (response.statusCode() == 200 && (requestUrl.length() == 0 || requestUrl.startsWith(host()))) {
            CookiesUtils.getInstance().saveCookie(response.cookies());
        }
    }

    /**
     * Starts from the uagent setting, or the built-in template when that setting is missing or
     * empty, and fills %release% with the Android version and %model% with the device model. The
     * result is cached in userAgent, so a later change to the uagent setting is not seen while the
     * process lives.
     */
    private static String myUserAgent() {
        if(!userAgent.isEmpty()) return userAgent;

        String defUserAgent = "Mozilla/5.0 (Linux; Android %release%; %model%) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19";
        String uagent = Sets.getString("uagent", defUserAgent);
        if(uagent.isEmpty()) {
            uagent = defUserAgent;
        }

        String modelName = Build.MODEL;
        userAgent = uagent.replace("%release%", Build.VERSION.RELEASE).replace("%model%", modelName);
        return userAgent;
    }

    /**
     * Sends a GET that carries the shared cookies, the cached timeout, user agent and body limit,
     * and this instance's redirect setting. HTTP errors come back as normal responses, and their
     * status lands in mStatusCode. On a timeout or other I/O failure it returns null with
     * error_code set to ERROR_TIMEOUT or ERROR_OTHER, so callers that call parse() on the result
     * end up in their own catch blocks.
     */
    private Response getResponse(String url, String... postData) {
        Response response = null;
        try {
            Connection con = org.jsoup.Jsoup.connect(url)
                    .userAgent(myUserAgent())
                    .data(postData)
                    .ignoreHttpErrors(true)
                    .cookies(getCookies())
                    .timeout(getTimeout())
                    .method(Method.GET)
                    .ignoreContentType(true)
                    .followRedirects(this.followRedirects)
                    .maxBodySize(this.maxBodySize)
                    .header("Accept-Encoding","gzip,deflate,lzma,sdch");

            // Only instances that turned on setUseXCSRFTOKEN send the token; an empty string is
            // sent when no ajax_token cookie exists.
            if(isSetXCSRFTOKEN) {
                con.header("X-CSRF-TOKEN", getAjaxToken());
            }

            response = con.execute();

            this.mStatusCode = response.statusCode();
            // Runs only after a response has arrived, so a failed request leaves the stored
            // cookies untouched.
            updateCookies(response, url);

        } catch (SocketTimeoutException e) {
            this.error_code = ERROR_TIMEOUT;
            Log.d("toramp", "get response SocketTimeoutException:" + e.getMessage());
        } catch (IOException e) {
            this.error_code = ERROR_OTHER;
            Log.d("toramp", "get response error:" + e.getMessage());
        }
        return response;
    }

    /**
     * Static POST that sends no cookies and keeps no status; it returns the body, or "" on a
     * timeout or I/O error. Each postData item must look like "key=value" and is split at the
     * first '=' only, so "q=a=b" sends key q with value "a=b".
     */
    public static String sendPostRequest(String url, String... postData) {
        String str = "";
        Connection con = org.jsoup.Jsoup.connect(url);
        try {
            con.userAgent(myUserAgent());
            con.followRedirects(true);
            con.ignoreHttpErrors(true);
            con.timeout(getTimeout());


           con.header("Accept-Encoding","gzip,deflate,lzma,sdch");

            // An item with no '=' leaves v[1] missing, and the resulting runtime exception is not
            // caught by either handler below.
            for (int i = 0; i < postData.length; i++) {
                String[] v = postData[i].split("=", 2);
                con.data(v[0], v[1]);
            }
            con.method(Method.POST);
            con.execute();
            str = con.response().body();
        } catch (SocketTimeoutException e) {
        } catch (IOException e2) {
            MyLog.log(e2);
        }
        return str;
    }

    /**
     * Instance POST that uses the shared cookies, this instance's redirect and body-size settings
     * and the optional CSRF header. postData items use the same "key=value" form as
     * sendPostRequest, but here every failure is caught and recorded in error_code. It returns the
     * body, or "" on failure.
     */
    public String postRequest(String url, String... postData) {
        String str = "";
        Connection con = org.jsoup.Jsoup.connect(url);
        try {
            con.userAgent(myUserAgent());
            con.followRedirects(this.followRedirects);
            con.ignoreHttpErrors(true);
            con.cookies(getCookies());
            con.timeout(getTimeout());

            con.header("Accept-Encoding","gzip,deflate,lzma,sdch");

            for (int i = 0; i < postData.length; i++) {
                String[] v = postData[i].split("=", 2);
                con.data(v[0], v[1]);
            }
            con.method(Connection.Method.POST);
            con.maxBodySize(maxBodySize);
            con.ignoreHttpErrors(true);

            if(isSetXCSRFTOKEN) {
                con.header("X-CSRF-TOKEN", getAjaxToken());
            }

            con.execute();
            Response response = con.response();

            this.mStatusCode = response.statusCode();
            // With redirects off, a 302 returns "" right away, before the reply's cookies are
            // saved.
            if(this.mStatusCode == 302 && !this.followRedirects) {
                return "";
            }

            updateCookies(response, url);
            str = response.body();
        } catch (SocketTimeoutException e) {
            this.error_code = ERROR_TIMEOUT;
        } catch (Exception e2) {
            this.error_code = ERROR_OTHER;
            MyLog.log(e2);
        }
        return str;
    }

    /**
     * Reads the ajax_token cookie saved by earlier replies and returns "" when there is none.
     */
    private String getAjaxToken() {
        String token  = CookiesUtils.getInstance().getCookie().get("ajax_token");

        if(token != null) {
            return token;
        }

        return "";
    }

    /**
     * Posts the site's login form in its Russian locale with redirects turned off, because the
     * site answers a good login with a 302. On a 302 it saves the session cookies, marks the app
     * authorised and fills login from the stored setting. Any other status or exception puts an
     * error text on the returned AuthData.
     */
    private TorampAuth.AuthData loadProfileForGetCookies(String userName, String userPass) {
        TorampAuth.AuthData data = new TorampAuth.AuthData();
        try {
            // Jsoup reads this array as key, value pairs: username, password, and an empty
            // btn_login field.
            Connection conn = org.jsoup.Jsoup.connect(host() + "/ru/login/")
                    .data(new String[]{"username", userName, "password", userPass, "btn_login", ""})
                    .userAgent(myUserAgent())
                    .cookie("language","ru_RU")
                    .method(Method.POST)
                    .followRedirects(false)
                    .timeout(getTimeout())
                    .ignoreContentType(true)
                    .ignoreHttpErrors(true)
                    .header("Accept-Encoding","gzip,deflate,lzma,sdch")
                    .header("content-type", "application/x-www-form-urlencoded");

            Response response = conn.execute();
            int statusCode = response.statusCode();
            MyLog.log("native auth statusCode: " + statusCode);
            if (statusCode == 302) {
                MyLog.log("native auth success");
                CookiesUtils.getInstance().saveCookie(response.cookies());
                MainActivity.setAutorized(true);
                data.login = Sets.getString("login", "");
                return data;
            }

            data.setError("Load profile error");

        } catch (SocketTimeoutException e) {
            Log.d("toramp", "ex" + e.getMessage());
            data.setError("SocketTimeoutException error");
        } catch (Exception e2) {
            Log.d("toramp", "ex" + e2.getMessage());
            data.setError("Unresolved error " + e2.getMessage());
        }

        return data;
    }

    /**
     * Logs in in two steps: the API call first checks the credentials and supplies the profile,
     * then the HTML login form is posted to get session cookies. A null or failed API result is
     * returned as is, without posting the form. The form gets the login returned by the API rather
     * than the userName typed in, and only a 302 counts as success.
     */
    public static TorampAuth.AuthData parseLogin(String userName, String userPass) {
        TorampAuth.AuthData data = new TorampAuth.AuthData();
        try {
            TorampApi api = new TorampApi();
            data = api.getProfileInfoForNative(userName, userPass);
            if(data == null || data.error != null){
                return data;
            }

            String login = data.login;

            Connection conn = org.jsoup.Jsoup.connect(host() + "/ru/login/")
                    .data(new String[]{"username", login, "password", userPass, "btn_login", ""})
                    .userAgent(myUserAgent())
                    .cookie("language","ru_RU")
                    .method(Method.POST)
                    .followRedirects(false)
                    .timeout(getTimeout())
                    .ignoreContentType(true)
                    .ignoreHttpErrors(true)
                    .header("Accept-Encoding","gzip,deflate,lzma,sdch")
                    .header("content-type", "application/x-www-form-urlencoded");

            Response response = conn.execute();
            int statusCode = response.statusCode();
            MyLog.log("native auth statusCode: " + statusCode);
            if (statusCode == 302) {
                MyLog.log("native auth success");
                CookiesUtils.getInstance().saveCookie(response.cookies());
                MainActivity.setAutorized(true);
                return data;
            }

            data.setError("Load profile error");

        } catch (SocketTimeoutException e) {
            Log.d("toramp", "ex" + e.getMessage());
            data.setError("SocketTimeoutException error");
        } catch (Exception e2) {
            Log.d("toramp", "ex" + e2.getMessage());
            data.setError("Unresolved error " + e2.getMessage());
        }

        MyLog.log("native auth error");
        return data;
    }

    /**
     * Asks for the list page with redirects off. A 302 whose Location holds an id query parameter
     * has that id stored as c_uid. It returns true for any 302 that carries a Location, even if
     * the id parameter is absent, and false otherwise or on any exception.
     */
    public boolean requestUserId() {
        Connection con = org.jsoup.Jsoup.connect(host() + "/my-lists.php")
                .userAgent(myUserAgent())
                .ignoreHttpErrors(true)
                .cookies(getCookies())
                .timeout(getTimeout())
                .method(Method.GET)
                .ignoreContentType(true)
                .followRedirects(false)
                .maxBodySize(maxBodySize)
                .header("Accept-Encoding","gzip,deflate,lzma,sdch");

        if(isSetXCSRFTOKEN) {
            con.header("X-CSRF-TOKEN", getAjaxToken());
        }

        try {
            Response response = con.execute();
            this.mStatusCode = response.statusCode();
            // the redirect target carries the user id as a query parameter
            if (this.mStatusCode == 302) {
                String uri = response.header("Location");
                if (uri != null) {
                    String user_id = Uri.parse(uri).getQueryParameter("id");
                    Sets.set("c_uid", user_id);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the user id and name by falling back through three sources: links in the .gnav menu,
     * then user.php links in .gnav or .reglog-link, then the redirect check in requestUserId. Ids
     * that are not numeric are thrown away. The login is stored whenever a name is found. Cookies
     * are saved and the e-mail is fetched only when both values are known. Every exception,
     * including the one from a null response, is swallowed.
     */
    private void loadUserAccountInfo() {
        try {
            Response response = getResponse(host());

            Document doc = response.parse();
            Elements menu = doc.select(".gnav a");
            String user_id = null;
            String user_name = null;
            // The first matching link wins for each value, and the loop stops as soon as both are
            // known.
            for (Element item : menu) {
                if (user_id == null && item.attr("href").contains("/my-lists.php?id=")) {
                    user_id = Uri.parse(item.attr("href")).getQueryParameter("id");
                    if (!Utils.isNumeric(user_id)) {
                        user_id = null;
                    }
                }

                if (user_name == null && item.attr("href").contains("/shows/watching/")) {
                    user_name = item.text();
                }
                if (user_name != null && user_id != null) {
                    break;
                }
            }

            // The fallback runs when either value is missing, and it sets the name from the
            // profile link's text even if a name was already found above.
            if (user_id == null || user_name == null) {
                Element link = null;
                Iterator<Element> it = doc.select(".gnav a").iterator();
                while (it.hasNext()) {
                    Element link2 = it.next();
                    if (link2.attr("href").contains("user.php?id=")) {
                        link = link2;
                        break;
                    }
                }
                if (link == null) {
                    it = doc.select(".reglog-link").iterator();
                    while (it.hasNext()) {
                        Element link2 = it.next();
                        if (link2.attr("href").contains("user.php?id=")) {
                            link = link2;
                            break;
                        }
                    }
                }
                if (link != null) {
                    user_name = link.text();
                    String link_id = Uri.parse(link.attr("href")).getQueryParameter("id");
                    if (Utils.isNumeric(link_id)) {
                        user_id = link_id;
                    }
                }
            }
            // requestUserId stores c_uid itself, so on success the id is read back from settings.
            if (user_id == null) {
                if (requestUserId()) {
                    user_id = Sets.getString("c_uid", null);
                }
            } else {
                Sets.set("c_uid", user_id);
            }
            if (user_name != null) {
                Sets.set("login", user_name);
            }
            if (!(user_name == null || user_id == null)) {
                Map<String, String> cookies = response.cookies();
                CookiesUtils.getInstance().saveCookie(cookies);
                loadUserMailById(user_id);
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Reads the e-mail from the profile edit page: first the value of an input with type and name
     * "email" (the last such input wins), then, if none exists, the italic text in the article
     * form. The address is stored only when it contains '@'. A missing page or failed parse is
     * only logged.
     */
    private void loadUserMailById(String user_id) {
        MyLog.log("fetch user mail");
        try {
            String user_mail = null;
            Document doc = getResponse(host() + "/edit-profile/email/").parse();
            for (Element p : doc.getElementsByAttributeValue("type", "email")) {
                if (p.hasAttr("name") && p.attr("name").equals("email")) {
                    user_mail = p.attr("value");
                }
            }
            if (user_mail == null) {
                Element mail = doc.select(".article form p.body i").first();
                if (mail == null) {
                    return;
                }
                user_mail = mail.text();
            }
            if (user_mail.contains("@")) {
                Sets.set("u_mail", user_mail);
            }
            MyLog.log("fetch user done");
        } catch (Exception e2) {
            MyLog.log("fetch user mail error");
        }
    }


    Map<String, String> getCookies() {
        return CookiesUtils.getInstance().getCookie();
    }

    /**
     * Fetches series.php with no body limit. A non-200 reply or any failure returns null. The page
     * is parsed into mDoc, so parseMySerialsAll can read the same page afterwards.
     */
    public ArrayList<Serial> parseMyNewSerials() {
        ArrayList<Serial> result = null;
        try {
            Connection con = org.jsoup.Jsoup.connect(host() + "/series.php");
            con.cookies(getCookies());
            con.userAgent(myUserAgent());
            con.timeout(getTimeout());
            con.ignoreHttpErrors(true);
            con.maxBodySize(0);
            con.header("Accept-Encoding","gzip,deflate,lzma,sdch");


            Connection.Response response = con.execute();

            this.mStatusCode = response.statusCode();
            if (this.mStatusCode != 200) {
                return result;
            }
            // Passing "" skips the host check, since the URL was built from host().
            updateCookies(response, "");

            try {
                this.mDoc = response.parse();
                System.gc();
                return parseMyNewSerialsProcess();
            } catch (OutOfMemoryError e) {
                Log.d("toramp", "RAM LIMIT!!!" + e.getMessage());
                this.error_code = ERROR_OUT_OF_MEMORY;
            } catch (Exception e2) {
                Log.d("toramp", "parse exception " + e2.getMessage());
                return result;
            }
        } catch (Exception e3) {
            Log.d("toramp", "parse myserials error:" + e3.getMessage());
        }
        return result;
    }

    /**
     * Builds one Serial per .watching_series_item, marked as in the user's list, with its
     * unwatched count and seasons. A missing expected node throws, and then the whole result is
     * null. An empty data-unwatched attribute counts as "0", so parseInt does not fail on it.
     */
    private ArrayList<Serial> parseMyNewSerialsProcess() {
        ArrayList<Serial> serials = null;
        try {
            Elements items = this.mDoc.select(".watching_series_item");
            ArrayList<Serial> r = new ArrayList(items.size());
            for (Element block : items) {
                Element node = block.select("a.imgWrapper").first();
                String href = node.attr("href");
                String poster = node.select("img").first().attr("src");
                String mTitle = block.select("a.title").first().text();
                Element tmp = block.select("div.title").first();
                String mOriginalTitle = tmp != null ? tmp.text() : "";
                String mUnwatchedCount = block.select("div.c_g2.fs_tiny").first().attr("data-unwatched").trim();
                if (mUnwatchedCount.isEmpty()) {
                    mUnwatchedCount = "0";
                }
                ArrayList<Season> unwatchedSeasons = getSeasonWithSeries(block.select(".seasons_container"));
                Serial v = new Serial(mTitle, mOriginalTitle, poster);
                v.setIdFromUrl(href);
                v.setUnwatchedCount(Integer.parseInt(mUnwatchedCount));
                v.setUnwatchedSeasons(unwatchedSeasons);
                v.setSerialInMyList(true);
                r.add(v);
            }

            // An empty list on a page that links to join.php means the session has expired.
            // error_code is set before the retry, so the nested parseMyNewSerials call cannot
            // retry again. The result is null when the retry cannot run or the login fails.
            if (r.isEmpty() && this.mDoc.html().contains("join.php")) {
                Log.d("toramp", "unautorized error");
                if (this.error_code == 0) {
                    this.error_code = ERROR_AUTH_REQUARE;
                    if (retryLogin()) {
                        serials = parseMyNewSerials();
                    }
                }
                return serials;
            }
            return r;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Needs both a stored login and a stored password; otherwise it returns false without a
     * request. Cookies are cleared first so the new session does not mix with the old one. It
     * returns true only when parseLogin reports success.
     */
    private boolean retryLogin() {
        String name = Sets.getString("login", "");
        String pass = Sets.getString("pass", "");
        if (!name.isEmpty() && !pass.isEmpty()) {
            CookiesUtils.clearCookies();
            TorampAuth.AuthData response = parseLogin(name, pass);

            if(response == null || !response.isSuccess()) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Walks every descendant of the first .seasons_container in document order. Each seasonhead
     * starts a Season, inserted at the front, so headings S1 then S2 on the page come out as [S2,
     * S1]. Each not_watched_eps_table that follows fills the season started most recently. The
     * divy-top test skips only that element itself; its children are still visited because the
     * list is flat. An empty container list, or a table before any heading, throws.
     */
    private static ArrayList<Season> getSeasonWithSeries(Elements items) {
        ArrayList<Season> r = new ArrayList(5);
        Iterator fromAll = items.first().getAllElements().iterator();
        Season season = null;
        while (fromAll.hasNext()) {
            Element item = (Element) fromAll.next();
            if (!item.hasClass("divy-top")) {
                if (item.hasClass("seasonhead")) {
                    String season_name = item.text();
                    season = new Season(season_name);
                    season.setid(item.attr("data-season-header"));
                    r.add(0, season);
                } else if (item.hasClass("not_watched_eps_table")) {
                    season.setSeries(getSeries(item.getElementsByTag("tr")));
                }
            }
        }
        return r;
    }

    /**
     * Parses each table row into a Serie. The first cell holds the episode number. The divs in the
     * second cell hold the name and, if there is a second div, the original name. The first time
     * element holds the date. Rows without a second cell or a time element throw, which aborts the
     * caller's parse.
     */
    private static ArrayList<Serie> getSeries(Elements series) {
        ArrayList<Serie> result = new ArrayList(series.size());
        for (Element item : series) {
            String serie_num = "";
            String serie_name = "";
            String serie_name_orig = "";
            String release_date = "";
            String serie_id = "";
            boolean watched = false;
            boolean released = false;
            Element node = null;
            String daysRemain = "";

            Elements tds = item.getElementsByTag("td");
            node = tds.first();

            //разбор номер серии
            serie_num = node.text();

            tds = tds.get(1).select("div");
            //разбор название серии
            node = tds.first();
            serie_name = node.text();
            if (tds.size() > 1) {
                //разбор оригинального назавания серии
                serie_name_orig = tds.get(1).text();
            }

            //разбор даты выхода серии
            release_date = item.select("time").first().text();
            if (release_date.isEmpty()) {
                // A blank date is replaced with the placeholder shown to the user.
                release_date = "дата не указана";
            }

            serie_id = item.attr("data-episode-id");
            //отметка  о просмотре серии
            if (item.select(".btn-cb").size() > 0) {
                node = item.select("button.btn-cb").first();
                if (node != null) {
                    watched = node.hasClass("checked-true");
                }
                released = true;
            }

            // A div.wt holds the site's own countdown text, which is kept only when it is not
            // empty.
            node = item.select("div.wt").first();
            if (node != null) {
                daysRemain = node.text();
            }
            Serie serie = new Serie(serie_name, serie_name_orig, serie_num, release_date, serie_id);
            serie.setReleased(released);
            if (watched) {
                serie.setWatched(true);
            }
            if (!daysRemain.isEmpty()) {
                serie.setAirDaysRemain(daysRemain);
            }
            result.add(serie);
        }
        return result;
    }

    /**
     * Returns 0 when the API creates the account and the cookie login then succeeds. It returns -2
     * on failure, with the message left in result: the API error, the login error, or "Error -100"
     * when the API returned null. It returns -1 on an exception. The gender is sent only after the
     * account exists.
     */
    public int registerUser(String name, String pass, String mail, String sex) {
        try {
            TorampApi apiConnection = new TorampApi();
            TorampAuth.AuthData response = apiConnection.createAccount(name, pass, mail);

            if(response !=null && response.isSuccess()){
                apiConnection.setGender(sex);
                TorampAuth.AuthData responseProfile = loadProfileForGetCookies(name, pass);
                if(responseProfile.isSuccess()){
                    return 0;
                }
                result = responseProfile.error;
            } else {
                result = response != null ? response.error : "Error -100";
            }

            return -2;
        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The anime type goes to the anime catalog and every other showType goes to the shows catalog;
     * the filter's fields are sent as query data. A non-200 reply or any failure returns null.
     * Only a successful page is kept in mDoc, for the genre, status and page-navigation parsers.
     */
    public ArrayList<Serial> parseCatalogSerials() {
        ArrayList<Serial> result = null;
        try {
            String type = "anime";
            if (!this.mFilter.showType.equals(type)) {
                type = "shows";
            }
            Connection.Response response = org.jsoup.Jsoup.connect(host() + "/ru/explore/" + type)
                    .userAgent(myUserAgent())
                    .method(Connection.Method.GET)
                    .data(this.mFilter.getFilterData())
                    .timeout(getTimeout())
                    .header("X-CSRF-TOKEN", getAjaxToken())
                    .cookies(getCookies())
                    .ignoreHttpErrors(true)
                    .execute();

            this.mStatusCode = response.statusCode();
            if (this.mStatusCode != 200) {
                return result;
            }

            Document doc = response.parse();
            result = parseSerialsCatalog(doc.select("ul.list_catalog").select("li"));
            this.mDoc = doc;
        } catch (SocketTimeoutException e) {
            Log.d("toramp", "timeout error catalog parse:" + e.getMessage());
            this.error_code = ERROR_TIMEOUT;
        } catch (Exception e2) {
            Log.d("toramp", "error catalog parse:" + e2.getMessage());
        }
        return result;
    }

    /**
     * Turns catalog li items into Serial objects. A missing title link, cover or premiere date
     * throws out of this method. Failures while reading running time, status or genre are caught
     * per item, so the item is still added with the values found so far and an empty genre.
     */
    private ArrayList<Serial> parseSerialsCatalog(Elements rows) {
        ArrayList<Serial> serials = new ArrayList(rows.size());
        Iterator it = rows.iterator();
        while (it.hasNext()) {
            String genre = "";
            String count_serials = "0";
            String status = "";
            Element block = (Element) it.next();
            Element titlenode = block.select("a.title").first();
            String href = titlenode.attr("href");
            Element cover = block.select("a.imgWrapper img").first();
            String mTitle = titlenode.text();
            String poster = cover.attr("src");
            String mOriginalTitle = block.select("span.original_title").text();
            String premiereDate = block.select(".first_line em").first().text();
            try {
                Element info_node = block.select(".running_time").first();
                if (info_node != null) {
                    Iterator it2 = info_node.childNodes().iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        // The first child node containing "× " gives the count, keeping only its
                        // digits: a text node "10 × " becomes "10". All digits in that node are
                        // joined together.
                        String node = it2.next().toString();
                        if (node.contains("× ")) {
                            count_serials = node.replaceAll("\\D+", "");
                            break;
                        }
                    }
                }
                // Status and genre are the second child node of their blocks, that is, the text
                // after the label element.
                status = block.select(".year_and_satus").first().childNodes().get(1).toString();
                genre = block.select(".generes").first().childNodes().get(1).toString().trim();
            } catch (Exception e) {
                e.printStackTrace();
                genre = "";
            }
            Serial serial = new Serial(mTitle, mOriginalTitle, poster);

            serial.setIdFromUrl(href);
            serial.setGenre(genre);
            serial.setReleaseDates(premiereDate);
            serial.setSeasonsCount(count_serials);
            serial.setStatus(status);
            serials.add(serial);
        }
        return serials;
    }

    /**
     * Searches by the q parameter and returns null for a non-200 reply or any failure. The page is
     * not kept in mDoc.
     */
    public ArrayList<Serial> parseSearch(String search) {
        try {
            Connection.Response response = org.jsoup.Jsoup.connect(host() + "/ru/search")
                    .userAgent(myUserAgent())
                    .data("q", search)
                    .method(Method.GET)
                    .header("X-CSRF-TOKEN", getAjaxToken())
                    .header("Content-Type", "text/html; charset=UTF-8")
                    .cookies(getCookies())
                    .ignoreHttpErrors(true)
                    .header("Accept-Encoding","gzip, deflate, lzma, sdch")
                    .header("Accept-Language","ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
                    .timeout(getTimeout())
                    .execute();
            this.mStatusCode = response.statusCode();
            if (this.mStatusCode != 200) {
                return null;
            }

            // The site's no-results phrase sets error_code to 2, but the method still goes on and
            // returns whatever list it parses.
            if (response.body().contains("Ничего не нашлось")) {
                this.error_code = 2;
            }

            ArrayList<Serial> serials = new ArrayList();
            // A page without a catalog list gives an empty list, not null.
            Element el = response.parse().select("ul.list_catalog").first();
            if (el != null) {
                serials = parseSerialsCatalog(el.getElementsByTag("li"));
            }
            return serials;
        } catch (Exception e) {
            Log.d("toramp", "search err");
        }
        return null;
    }

    /**
     * Reads the options of the first element named "genre" in mDoc, each as value attribute and
     * visible text, and puts an "all" entry with the genre label first. It returns null when mDoc
     * is null or has no such element.
     */
    public ArrayList<SimpleData> parseGenresFromResponse() {
        try {
            ArrayList<SimpleData> result = new ArrayList(28);
            Iterator it = this.mDoc.getElementsByAttributeValue("name", "genre").get(0).getElementsByTag("option").iterator();
            while (it.hasNext()) {
                Element node = (Element) it.next();
                String key = node.attr("value");
                String value = node.text();
                result.add(new SimpleData(key, value));
            }
            result.add(0, new SimpleData("all", "Жанр"));
            return result;
        } catch (Exception e) {
            Log.d("toramp", "" + e.getMessage());
            return null;
        }
    }

    /**
     * Same as the genre reader, for the element named "status", with its own label for the leading
     * "all" entry.
     */
    public ArrayList<SimpleData> parseStatusesFromResponse() {
        try {
            ArrayList<SimpleData> result = new ArrayList(28);
            Iterator it = this.mDoc.getElementsByAttributeValue("name", "status").get(0).getElementsByTag("option").iterator();
            while (it.hasNext()) {
                Element node = (Element) it.next();
                String key = node.attr("value");
                String value = node.text();
                result.add(new SimpleData(key, value));
            }
            result.add(0, new SimpleData("all", "Статус"));
            return result;
        } catch (Exception e) {
            Log.d("toramp", "" + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the current page from the span in the .page_turner list and the last page from the
     * text of its last li. For example, cur "3" and max "10" give cur_page 3, max_page 10, and
     * mFirst and mLast both false. Non-numeric text or a missing block returns null.
     */
    public PageNavigator parsePageNavigation() {
        try {
            Element item = this.mDoc.select(".page_turner ul").first();
            String cur = item.select("li span").first().text();
            String max = item.getElementsByTag("li").last().text();
            PageNavigator n = new PageNavigator();
            n.mFirst = cur.equals("1");
            n.mLast = cur.equals(max);
            n.mNext = n.mLast;
            n.mPrev = n.mFirst;
            n.cur_page = Integer.parseInt(cur);
            n.max_page = Integer.parseInt(max);
            return n;
        } catch (Exception e) {
            Log.d("toramp", e.getMessage() + " ");
        }
        return null;
    }

    public void setFilter(CatalogFilter filter) {
        this.mFilter = filter;
    }

    public void setReferer(String referer) {
    }

    /**
     * Reads only titles and ids from the sidebar of the page in mDoc; poster and original title
     * are left empty.
     */
    public ArrayList<Serial> parseMySerialsAll() {
        try {
            Elements items = this.mDoc.select(".watching_series_sidebar ul li");
            ArrayList<Serial> result = new ArrayList(items.size());
            Iterator it = items.iterator();
            while (it.hasNext()) {
                Element item = (Element) it.next();
                Element node = item.select("a.c_g2").first();
                String mTitle = node.text();
                Serial v = new Serial(mTitle, "", "");
                v.setIdFromUrl(node.attr("href"));
                result.add(v);
            }
            return result;
        } catch (Exception e) {
            Log.d("toramp", "parse all my serials error " + e.getMessage());
        }
        return null;
    }

    /**
     * Parses the saved copy of the old chart page with the table-layout parser and returns null
     * when no copy exists.
     */
    public ArrayList<Schedule> parseSheduleFromCache() {
        String body = FileUtils.getCachedPage("action_my-chart.html");
        if (body.isEmpty()) {
            return null;
        }
        this.mDoc = Jsoup.parse(body);
        return parseSheduleProcess();
    }

    /**
     * Only page "0" is fetched; any other value gives an empty list, not null.
     */
    public ArrayList<Schedule> parseSchedule(String num) {
        try {
            // upcoming-episodes/ holds the whole schedule: paging on past it finds nothing more
            if (!num.equals("0")) return new ArrayList<>();
            return parseScheduleNew();

        }catch (Exception e){
            return null;
        }
    }

    @Deprecated
    public ArrayList<Schedule> oldScheduleparser(String num) {
        ArrayList<Schedule> res = null;
        try {
            setUseXCSRFTOKEN();

            Response response = getResponse(host() + "/action_my-chart.php?num=" + num);
            this.mStatusCode = response.statusCode();
            if (this.mStatusCode != 200) {
                return null;
            }
            updateCookies(response, "");
            this.mDoc = response.parse();
            res = parseSheduleProcess();
            if (res != null && res.isEmpty() && this.mDoc.html().contains("join.php")) {
                Log.d("toramp", "unautorized error");
                if (this.error_code == 0) {
                    this.error_code = ERROR_AUTH_REQUARE;
                    if (retryLogin()) {
                        return parseSchedule(num);
                    }
                }
                return null;
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the upcoming-episodes page into Schedule objects and skips list items that have no
     * title link. An item with data-episode-id counts as released, with its watched flag taken
     * from its checkbox button. The countdown text comes from the page when it is there and is
     * otherwise worked out from the air date. Any failure, including a null response, returns
     * null.
     */
    private ArrayList<Schedule> parseScheduleNew(){
        setUseXCSRFTOKEN();

        try {
            long curentTime = System.currentTimeMillis();
            long dayAgo = Utils.getMillisForNextDay(-1);

            Response response = getResponse(host() + "/upcoming-episodes/");
            Document doc = response.parse();
            Elements items = doc.select(".waiting_for_list li");
            ArrayList<Schedule> result = new ArrayList(items.size());
            Iterator it = items.iterator();
            while (it.hasNext()) {
                Element item = (Element) it.next();
                Element node = item.select("a.title").first();
                if(node == null){
                    continue;
                }
                String href = node.attr("href");
                Schedule schedule = new Schedule();
                schedule.mSerialTitle = node.text();
                Element tmp = item.select("div.title").first();
                schedule.mOriginalTitle = tmp != null ? tmp.text() : "";
                schedule.setPoster(item.select(".imgWrapper img").first().attr("src"));

                schedule.setIdFromUrl(href);

                if(item.hasAttr("data-episode-id")){
                    schedule.setReleased();
                    schedule.mEpisodeId = item.attr("data-episode-id");
                    Element cb = item.select("button.btn-cb").first();
                    if(cb != null && cb.hasClass("checked-true")){
                        schedule.mEpisodeWatched = true;
                    }
                }

                Element ep_date_block = item.select(".ep_date").first();
                Element time = item.select("time").first();
                schedule.mAirDate = time.text();
                Element remainsNode = ep_date_block.select(".ep_date div").first();
                // The page's own countdown wins; the time below is worked out only when it is
                // absent.
                if(remainsNode != null){
                    schedule.mAirDateRemains = remainsNode.text();
                } else {
                    String date = time.attr("datetime");
                    long episodeDate = Utils.convertHumanDateToMillis(schedule.mAirDate);

                    // Dates between dayAgo and now are labelled as airing today. A date of 0 from
                    // the converter gets an empty label. Older dates get a day count. Future dates
                    // keep whatever Schedule set by default.
                    if(episodeDate < curentTime && episodeDate > dayAgo){
                        schedule.mAirDateRemains = "Выходит сегодня!";
                    }
                    else if(episodeDate == 0) {
                        schedule.mAirDateRemains = "";
                    }
                    else if(episodeDate < curentTime){
                        // Integer division truncates: an episode that aired 50 hours ago gives dif
                        // 2, and anything under 48 hours past that branch gives 1.
                        int dif = (int) ((curentTime - episodeDate) / DateUtils.DAY_IN_MILLIS);
                        if(dif == 1){
                            schedule.mAirDateRemains = "Вышла вчера";
                        } else {
                            schedule.mAirDateRemains = String.format("Вышла %s дн. назад", dif);
                        }
                    }
                }

                Element episodeBlock = item.select(".ep_info").first();
                Elements se_all = episodeBlock.select(".ep_se div");
                String ep_season = se_all.get(0).text();
                String ep_num = se_all.get(1).text();

                // Keeps only the digits of each part and pads the episode number: season text
                // holding 2 and episode text holding 5 give "2x05".
                schedule.mEpisodeNum = ep_season.replaceAll("\\D+", "") + "x" + addZero(ep_num.replaceAll("\\D+", ""));

                Elements episodeTitles = episodeBlock.select(".ep_titles div");
                // With two title divs, the first is the local title and the second the original.
                // With one div, it is stored as the original title only.
                if(episodeTitles.size() > 0){
                    if(episodeTitles.size() > 1) {
                        schedule.mEpisodeTitle = episodeTitles.get(0).text().trim();
                        schedule.mEpisodeOriginalTitle = episodeTitles.get(1).text().trim();
                    } else {
                        schedule.mEpisodeOriginalTitle = episodeTitles.get(0).text().trim();
                    }
                }

                result.add(schedule);
            }

            return result;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Parses the old chart layout, one .basic-my-chart table per episode. In the first row, the
     * cells hold the poster link, the titles and, if released, the watch-icon image. In the second
     * row, the cells hold season/episode, episode titles and the date. Any missing cell or child
     * throws, and then the whole result is null.
     */
    private ArrayList<Schedule> parseSheduleProcess() {
        Iterator it;
        try {
            Elements top_items = this.mDoc.select(".basic-my-chart");
            ArrayList<Schedule> r = new ArrayList(top_items.size());
            long curentTime = System.currentTimeMillis();
            long dayAgo = Utils.getMillisForNextDay(-1);
            it = top_items.iterator();
            while (it.hasNext()) {
                Element top_item = (Element) it.next();
                Elements items = top_item.getElementsByTag("tr");
                Elements texts = items.get(0).getElementsByTag("td");
                Schedule schedule = new Schedule();
                Element node = texts.get(0).getElementsByTag("a").get(0);
                schedule.setPoster(node.getElementsByTag("img").get(0).attr("src"));
                schedule.setIdFromUrl(node.attr("href"));
                schedule.mSerialTitle = texts.get(1).getElementsByTag("a").get(0).text();
                schedule.mOriginalTitle = texts.get(1).getElementsByTag("span").get(0).text();
                if (texts.get(2).children().size() > 0) {
                    schedule.setReleased();
                    node = texts.get(2).getElementsByTag("img").get(0);
                    // The image id with its first character dropped is the episode id.
                    schedule.mEpisodeId = node.attr("id").substring(1);
                    // indexOf > 0 means the name is found but not at the very start of src; the
                    // icon with eye-black in its path means watched.
                    if (node.attr("src").indexOf("eye-black") > 0) {
                        schedule.mEpisodeWatched = true;
                    } else {
                        schedule.mEpisodeWatched = false;
                    }
                }
                items = items.get(1).getElementsByTag("td");
                Element season = items.get(0).getElementsByTag("em").get(0);
                String ep_season = season.childNode(0).toString();
                // Season and episode are child nodes 0 and 2 of the em; node 1 sits between them.
                String ep_num = season.childNode(2).toString();
                schedule.mEpisodeNum = ep_season.replaceAll("\\D+", "") + "x" + addZero(ep_num.replaceAll("\\D+", ""));

                Element epTitleNode = items.get(1).getElementsByTag("em").get(0);
                // With more than two child nodes, nodes 0 and 2 are the local and original titles.
                // Otherwise only node 1 is read, as the original title.
                if (epTitleNode.childNodes().size() > 2) {
                    schedule.mEpisodeTitle = epTitleNode.childNode(0).toString().trim();
                    schedule.mEpisodeOriginalTitle = epTitleNode.childNode(2).toString().trim();
                } else {
                    schedule.mEpisodeOriginalTitle = epTitleNode.childNode(1).toString().trim();
                }
                Element date_node = items.get(2);
                schedule.mAirDate = date_node.childNode(0).toString().trim();
                if (date_node.children().size() > 0) {
                    schedule.mAirDateRemains = date_node.getElementsByTag("span").text();
                } else {
                    String episodeDateText = date_node.text().trim();
                    long episodeDate = Utils.convertHumanDateToMillis(episodeDateText);
                    if (episodeDate < curentTime && episodeDate > dayAgo) {
                        schedule.mAirDateRemains = "Выходит сегодня!";
                    } else if (episodeDate == 0) {
                        // When the converter gives 0, the whole cell text is shown as the
                        // countdown, but only if it differs from the date already stored.
                        if (!episodeDateText.equals(schedule.mAirDate)) {
                            schedule.mAirDateRemains = episodeDateText;
                        }
                    } else if (episodeDate < curentTime) {
                        int dif = (int) ((double) ((curentTime - episodeDate) / DateUtils.DAY_IN_MILLIS));
                        if (dif == 1) {
                            schedule.mAirDateRemains = "Вышла вчера";
                        } else {
                            schedule.mAirDateRemains = String.format("Вышла %s дн. назад", dif);
                        }
                    }
                }
                r.add(schedule);
            }
            return r;
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Pads one-character numbers: "5" becomes "05", "12" stays, "" becomes "0".
     */
    private String addZero(String number){
        if(number.length() > 1){
            return number;
        } else {
            return "0"+number;
        }
    }

    /**
     * Fetches one series page and builds a SerialInfo with poster, titles, details, description,
     * the user's status and note, ratings and the seasons with their episodes. Most lookups assume
     * the node exists, so a missing poster, title, details section, status button or rating-button
     * block makes the method return null. Only the note lookup has its own catch. Running out of
     * memory is reported silently through ACRA with the series address and also returns null.
     */
    public SerialInfo parseSingleSerial(String id) {
        Elements seriesTrs;
        try {
            setUseXCSRFTOKEN();

            Response response = getResponse(host() + "/schedule.php?id=" + id);
            SerialInfo serialInfo = null;

            this.mDoc = response.parse();
            Element blockHead = this.mDoc.select(".series_main_div").first();
            Element elPoster = blockHead.select(".series_poster").first();
            String poster = elPoster.getElementsByTag("img").first().attr("src");

            Element blockTitle = this.mDoc.select(".pagehead").first();
            // Taking only the first child node of h1 keeps any nested elements out of the title.
            String title = blockTitle.select("h1").first().childNode(0).toString();
            String originalTitle = blockTitle.select("div.fw_normal").isEmpty() ? "" : blockTitle.select("div.fw_normal").first().text();
            String description = "";
            String userNote = "";

            try {
                Element el = blockHead.select(".series_note").first();
                Element tmpEl = el.getElementsByAttribute("data-element").first();
                if (tmpEl != null) {
                    userNote = tmpEl.text();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }


            Element table = blockHead.select("section.series_details").first();

            String date = "0";
            String genre = "";
            String status = "";
            String mEpisodeLength = "0";
            String mAirChannel = "";
            // Each detail row is matched by the site's label text in its first span, and the value
            // is read from the second span. Rows with other labels are ignored, so absent fields
            // keep the defaults set above.
            for (Element el2 : table.getElementsByTag("li")) {
                Elements spans = el2.select("span");
                String paramName = spans.get(0).text();
                if (paramName.contains("Года")) {
                    date = spans.get(1).text();
                } else if (paramName.contains("Жанры")) {
                    genre = spans.get(1).text();
                } else if (paramName.contains("Продолжительность")) {
                    // Only the first child node is taken, which drops any nested markup after the
                    // number.
                    mEpisodeLength = spans.get(1).childNode(0).toString();
                } else if (paramName.contains("Статус")) {
                    status = spans.get(1).text();
                } else if (paramName.contains("Канал")) {
                    mAirChannel = spans.get(1).text();
                }
            }

            Element descrEl = blockHead.select(".series_summary .pre_normal_txt").first();
            if(descrEl != null) {
                description = descrEl.text();
            }

            String scheduleStatus = blockHead.select(".change_user_status_full button.selected").first().attr("data-my-status");

            Element rateBlock = blockHead.select(".rating_view .ta_center").first();
            String rateGlobal = "-";
            String rateVotesCount = "0";
            if (rateBlock != null) {
                // The vote count and global score are found by position among the divs of the
                // rating block, at index 3 and index 2.
                rateVotesCount = rateBlock.getElementsByTag("div").get(3).childNode(0).toString().trim();
                rateGlobal = rateBlock.getElementsByTag("div").get(2).text();

            }

            String details = "";

            Element tmpEl = blockHead.select(".series_additional_info").first();
            if(tmpEl != null) {
                details = tmpEl.select("div").html();
            }

            boolean allowUserRate = true;
            Element ratingButtons = blockHead.select(".btnRating").first();
            // A disabled rating block means the user cannot rate this series.
            if(ratingButtons.hasClass("disabled")){
                allowUserRate = false;
            }

            String rateMy = "-";
            Element userRateButton = ratingButtons.select("button.Active").first();
            if (userRateButton != null) {
                rateMy = userRateButton.attr("data-star");
            }

            Elements seasonsBlocks = blockHead.select("section.series_seasons");
            ArrayList<Season> seasonsList = new ArrayList<>(seasonsBlocks.size());

            for (Element seasonBlock : seasonsBlocks) {

                Element headBlock = seasonBlock.select("header").first();
                String sname = headBlock.select("h2").first().text();
                // The season id comes from data-season-number, and the total episode count from
                // the span whose title holds the site's episode-count phrase; it is "" when that
                // span is absent.
                String snum = seasonBlock.attr("data-season-number");
                Iterator it3 = headBlock.select(".txt span.c_g2").iterator();
                String totalEpisodes = "";
                while (true) {
                    if (!it3.hasNext()) {
                        break;
                    }
                    Element span = (Element) it3.next();
                    if (span.attr("title").contains("Количество серий в")) {
                        totalEpisodes = span.text();
                        break;
                    }
                }
                seriesTrs = seasonBlock.select(".series_eps_table tbody tr");

                ArrayList<Serie> serieLists = getSeries(seriesTrs);
                Season season = new Season(sname);
                season.setSeries(serieLists);
                season.mTotalEpisodes = totalEpisodes;
                season.setid(snum);
                seasonsList.add(season);

            }

            serialInfo = new SerialInfo();
            serialInfo.id = id;
            serialInfo.mTitle = title;
            serialInfo.mOriginalTitle = originalTitle;
            serialInfo.setPoster(poster);
            serialInfo.mDate = date;
            serialInfo.mGenre = genre;
            serialInfo.mDescrition = description;
            serialInfo.mStatus = status;
            serialInfo.mAirChannel = mAirChannel;
            serialInfo.mEpisodeLength = mEpisodeLength;
            serialInfo.mMyScheduleStatus = scheduleStatus;
            serialInfo.mSeasons = seasonsList;
            serialInfo.mAdditionalInfo = details;
            serialInfo.mRateMy = rateMy;
            serialInfo.mRateGlobal = rateGlobal;
            serialInfo.mRateVotesCount = rateVotesCount;
            serialInfo.mArticleUrl = "";
            serialInfo.mAllowRate = allowUserRate;
            serialInfo.mUserNote = userNote;
            return serialInfo;

        } catch (OutOfMemoryError e) {
            ACRA.getErrorReporter().putCustomData("serial", "toramp.com/schedule.php?id=" + id);
            ACRA.getErrorReporter().handleSilentException(e);
        } catch (Exception e) {
            Log.d("toramp", "loading serial info error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads the schedule settings page and returns JSON with offset, the value of the selected
     * option in the first select, and strictMode, whether the strict-mode input is checked. A page
     * that links to join.php marks the app unauthorised and clears cookies, and the exception
     * thrown afterwards makes the method return null, as any other failure does.
     */
    public JSONObject parseScheduleSettings(){
        try {

            Response response = getResponse(host() + "/upcoming-episodes/settings/");
            mDoc = response.parse();

            if(mDoc.html().contains("join.php")){
                MainActivity.setAutorized(false);
                CookiesUtils.clearCookies();
                throw new Exception("Auth error");
            }

            Element strictMode = mDoc.getElementsByAttributeValue("name", "strict-mode").first();
            Element selected = mDoc.select("select").first();

            boolean isStrictModeEnabled = strictMode.hasAttr("checked");
            String offset = selected.getElementsByAttribute("selected").first().attr("value");

            return new JSONObject()
                    .put("offset", offset)
                    .put("strictMode", isStrictModeEnabled);
        }catch (Exception e){
            return null;
        }
    }


    /**
     * Reads per-series delay settings: for each row, the link's href and text and the data-value
     * on the parent of the element with class select. The list is returned unless the table is
     * empty and the page links to join.php. In that case one re-login retry is made while
     * error_code is still 0, and null is returned if it cannot be made or fails.
     */
    public ArrayList<DelaySetting> parseDelaySettings() {
        try {
            setUseXCSRFTOKEN();

            Response response = getResponse(host() + "/not-watched/episodes/settings/");
            this.mDoc = response.parse();
            Elements trs = this.mDoc.select(".base_table tbody tr");

            if (!trs.isEmpty() || !this.mDoc.html().contains("join.php")) {
                ArrayList<DelaySetting> delays = new ArrayList<DelaySetting>(10);
                for (Element tr : trs) {
                    // Rows containing a sub_series field are skipped; the empty branch is what
                    // skips them.
                    if (tr.getElementsByAttributeValue("name", "sub_series").size() > 0) {
                    } else {
                        Element node = tr.getElementsByTag("a").first();
                        String href = node.attr("href");
                        String name = node.text();
                        String days = tr.getElementsByClass("select").first().parent().attr("data-value");
                        delays.add(new DelaySetting(href, name, days));
                    }
                }
                return delays;
            } else if (this.mDoc.html().contains("join.php") && this.error_code == 0) {
                this.error_code = ERROR_AUTH_REQUARE;
                if (retryLogin()) {
                    return parseDelaySettings();
                }
            }
        } catch (Exception e) {
            Log.d("toramp", "parseDelaySettings error " + e.toString());
        }
        return null;
    }

    /**
     * Builds the top 50 in page order, numbering positions from 1. It returns null after a
     * failure; a timeout is also recorded in error_code.
     */
    public ArrayList<Top50Serial> parseTop50() {
        ArrayList<Top50Serial> r = null;
        try {
            Response response = getResponse(host() + "/ru/top50/shows/");
            this.mDoc = response.parse();
            Elements rows = this.mDoc.select("ul.list_top50 li");
            r = new ArrayList(50);
            int current_position = 1;
            Iterator it = rows.iterator();

            while (it.hasNext()) {
                Element row = (Element) it.next();
                Element titleNode = row.select(".title").first();
                String mTorampHref = titleNode.attr("href");
                String title = titleNode.text();
                Element origTitleNode = row.select("span.orig_title").first();
                String origTitle = origTitleNode.text();
                String mYear = row.select(".year").first().text();
                String mScore = row.select(".score").text();
                // The "k" suffix becomes a capital Cyrillic letter, and the site's vote words are
                // stripped longest form first, because removing the shortest form first would
                // leave the endings of the longer ones behind.
                String mNumber_of_votes = row.select(".number_of_votes").first().text().replace("k", "К").replace("голосов", "").replace("голоса", "").replace("голос", "");
                Top50Serial nrank = new Top50Serial(title, origTitle, mYear, mScore, current_position, mNumber_of_votes);
                nrank.setIdFromUrl(mTorampHref);
                r.add(nrank);
                current_position++;
            }
            return r;
        } catch (SocketTimeoutException e) {
            this.error_code = ERROR_TIMEOUT;
            Log.d("toramp", "SocketTimeoutException error");
        } catch (Exception e2) {
            Log.d("toramp", "parseTop50 error");
        }
        return null;
    }

    /**
     * Needs the user id in c_uid. While it is "0" (unset), the account info is loaded and null is
     * returned, so the caller has to ask again. Rows give title, year, the user's score, status
     * and note, and the type is copied onto each item. A missing .body.italic element or a row
     * with fewer than six cells makes the method return null.
     */
    public ArrayList<MySerialItem> parseMyListSerials(String type) {
        String user_id = Sets.getString("c_uid", "0");
        if (user_id.equals("0")) {
            loadUserAccountInfo();
            return null;
        }

        String url = host() + "/my-lists.php?id=" + user_id + "&type=" + type;
        try {
            Response response = getResponse(url);
            this.mDoc = response.parse();
            Elements items = this.mDoc.select(".my-lists_main tbody tr");
            ArrayList<MySerialItem> serials = new ArrayList(items.size());
            Element have_serial = this.mDoc.select(".body.italic").first();
            // The site's "nothing added" message means the list is empty, and an empty list is
            // returned rather than null.
            if (have_serial.text().contains("не добавили")) {
                return serials;
            }
            for (Element item : items) {
                Elements tds = item.select("td");
                MySerialItem serial = new MySerialItem();
                String href = tds.get(1).select("a").first().attr("href");
                serial.mTitle = tds.get(1).select("a").first().text();
                serial.mYear = tds.get(2).text();
                String score = tds.get(3).text();
                // Only the first two characters of the score cell are kept, trimmed: "10 x" gives
                // "10" and "8 (" gives "8".
                if (score.length() > 2) {
                    score = score.substring(0, 2).trim();
                }
                serial.mUserRate = score;
                serial.mStatus = tds.get(4).text().trim();
                serial.setNote(tds.get(5).select("span").first().text());
                serial.setIdFromUrl(href);
                serial.setType(type);
                serials.add(serial);
            }
            return serials;

        } catch (Exception e) {
            Log.d("toramp", "parseMyListSerials error:" + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the list of news years from the year tabs, each keyed by the date query parameter of
     * its link. The selected year is put first, with its own text as both name and key. Its news
     * items are parsed from the same page already in mDoc.
     */
    public ArrayList<NewsYear> parseNews() {
        ArrayList<NewsYear> r = null;
        try {
            Response response = getResponse(host() + "/info.php");
            this.mDoc = response.parse();
            Elements items = this.mDoc.select("div.toptabs span a");
            r = new ArrayList(6);
            Iterator it = items.iterator();
            while (it.hasNext()) {
                Element item = (Element) it.next();
                String year_name = item.text();
                Uri uri = Uri.parse(item.attr("href"));
                r.add(new NewsYear(year_name, uri.getQueryParameter("date")));
            }
            Element curYear = this.mDoc.select("div.toptabs span.selected").first();
            r.add(0, new NewsYear(curYear.text(), curYear.text()));
            r.get(0).setDays(parseNewsYear(null));
            return r;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With null it parses mDoc as it stands. Otherwise it fetches the given date's news page and
     * replaces mDoc. Each .news_list becomes its date text paired with its HTML.
     */
    public ArrayList<SimpleData> parseNewsYear(String data_date) {
        ArrayList<SimpleData> r = null;
        try {
            if (data_date != null) {
                this.mDoc = getResponse(host() + "/info.php", "date", data_date).parse();
            }
            Elements items = this.mDoc.select(".news_list");
            r = new ArrayList(items.size());
            Iterator it = items.iterator();
            while (it.hasNext()) {
                Element item = (Element) it.next();
                Element dateNode = item.getElementsByClass("date").first();
                String date = dateNode.text();
                // Removing the date node from the tree keeps the date out of the HTML stored as
                // the body; this changes mDoc itself.
                dateNode.remove();
                r.add(new SimpleData(date, item.html()));
            }
            return r;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the rating with the CSRF header. It returns true only when mStatusCode is 200
     * afterwards; the response body is not checked.
     */
    public boolean rateSerial(String id, int rate) {
        setUseXCSRFTOKEN();
        postRequest(host() + "/script/user/show/rating.php", "id=" + id, "rating=" + rate);
        if (this.mStatusCode == 200) {
            return true;
        }
        return false;
    }

    public static int version() {
        return 5;
    }

    /**
     * Needs the stored login, which forms the activity URL; without one it returns null without a
     * request. Each item keeps its time text and the action's HTML. Link, title and data-show-info
     * are filled only when the action holds an anchor. Any parse failure returns null.
     */
    public ArrayList<ItemUserActivity> loadUserActivityList() {
        String login = Sets.getString("login", "");
        if(login.isEmpty()){
            return null;
        }

        String url = host() + "/"+login+"/activity/";
        ArrayList<ItemUserActivity> result = null;
        try {
            Response response = getResponse(url);
            mDoc = response.parse();
            Elements items = mDoc.select("ul.list_activity li");
            result = new ArrayList<ItemUserActivity>(items.size());

            for(Element item: items){
                Element titleNode = item.select(".action").first();
                Element titleNode_a = titleNode.select("a").first();
                String date = item.getElementsByTag("time").first().text();
                String title = titleNode.html();
                String titleUrl = "";
                String serialInfo = "";
                String serialTitle = "";
                if(titleNode_a != null){
                    titleUrl = titleNode_a.attr("href");
                    serialTitle = titleNode_a.text();
                    serialInfo = titleNode_a.attr("data-show-info");
                }

                result.add(new ItemUserActivity(date, title, titleUrl, serialInfo, serialTitle));
            }
            return result;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
