/*
 * Robolectric tests of the settings screen. Each test builds MainActivity pointed at an address
 * where nothing answers and opens the settings through the menu section. Each action is a click by
 * view id, followed by checks of the value stored in Sets and of its effect: pending JobScheduler
 * jobs, notification flags, ImageCache, Parser's timeout field, started intents and dialogs. click
 * and press idle the main looper after each action, so posted work runs before the checks.
 */
package com.brivitor.trmpclient.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.utils.*;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MainActivity activity;

    @Before
    public void start() {
        TestHelper.pointAt("http://127.0.0.1:1"); // settings need no server
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void openSettings() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_menu);
        TestHelper.idleFor(200);
        click(R.id.itemSectionSettings);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestHelper.idleFor(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * TimePickerDialog extends android.app.AlertDialog, so this cast serves both it and the plain
     * alert dialogs.
     */
    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        TestHelper.idleFor(50);
    }

    private List<JobInfo> jobs() {
        return activity.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    /**
     * Posts a notification through Notificator, then reads the last entry of getAllNotifications,
     * which is that notification, and tests FLAG_ONGOING_EVENT.
     */
    private boolean ongoingNotification() {
        new Notificator(activity).setNotification("Новая серия!", "a", "a");
        List<Notification> all = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        return (all.get(all.size() - 1).flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    @Test
    public void eachSettingIsStoredAndTakesEffect() {
        assertEquals(1, jobs().size()); // MainActivity registers the check at start
        openSettings();
        click(R.id.checkNotifyEnable);
        assertFalse(Sets.getBoolean("set_notify_enable", true));
        // Turning notifications off cancels the pending check and disables the time button;
        // turning them on again registers exactly one job.
        assertTrue(jobs().isEmpty());
        assertFalse(activity.findViewById(R.id.btSetTime).isEnabled());
        click(R.id.checkNotifyEnable);
        assertEquals(1, jobs().size());

        // The target is two hours ahead at whole minutes, so the seconds of the current minute are
        // dropped: at 10:30:45 the pick is 12:30, 7155 s ahead, inside the accepted window of 7080
        // to 7201 s.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 2);
        int h = at.get(Calendar.HOUR_OF_DAY), m = at.get(Calendar.MINUTE);
        click(R.id.btSetTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(h, m);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // Hour and minute are stored as separate settings and compared here as minutes of the day.
        assertEquals(h * 60 + m, Sets.getInteger("set_notify_h", 12) * 60 + Sets.getInteger("set_notify_m", 0));
        assertEquals(String.format("%02d:%02d", h, m), text(R.id.btSetTime));
        long latency = jobs().get(0).getMinLatencyMillis(); // the next check is at the new time, two hours on
        assertTrue(jobs().size() == 1 && latency > 7080_000 && latency <= 7201_000);

        assertTrue(ongoingNotification());
        // Notifications are ongoing by default; the swipe option clears the flag on the next one
        // posted.
        click(R.id.checkSwipeNotify);
        assertFalse(ongoingNotification());
        click(R.id.checkNotifySound);
        assertFalse(Sets.getBoolean("set_notify_sound_enable", true));
        assertFalse(activity.findViewById(R.id.tvSelectSound).isEnabled());

        click(R.id.checkDownloadImages);
        // Turning image downloads off makes ImageCache report that images can't be shown and
        // disables the wifi-only option; the next two clicks turn downloads back on and set
        // wifi-only.
        assertFalse(new ImageCache(activity).isCanShowImages());
        assertFalse(activity.findViewById(R.id.checkDownloadImagesOnlyWifi).isEnabled());
        click(R.id.checkDownloadImages);
        click(R.id.checkDownloadImagesOnlyWifi);
        assertTrue(Sets.getBoolean("set_get_images", false) && Sets.getBoolean("set_images_by_wifi", false));
        click(R.id.checkTrackerAllow);
        assertFalse(Sets.getBoolean("set_analytics_enabled", true));

        click(R.id.btHideAd);
        // The hide-ad button adds a fragment tagged "support".
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("support"));
    }

    /**
     * Reads the private static Parser.timeout by reflection; the stored seconds, Parser's
     * milliseconds and the label must agree, for example 3, 3000 and "3".
     */
    private void assertTimeout(int seconds) throws Exception {
        Field used = Parser.class.getDeclaredField("timeout");
        used.setAccessible(true);
        assertEquals(seconds * 1000, used.getInt(null));
        assertEquals(seconds, Sets.getInteger("set_conn_timeout", 0));
        assertEquals("" + seconds, text(R.id.tvTimeout));
    }

    @Test
    public void timeoutStaysWithinItsBounds() throws Exception {
        // Worked through: from 4, the first decrement gives 3 and the second is refused with the
        // minimum toast, so 3 is the lower bound; from 998, 999 is reached and the next increment
        // is refused.
        Sets.set("set_conn_timeout", 4);
        openSettings();
        click(R.id.btDecTimeout);
        click(R.id.btDecTimeout);
        assertEquals("Значение достигло минимального порога", ShadowToast.getTextOfLatestToast());
        assertTimeout(3);

        activity.onBackPressed();
        Sets.set("set_conn_timeout", 998);
        openSettings();
        click(R.id.btIncTimeout);
        click(R.id.btIncTimeout);
        assertEquals("Значение достигло максимального порога", ShadowToast.getTextOfLatestToast());
        assertTimeout(999);

        click(R.id.tvTimeout); // its menu: "По умолчанию"
        ((ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        assertTimeout(30);
    }

    @Test
    public void leavingWhileATimeoutButtonIsHeld() {
        openSettings();
        int timeout = Sets.getInteger("set_conn_timeout", 30);
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN with no ACTION_UP leaves the increment button held.
        activity.findViewById(R.id.btIncTimeout).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.onBackPressed();               // the held button repeats after a second, with the screen gone
        TestHelper.idleFor(1500);               // a crash would end the run here: the crash reporter exits the app
        // The setting must be unchanged, so no repeated increment was applied after the screen was
        // left.
        assertEquals(timeout, Sets.getInteger("set_conn_timeout", 30));
    }

    @Test
    public void soundIsTheRingtonePickersChoice() {
        openSettings();
        click(R.id.tvSelectSound);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.getAction());
        // The label below shows the URI's last path segment, 7.
        Uri chosen = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
        assertEquals(chosen.toString(), Sets.getString("set_notify_sound_file", null));
        assertEquals("Звук: 7", text(R.id.tvSelectSound));

        click(R.id.tvSelectSound); // "Без звука"
        // A result intent without a picked URI turns the sound off and unchecks its box.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertFalse(Sets.getBoolean("set_notify_sound_enable", true));
        assertFalse(((Checkable) activity.findViewById(R.id.checkNotifySound)).isChecked());
    }

    @Test
    public void privacyCredentialsAndSystemNotificationSettings() {
        openSettings();
        Checkable privacy = activity.findViewById(R.id.switchEnableGDPRPrivacyIntro);
        click(R.id.switchEnableGDPRPrivacyIntro);
        // Accepting stores gdpr_accepted and checks the switch; the second tap with the negative
        // button clears both and opens a dialog with the disagree text.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Sets.getBoolean("gdpr_accepted", false) && privacy.isChecked());
        click(R.id.switchEnableGDPRPrivacyIntro);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Sets.getBoolean("gdpr_accepted", true) || privacy.isChecked());
        assertEquals(activity.getString(R.string.gdpr_disagree_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(R.id.btnClearAutoCredentials);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Очистить данные автозаполнения формы входа в приложении?", shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE); // Smart Lock answers "not available" here: nothing to delete

        click(R.id.btnOpenSystemNotification);
        Intent system = shadowOf(activity).getNextStartedActivity();
        // The system settings screen must be opened for this app's package through
        // EXTRA_APP_PACKAGE.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(activity.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
