/*
 * Drives the account dialogs reached from the Menu tab's profile item against a fresh local test
 * server for each test. It then checks the toasts, dialogs, saved settings, cookies, authorised
 * state and the server's stored users. Clicks go through fill, which presses a dialog button and
 * runs the looper once; replies to network requests arrive later, so results are awaited with
 * TestHelper.waitFor. Each step may open a new dialog instead of updating the old one, so latest()
 * finds the front one, and tests keep the previous dialog to detect its replacement.
 */
package com.brivitor.trmpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.fragments.CatalogFragment;
import com.brivitor.trmpclient.utils.CookiesUtils;
import com.brivitor.trmpclient.utils.Sets;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Server;

/** Log in, register, restore a password and log out from the Menu's profile item; the account details fetch. */
@RunWith(RobolectricTestRunner.class)
public class TorampAuthTest {

    /**
     * Fresh per test; user() reads back the accounts it holds.
     */
    private Server server;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Points the settings at the server, clears cookies and marks the app signed out.
        server = TestHelper.startServer();
        // Drops any saved credentials before the activity starts.
        Sets.removeSetting("login");
        Sets.removeSetting("pass");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openMenu() {
        // setup runs create, start and resume; the Menu tab holds the profile item, and the 200 ms
        // idle lets the tab's content appear.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_menu);
        TestHelper.idleFor(200);
    }

    private String profileTitle() {
        // Signed out this reads Профиль, and signed in it reads the login, as the tests assert.
        return ((TextView) activity.findViewById(R.id.tvProfileTitle)).getText().toString();
    }

    /** The dialog on top: the last one shown that is still showing. */
    private static Dialog latest() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the newest; index 0 is the fallback whether or not it is showing. For
        // example, [login closed, error showing] gives the error dialog. An empty list throws.
        for (int i = shown.size() - 1; i > 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return shown.get(0);
    }

