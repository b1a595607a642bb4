/*
 * Drives the delay-settings screen under Robolectric against a local test server, checking that a
 * delay set in the UI reaches both the server's per-user delay map and the local database cache.
 * Each test starts the server, signs in, and opens the activity through open(), which waits until
 * the list holds its header plus one row per show. Rows are then read through row and text by show
 * index. The tests cover the sign-in guard on the menu entry, recovery from an expired session
 * cookie, and the 0 to 7 day bounds enforced by the buttons and by the set-all dialog.
 */
package com.brivitor.trmpclient.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.utils.CookiesUtils;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.Sets;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class ActivityDelaySettingsTest {

    private ActivityDelaySettings open(Intent intent) {
        // The list is filled asynchronously, so the wait is needed: reading rows before the count
        // reaches four would make getChildAt return null.
        ActivityDelaySettings a = Robolectric.buildActivity(ActivityDelaySettings.class, intent).setup().get();
        ListView lv = a.findViewById(R.id.listDelayItems);
        TestHelper.waitFor(() -> lv.getChildCount() == 1 + 3);   // the header and the three shows demo watches
        return a;
    }

    /** The view of the row of this show (0: the first) in the list under its header. */
    private static View row(ActivityDelaySettings a, int show, int viewId) {
        // Child 0 of the list is the header, so show n sits at child n + 1; getChildAt indexes
        // only the children currently laid out.
        return ((ListView) a.findViewById(R.id.listDelayItems)).getChildAt(1 + show).findViewById(viewId);
    }

    private static String text(ActivityDelaySettings a, int show, int viewId) {
        return ((TextView) row(a, show, viewId)).getText().toString();
    }

    @Test
    public void changesADelayFromTheMenuAndSavesItToTheSiteAndTheCache() {
        Server server = TestHelper.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_menu);
        TestHelper.waitFor(() -> main.findViewById(R.id.itemSectionDelay) != null);
        main.findViewById(R.id.itemSectionDelay).performClick();
        // While signed out the menu entry only raises a toast and starts nothing, so the next
        // started activity after signing in is the delay screen itself.
        assertEquals("Требуется авторизация", ShadowToast.getTextOfLatestToast());

        TestHelper.signIn("demo", "demopass1");
        main.findViewById(R.id.itemSectionDelay).performClick();
        // The intent the menu click started is reused, so the screen opens exactly as the app
        // launches it.
        ActivityDelaySettings a = open(shadowOf(main).getNextStartedActivity());
        assertEquals("Тёмный лес", text(a, 0, R.id.tvSerialTitle));
        assertEquals("0 (без задержки)", text(a, 0, R.id.edtVal));
        row(a, 0, R.id.edtVal).performClick();
        // The initial value is shown as the zero entry, and choosing item 3 must yield 3 days, so
        // choice indices match day counts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        TestHelper.waitFor(() -> text(a, 0, R.id.edtVal).equals("3"));
        // The day label follows the number, so it changes together with the value.
        assertEquals("дня", text(a, 0, R.id.tvDayLabel));

        // Finishing the activity triggers the save, and the toast marks when it is done. After
        // that, the server maps show id 1 to 3 days, the database row keyed "1" holds 3, and a
        // fresh open reads 3 back.
        a.finish();
        TestHelper.waitForToast("Параметры задержки сохранены");
        assertEquals(Map.of(1, 3), server.user("demo").delays);
        assertEquals(3, DBHelper.getInstance().getDelaysList().get("1").getValueInt());
        assertEquals("3", text(open(new Intent()), 0, R.id.edtVal));
    }

    @Test
    public void signsInAgainWhenTheSessionHasExpired() {
        TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        CookiesUtils.clearCookies();
        Sets.set("cookie_auth", "expired");   // a session the site no longer knows: it answers as to a guest
        // Reaching the title proves the screen recovered: with the stale cookie the server answers
        // as to a guest, and the activity has to sign in again before it can list shows.
        assertEquals("Тёмный лес", text(open(new Intent()), 0, R.id.tvSerialTitle));
    }

    @Test
    public void keepsDelaysWithinZeroToSevenDays() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        ActivityDelaySettings a = open(new Intent());
        // Starting from 0, seven increments reach the cap of 7; the eighth is refused with the
        // maximum-limit toast, and the stored value stays 7.
        for (int i = 0; i < 8; i++)
            row(a, 0, R.id.btInc).performClick();
        assertEquals("Значение достигло максимального предела", ShadowToast.getTextOfLatestToast());
        assertEquals(7, a.mItems.get(0).getValueInt());
        // The second show's delay is already at the minimum, so one decrement is refused with the
        // minimum-limit toast.
        row(a, 1, R.id.btDec).performClick();
        assertEquals("Значение достигло минимального предела", ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(4);   // "Установить все на .."
        AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) all.findViewById(R.id.etInpiutDelay)).setText("9");
        all.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHelper.waitForToast("Максимально допустимая задержка: 7 дней");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("7", ((EditText) again.findViewById(R.id.etInpiutDelay)).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHelper.waitForToast("Установлена задержка на 7 дней");

        a.finish();
        // All three shows (ids 1, 2 and 8) must be saved as 7 days; the check polls because the
        // save runs in the background.
        TestHelper.waitFor(() -> server.user("demo").delays.equals(Map.of(1, 7, 2, 7, 8, 7)));
    }
}
