package com.brivitor.trmpclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivitor.trmpclient.R;

public class ActUtils {

    /** Activity, на которой основан контекст (в т.ч. обёрнутый), или null */
    public static Activity scanForActivity(Context context) {
        if (context instanceof Activity)
            return (Activity) context;
        if (context instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }

    /** Заголовок всплывающего меню: синий жирный текст */
    public static SpannableString createPopupTitleItem(Context context, String title) {
        SpannableString ss = new SpannableString(title);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.bluePopupTitleColor)), 0, ss.length(), 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
        return ss;
    }

    public static void setClickListenerBatch(View.OnClickListener listener, View... views) {
        for (View v : views)
            v.setOnClickListener(listener);
    }

    public static <T extends View> T getView(View parent, int id) {
        return parent.findViewById(id);
    }
}