    /** Fills the latest dialog's fields (id, text pairs) and presses one of its buttons. */
    private static void fill(int button, Object... fields) {
        AlertDialog d = (AlertDialog) latest();
        // Fields come as id, text pairs: fill(POSITIVE, R.id.edtLogin, "demo") sets one field;
        // with none, only the button is pressed.
        for (int i = 0; i < fields.length; i += 2)
            ((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        d.getButton(button).performClick();
        // waitFor idles the looper at least once, so the posted click has run on return.
        TestHelper.idleFor(0);   // the dialog posts its button clicks
    }

    private static String message(Dialog d) {
        // android.R.id.message exists only in dialogs with a plain message, so waits check for it
        // before calling this.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void logsInFromTheMenu() throws Exception {
        openMenu();
        assertEquals("Профиль", profileTitle());
        activity.findViewById(R.id.itemSectionProfile).performClick();
        fill(DialogInterface.BUTTON_POSITIVE, R.id.edtLogin, "demo", R.id.edtPass, "demopass1");
        // Login runs in the background; the profile title turns into the login name once it
        // succeeds.
        TestHelper.waitFor(() -> profileTitle().equals("demo"));

        assertEquals("Вы успешно вошли как: demo", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvShowUserAcitivity).getVisibility());
        assertTrue(MainActivity.isAutorized());
        // The saved user id matches the id the server gave the account.
        assertEquals(String.valueOf(server.user("demo").id), Sets.getString("c_uid", ""));
        assertEquals("demo@example.com", Sets.getString("u_mail", ""));
        // the site knows the session the login form's cookies carry
        String nav = Jsoup.connect(Sets.getString("site_uri", "")).cookie("auth", Sets.getString("cookie_auth", "")).get().select(".gnav").text();
        assertTrue(nav, nav.contains("demo"));
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheApisError() {
        openMenu();
        activity.findViewById(R.id.itemSectionProfile).performClick();
        // Empty fields are refused before any request: the toast is there right after the click,
        // with no wait.
        fill(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ошибка!\nЛогин не может быть пустым\nПовторите ввод", ShadowToast.getTextOfLatestToast());
        fill(DialogInterface.BUTTON_POSITIVE, R.id.edtLogin, "demo");
        assertEquals("Ошибка!\nПароль не может быть пустым\nПовторите ввод", ShadowToast.getTextOfLatestToast());

        // Kept so the wait can tell when the error dialog has replaced it.
        Dialog form = latest();
        fill(DialogInterface.BUTTON_POSITIVE, R.id.edtPass, "wrongpass");
        // A wrong password shows a new dialog holding tvErrorLink.
        TestHelper.waitFor(() -> latest() != form && latest().findViewById(R.id.tvErrorLink) != null);
        assertEquals("Ошибка!\nНеверный логин или пароль", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, latest().findViewById(R.id.tvErrorLink).getVisibility());
        assertFalse(MainActivity.isAutorized());
        // A refused login leaves no session cookie and the title unchanged.
        assertFalse(CookiesUtils.getInstance().isCookieExists());
        assertEquals("Профиль", profileTitle());
    }

    @Test
    public void registersFromTheLoginDialog() {
        openMenu();
        activity.findViewById(R.id.itemSectionProfile).performClick();
        // Opens the registration form from the login dialog.
        latest().findViewById(R.id.tvRegister).performClick();
        ((RadioButton) latest().findViewById(R.id.rgGenderFemale)).setChecked(true);
        fill(DialogInterface.BUTTON_POSITIVE, R.id.edtLogin, "newbie", R.id.edtPass, "newpass77", R.id.edtEmail, "newbie@example.com");
        // Waits for the confirmation message that repeats the e-mail; pressing its positive button
        // below lands on CatalogFragment.
        TestHelper.waitFor(() -> latest() instanceof AlertDialog && message(latest()).contains("newbie@example.com"));
        fill(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CatalogFragment);
        assertTrue(MainActivity.isAutorized() && CookiesUtils.getInstance().isCookieExists());
        assertEquals("newbie", Sets.getString("login", ""));
        assertEquals("newbie@example.com", Sets.getString("u_mail", ""));
        // The server stored the typed password and the chosen gender.
        assertEquals("newpass77", server.user("newbie").password);
        assertEquals("female", server.user("newbie").gender);
        assertEquals(String.valueOf(server.user("newbie").id), Sets.getString("c_uid", ""));
    }

    @Test
    public void registerShowsTheRefusals() {
        openMenu();
        activity.findViewById(R.id.itemSectionProfile).performClick();
        latest().findViewById(R.id.tvRegister).performClick();
        // Each row holds a login, password, e-mail and the expected toast, for a taken name, a
        // taken e-mail, a password under 7 characters and an empty login.
        String[][] cases = {
                {"demo", "newpass77", "new@example.com", "Ошибка!\nДанное имя пользователя уже занято. Придумайте другое"},
                {"newbie", "newpass77", "anna@example.com", "Ошибка!\nДанный е-майл уже был зарегистрирован ранее. Если это ваш емайл, попробуйте восстановить пароль"},
                {"newbie", "short", "new@example.com", "Ошибка! Пароль должен быть не менее 7 символов!"},
                {"", "newpass77", "new@example.com", "Ошибка! логин не может быть пустым.\nПовторите ввод"},
        };
        for (String[] c : cases) {
            Dialog form = latest();
            fill(DialogInterface.BUTTON_POSITIVE, R.id.edtLogin, c[0], R.id.edtPass, c[1], R.id.edtEmail, c[2]);
            // Each refusal opens a fresh registration dialog, detected by its edtEmail field, with
            // the typed e-mail filled back in.
            TestHelper.waitFor(() -> latest() != form && latest().findViewById(R.id.edtEmail) != null);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertEquals(c[2], ((EditText) latest().findViewById(R.id.edtEmail)).getText().toString());
        }
        // No account was created under either value.
        assertNull(server.user("newbie"));
        assertNull(server.user("new@example.com"));
        assertFalse(MainActivity.isAutorized());
    }

    @Test
    public void restoresAPassword() {
        openMenu();
        activity.findViewById(R.id.itemSectionProfile).performClick();
        latest().findViewById(R.id.tvRestore).performClick();
        String[][] cases = {
                {"nobody@example.com", "Ошибка! Указанный емайл nobody@example.com не зарегистрирован на сайте"},
                {"demo@example.com", "На ваш емайл demo@example.com была отправлена инструкция"},
        };
        for (String[] c : cases) {
            Dialog form = latest();
            fill(DialogInterface.BUTTON_POSITIVE, R.id.edtEmailRestore, c[0]);
            if (c == cases[0])   // "Закрыть" on the first wait: the next request still gets its answer
                for (Dialog d : ShadowDialog.getShownDialogs())
                    if (d instanceof android.app.ProgressDialog)
                        ((android.app.ProgressDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Waits for a new dialog whose message starts with the expected text; the e-mail is
            // part of that text.
            TestHelper.waitFor(() -> latest() != form && latest().findViewById(android.R.id.message) != null
                    && message(latest()).startsWith(c[1]));
            for (Dialog d : ShadowDialog.getShownDialogs())   // the progress dialog is gone
                assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());
            fill(DialogInterface.BUTTON_NEGATIVE);   // closes the result: the restore dialog again, after a success the login one
        }

        server.stop();   // no answer from the site: the error outcome
        latest().findViewById(R.id.tvRestore).performClick();
        fill(DialogInterface.BUTTON_POSITIVE, R.id.edtEmailRestore, "demo@example.com");
        // The failed request is reported in a message dialog.
        TestHelper.waitFor(() -> latest().findViewById(android.R.id.message) != null
                && message(latest()).startsWith("Ошибка при запросе восстановления пароля"));
    }

    @Test
    public void logsOutFromTheProfileMenu() {
        // Signing in before the activity starts makes the Menu show the login at once.
        TestHelper.signIn("demo", "demopass1");
        openMenu();
        assertEquals("demo", profileTitle());
        activity.findViewById(R.id.itemSectionProfile).performClick();
        // Signed in, the profile item opens a popup list instead of the login dialog.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, 1, 1);   // "Выйти из учётной записи"
        // The confirmation names both the login and the e-mail.
        assertTrue(message(latest()).contains("'demo' (demo@example.com)"));
        fill(DialogInterface.BUTTON_POSITIVE);   // "Выйти"

        assertEquals("Профиль", profileTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.tvShowUserAcitivity).getVisibility());
        assertFalse(MainActivity.isAutorized() || CookiesUtils.getInstance().isCookieExists());
        // Logout must remove each of these: the password, account details, access token and the
        // saved cookies.
        for (String key : new String[]{"pass", "u_mail", "c_uid", "toramp_access_token", "cookie_auth", "cookie_ajax_token", "cookie_kvotheWebSession"})
            assertFalse(key, Sets.has(key));
    }

    @Test
    public void myListsFetchTheAccountDetails() {
        TestHelper.signIn("demo", "demopass1");
        // Removing these makes the app fetch the account details again.
        for (String key : new String[]{"c_uid", "login", "u_mail"})
            Sets.removeSetting(key);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_mylists);
        TestHelper.idleFor(200);
        ((ExpandableListView) activity.findViewById(R.id.expandableListMySerials)).expandGroup(0);
        // Done once u_mail is saved; the other two keys are checked after.
        TestHelper.waitFor(() -> Sets.has("u_mail"));
        assertEquals(String.valueOf(server.user("demo").id), Sets.getString("c_uid", ""));
        assertEquals("demo", Sets.getString("login", ""));
        assertEquals("demo@example.com", Sets.getString("u_mail", ""));
    }
}
