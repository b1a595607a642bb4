/*
 * Keeps the site's session cookies in a static in-memory map and mirrors three of them ("auth",
 * "ajax_token", "kvotheWebSession") into Sets under a "cookie_" prefix. getCookie fills the map
 * from Sets on first use, saveCookie merges server cookies in and persists the tracked ones, and
 * clearCookies wipes both and forces a reload.
 */
package com.brivitor.trmpclient.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class CookiesUtils {

	private static CookiesUtils instance = new CookiesUtils();
	/**
	 * Set by the first getCookie call; clearCookies resets it so the next call rebuilds the map
	 * from Sets.
	 */
	private boolean loaded;
	private static Map<String, String> mCookies = new HashMap<>(0);

	public static CookiesUtils getInstance(){
		return instance;
	}

	public Map<String, String> getCookie() {
		if (!loaded) {
			loaded = true;
			mCookies = loadCookies();
		}
		return mCookies;
	}

	public boolean isCookieExists() {
		return getCookie().containsKey("auth");
	}

	private Map<String, String> loadCookies() {

		Map<String, String> map = new HashMap<String,
				String>();

		// "language" comes from code rather than Sets, so it is present even after clearCookies.
		map.put("language", "ru_RU");

		if (Sets.has("cookie_auth"))
			map.put("auth", Sets.getString("cookie_auth", ""));
		if(Sets.has("cookie_ajax_token"))
			map.put("ajax_token", Sets.getString("cookie_ajax_token", ""));
		if(Sets.has("cookie_kvotheWebSession"))
			map.put("kvotheWebSession", Sets.getString("cookie_kvotheWebSession", ""));
		return map;
	}

	public void saveCookie(Map<String, String> cookies) {
		Iterator<Entry<String, String>> entries = cookies.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			String key = entry.getKey();
			String value = entry.getValue();
            /*
			 * Сайт пометил куку авторизации как удалённую — убираем сохранённую
			 */
			if (key.equals("auth") && value.equals("deleted")) {
				Sets.removeSetting("cookie_auth");
				mCookies.remove("auth");
			}
			else if (key.equals("auth") || key.equals("ajax_token") || key.equals("kvotheWebSession"))
				Sets.set("cookie_" + key, value);
		}

		mCookies.putAll(cookies);
		// putAll copied "auth"="deleted" back into the map, so it is dropped again here.
		if ("deleted".equals(mCookies.get("auth")))
			mCookies.remove("auth");
	}

	public static void clearCookies() {
		mCookies.clear();
		getInstance().loaded = false;
		Sets.removeSetting("cookie_auth");
		Sets.removeSetting("cookie_ajax_token");
		Sets.removeSetting("cookie_kvotheWebSession");
	}
}
