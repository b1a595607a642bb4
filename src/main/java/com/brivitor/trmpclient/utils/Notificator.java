/*
 * Posts the new-episodes notification under one fixed id, so each call replaces the previous one.
 * setNotification reads the sound settings, derives a channel id from them, creates that channel
 * on API 26+ and builds the notification on it. The public silent flag must be set before
 * setNotification, because it changes the sound, the channel id and the channel's name and
 * importance.
 */
package com.brivitor.trmpclient.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.receivers.ReceiverDismissNotification;

/**
 * Уведомление о новых сериях (id 543). Нажатие открывает MainActivity,
 * смахивание (ReceiverDismissNotification) удаляет сохранённое уведомление.
 */
public class Notificator {

    public static final int NOTIFICATION_ID = 543;
    private static final String CHANNEL_ID = "new_series";
    private static final String CHANNEL_SILENT_ID = "new_series_silent";

    /** без звука: повтор уведомления после перезагрузки, ошибки */
    public boolean silent = false;
    private final Context mContext;

    public Notificator(Context context) {
        mContext = context;
    }

    public void setNotification(String title, String text, String longText) {
        // SDK 26+: the channel's sound plays, and it can't change: each choice of sound has its own channel
        String file = Sets.getString("set_notify_sound_file", null);
        // The sound is null when silent or when set_notify_sound_enable is false; otherwise it is
        // the saved file's URI, or the system default notification sound if no file is saved.
        Uri sound = silent || !Sets.getBoolean("set_notify_sound_enable", true) ? null
                : file != null ? Uri.parse(file) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Example: silent gives new_series_silent, no sound gives new_series_mute, a custom file
        // gives new_series_ plus the hash of its path, and the default sound gives new_series.
        String channel = silent ? CHANNEL_SILENT_ID : sound == null ? CHANNEL_ID + "_mute"
                : file != null ? CHANNEL_ID + "_" + file.hashCode() : CHANNEL_ID;
        // The channel must exist before notify, or API 26+ drops the notification.
        createChannel(channel, sound);

        Intent open = new Intent(mContext, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(mContext, ReceiverDismissNotification.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // Without set_notify_swipe (default false) the notification is ongoing and can't be swiped
        // away; a tap opens the app and removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channel)
                .setSmallIcon(R.drawable.notification_toramp_small_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(longText))
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setAutoCancel(true)
                // set_notify_swipe: уведомление можно смахнуть
                .setOngoing(!Sets.getBoolean("set_notify_swipe", false));

        // The builder's sound only takes effect before API 26.
        if (sound != null)
            builder.setSound(sound);

        NotificationManagerCompat.from(mContext).notify(NOTIFICATION_ID, builder.build());
    }

    private void createChannel(String id, Uri sound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        // A silent channel has its own name and low importance, which plays no sound.
        NotificationChannel ch = new NotificationChannel(id, silent ? "Новые серии (без звука)" : "Новые серии",
                silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);
        ch.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        mContext.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }
}
