package com.brivitor.trmpclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.utils.CookiesUtils;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Sets;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.Server;

/** What the tests share: the settings that point the app at a server, and waiting for the app's background work. */
public class TestHelper {

    /** The settings that point the app at a server (the site, its API, feedback and crash reports). */
    public static void pointAt(String server) {
        // Every address derives from one base B: the API at B/api/v1, both feedback keys at
        // B/reports/feedback.php.
        Sets.set("site_uri", server);
        Sets.set("api_uri", server + "/api/v1");
        Sets.set("feedback_uri", server + "/reports/feedback.php");
        Sets.set("feedback_analytics_uri", server + "/reports/feedback.php");
        Sets.set("crash_uri", server + "/crash_reporter/crash_report.php");
    }

    /**
     * The host's part under native graphics: its library's first decode runs here, on the main thread; run first on
     * a poster thread, it could abort or hang the JVM.
     */
    public static void decodeOnMainThread() throws IOException {
        // A 1×1 PNG is written and read back only to trigger the first decode; the file is removed
        // afterwards.
        File file = File.createTempFile("first", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(file.getAbsolutePath());
        file.delete();
    }

    /** Starts a fresh stand-in server, points the app at it, and starts the app signed out. */
    public static Server startServer() {
        Server server = Server.start(0, null);
        // The address is built from server.port(), the port the started server reports.
        pointAt("http://127.0.0.1:" + server.port());
        CookiesUtils.clearCookies();
        MainActivity.setAutorized(false);
        return server;
    }

    /**
     * Signs in the way the login dialog does (settings login and pass, then Parser.parseLogin), for the tests
     * whose job starts signed in. The login dialog itself is tested in TorampAuthTest.
     */
    public static void signIn(String login, String pass) {
        Sets.set("login", login);
        Sets.set("pass", pass);
        // Settings are written before the call, so they stay set even when sign-in fails and this
        // throws.
        if (!Parser.parseLogin(login, pass).isSuccess())
            throw new AssertionError("sign-in failed");
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    public static void waitFor(BooleanSupplier condition) {
        // Checks after each idle, so even a condition that already holds runs the main looper
        // once; fails after 60 s.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                // 20 ms between passes gives background threads time to post.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets background work run for a while. */
    public static void idleFor(long millis) {
        // idleFor(0) still idles the looper at least once, which runs work that was posted.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the latest toast says this. */
    public static void waitForToast(String text) {
        // Exact match against the latest toast only; an earlier toast with this text doesn't
        // count.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Drops DBHelper's static instance, so that the test gets its own database. */
    public static void resetDatabase() {
        // The name must match DBHelper's static field exactly.
        ReflectionHelpers.setStaticField(DBHelper.class, "Instance", null);
    }

    /** The row at this adapter position of a RecyclerView, scrolled into view. */
    public static View row(RecyclerView rv, int position) {
        waitFor(() -> {   // again each time: loading scrolls back to the top
            rv.scrollToPosition(position);
            return rv.findViewHolderForAdapterPosition(position) != null;
        });
        // A position past the adapter's end never binds, so waitFor times out.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the view that opens an androidx PopupMenu, then the menu's item with this title, as the user does. */
    public static void clickPopupItem(View opener, String title) {
        opener.performClick();
        // Gives the popup time to attach its window.
        idleFor(50);
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        // The popup is taken to be the last root.
        String[] windows = wm.getViewRootNames();
        View v = wm.getRootView(windows[windows.length - 1]);     // the popup: its background, then the menu's list
        while (!(v instanceof ListView)) v = ((ViewGroup) v).getChildAt(0);
        // The search follows first children only; reaching a non-ViewGroup before a ListView
        // throws ClassCastException.
        ListView list = (ListView) v;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(title)) {
                // The item id passed equals the position.
                list.performItemClick(null, i, i);
                return;
            }
        // Reached when no item's toString() equals title.
        throw new AssertionError("no popup item " + title);
    }

    /** Presses the positive button of the dialog on screen (an androidx AlertDialog). */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
