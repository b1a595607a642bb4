/*
 * Robolectric tests of the news screen, opened through the menu section of the bottom navigation.
 * Native graphics mode gives TextViews measured layouts, which tapLink needs to place a touch on a
 * link. News are grouped by year in an ExpandableListView; shown() gathers the header and news
 * TextViews attached at the moment, and openOldestYear switches the open group to the last year.
 * Each test clears the news table first, so the list comes from the server or, after it is
 * stopped, from what the earlier load stored.
 */
package com.brivitor.trmpclient.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.activities.SerialSingleActivity;
import com.brivitor.trmpclient.utils.DBHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsFragmentTest {

    private MainActivity activity;

    /**
     * Each idleFor lets the pending fragment transaction and layout run before the next view
     * lookup.
     */
    private ExpandableListView openNews() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_menu);
        TestHelper.idleFor(200);
        activity.findViewById(R.id.itemSectionNews).performClick();
        TestHelper.idleFor(200);
        return activity.findViewById(R.id.expandableNews);
    }

    /** The year headers and news the list shows now. */
    private static List<TextView> shown(ExpandableListView list) {
        List<TextView> r = new ArrayList<>();
        // Only rows attached as children are inspected, so news of collapsed years are not seen; a
        // row with neither id adds nothing.
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[]{R.id.tvTitle, R.id.tvNewsText}) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null) r.add(t);
            }
        return r;
    }

    private static boolean shows(ExpandableListView list, String text) {
        for (TextView t : shown(list)) if (t.getText().toString().contains(text)) return true;
        return false;
    }

    /** Collapses the current year and opens the oldest one by tapping their headers. */
    private static void openOldestYear(ExpandableListView list) {
        // After child 0 is tapped and its year collapses, every attached child is a year header,
        // so the header of group last is at child index last.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestHelper.idleFor(100);
        int last = list.getExpandableListAdapter().getGroupCount() - 1;
        list.performItemClick(list.getChildAt(last), last, last);
    }

    /** A finger tap on a link, through the window as a touch arrives. */
    private Intent tapLink(ExpandableListView list, String link) {
        for (TextView t : shown(list)) {
            // indexOf gives -1 when the link is absent, which makes off 0; the +1 aims one
            // character into the link so the touch lands inside it, not on its first edge.
            int off = t.getText().toString().indexOf(link) + 1;
            if (off == 0 || t.getId() != R.id.tvNewsText) continue;
            Layout layout = t.getLayout();
            int line = layout.getLineForOffset(off);
            int[] at = new int[2];
            t.getLocationInWindow(at);
            // x is the window position plus padding plus the horizontal offset of that character,
            // plus one pixel; y is the middle of its line.
            float x = at[0] + t.getTotalPaddingLeft() + layout.getPrimaryHorizontal(off) + 1;
            float y = at[1] + t.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
            long now = SystemClock.uptimeMillis();
            View root = activity.getWindow().getDecorView();
            // Sending the touch to the decor view routes it through the whole hierarchy as a real
            // tap arrives, so the TextView's own touch handling decides what opens; ACTION_UP 50
            // ms later completes the tap.
            root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            return shadowOf(activity).getNextStartedActivity();
        }
        throw new AssertionError("no link " + link);
    }

    @Test
    public void showsTheNewsOfEachYearAndOpensItsLinks() {
        Server server = TestHelper.startServer();
        DBHelper.getInstance().clearTable("news");
        // The first four characters of each news item's first field are taken as its year; the
        // reverse-ordered set keeps one entry per distinct year, newest first, which is the group
        // count and header order the list must show.
        TreeSet<String> years = new TreeSet<>(Comparator.reverseOrder());
        for (String[] n : server.store().news) years.add(n[0].substring(0, 4));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = openNews();
        TestHelper.waitFor(() -> shows(list, "Тёмный лес"));

        assertEquals(years.size(), list.getExpandableListAdapter().getGroupCount());
        assertEquals(years.first(), shown(list).get(0).getText().toString());
        // Небесный клинок appears only in the oldest year's news, which stays collapsed until
        // openOldestYear.
        assertFalse(shows(list, "Небесный клинок"));

        Intent show = tapLink(list, "Тёмный лес");
        assertEquals(SerialSingleActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("1", show.getStringExtra("id"));
        Intent browser = tapLink(list, "Топ 50");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.siteUri() + "/ru/top50/shows", browser.getDataString());

        openOldestYear(list);
        TestHelper.waitFor(() -> shows(list, "Небесный клинок"));
        assertEquals(years.last(), shown(list).get(years.size() - 1).getText().toString());
        server.stop();
    }

    @Test
    public void reloadsAfterAnErrorAndShowsTheCacheOffline() {
        // Nothing answers at port 1 on this address, so the first load fails and the error layout
        // appears.
        TestHelper.pointAt("http://127.0.0.1:1");
        DBHelper.getInstance().clearTable("news");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = openNews();
        View error = activity.findViewById(R.id.layoutError);
        TestHelper.waitFor(() -> error.getVisibility() == View.VISIBLE);

        Server server = TestHelper.startServer();
        // The reload button must fetch again from the server started in the meantime and hide the
        // error layout.
        activity.findViewById(R.id.btnReload).performClick();
        TestHelper.waitFor(() -> shows(list, "Тёмный лес"));
        assertEquals(View.GONE, error.getVisibility());
        openOldestYear(list);
        TestHelper.waitFor(() -> shows(list, "Небесный клинок"));
        server.stop();

        // a day later, with no connection: the news come from the database
        DBHelper.getInstance().db.execSQL("UPDATE news SET ts=ts-172800 WHERE ts>0");
        // Going back leaves the news screen, so openNews builds it anew with the server stopped.
        activity.onBackPressed();
        ExpandableListView offline = openNews();
        TestHelper.waitFor(() -> shows(offline, "Тёмный лес"));
        openOldestYear(offline);
        TestHelper.waitFor(() -> shows(offline, "Небесный клинок"));
        // The extra idle gives a failing load time to show the error layout before the check that
        // it stays hidden.
        TestHelper.idleFor(300);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutError).getVisibility());
    }
}
