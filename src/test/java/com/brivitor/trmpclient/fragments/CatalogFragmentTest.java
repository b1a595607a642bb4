/*
 * Tests the catalog screen: filtering, the list-membership popup, paging, search, and the caching
 * of the genre and status lists. Every test starts a fresh server and stops it afterwards.
 * openCatalog builds MainActivity, switches to the catalog, and waits until the adapter's mList
 * holds the five shows of the first page. titles reads that list, and popup acts on the row at
 * adapter position 2. The filter spinners and the page navigator are views inside the
 * RecyclerView, so they are looked up through rv and its last row.
 */
package com.brivitor.trmpclient.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.CatalogRecycAdapter;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.utils.Sets;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {
    private Server server;
    private MainActivity activity;
    private RecyclerView rv;
    private CatalogRecycAdapter adapter;

    @Before
    public void start() {
        server = TestHelper.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Starts the app, opens the Catalog from the bottom navigation and waits for its first page. */
    private void openCatalog() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_catalog);
        TestHelper.waitFor(() -> activity.findViewById(R.id.rvCatalog) != null);
        rv = activity.findViewById(R.id.rvCatalog);
        adapter = (CatalogRecycAdapter) rv.getAdapter();
        // The first page from the server has five shows; waiting on mList, not on views, avoids
        // racing the layout.
        TestHelper.waitFor(() -> adapter.mList.size() == 5);
    }

    private List<String> titles() {
        List<String> r = new ArrayList<>();
        // Titles are taken from the adapter's data in adapter order, not from the rows drawn on
        // screen.
        for (Serial s : adapter.mList) r.add(s.mTitle);
        return r;
    }

    private void popup(String item) {
        // Adapter position 2 is mList index 1, because position 0 holds the filter row. After
        // filtering, that is "Страж леса", the show with id 10.
        TestHelper.clickPopupItem(TestHelper.row(rv, 2).findViewById(R.id.button_popup), item);
    }

    @Test
    public void filtersAnimeByGenreAndStatusAndAddsAShowToMyList() {
        TestHelper.signIn("demo", "demopass1");
        openCatalog();
        ((Spinner) rv.findViewById(R.id.spinnerGenres)).setSelection(4);          // Фэнтези
        ((Spinner) rv.findViewById(R.id.spinnerStatuses)).setSelection(1);        // Идёт
        ((Spinner) rv.findViewById(R.id.spinnerShowType)).setSelection(2);        // Аниме: applies the filter
        // The three filters together narrow the catalog to two shows.
        TestHelper.waitFor(() -> adapter.mList.size() == 2);
        assertEquals(List.of("Небесный клинок", "Страж леса"), titles());

        popup("Добавить в мой список");
        // Adding to the list marks show 10 as watching on the server; the toast names the show,
        // and the adapter's copy is flagged as well.
        TestHelper.waitFor(() -> "watching".equals(server.user("demo").lists.get(10)));
        TestHelper.waitForToast("Статус сериала 'Страж леса' изменён на 'смотрю'");
        assertTrue(adapter.mList.get(1).isMySerial());
        popup("Удалить из моего списка");
        // Removing deletes the show's entry from the user's lists instead of storing another
        // status.
        TestHelper.waitFor(() -> !server.user("demo").lists.containsKey(10));

        popup("О сериале");
        // The page action starts the show screen with the show id as a string extra.
        assertEquals("10", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void loadsMorePagesUpToTheLastAndOpensATypedPage() {
        openCatalog();
        // The navigator is the adapter's last item, and its hint shows the current page out of the
        // total.
        View navigator = TestHelper.row(rv, adapter.getItemCount() - 1);
        EditText pageNum = navigator.findViewById(R.id.edtPageNum);
        assertEquals("стр. 1/2", pageNum.getHint().toString());
        navigator.findViewById(R.id.btLoadMore).performClick();
        // Loading more appends page 2 (two shows) after the first five, so the list grows to 7
        // with the new titles at indices 5 and 6. Page 2 is the last, so the button is disabled.
        TestHelper.waitFor(() -> adapter.mList.size() == 7);
        assertEquals(List.of("Последний рейс", "Ветеринары"), titles().subList(5, 7));
        assertEquals("стр. 2/2", pageNum.getHint().toString());
        assertFalse(navigator.findViewById(R.id.btLoadMore).isEnabled());

        navigator.findViewById(R.id.btFirst).performClick();
        // Going back to the first page replaces the list with five shows.
        TestHelper.waitFor(() -> adapter.mList.size() == 5);
        pageNum.setText("2");
        pageNum.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // A typed page replaces the list instead of appending, so page 2 yields 2 items, not 7.
        TestHelper.waitFor(() -> adapter.mList.size() == 2);
        assertEquals(List.of("Последний рейс", "Ветеринары"), titles());
    }

    @Test
    public void searchesByTitleAndSaysWhenNothingMatches() {
        openCatalog();
        activity.findViewById(R.id.ivSearchCatalog).performClick();
        EditText query = activity.findViewById(R.id.etSearchText);
        ViewGroup frame = (ViewGroup) rv.getParent();     // the screen's status, not a row's
        // Taking the frame's last child picks the screen-level status view that sits alongside the
        // list.
        TextView status = frame.getChildAt(frame.getChildCount() - 1).findViewById(R.id.tvStatus);
        query.setText("лес");
        activity.findViewById(R.id.ivStartSearch).performClick();
        // The query "лес" matches two titles.
        TestHelper.waitFor(() -> adapter.mList.size() == 2);
        assertEquals(List.of("Тёмный лес", "Страж леса"), titles());

        query.setText("Зомби");
        activity.findViewById(R.id.ivStartSearch).performClick();
        // Both conditions are polled together, because the list empties before the status view
        // appears.
        TestHelper.waitFor(() -> adapter.mList.isEmpty() && status.getVisibility() == View.VISIBLE);
        assertTrue(status.getText().toString().startsWith("ПО ВАШЕМУ ЗАПРОСУ НИЧЕГО НЕ НАЙДЕНО"));
    }

    @Test
    public void closingTheSearchBringsBackTheCatalog() {
        openCatalog();
        activity.findViewById(R.id.ivSearchCatalog).performClick();
        ((EditText) activity.findViewById(R.id.etSearchText)).setText("or");
        activity.findViewById(R.id.ivStartSearch).performClick();
        // The query "or" matches four shows.
        TestHelper.waitFor(() -> adapter.mList.size() == 4);
        activity.findViewById(R.id.ivSearchCatalog).performClick();   // clears the text
        activity.findViewById(R.id.ivSearchCatalog).performClick();   // closes the search bar
        rv.scrollBy(0, 2000);                                         // while the catalog loads again
        // With the search closed, the first page of five comes back, and row 3 is mList index 2.
        TestHelper.waitFor(() -> adapter.mList.size() == 5);
        assertEquals("Корона севера", ((TextView) TestHelper.row(rv, 3).findViewById(R.id.tvSerialTitle)).getText().toString());
    }

    @Test
    public void genreAndStatusListsComeFromThePageAndStayCached() {
        // A timestamp 15 days back, in seconds, marks both cached lists as stale, so the first
        // open parses them from the page.
        long expired = System.currentTimeMillis() / 1000 - 15 * 24 * 3600;
        Sets.set("genresOld", expired);
        Sets.set("statusesOld", expired);
        for (int open = 0; open < 2; open++) {   // the second time from the database
            openCatalog();
            Spinner genres = rv.findViewById(R.id.spinnerGenres), statuses = rv.findViewById(R.id.spinnerStatuses);
            // The first entry of each spinner is the placeholder label, followed by the values in
            // page order.
            assertEquals("[Жанр, Драма, Комедия, Триллер, Фэнтези, Фантастика]", items(genres));
            assertEquals("[Статус, Идёт, Сериал закрыт, Приостановлен]", items(statuses));
        }
    }

    private static String items(Spinner s) {
        List<Object> r = new ArrayList<>();
        // Entries are read through the spinner's adapter positions and compared as one string, so
        // order and count both count.
        for (int i = 0; i < s.getCount(); i++) r.add(s.getItemAtPosition(i));
        return r.toString();
    }
}
