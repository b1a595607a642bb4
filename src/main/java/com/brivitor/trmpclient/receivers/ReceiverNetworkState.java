/*
 * Reacts to connectivity broadcasts that carry extras. When the active network is connected and
 * the "shedule_on_connect" flag in Sets is set, it clears the flag and starts ServiceSchedule, so
 * a deferred schedule check runs once the device is online again.
 */
package com.brivitor.trmpclient.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.brivitor.trmpclient.ServiceSchedule;
import com.brivitor.trmpclient.utils.Sets;

public class ReceiverNetworkState extends BroadcastReceiver {

    public ReceiverNetworkState() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras != null)
        {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm == null)
                return;

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network means there is no connection, so it counts as disconnected
            // rather than throwing.
            final boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            Log.d("toramp", "network changed. IsConnected: "+ isConnected);

            if(isConnected)
            {
                Sets.getInstance().init(context);
                // The flag is cleared before the service starts, so later connectivity changes do
                // not start it again until the flag is set anew.
                if(Sets.getBoolean("shedule_on_connect", false))
                {
                    //reset
                    Sets.set("shedule_on_connect", false);

                    //start scedule service
                    context.startService(new Intent(context, ServiceSchedule.class));
                }
            }
        }
    }
}
