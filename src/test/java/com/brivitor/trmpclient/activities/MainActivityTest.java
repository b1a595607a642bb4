/*
 * Walks MainActivity's navigation and checks which fragment occupies the container after each
 * step. The app is pointed at an unreachable address so nothing loads, and only screen switching
 * is under test. The first loop selects each bottom-navigation item. The second loop opens entries
 * of the menu fragment that the first loop left showing, then presses back to return to it, so the
 * order of the two loops matters. About and support are looked up by tag instead of in the
 * container.
 */
package com.brivitor.trmpclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.fragments.AppMenuFragment;
import com.brivitor.trmpclient.fragments.CatalogFragment;
import com.brivitor.trmpclient.fragments.MyListSerialsFragment;
import com.brivitor.trmpclient.fragments.NewSeriesFragmentRecyc;
import com.brivitor.trmpclient.fragments.NewsFragment;
import com.brivitor.trmpclient.fragments.ScheduleFragment;
import com.brivitor.trmpclient.fragments.SettingsFragment;
import com.brivitor.trmpclient.fragments.Top50FragmentRecyc;
import com.brivitor.trmpclient.fragments.TrendingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    private Fragment shown() {
        // Whatever fragment currently occupies the main container, or null when it is empty.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void opensEveryBottomSectionAndEveryMenuEntry() {
        TestHelper.pointAt("http://127.0.0.1:1"); // no server: each screen shows its own error state
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new-series screen is the default when the activity starts.
        assertTrue(shown() instanceof NewSeriesFragmentRecyc);

        BottomNavigationView nav = activity.findViewById(R.id.bottom_navig);
        int[] items = {R.id.bn_section_schedule, R.id.bn_section_catalog, R.id.bn_section_mylists, R.id.bn_section_menu};
        Class<?>[] sections = {ScheduleFragment.class, CatalogFragment.class, MyListSerialsFragment.class, AppMenuFragment.class};
        for (int i = 0; i < items.length; i++) {
            nav.setSelectedItemId(items[i]);
            // Idling the main looper lets the switch take effect; otherwise shown() could still
            // return the previous section.
            TestHelper.idleFor(300);
            assertEquals(sections[i], shown().getClass());
        }

        int[] entries = {R.id.itemSectionNews, R.id.itemSectionTop, R.id.itemSectionTrendings, R.id.itemSectionSettings};
        Class<?>[] screens = {NewsFragment.class, Top50FragmentRecyc.class, TrendingsFragment.class, SettingsFragment.class};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            TestHelper.idleFor(300);
            assertEquals(screens[i], shown().getClass());
            // Back must restore the menu, because the next entry is found among the menu's views.
            activity.onBackPressed();
            TestHelper.idleFor(100);
            assertTrue(shown() instanceof AppMenuFragment);
        }
        // Support is clicked while about is still up; both are found afterwards by tag, and the
        // menu views stay reachable for the second click.
        activity.findViewById(R.id.itemSectionAbout).performClick();
        activity.findViewById(R.id.itemSectionSupport).performClick();
        TestHelper.idleFor(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("about") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("support") != null);
    }
}
