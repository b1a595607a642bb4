/*
 * Runs JobCheckNewSeries directly against the stub server and checks notification 543, the saved
 * last notification, settings and the rescheduled job 0x220. setUp resets the database and starts
 * the server for every test. Each test then shapes the server's data for "demo" and runs the job
 * until it reports finished. The notification is read back as one "title | text | big text"
 * string. The cases cover one new episode and the next check at the set hour, a second run after
 * unmarking an episode, the sound taken from settings, a delay, a wrong saved password and a load
 * error that plans a retry.
 */
package com.brivitor.trmpclient.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.net.Uri;

import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.Sets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class CheckScheduleTest {

    private Server server;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        TestHelper.resetDatabase();
        server = TestHelper.startServer();
        notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** Runs the job as JobScheduler does (the shadow's jobFinished takes no parameters) until it has finished. */
    private void runJob() {
        // A true result means the job keeps working asynchronously, so finishing is polled rather
        // than assumed.
        JobCheckNewSeries job = Robolectric.buildService(JobCheckNewSeries.class).create().get();
        assertTrue(job.onStartJob(null));
        TestHelper.waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    /** The posted notification as "title | text | big text", or null. */
    private String notification() {
        Notification n = shadowOf(notifications).getNotification(543);
        // With no notification posted, the helper returns null instead of reading extras.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    }

    /**
     * Reads the job id the boot broadcast schedules, showing the job has planned its next run.
     */
    private JobInfo nextJob() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(0x220);
    }

    @Test
    public void jobNotifiesTodaysEpisodeOnceAndPlansTheNextCheck() {
        TestHelper.signIn("demo", "demopass1");
        server.user("demo").watched.addAll(List.of(8201, 1202, 2301)); // all but today's 3x02 of "Офис на Луне"
        Calendar at = Calendar.getInstance();
        // The hour wraps past midnight, for example 23 + 2 gives 1.
        Sets.set("set_notify_h", (at.get(Calendar.HOUR_OF_DAY) + 2) % 24);
        Sets.set("set_notify_m", at.get(Calendar.MINUTE));
        runJob();

        String text = "Офис на Луне - Пятница";
        assertEquals("Новая серия! | " + text + " | " + text, notification());
        assertArrayEquals(new String[]{"Новая серия!", text, text}, DBHelper.getInstance().getLastNotification());
        // The expected latency is the time now plus two hours with seconds zeroed. At 10:15:40 the
        // check is due at 12:15:00, a latency of 1 h 59 min 20 s.
        at.add(Calendar.HOUR_OF_DAY, 2);
        at.set(Calendar.SECOND, 0);
        // A five-second tolerance covers the time the job took to run.
        assertTrue(Math.abs(nextJob().getMinLatencyMillis() - (at.getTimeInMillis() - System.currentTimeMillis())) < 5000);

        // Clearing first means the next assertion sees only what the second run posts.
        notifications.cancelAll();
        server.user("demo").watched.remove(2301); // 3x01 unmarked on the site: only it is new
        runJob();
        assertEquals("Новая серия! | Офис на Луне - Новый босс | Офис на Луне - Новый босс", notification());
    }

    /** The sound of the notification's channel: on SDK 26+ it is the one that plays. */
    private Uri sound() {
        // The sound is read from the channel the notification was posted on.
        return notifications.getNotificationChannel(shadowOf(notifications).getNotification(543).getChannelId()).getSound();
    }

    @Test
    public void notificationPlaysTheSoundOfTheSettings() {
        TestHelper.signIn("demo", "demopass1");
        server.user("demo").watched.addAll(List.of(8201, 1202, 2301));
        Sets.set("set_notify_sound_enable", false);
        runJob();
        // With sound disabled, the channel carries no sound.
        assertNull(sound());

        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        Sets.set("set_notify_sound_enable", true);
        Sets.set("set_notify_sound_file", picked.toString());
        // Unmarking an episode gives the second run something new to post, on a channel that now
        // carries the picked sound.
        server.user("demo").watched.remove(2301);
        runJob();
        assertEquals(picked, sound());
    }

    @Test
    public void delayHoldsAnEpisodeBack() {
        Sets.set("login", "demo"); // signed out: the job signs in with the saved login
        Sets.set("pass", "demopass1");
        server.user("demo").delays.put(2, 1); // "Офис на Луне": 3x01 aired yesterday, 3x02 today
        runJob();
        // With three shows, the title counts them and the text joins their names, each followed by
        // ". ". The big text puts one show and episode per line.
        assertEquals("3 новых серии! | Небесный клинок. Тёмный лес. Офис на Луне.  | Небесный клинок - Return of the Blade\n"
                + "Тёмный лес - Старая мельница\nОфис на Луне - Новый босс", notification());
    }

    @Test
    public void wrongSavedPasswordPostsTheAuthorisationNotification() {
        Sets.set("login", "demo");
        Sets.set("pass", "wrongpass");
        runJob();
        // Only the prefix is compared, so the big text is left unchecked.
        assertTrue(notification().startsWith("Ошибка авторизации | Неправильный логин или пароль"));
        // Even after an authorisation failure, a next check is still scheduled.
        assertTrue(nextJob() != null);
    }

    @Test
    public void loadErrorPlansARetryInFiveMinutes() {
        TestHelper.signIn("demo", "demopass1");
        server.stop();
        runJob();
        assertNull(notification());
        assertEquals(1, Sets.getInteger("repeats_count", 0));
        // Five minutes is 300000 ms, again allowed five seconds of drift.
        assertTrue(Math.abs(nextJob().getMinLatencyMillis() - 5 * 60 * 1000) < 5000);
    }
}
