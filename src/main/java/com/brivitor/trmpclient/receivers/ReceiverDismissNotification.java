/*
 * On every broadcast it receives, asks ServiceSchedule to clear its stored notification data,
 * ignoring the intent's contents.
 */
package com.brivitor.trmpclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivitor.trmpclient.ServiceSchedule;

public class ReceiverDismissNotification extends BroadcastReceiver {

    public ReceiverDismissNotification() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceSchedule.clearNotifyData(context);
    }
}
