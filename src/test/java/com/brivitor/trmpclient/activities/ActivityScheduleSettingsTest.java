/*
 * Tests the schedule-settings screen, which loads a day offset and a strict-mode switch from the
 * test server and posts them back. open() waits until the save button is enabled, which is taken
 * as the sign that loading has finished, so fields are read only after that. The first test starts
 * the screen for a result, as the schedule toolbar does. It saves new values, checks the server's
 * user record and the returned RESULT_OK, then hands that result back to MainActivity so the
 * schedule reloads with the new settings. The second test shows that an unknown session leaves the
 * app signed out with its cookie gone.
 */
package com.brivitor.trmpclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.fragments.ScheduleFragment;
import com.brivitor.trmpclient.utils.CookiesUtils;
import com.brivitor.trmpclient.utils.Sets;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class ActivityScheduleSettingsTest {

    private ActivityScheduleSettings open(Intent intent) {
        ActivityScheduleSettings a = Robolectric.buildActivity(ActivityScheduleSettings.class, intent).setup().get();
        // The save button stays disabled until the settings have loaded, so it serves as the ready
        // signal.
        TestHelper.waitFor(() -> a.findViewById(R.id.btnSave).isEnabled());
        return a;
    }

    @Test
    public void savesTheSettingsToTheSiteAndTheScheduleReloads() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_schedule);
        TestHelper.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScheduleFragment);
        RecyclerView rv = main.findViewById(R.id.rvSchedules);
        // With the starting offset of 7 days the schedule adapter holds one extra item plus eight
        // entries.
        TestHelper.waitFor(() -> rv.getAdapter().getItemCount() == 1 + 8);
        Toolbar toolbar = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.toolbar_float);
        toolbar.getMenu().performIdentifierAction(R.id.action_shedule_settings, 0);
        // The intent is kept so its result can later be delivered back to MainActivity under the
        // same request.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();

        ActivityScheduleSettings a = open(started.intent);
        EditText offset = a.findViewById(R.id.edtOffset);
        SwitchCompat strict = a.findViewById(R.id.switchStrictMode);
        assertEquals("7", offset.getText().toString());
        assertFalse(strict.isChecked());
        offset.setText("0");
        strict.setChecked(true);
        a.findViewById(R.id.btnSave).performClick();
        // Saving finishes the activity only after the server replies, so the result code is read
        // after isFinishing turns true.
        TestHelper.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(0, server.user("demo").scheduleDays);
        assertTrue(server.user("demo").strictMode);

        // the schedule reloads: today's and the coming episodes, the nearest one of each show
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        // After RESULT_OK arrives, the schedule reloads with offset 0 and strict mode on and drops
        // from 1 + 8 items to 1 + 3.
        TestHelper.waitFor(() -> rv.getAdapter().getItemCount() == 1 + 3);

        // Reopening with a fresh intent shows that the values come back from the server, not from
        // the earlier screen.
        a = open(new Intent());
        assertEquals("0", ((EditText) a.findViewById(R.id.edtOffset)).getText().toString());
        assertTrue(((SwitchCompat) a.findViewById(R.id.switchStrictMode)).isChecked());
    }

    @Test
    public void anExpiredSessionSignsTheAppOut() {
        TestHelper.startServer();
        Sets.set("cookie_auth", "expired");   // a session the site no longer knows: it answers as to a guest
        // The app is marked as signed in so the screen attempts the load; the failed load must
        // then clear both the flag and the cookie.
        MainActivity.setAutorized(true);
        ActivityScheduleSettings a = Robolectric.buildActivity(ActivityScheduleSettings.class).setup().get();
        TextView status = a.findViewById(R.id.tvLoadStatus);
        TestHelper.waitFor(() -> status.getText().toString().equals("Не удалось загрузить настройки"));
        // The combined check fails if either the signed-in flag or the stored cookie survives.
        assertFalse(MainActivity.isAutorized() || CookiesUtils.getInstance().isCookieExists());
    }
}
