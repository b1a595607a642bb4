/*
 * Checks the My activity feed in MainActivity against the stub server. The first test gives "demo"
 * a rating of 8 for show 4. It reads the first action row's text and time format, then clicks the
 * row and checks that the started activity carries the show's id and title. The second test signs
 * in as "anna", whose feed is empty. It stops the server to get the load error and the repeat
 * button, then starts a fresh server and points the app at it. After adding a status there, it
 * clicks repeat and sees the new action. openFeed uses the activity field, so the activity must be
 * built first.
 */
package com.brivitor.trmpclient.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.activities.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Server;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class UserActivityFragmentTest {

    private MainActivity activity;

    /** Menu → My activity. */
    private RecyclerView openFeed() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_menu);
        // Lets the menu section settle before its item is clicked.
        TestHelper.idleFor(100);
        activity.findViewById(R.id.tvShowUserAcitivity).performClick();
        TestHelper.waitFor(() -> activity.findViewById(R.id.rvListActivity) != null);
        return activity.findViewById(R.id.rvListActivity);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void menuShowsTheFeedAndARowOpensTheShow() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        Store store = server.store();
        // The rating is stored before the activity exists, so the first feed load already includes
        // it.
        store.rate(server.user("demo"), store.shows.get(4), 8);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = openFeed();
        // Child 0 is the header, so more than one child means at least one action row is laid out.
        TestHelper.waitFor(() -> feed.getChildCount() > 1);    // the header, then the actions
        View row = feed.getChildAt(1);
        assertEquals("Оценил сериал Код доступа на 8", text(row, R.id.tvActivityText));
        // The time must be digits, a word, a four-digit year, a comma and a two-digit hour and
        // minute.
        assertTrue(text(row, R.id.tvActivityTime).matches("\\d+ \\S+ \\d{4}, \\d\\d:\\d\\d"));

        row.performClick();
        // Clicking a row starts an activity; the shadow hands back that intent to check its
        // extras.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("4", page.getStringExtra("id"));
        assertEquals("Код доступа", page.getStringExtra("title"));
        server.stop();
    }

    @Test
    public void emptyFeedThenAFailedLoadAndRepeat() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("anna", "annapass1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openFeed();
        TextView status = activity.findViewById(R.id.tvStatus);
        TestHelper.waitFor(() -> "Список пуст".equals(status.getText().toString()));

        server.stop();
        // Going back and opening the feed again makes it load anew, now with no server answering.
        activity.onBackPressed();
        openFeed();
        // The status view is looked up again because reopening built a new view.
        TextView error = activity.findViewById(R.id.tvStatus);
        TestHelper.waitFor(() -> "Ошибка при загрузке списка".equals(error.getText().toString()));
        View repeat = activity.findViewById(R.id.btnRepeat);
        assertEquals(View.VISIBLE, repeat.getVisibility());

        Server again = Server.start(0, null);
        // The old address no longer answers, so the app is switched to the new server's address
        // before the retry.
        TestHelper.pointAt(again.siteUri());
        // Show 2 is "Офис на Луне"; the "watching" status yields the expected feed text.
        again.store().setStatus(again.user("anna"), again.store().shows.get(2), "watching");
        repeat.performClick();
        // Repeat reloads within the same view, so the list is read from the current activity
        // without reopening.
        RecyclerView feed = activity.findViewById(R.id.rvListActivity);
        TestHelper.waitFor(() -> feed.getChildCount() > 1);
        assertEquals("Добавил сериал Офис на Луне в список «Смотрю»", text(feed.getChildAt(1), R.id.tvActivityText));
        again.stop();
    }
}
