/*
 * When notifications are enabled in settings, registers the periodic new-series check and then
 * calls ServiceSchedule.fromStartup; when they are disabled, nothing is scheduled.
 */
package com.brivitor.trmpclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivitor.trmpclient.ServiceSchedule;
import com.brivitor.trmpclient.tasks.CheckSchedule;
import com.brivitor.trmpclient.utils.Sets;

public class ReceiverStartupSystem extends BroadcastReceiver {

    public ReceiverStartupSystem() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Sets.getInstance().init(context);
        // "set_notify_enable" defaults to true, so a missing setting still schedules checks.
        if(!Sets.getBoolean("set_notify_enable", true))
            return;

        CheckSchedule.registerCheckJob(context);
        ServiceSchedule.fromStartup(context);
    }
}
