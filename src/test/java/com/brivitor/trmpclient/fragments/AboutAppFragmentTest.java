/*
 * Exercises the about and support dialogs opened from the app menu: version display, the site
 * link, the feedback form, the rate action, and sharing of the app and of a show. setUp starts the
 * test server, builds MainActivity and switches to the menu, so that openDialog can click an entry
 * and fetch the resulting DialogFragment by its tag; tearDown stops the server after every test.
 * Actions that would leave the app are checked through the intents the activity starts, never by
 * following them.
 */
package com.brivitor.trmpclient.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.brivitor.trmpclient.DialogHelper;
import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.activities.SerialSingleActivity;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Sets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Server;

/** About, feedback, support the project, and sharing the app (VK stand-in: never authorised). */
@RunWith(RobolectricTestRunner.class)
public class AboutAppFragmentTest {

    private Server server;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = TestHelper.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after the click lets the menu fragment inflate, so its entry views exist for
        // openDialog.
        activity.findViewById(R.id.bn_section_menu).performClick();
        TestHelper.idleFor(200);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View openDialog(int menuEntry, String tag) {
        activity.findViewById(menuEntry).performClick();
        TestHelper.idleFor(200);
        // The tag must match the one the dialog was shown with, otherwise the lookup returns null
        // and the cast still passes but getView fails.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f.getView();
    }

    @Test
    public void aboutShowsThePackageVersionAndOpensTheSite() throws Exception {
        View about = openDialog(R.id.itemSectionAbout, "about");
        // The expected version comes from the installed package, so the check follows whatever the
        // build declares.
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertTrue(((TextView) about.findViewById(R.id.tvVerison)).getText().toString().contains(version));

        ((Toolbar) about.findViewById(R.id.toolbar_float)).getMenu().performIdentifierAction(R.id.action_toramp, 0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The site action opens the parser's host address with ACTION_VIEW.
        assertEquals(Parser.host(), browser.getDataString());
    }

    @Test
    public void feedbackRefusesAnEmptyTextAndSendsTheTextToTheFeedbackAddress() {
        openDialog(R.id.itemSectionAbout, "about").findViewById(R.id.btnFeedback).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerMailTheme)).setSelection(1);
        // A topic is chosen but the message is left empty, so sending is refused with the
        // empty-message toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHelper.idleFor(100);
        assertEquals("Ошибка. Пустое сообщение", ShadowToast.getTextOfLatestToast());

        // The latest dialog is fetched again, so the second attempt uses the form currently on
        // screen.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinnerMailTheme)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.editTextAppFeedback)).setText("Добавьте тёмную тему");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHelper.waitForToast("Спасибо, ваше сообщение отправлено");
        // The server stores each feedback entry as a map, and the text arrives under "msg".
        assertEquals("Добавьте тёмную тему", server.feedback().get(0).get("msg"));
    }

    @Test
    public void supportShowsNoVideoWhileTheAdServiceHasNoneAndRatesInTheStore() {
        View support = openDialog(R.id.itemSectionSupport, "support");
        TestHelper.idleFor(100);
        // Advancing the main looper by six seconds runs any delayed work; with no video on offer,
        // the video button must stay hidden.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(View.GONE, support.findViewById(R.id.viewShowAdVideo).getVisibility());

        support.findViewById(R.id.btRate).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The rate button opens the store's details page for the app's own package id.
        assertEquals("market://details?id=com.brivitor.trmpclient", store.getDataString());
        shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null); // back at once: not counted
        assertFalse(Sets.getBoolean("tag_rate_us", false));
        support.findViewById(R.id.btRate).performClick();
        store = shadowOf(activity).getNextStartedActivity();
        // Moving the private rate_ts stamp 8 seconds into the past makes the return look like a
        // long stay in the store. Unlike the immediate return above, this sets tag_rate_us, so the
        // elapsed time alone decides.
        ReflectionHelpers.setStaticField(DialogHelper.class, "rate_ts", System.currentTimeMillis() - 8000);
        shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null); // a while in the store: rated
        assertTrue(Sets.getBoolean("tag_rate_us", false));
    }

    @Test
    public void sharingOnVkFallsBackToTheSystemShareWhenVkRefuses() {
        openDialog(R.id.itemSectionAbout, "about").findViewById(R.id.btShare).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.btnVK).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the actual share intent in EXTRA_INTENT, which is why it is unwrapped
        // before the checks.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Toramp Client для Android"));
    }

    @Test
    public void sharingAShowTakesItsTextFromTheShowsPage() {
        // The show page is opened for id "1". The wait for the rating text makes sure the page has
        // loaded, because the share text is built from the loaded show.
        Intent open = new Intent(activity, SerialSingleActivity.class).putExtra("id", "1");
        SerialSingleActivity page = Robolectric.buildActivity(SerialSingleActivity.class, open).setup().get();
        TestHelper.waitFor(() -> ((TextView) page.findViewById(R.id.tvRating)).getText().length() > 0);
        page.findViewById(R.id.btShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnVK).performClick();
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Сериал 'Тёмный лес'"));
    }
}
