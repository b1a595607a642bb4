package com.brivitor.trmpclient;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Amazon {

    /** Страница приложения в Amazon Appstore */
    public static void openStore(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("amzn://apps/android?p=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + packageName)));
        }
    }
}
