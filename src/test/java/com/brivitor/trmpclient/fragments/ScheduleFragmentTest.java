/*
 * Robolectric tests of the schedule screen, opened from the bottom navigation, against a local
 * Server. Tests wait on the fragment's loading flag and adapter list size, read single fields of
 * the Schedule items, and request more pages with a real drag at the end of the RecyclerView.
 * flag_list_no_more_items and mLoadingMoreLayout show the paging state. The tests reload through
 * the repeat button, through a tap on the status text and through a settings result, and check
 * that paging starts over after each.
 */
package com.brivitor.trmpclient.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.objects.Schedule;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {

    private ScheduleFragment fragment;

    /** Starts the app and opens the Schedule section from the bottom navigation. */
    private void openSchedule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_schedule);
        TestHelper.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScheduleFragment);
        fragment = (ScheduleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Both conditions are needed: the size alone already matches while a page request that adds
     * nothing is still running.
     */
    private void waitLoaded(int count) {
        TestHelper.waitFor(() -> !fragment.flag_list_loading && fragment.mAdapter.mList.size() == count);
    }

    /**
     * Each adapter item is mapped in list order, so the result compares position by position with
     * the expected list.
     */
    private List<String> texts(Function<Schedule, String> field) {
        List<String> texts = new ArrayList<>();
        for (Schedule s : fragment.mAdapter.mList) texts.add(field.apply(s));
        return texts;
    }

    /** The row at this adapter position (0 is the header). */
    private View row(int position) {
        // List item i is at adapter position i + 1; findViewHolderForAdapterPosition returns null
        // for a position not laid out, so only visible rows can be read.
        return ((RecyclerView) fragment.getView().findViewById(R.id.rvSchedules)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsScheduleMarksWatchedUnfollowsAndKeepsItAfterReload() {
        Server server = TestHelper.startServer();
        // Key 1 gets a delay of 2 on the server, which row 2 shows as its reminder delay.
        server.user("demo").delays.put(1, 2);
        TestHelper.signIn("demo", "demopass1");
        openSchedule();
        waitLoaded(8);
        // The eight items come in air-date order, the ones already aired first and the coming ones
        // after.
        assertEquals(List.of("Вышла 4 дн. назад", "Вышла 2 дн. назад", "Вышла вчера", "Выходит сегодня!", "через 3 дн.",
                "через 5 дн.", "через 7 дн.", "через 12 дн."), texts(s -> s.mAirDateRemains));
        assertEquals("Небесный клинок", ((TextView) row(1).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Задержка напоминания: 2 дн.", ((TextView) row(2).findViewById(R.id.tvDelayOffset)).getText().toString());

        TestHelper.clickPopupItem(row(2), "Отметить просмотренной");
        TestHelper.waitFor(() -> server.user("demo").watched.contains(1202));
        TestHelper.clickPopupItem(row(1), "Не следить за сериалом");
        TestHelper.waitFor(() -> !server.user("demo").lists.containsKey(8));

        // Worked through: unfollowing the show in row 1 removes its two items, 8 to 6, and none of
        // the six remaining titles is Небесный клинок.
        openSchedule();
        waitLoaded(6);
        assertEquals(List.of("Тёмный лес", "Офис на Луне", "Офис на Луне", "Тёмный лес", "Офис на Луне", "Тёмный лес"),
                texts(s -> s.mSerialTitle));
        // The episode marked watched is still listed after the reload, now flagged as watched.
        assertTrue(fragment.mAdapter.mList.get(0).mEpisodeWatched);
    }

    /** The user drags the list at its end (row 8, the last of the stand-in's schedule). */
    private void dragAtTheEnd() {
        RecyclerView rv = fragment.getView().findViewById(R.id.rvSchedules);
        // Position 8 is the last item, after the header and eight items; the test waits for its
        // holder because scrollToPosition lays out on a later pass.
        rv.scrollToPosition(8);
        TestHelper.waitFor(() -> rv.findViewHolderForAdapterPosition(8) != null);
        long t = SystemClock.uptimeMillis();
        // A press at y 300 that moves up to y 150 drags the content upward, past the end, which
        // asks for another page.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
    }

    @Test
    public void pagingAtTheEndAddsNothingTwice() {
        TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        openSchedule();
        waitLoaded(8);
        dragAtTheEnd();
        // Loading starts at once after the drag; the server has no further page, so the list stays
        // at 8, the no-more-items flag is set and the loading footer is hidden.
        assertTrue(fragment.flag_list_loading);
        waitLoaded(8);
        assertTrue(fragment.flag_list_no_more_items);
        assertEquals(View.GONE, fragment.mLoadingMoreLayout.getVisibility());
    }

    @Test
    public void asksToSignInThenRetriesAfterALoadingError() {
        Server server = TestHelper.startServer();
        openSchedule();
        // Without a signed-in user, the status asks for sign-in and the schedule settings action
        // only shows a toast.
        TestHelper.waitFor(() -> fragment.mTvStatus.getText().toString().equals("Нажмите, чтобы войти в учётную запись"));
        ((Toolbar) fragment.getView().findViewById(R.id.toolbar_float)).getMenu().performIdentifierAction(R.id.action_shedule_settings, 0);
        assertEquals("Требуется авторизация", ShadowToast.getTextOfLatestToast());

        TestHelper.signIn("demo", "demopass1");
        // Nothing answers at this address, so the load fails and the repeat button appears.
        TestHelper.pointAt("http://127.0.0.1:1");
        openSchedule();
        TestHelper.waitFor(() -> fragment.mBtnRepeat.getVisibility() == View.VISIBLE);
        assertTrue(fragment.mTvStatus.getText().toString().startsWith("ОШИБКА"));
        TestHelper.pointAt(server.siteUri());
        fragment.mBtnRepeat.performClick();
        waitLoaded(8);
        // After a successful retry the status text is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, fragment.mTvStatus.getVisibility());
    }

    @Test
    public void reloadsStartAgainFromTheFirstPage() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        TestHelper.pointAt("http://127.0.0.1:1");
        openSchedule();
        TestHelper.waitFor(() -> fragment.mBtnRepeat.getVisibility() == View.VISIBLE);
        TestHelper.pointAt(server.siteUri());
        fragment.mTvStatus.performClick();     // a tap on the error text loads the list; the repeat button stays
        waitLoaded(8);
        dragAtTheEnd();
        waitLoaded(8);
        // The repeat button reloads after paging reached its end; the footer appearing on the next
        // drag shows paging started again from the first page.
        fragment.mBtnRepeat.performClick();
        waitLoaded(8);
        dragAtTheEnd();
        assertEquals(View.VISIBLE, fragment.mLoadingMoreLayout.getVisibility());   // paging starts again
        waitLoaded(8);

        ((Toolbar) fragment.getView().findViewById(R.id.toolbar_float)).getMenu().performIdentifierAction(R.id.action_shedule_settings, 0);
        // Handing the settings activity's request back with RESULT_OK makes the fragment reload
        // the list.
        shadowOf(fragment.getActivity()).receiveResult(shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitLoaded(8);
        dragAtTheEnd();
        assertEquals(View.VISIBLE, fragment.mLoadingMoreLayout.getVisibility());   // paging starts again
    }
}
