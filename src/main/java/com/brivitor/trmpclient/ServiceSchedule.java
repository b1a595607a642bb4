/*
 * Schedules a daily wake-up alarm that starts this service at a stored hour and minute. Each start
 * runs a CheckSchedule job on a new background thread and stops the service when the job finishes.
 * A failed load waits five minutes and retries, counting attempts in a stored setting. When the
 * count runs out, the service resets it, sets the shedule_on_connect flag and stops. Static
 * helpers cancel the alarm, check whether a service class is running, repost the last stored
 * notification silently, and clear stored notification data together with the shown notification.
 */
package com.brivitor.trmpclient;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.brivitor.trmpclient.tasks.CheckSchedule;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.MyLog;
import com.brivitor.trmpclient.utils.Notificator;
import com.brivitor.trmpclient.utils.Sets;
import com.brivitor.trmpclient.utils.Utils;

import java.util.Calendar;

public class ServiceSchedule extends Service {
	Context mContext;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Finds the next time matching set_notify_h:set_notify_m:00 (default 12:00): today if still
	 * ahead, otherwise tomorrow. At 14:30 with the defaults, the first alarm falls tomorrow at
	 * 12:00 and then repeats every day.
	 */
	public static void registerServiceStart(Context ctx) {
        Log.d("toramp", "register notify service");
		Intent serviceIntent = new Intent(ctx, ServiceSchedule.class);
		PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, serviceIntent, 0);
		AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);

		Calendar cal = Calendar.getInstance();
		
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, Sets.getInteger("set_notify_h", 12));
		cal.set(Calendar.MINUTE, Sets.getInteger("set_notify_m", 0));
		cal.set(Calendar.SECOND, 0);

		// Without moving a past time to the next day, the repeating alarm would fire at once
		// instead of at the next matching time.
		if (cal.getTimeInMillis() < System.currentTimeMillis()) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		// Calendar.MONTH is zero-based, so the logged month is one less than the calendar month.
		MyLog.log(String.format("%s %s %s %s %s %s",cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));

        Log.d("toramp", "cal millis: " + cal.getTimeInMillis());

		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        MyLog.log("service registered");
	}
	
	/**
	 * Compares the fully qualified class name with each running service and returns false if none
	 * match.
	 */
	public static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static void unregisterService(Context ctx){
		Intent serviceIntent = new Intent(ctx, ServiceSchedule.class);
		// Uses the same intent and request code as registerServiceStart so the PendingIntent
		// matches the registered alarm and cancel can remove it.
		PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, serviceIntent, 0);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		
		am.cancel(pendingIntent);
		Log.d("toramp", "service unregistered");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("toramp", "service onStartCommand");
		mContext = this.getBaseContext();
		if(intent!=null){
			intent.hasExtra("test");
		}

		runThread();

		// START_STICKY lets the system recreate the service after it is killed, possibly with a
		// null intent, which is why the intent is null-checked.
		return START_STICKY;
	}

	/**
	 * onJobFinished ends the service, and onLoadFail continues in repeatLoading on the thread that
	 * reported the failure.
	 */
	private void runThread(){
		new Thread(){
			@Override
			public void run() {
				new CheckSchedule(getApplicationContext()){
					@Override
					public void onJobFinished() {
						stopSelf();
					}

					@Override
					public void onLoadFail() {
						repeatLoading();
					}
				}.startChecking();

			}
		}.start();
	}

	/**
	 * The counter is kept in Sets, so it survives restarts of the service. Failures that read 0
	 * through 4 each sleep and retry. The failure that reads 5 resets the counter and stops, so
	 * the first attempt plus five retries run before giving up.
	 */
	private void repeatLoading(){
		int repeatsCount = Sets.getInteger("repeats_count", 0);
		if(repeatsCount==5) {
			Sets.set("repeats_count", 0);
			Sets.set("shedule_on_connect", true);
			Log.d("toramp", "exit from service after 5 fail getSeries");
			stopSelf();
			return;
		}

		// каждые 5 минут пробуем перезайти
		Utils.sleep(5 * 60 * 1000);

		Sets.set("repeats_count", repeatsCount+1);

		// Starts a fresh thread for the next attempt, and the current thread ends once this method
		// returns.
		runThread();

	}



	@Override
	public void onDestroy() {
		Log.d("toramp", "service destroyed");
		super.onDestroy();
	}

	/**
	 * The stored entry is read as title, text and url. A null result means nothing is stored and
	 * nothing is shown.
	 */
	public static void fromStartup(Context ctx) {
		String[] lastNotification = DBHelper.getInstance().getLastNotification();
		if(lastNotification != null){
			String title = lastNotification[0], text = lastNotification[1], url = lastNotification[2];

			Notificator n = new Notificator(ctx);
			n.silent = true;
			n.setNotification(title, text, url);
		}
	}

	/**
	 * Clears the stored data first, then cancels the shown notification by its fixed ID.
	 */
	public static void clearNotifyData(Context ctx) {
		DBHelper.getInstance().clearNotificationData();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
	    notificationManager.cancel(Notificator.NOTIFICATION_ID);
	}


}
