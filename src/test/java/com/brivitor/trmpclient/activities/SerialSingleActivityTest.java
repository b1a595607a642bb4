package com.brivitor.trmpclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.objects.Serie;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

import stubserver.Server;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class SerialSingleActivityTest {

    /**
     * The id extra picks the show. The title may be empty, and the page then takes the title from
     * the loaded or cached show.
     */
    private static Intent page(String id, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), SerialSingleActivity.class).putExtra("id", id).putExtra("title", title);
    }

    /** Opens the page and waits until it shows the loaded show (or the load error). */
    private static SerialSingleActivity open(Intent intent) {
        SerialSingleActivity a = Robolectric.buildActivity(SerialSingleActivity.class, intent).setup().get();
        TestHelper.waitFor(() -> !text(a, R.id.tvInfo).equals("Загрузка..."));
        // A short extra idle lets the list and rating views fill after the info text has changed.
        TestHelper.idleFor(100);
        return a;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Long-presses a season or an episode row of the page's list and picks the item of its popup menu. */
    private static void popupPick(SerialSingleActivity a, long packedPosition, int item) {
        ExpandableListView list = a.findViewById(R.id.expandableListEpisodes);
        // The packed position becomes a flat index and then an index among visible children. The
        // list only holds views for rows on screen.
        int flat = list.getFlatListPosition(packedPosition);
        list.getChildAt(flat - list.getFirstVisiblePosition()).performLongClick();
        // The popup's content is a ListView, so picking an entry is a click on its row at that
        // index.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, item, item);
    }

    @Test
    public void openedFromTheCatalogShowsRatesAndMarksWatched() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_catalog);
        // A one-element array lets the lambda hand back the row it found.
        View[] item = new View[1];
        TestHelper.waitFor(() -> {
            RecyclerView rv = main.findViewById(R.id.rvCatalog);
            if (rv == null) return false;
            // Matches the row by title, not by index, so the test does not depend on where the
            // show sits in the catalog.
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView t = rv.getChildAt(i).findViewById(R.id.tvSerialTitle);
                if (t != null && t.getText().toString().equals("Тёмный лес")) item[0] = rv.getChildAt(i);
            }
            return item[0] != null;
        });
        item[0].performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The catalog passes the show id as a string extra.
        assertEquals("1", intent.getStringExtra("id"));

        SerialSingleActivity a = open(intent);
        assertEquals("Тёмный лес", a.getTitle().toString());
        String info = text(a, R.id.tvInfo);
        for (String s : new String[]{"Dark Forest", "Года: 2022 – ...", "драма, триллер", "Статус: Идёт", "HBO", "55 мин.", "Мой список: Смотрю"})
            assertTrue(s, info.contains(s));
        assertTrue(text(a, R.id.tvDescription).startsWith("Следователь возвращается"));
        assertEquals("Рейтинг: 8.5 (голосов: 2)\nМоя оценка: -", text(a, R.id.tvRating));

        a.findViewById(R.id.btnRate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 6, 6);
        TestHelper.waitFor(() -> text(a, R.id.tvRating).equals("Рейтинг: 8.0 (голосов: 3)\nМоя оценка: 7"));
        assertEquals(Integer.valueOf(7), server.user("demo").ratings.get(1));

        // groups: season 2, season 1; an episode, then season 2, then all
        List<Integer> watched = List.of(1101, 1102, 1103, 1201, 1202);
        ExpandableListView list = a.findViewById(R.id.expandableListEpisodes);
        // Group 1 is season 1. It must be expanded before its episode rows exist.
        list.expandGroup(1);
        TestHelper.idleFor(100);
        // Episode 1x01 has id 1101, so one episode is now watched.
        popupPick(a, ExpandableListView.getPackedPositionForChild(1, 0), 1);
        TestHelper.waitFor(() -> server.user("demo").watched.contains(1101));
        // Group 0 is season 2. Marking it needs confirmation and adds only its two aired episodes,
        // 1201 and 1202, for 3 in total.
        popupPick(a, ExpandableListView.getPackedPositionForGroup(0), 1);
        TestHelper.confirm();
        TestHelper.waitFor(() -> server.user("demo").watched.containsAll(List.of(1201, 1202)));
        assertEquals(3, server.user("demo").watched.size());
        // Marking the whole show also needs confirmation. It brings the total to the five aired
        // episodes and no unaired ones.
        shadowOf(a).clickMenuItem(155);
        TestHelper.confirm();
        TestHelper.waitFor(() -> server.user("demo").watched.containsAll(watched));
        assertEquals(5, server.user("demo").watched.size());

        SerialSingleActivity again = open(intent);
        assertTrue(text(again, R.id.tvRating).endsWith("Моя оценка: 7"));
        ExpandableListAdapter episodes = ((ExpandableListView) again.findViewById(R.id.expandableListEpisodes)).getExpandableListAdapter();
        int marked = 0;
        for (int g = 0; g < episodes.getGroupCount(); g++)
            for (int c = 0; c < episodes.getChildrenCount(g); c++) {
                Serie e = (Serie) episodes.getChild(g, c);
                // After a reload, watched must match aired exactly: every released episode is
                // marked and no future one is.
                assertEquals(e.isReleased(), e.isWatched());
                if (e.isWatched()) marked++;
            }
        assertEquals(5, marked);
        server.stop();
    }

    @Test
    public void onlyASignedInUserRatesAnAiredShow() {
        Server server = TestHelper.startServer();
        // Not signed in: rating and marking an episode each toast and open the login dialog
        // instead of sending anything.
        SerialSingleActivity a = open(page("1", "Тёмный лес"));
        a.findViewById(R.id.btnRate).performClick();
        assertEquals("Требуется авторизация", ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.edtLogin));
        ShadowDialog.getLatestDialog().dismiss();
        popupPick(a, ExpandableListView.getPackedPositionForChild(1, 0), 1);
        assertEquals("Требуется авторизация", ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.edtLogin));
        ShadowDialog.getLatestDialog().dismiss();

        TestHelper.signIn("demo", "demopass1");
        // Moves every episode of show 7 ten days ahead, so the show has not aired when its page
        // loads.
        for (Store.Episode e : server.store().shows.get(7).episodes) e.date = LocalDate.now().plusDays(10);
        SerialSingleActivity notAired = open(page("7", "Ветеринары"));
        notAired.findViewById(R.id.btnRate).performClick();
        TestHelper.idleFor(100);
        assertEquals("Этот сериал пока нельзя оценить", ShadowToast.getTextOfLatestToast());
        // The latest dialog is not showing, so no rating dialog was opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(server.user("demo").ratings.containsKey(7));
        server.stop();
    }

    @Test
    public void offlineShowsTheCachedPage() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        // Visiting these pages online fills the cache that the offline part reads. Show 6 is never
        // visited.
        open(page("3", "Корона севера"));
        open(page("1", "Тёмный лес"));
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        // Empty title: the cached page must supply it.
        SerialSingleActivity a = open(page("3", ""));
        assertEquals("Корона севера", a.getTitle().toString());
        assertTrue(text(a, R.id.tvInfo).contains("Netflix") && text(a, R.id.tvInfo).contains("Мой список: Посмотрел"));
        assertEquals("Рейтинг: 9.5 (голосов: 2)\nМоя оценка: -", text(a, R.id.tvRating));
        assertEquals(2, ((ExpandableListView) a.findViewById(R.id.expandableListEpisodes)).getExpandableListAdapter().getGroupCount());

        // season 2 of "Тёмный лес": 2x01 and 2x02 have aired, 2x03 and 2x04 not yet
        ExpandableListAdapter episodes = ((ExpandableListView) open(page("1", "")).findViewById(R.id.expandableListEpisodes)).getExpandableListAdapter();
        StringBuilder released = new StringBuilder();
        for (int c = 0; c < episodes.getChildrenCount(0); c++)
            released.append(((Serie) episodes.getChild(0, c)).isReleased()).append(' ');
        assertEquals("true true false false ", released.toString());

        SerialSingleActivity none = open(page("6", "Последний рейс"));
        // Show 6 was never opened online, so there is nothing cached and only the offline message
        // shows.
        assertEquals("Нет подключения к интернету", text(none, R.id.tvInfo));
    }
}
