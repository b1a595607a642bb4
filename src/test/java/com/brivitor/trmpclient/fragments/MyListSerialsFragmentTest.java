/*
 * Covers the user's lists screen: an ExpandableListView with one group per list status, whose
 * shows are fetched when a group is tapped. openMyLists clears the cached lists first so each open
 * reloads from the server, then builds MainActivity and switches tabs. tapGroup, row and text
 * convert between group numbers, flat positions and on-screen child views. The tests check that
 * notes, status moves and removals reach the server's user record, and cover the activity feed,
 * reloading, a missing user id, a failed save, and signing in and sharing from the toolbar while
 * signed out.
 */
package com.brivitor.trmpclient.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TestHelper;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.activities.SerialSingleActivity;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.Sets;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class MyListSerialsFragmentTest {

    private MainActivity activity;
    private ExpandableListView lv;

    private void openMyLists() {
        // Without clearing, the screen could show cached lists and miss changes made on the server
        // before the open.
        DBHelper.getInstance().clearMySerialsListCache();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navig)).setSelectedItemId(R.id.bn_section_mylists);
        TestHelper.idleFor(100);
        lv = activity.findViewById(R.id.expandableListMySerials);
    }

    /** Taps a list's header; returns its flat position. */
    private int tapGroup(int group) {
        // Flat positions count group headers and expanded children together: with only group 0
        // expanded, its header is flat 0 and its shows are flat 1, 2, 3.
        int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // The group number is passed as the row id, matching what a real tap on the header
        // reports.
        lv.performItemClick(row(flat), flat, group);
        return flat;
    }

    private View row(int flat) {
        // getChildAt counts only views on screen, so the first visible position is subtracted; the
        // result is null for rows scrolled out of view.
        return lv.getChildAt(flat - lv.getFirstVisiblePosition());
    }

    private String text(int flat, int id) {
        View row = row(flat);
        TextView t = row == null ? null : row.findViewById(id);
        // Null is returned for a missing row, a missing view or a hidden view, so polling
        // comparisons never throw.
        return t == null || t.getVisibility() != View.VISIBLE ? null : t.getText().toString();
    }

    private AlertDialog noteDialog(String note) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editNoteText)).setText(note);
        // The counter shows the note's length in brackets; for example, "Смотреть с Аней" has 15
        // characters and shows "(15)".
        assertEquals("(" + note.length() + ")", ((TextView) d.findViewById(R.id.tvLength)).getText().toString());
        return d;
    }

    @Test
    public void showsTheListsAndKeepsANoteAMoveAndARemoval() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        // Show 6 is put on hold before the screen opens, so the on-hold list contains it later.
        server.user("demo").lists.put(6, "on_hold");   // an ended show
        openMyLists();
        tapGroup(0);
        // Waiting for the third show at flat 3 makes sure all three rows of the first group have
        // loaded.
        TestHelper.waitFor(() -> "Небесный клинок".equals(text(3, R.id.tvSerialTitle)));
        assertEquals("Смотрю (3)", text(0, R.id.tvTitle));
        assertEquals("Тёмный лес", text(1, R.id.tvSerialTitle));

        TestHelper.clickPopupItem(row(1).findViewById(R.id.button_popup), "Добавить заметку");
        noteDialog("Смотреть с Аней").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHelper.waitForToast("Заметка сохранена");
        assertEquals("Смотреть с Аней", server.user("demo").notes.get(1));

        TestHelper.clickPopupItem(row(1).findViewById(R.id.button_popup), "Бросил смотреть");
        TestHelper.waitForToast("Статус сериала 'Тёмный лес' изменён на 'бросил смотреть'");
        assertEquals("dropped", server.user("demo").lists.get(1));
        // After the drop, the list reloads and the next show moves up to flat 1.
        TestHelper.waitFor(() -> "Офис на Луне".equals(text(1, R.id.tvSerialTitle)));
        TestHelper.clickPopupItem(row(1).findViewById(R.id.button_popup), "Удалить из списка");
        TestHelper.waitForToast("Статус сериала 'Офис на Луне' изменён на 'не смотрю'");
        // "Офис на Луне" is show id 2, and removing it deletes its key.
        assertFalse(server.user("demo").lists.containsKey(2));

        // the feed, from the list's toolbar: newest first
        ((Toolbar) activity.findViewById(R.id.toolbar_float)).getMenu().performIdentifierAction(4, 0);
        TestHelper.waitFor(() -> activity.findViewById(R.id.rvListActivity) != null);
        RecyclerView feed = activity.findViewById(R.id.rvListActivity);
        // Child 0 of the feed is not an action, so the actions are read from child 1 on.
        TestHelper.waitFor(() -> feed.getChildCount() > 3);
        String[] actions = {"Удалил сериал Офис на Луне из своих списков",
                "Добавил сериал Тёмный лес в список «Бросил смотреть»", "Изменил заметку к сериалу Тёмный лес"};
        for (int i = 0; i < 3; i++)
            assertEquals(actions[i], ((TextView) feed.getChildAt(i + 1).findViewById(R.id.tvActivityText)).getText().toString());

        // back to the lists, reloaded from the site
        DBHelper.getInstance().clearMySerialsListCache();
        // Back returns to the lists, which reload from the site because the cache was just
        // cleared.
        activity.onBackPressed();
        TestHelper.idleFor(200);
        lv = activity.findViewById(R.id.expandableListMySerials);
        // The screen has five groups, with the dropped list at group 3.
        assertEquals(5, lv.getExpandableListAdapter().getGroupCount());
        int dropped = tapGroup(3);
        TestHelper.waitFor(() -> "Тёмный лес".equals(text(dropped + 1, R.id.tvSerialTitle)));
        // The note is cut to its first 12 characters plus "...": "Смотреть с А" is 12 characters
        // long.
        assertEquals("Заметка: Смотреть с А...", text(dropped + 1, R.id.tvNote));

        // Tapping a show row starts the show page with the show id as a string extra.
        lv.performItemClick(row(dropped + 1), dropped + 1, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SerialSingleActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("1", page.getStringExtra("id"));

        // only an ended show ("Сериал закрыт") can move to the finished list
        int onHold = tapGroup(2);
        TestHelper.waitFor(() -> "Последний рейс".equals(text(onHold + 1, R.id.tvSerialTitle)));
        TestHelper.clickPopupItem(row(onHold + 1).findViewById(R.id.button_popup), "Завершил смотреть");
        // The move to completed must reach the server for show 6, which is on hold and has ended.
        TestHelper.waitFor(() -> "completed".equals(server.user("demo").lists.get(6)));
        server.stop();
    }

    @Test
    public void unknownUserIdEmptyListAndFailedSave() {
        Server server = TestHelper.startServer();
        TestHelper.signIn("demo", "demopass1");
        // Without the stored user id, the first load cannot request the list and must first learn
        // the id.
        Sets.removeSetting("c_uid");
        openMyLists();
        int onHold = tapGroup(2);
        // the first load only learns the user id from the account details, and reports an error
        TestHelper.waitForToast("Ошибка при загрузке");
        // The error view sits in the group's own row at the flat position of its header.
        TestHelper.waitFor(() -> row(onHold).findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        // The id learned from the account details is "1", so the retry can succeed.
        assertEquals("1", Sets.getString("c_uid", "0"));
        row(onHold).findViewById(R.id.btnRepeat2).performClick();
        // The retry returns an empty on-hold list, so the header shows a count of 0.
        TestHelper.waitFor(() -> "Список пуст".equals(text(onHold, R.id.tvListEmpty)));
        assertEquals("Временно не смотрю (0)", text(onHold, R.id.tvTitle));

        tapGroup(0);
        TestHelper.waitFor(() -> "Тёмный лес".equals(text(1, R.id.tvSerialTitle)));
        TestHelper.clickPopupItem(row(1).findViewById(R.id.button_popup), "Добавить заметку");
        AlertDialog note = noteDialog("Не сохранится");
        // The server is stopped before confirming, so the save fails and the note never reaches
        // the user record.
        server.stop();
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHelper.waitForToast("При сохранении заметки произошла ошибка!");
        assertFalse(server.user("demo").notes.containsKey(1));
    }

    @Test
    public void signedOutSignsInFromTheListAndSharesIt() {
        Server server = TestHelper.startServer();
        // With the stored login and password removed, the screen stays signed out, hides the list
        // and shows its status view.
        Sets.removeSetting("login");
        Sets.removeSetting("pass");
        openMyLists();
        assertEquals(View.INVISIBLE, lv.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvStatus).getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar_float);
        // Toolbar item 2 opens the sign-in dialog; after a successful sign-in it is hidden and
        // item 3, share, appears.
        toolbar.getMenu().performIdentifierAction(2, 0);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.edtLogin)).setText("demo");
        ((EditText) login.findViewById(R.id.edtPass)).setText("demopass1");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHelper.waitFor(() -> lv.getVisibility() == View.VISIBLE);
        assertFalse(toolbar.getMenu().findItem(2).isVisible());
        assertTrue(toolbar.getMenu().findItem(3).isVisible());

        // share: the VK stand-in grants nothing, so the plain share dialog gets the list's address
        toolbar.getMenu().performIdentifierAction(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnVK).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text carries the list's address with the user id 1.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("my-lists.php?id=1"));
        server.stop();
    }
}
