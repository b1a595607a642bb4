/*
 * Sends system broadcasts and a service start to the app under Robolectric, then checks pending
 * jobs, notification 543 and saved settings. With notifications disabled, boot schedules nothing
 * and posts nothing. With them enabled, boot schedules job 0x220 and reposts the saved last
 * notification on a silent channel. A reposted notification's delete intent removes both it and
 * the saved copy. When the fifth try fails offline, the service stops itself, sets a reconnect
 * flag and resets its counter. One connectivity broadcast then starts it once. setUp resets the
 * database for each test.
 */
package com.brivitor.trmpclient.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.brivitor.trmpclient.ServiceSchedule;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.Sets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Title, text and big text in the order saveLastNotification takes them and
     * getLastNotification returns them.
     */
    private static final String[] LAST = {"Новая серия!", "Офис на Луне - Пятница", "Офис на Луне - Пятница"};
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Without the reset, a notification saved by another test could be reposted here.
        TestHelper.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery, so the main looper is idled to run the receivers
        // before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootRegistersTheCheckAndRepostsTheLastNotificationSilently() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        DBHelper.getInstance().saveLastNotification(LAST[0], LAST[1], LAST[2]);
        Sets.set("set_notify_enable", false);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Disabled notifications leave both the job list and the notification slot empty.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertNull(shadowOf(notifications).getNotification(543));

        Sets.set("set_notify_enable", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(jobs.getPendingJob(0x220) != null);
        Notification n = shadowOf(notifications).getNotification(543);
        assertEquals(LAST[0], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("new_series_silent", n.getChannelId());
        // A null sound is part of what makes the repost silent, together with the silent channel.
        assertNull(n.sound);
    }

    @Test
    public void dismissingTheNotificationClearsIt() throws Exception {
        DBHelper.getInstance().saveLastNotification(LAST[0], LAST[1], LAST[2]);
        // Calling fromStartup directly reposts the saved notification without a boot broadcast.
        ServiceSchedule.fromStartup(app);
        Notification n = shadowOf(notifications).getNotification(543);
        assertArrayEquals(LAST, DBHelper.getInstance().getLastNotification());

        // Sending the delete intent plays the user's swipe; the looper is idled so its receiver
        // runs.
        n.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(543));
        assertNull(DBHelper.getInstance().getLastNotification());
    }

    @Test
    public void serviceGivesUpOfflineAndStartsAgainWhenTheNetworkReturns() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        server.stop();
        Sets.set("repeats_count", 5); // the fifth failed attempt
        ServiceSchedule service = Robolectric.buildService(ServiceSchedule.class).create().startCommand(0, 1).get();
        TestHelper.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(Sets.getBoolean("shedule_on_connect", false));
        // The counter is read back as 0, not the default -1, so it was written, not just removed.
        assertEquals(0, Sets.getInteger("repeats_count", -1));

        // EXTRA_NO_CONNECTIVITY set to false marks the broadcast as a network becoming available.
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        broadcast(connected);
        // getNextStartedService also consumes the intent, so the check after the second broadcast
        // sees only a new start.
        assertEquals(ServiceSchedule.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(Sets.getBoolean("shedule_on_connect", true));
        broadcast(connected);
        // The flag was cleared by the first broadcast, so a second connection starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
