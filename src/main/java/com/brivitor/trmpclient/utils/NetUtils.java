/*
 * Fetches a URL with one HTTP GET and returns the body decoded as UTF-8; an empty string stands
 * for every failure, so callers can't tell an error from an empty body.
 */
package com.brivitor.trmpclient.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetUtils {

    /** Простой GET: тело ответа, или пустая строка при ошибке */
    public static String getUrlSimple(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any final status other than 200 returns an empty string without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1)
                out.write(buffer, 0, len);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Bad URLs, timeouts after 15 s and read errors are logged here.
            MyLog.log(e);
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
