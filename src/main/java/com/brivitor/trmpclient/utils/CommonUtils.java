package com.brivitor.trmpclient.utils;

import android.content.Context;

import com.brivitor.trmpclient.objects.DelaySetting;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonUtils {

    /**
     * Загружает с сайта задержки уведомлений по сериалам, сохраняет их в БД
     * и возвращает как id сериала - задержка. null, если загрузить не удалось.
     */
    public static HashMap<String, DelaySetting> getDownloadedDelaysMap(Context context) {
        ArrayList<DelaySetting> delays = new Parser().parseDelaySettings();
        if (delays == null)
            return null;

        DBHelper.getInstance().cacheDelaySettings(delays);

        HashMap<String, DelaySetting> map = new HashMap<>(delays.size());
        for (DelaySetting delay : delays)
            map.put(delay.id, delay);
        return map;
    }
}
