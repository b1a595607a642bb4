/*
 * Checks the Top 50 screen of MainActivity under Robolectric against a stub server. The test signs
 * in, clears the cached top list and the own-list table, and opens Menu → Top. It then reads the
 * adapter's rows in order and follows and unfollows a show through a row popup, watching the
 * server's lists for "demo". Next it switches to the trends fragment from the toolbar. Finally it
 * stops the server and goes back, so the list has to come from the database. Both helpers read the
 * activity field, so it must be built before either is called.
 */
package com.brivitor.trmpclient.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.Top50AdapterRecyc;
import com.brivitor.trmpclient.objects.Top50Serial;
import com.brivitor.trmpclient.utils.DBHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class Top50FragmentTest {
    private MainActivity activity;

    /**
     * Polls until the list view exists and returns its current adapter, so a call after navigation
     * returns the adapter of the new view, not an old one.
     */
    private Top50AdapterRecyc shown() {
        TestHelper.waitFor(() -> activity.findViewById(R.id.rvTopList) != null);
        return (Top50AdapterRecyc) ((RecyclerView) activity.findViewById(R.id.rvTopList)).getAdapter();
    }

    private void popup(int index, String item) {
        // View rows sit one past the list index: popup(2, …) clicks row 3, which holds
        // adapter.mList.get(2), the entry the assertions check afterwards.
        TestHelper.clickPopupItem(TestHelper.row(activity.findViewById(R.id.rvTopList), index + 1).findViewById(R.id.button_popup), item);
    }

    @Test
    public void ranksByTheServersScoresFollowsJumpsToTrendsAndKeepsACache() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        // Both tables start empty, so the cached copy read at the end can only come from this run
        // and no show starts as already followed.
        DBHelper.getInstance().clearTable("top50_cache");
        DBHelper.getInstance().clearTable("my_serials");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_menu);
        TestHelper.waitFor(() -> activity.findViewById(R.id.itemSectionTop) != null);
        activity.findViewById(R.id.itemSectionTop).performClick();
        Top50AdapterRecyc adapter = shown();
        // Four entries mean the server's answer has replaced the empty list.
        TestHelper.waitFor(() -> adapter.mList.size() == 4);
        List<String> rows = new ArrayList<>();
        // The votes count is trimmed so padding in that field cannot change the compared string.
        for (Top50Serial s : adapter.mList) rows.add(s.top_number + " " + s.mTitle + " " + s.mRate + " " + s.mVotesCount.trim());
        // Ranks follow the rates in descending order: 9.5, 8.5, 8.0 and 7.0 get numbers 1 to 4.
        assertEquals(List.of("1 Корона севера 9.5 2", "2 Тёмный лес 8.5 2", "3 Код доступа 8.0 1", "4 Офис на Луне 7.0 1"), rows);

        popup(2, "Следить за сериалом");
        // The entry at index 2 is show 4 on the server. Following it stores "watching" under that
        // key.
        TestHelper.waitFor(() -> "watching".equals(server.user("demo").lists.get(4)));
        assertTrue(adapter.mList.get(2).isMySerial());
        popup(2, "Не следить за сериалом");
        // Unfollowing removes the key entirely rather than storing another status.
        TestHelper.waitFor(() -> !server.user("demo").lists.containsKey(4));

        ((Toolbar) activity.findViewById(R.id.toolbar_float)).getMenu().performIdentifierAction(2, 0);   // Тренды
        TestHelper.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TrendingsFragment);

        server.stop();     // back to Top 50 with the server gone: the list from the database
        activity.onBackPressed();
        // String.valueOf turns a missing toast into "null", so polling before any toast appears
        // does not throw.
        TestHelper.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Показана кешированная копия"));
        // The list is fetched again because going back builds a new view with its own adapter.
        assertEquals("Корона севера", shown().mList.get(0).mTitle);
    }
}
