/*
 * Opens Menu → Trends in MainActivity against the stub server. One test draws in native graphics
 * mode. It checks a row's rank, title and the user's status, waits for a decoded poster, then sets
 * a status from a row popup and sees it on the server and in the row. The other test plants a
 * token the server refuses. It checks that the saved login and password bring a new token, that
 * the first load still fails with a repeat button that then loads the list, and that a wrong saved
 * password shows the authorisation error. openTrends sets the activity and rv fields that text
 * reads, so it must run first.
 */
package com.brivitor.trmpclient.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.TrendingsAdapter;
import com.brivitor.trmpclient.utils.Sets;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class TrendingsFragmentTest {
    private MainActivity activity;
    private RecyclerView rv;

    /** Starts the app and opens Menu → Trends. */
    private TrendingsAdapter openTrends() {
        // Each call builds a new activity, so the second call in the token test starts over with
        // the token and password just changed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_menu);
        TestHelper.waitFor(() -> activity.findViewById(R.id.itemSectionTrendings) != null);
        activity.findViewById(R.id.itemSectionTrendings).performClick();
        TestHelper.waitFor(() -> activity.findViewById(R.id.rvTopList) != null);
        rv = activity.findViewById(R.id.rvTopList);
        return (TrendingsAdapter) rv.getAdapter();
    }

    /**
     * Position is the view row in rv; row 1 shows rank "1", as the first assertion reads.
     */
    private String text(int position, int id) {
        return ((TextView) TestHelper.row(rv, position).findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // as the Launcher draws: decoding the posters needs the host's options
    public void listsTrendsWithPostersAndChangesAShowsStatus() throws IOException {
        TestHelper.decodeOnMainThread();
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        TrendingsAdapter adapter = openTrends();
        // Ten entries mean the server's trends have arrived.
        TestHelper.waitFor(() -> adapter.mList.size() == 10);
        assertEquals("1 Тёмный лес Вы смотрите сериал", text(1, R.id.tvTrendingNumber) + " "
                + text(1, R.id.tvSerialTitle) + " " + text(1, R.id.tvUserListStatus));
        // Passes only once a decoded bitmap has been set on the poster view of row 1.
        TestHelper.waitFor(() -> ((ImageView) TestHelper.row(rv, 1).findViewById(R.id.ivPoster)).getDrawable() instanceof BitmapDrawable);

        assertEquals("Код доступа", text(3, R.id.tvSerialTitle));
        TestHelper.clickPopupItem(TestHelper.row(rv, 3).findViewById(R.id.button_popup), "Буду смотреть");
        // Both the server update and the row text come asynchronously, so each is waited for
        // rather than asserted at once.
        TestHelper.waitFor(() -> "want_to_see".equals(server.user("demo").lists.get(4)));
        TestHelper.waitFor(() -> text(3, R.id.tvUserListStatus).equals("Ваш статус: планирую смотреть"));
        server.stop();
    }

    @Test
    public void logsInAgainWhenTheTokenIsRefused() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        Sets.set("toramp_access_token", "refused");
        TrendingsAdapter adapter = openTrends();
        // the saved login and password get a new token; the list comes with the next try
        TestHelper.waitFor(() -> ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString().equals("Ошибка при загрузке списка"));
        // Any value other than the planted one shows that the saved token was replaced.
        assertNotEquals("refused", Sets.getString("toramp_access_token", ""));
        activity.findViewById(R.id.btnRepeat).performClick();
        // The repeat uses the new token, and ten entries show the list loaded.
        TestHelper.waitFor(() -> adapter.mList.size() == 10);

        Sets.set("toramp_access_token", "refused");   // and a saved password the server refuses
        Sets.set("pass", "wrongpass");
        openTrends();
        TestHelper.waitFor(() -> ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString()
                .equals("Ошибка авторизации, необходимо повторно войти в аккаунт"));
        server.stop();
    }
}
