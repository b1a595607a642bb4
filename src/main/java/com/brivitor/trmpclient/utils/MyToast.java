package com.brivitor.trmpclient.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Короткие сообщения: show / fast / longt из главного потока, showOnUiThread из любого.
 */
public class MyToast {

    private final Context mContext;

    public MyToast(Context context) {
        mContext = context;
    }

    public void show(String text, boolean isLong) {
        Toast.makeText(mContext, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public void show(int resId, boolean isLong) {
        show(mContext.getString(resId), isLong);
    }

    public void fast(String text) {
        show(text, false);
    }

    public void fast(int resId) {
        show(resId, false);
    }

    public void longt(String text) {
        show(text, true);
    }

    public void longt(int resId) {
        show(resId, true);
    }

    public void showOnUiThread(final Object text, final boolean isLong) {
        new Handler(Looper.getMainLooper()).post(() -> show(String.valueOf(text), isLong));
    }

    public void showOnUiThread(int resId, boolean isLong) {
        showOnUiThread(mContext.getString(resId), isLong);
    }

    public static void showLong(Context context, String text) {
        new MyToast(context).longt(text);
    }

    public static void showLong(Context context, int resId) {
        new MyToast(context).longt(resId);
    }

    public static void showFast(Context context, String text) {
        new MyToast(context).fast(text);
    }
}
