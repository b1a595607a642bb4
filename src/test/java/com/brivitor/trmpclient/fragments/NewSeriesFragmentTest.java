/*
 * Robolectric tests of the new-series screen of MainActivity, run against a local Server. Each
 * test starts the server, signs in through TestHelper, builds the activity with open() and polls
 * the adapter of NewSeriesFragmentRecyc until its contents match. shown() turns the adapter's
 * ParentItem rows into "show: episode, episode" strings so whole lists compare in one assertion.
 * row() finds the view of a show or of an expanded episode by its title. The @Before hook stores
 * an empty new-series cache, so any cached list a test sees comes from its own earlier load.
 */
package com.brivitor.trmpclient.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.activities.ActivityDelaySettings;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.activities.SerialSingleActivity;
import com.brivitor.trmpclient.adapters.NewSeriesListAdapterRecycler.ExpandableChild;
import com.brivitor.trmpclient.adapters.NewSeriesListAdapterRecycler.ParentItem;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.Sets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class NewSeriesFragmentTest {

    /**
     * Both fields are replaced on every open() call, so the helpers always read the activity built
     * last.
     */
    private MainActivity activity;
    private NewSeriesFragmentRecyc fragment;

    @Before
    public void emptyCache() {
        // Caching an empty list drops whatever an earlier test left in the database; the offline
        // and empty-list tests depend on the cache holding only their own first load.
        DBHelper.getInstance().cacheNewSeries(new ArrayList<>());
    }

    /** Starts the app; the New series section is the first one. */
    private void open() {
        // setup() drives the activity through create, start and resume, so the fragment is already
        // in the container when findFragmentById runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (NewSeriesFragmentRecyc) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The shows as the list holds them, each with its episodes: "show: episode, episode". */
    private List<String> shown() {
        List<String> r = new ArrayList<>();
        // Only ParentItem entries are collected, and episodes are read from each parent's
        // getSubItems, so expanding a show adds no extra entries to the result.
        for (int i = 0; i < fragment.mAdapterR.getItemCount(); i++)
            if (fragment.mAdapterR.getItem(i) instanceof ParentItem) {
                ParentItem p = (ParentItem) fragment.mAdapterR.getItem(i);
                List<String> eps = new ArrayList<>();
                for (Object c : p.getSubItems()) eps.add(((ExpandableChild) c).serie.getEpisodeTitle());
                r.add(p.serial.mTitle + ": " + String.join(", ", eps));
            }
        return r;
    }

    /**
     * If TestHelper.waitFor gives up with an AssertionError, the comparison is repeated with
     * assertEquals so the failure shows the expected and actual lists rather than a bare timeout.
     */
    private void waitForList(String... expected) {
        try {
            TestHelper.waitFor(() -> shown().equals(List.of(expected)));
        } catch (AssertionError timedOut) {
            assertEquals(List.of(expected), shown());
        }
    }

    /** The row of a show or of an (expanded) episode. */
    private View row(String title) {
        // The first adapter position whose show title or episode title matches wins.
        for (int i = 0; i < fragment.mAdapterR.getItemCount(); i++) {
            Object item = fragment.mAdapterR.getItem(i);
            if (item instanceof ParentItem && ((ParentItem) item).serial.mTitle.equals(title)
                    || item instanceof ExpandableChild && ((ExpandableChild) item).serie.getEpisodeTitle().equals(title))
                return TestHelper.row(fragment.rvListMySeriesExpand, i);
        }
        // Failing here names the missing title, instead of returning null and failing later with a
        // NullPointerException.
        throw new AssertionError(title + " is not listed");
    }

    @Test
    public void listsUnwatchedEpisodesAndMarksEpisodeSeasonAndShowWatched() {
        // The server object is kept so its per-user state can be checked after each menu action.
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        open();
        waitForList("Тёмный лес: Пропажа, Следы, Охотник, Возвращение, Старая мельница",
                "Офис на Луне: Переезд, Невесомость, Корпоратив, Аудит, Новый босс, Пятница",
                "Небесный клинок: Падение, Кузнец, Return of the Blade");
        TestHelper.waitFor(() -> ((ImageView) row("Тёмный лес").findViewById(R.id.imageViewPoster)).getDrawable()
                instanceof BitmapDrawable);                         // the poster came from the server
        // The assertions below reread this same set after each action, so the server must change
        // this set object in place.
        Set<Integer> watched = server.user("demo").watched;

        TestHelper.clickPopupItem(row("Падение"), "Отметить просмотренной");   // an episode's menu
        TestHelper.waitForToast("Статус серии изменён!");
        assertEquals(Set.of(8101), watched);

        row("Офис на Луне").performClick();                         // expands the show
        TestHelper.clickPopupItem(row("Новый босс"), "Отметить весь сезон 3 просмотренным");
        TestHelper.confirm();
        TestHelper.waitForToast("Сезон помечен просмотренным");
        // The season action adds two ids and keeps the one added before.
        assertEquals(Set.of(8101, 2301, 2302), watched);

        TestHelper.clickPopupItem(row("Тёмный лес").findViewById(R.id.button_popup), "Отметить все серии просмотренными");   // a show's menu
        TestHelper.confirm();
        TestHelper.waitForToast("Все серии сериала 'Тёмный лес' отмечены просмотренными");
        // Marking the whole show adds five ids, one for each of the five episodes listed for that
        // show at the start.
        assertEquals(Set.of(8101, 2301, 2302, 1101, 1102, 1103, 1201, 1202), watched);

        TestHelper.clickPopupItem(row("Офис на Луне").findViewById(R.id.button_popup), "Не следить за сериалом");
        TestHelper.waitForToast("Статус сериала 'Офис на Луне' изменён на 'не смотрю'");
        // Unfollowing removes key 2 from the user's lists map; following again puts it back with
        // the value "watching".
        assertFalse(server.user("demo").lists.containsKey(2));
        TestHelper.clickPopupItem(row("Офис на Луне").findViewById(R.id.button_popup), "Опять следить за сериалом");
        TestHelper.waitForToast("Статус сериала 'Офис на Луне' изменён на 'смотрю'");
        assertEquals("watching", server.user("demo").lists.get(2));

        TestHelper.clickPopupItem(row("Небесный клинок").findViewById(R.id.button_popup), "О сериале");
        // getNextStartedActivity takes the intent off the queue, so the next check sees only the
        // activity started by the toolbar action.
        assertEquals(SerialSingleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((Toolbar) activity.findViewById(R.id.toolbar_float)).getMenu().performIdentifierAction(R.id.action_delay_settings, 0);
        assertEquals(ActivityDelaySettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Worked through: Тёмный лес is gone because all of its episodes were marked, Офис на Луне
        // drops from six to four episodes after its two season episodes were marked, and Небесный
        // клинок loses Падение.
        open();                                                     // the marked ones are gone on the next load
        waitForList("Небесный клинок: Кузнец, Return of the Blade",     // followed again: last
                "Офис на Луне: Переезд, Невесомость, Корпоратив, Аудит");
    }

    @Test
    public void aGuestIsAskedToSignInAndThenSeesTheList() {
        TestHelper.startServer();
        // With no saved login and password, the app starts as a guest.
        Sets.removeSetting("login");
        Sets.removeSetting("pass");
        open();
        TestHelper.waitFor(() -> fragment.tvStatus.getText().toString().equals(activity.getString(R.string.title_need_account)));
        Toolbar toolbar = activity.findViewById(R.id.toolbar_float);
        assertTrue(toolbar.getMenu().findItem(R.id.action_login).isVisible());

        toolbar.getMenu().performIdentifierAction(R.id.action_login, 0);
        // getLatestDialog returns the login dialog that the toolbar action has just opened.
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edtLogin)).setText("demo");
        ((EditText) login.findViewById(R.id.edtPass)).setText("demopass1");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three shows appear after the positive button signs in, and the login action is then
        // hidden.
        TestHelper.waitFor(() -> shown().size() == 3);
        assertFalse(toolbar.getMenu().findItem(R.id.action_login).isVisible());
    }

    @Test
    public void aSessionTheSiteForgotIsRenewedWithTheSavedLogin() {
        TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        // The cookie saved by signIn is one that the fresh server started next never issued.
        String forgotten = Sets.getString("cookie_auth", "");
        TestHelper.pointAt(Server.start(0, null).siteUri());       // a fresh site: it knows no session
        open();
        TestHelper.waitFor(() -> shown().size() == 3);
        // A different cookie shows that the app signed in again with the saved login and password
        // instead of keeping the old session.
        assertNotEquals(forgotten, Sets.getString("cookie_auth", ""));

        // The cache is emptied again, so an empty list afterwards can only come from the failed
        // load.
        emptyCache();
        TestHelper.pointAt(Server.start(0, null).siteUri());
        Sets.set("pass", "changed1");                               // the saved login no longer works
        open();
        TestHelper.waitFor(() -> fragment.tvStatus.getText().toString().startsWith("ОШИБКА АВТОРИЗАЦИИ"));
        // When the saved password is refused, the status shows the authorization error and no list
        // is filled in.
        assertTrue(shown().isEmpty());
    }

    @Test
    public void anEmptyListFromTheSiteReplacesTheCachedOne() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        open();
        TestHelper.waitFor(() -> shown().size() == 3);
        // Clearing the user's lists makes the site return no new series on the next load.
        server.user("demo").lists.clear();                          // the user follows no show now

        open();
        TestHelper.waitFor(() -> fragment.tvStatus.getText().toString().startsWith("СПИСОК НОВЫХ СЕРИЙ ПУСТ"));
        // The empty answer must replace the three shows cached by the first open rather than leave
        // them on screen.
        assertTrue(shown().isEmpty());
    }

    @Test
    public void showsTheCachedListWhenTheSiteIsDown() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        open();
        TestHelper.waitFor(() -> shown().size() == 3);
        List<String> loaded = shown();
        // With the server stopped, the next load fails and the list can only come from the cache.
        server.stop();

        open();
        TestHelper.waitFor(() -> fragment.mLayoutError.getVisibility() == View.VISIBLE);
        assertEquals(loaded, shown());
        // The error text is error_but_cache formatted with error_data_loading, shown above the
        // cached list rather than in place of it.
        assertEquals(activity.getString(R.string.error_but_cache, activity.getString(R.string.error_data_loading)),
                fragment.tvErrorText.getText().toString());
    }
}
