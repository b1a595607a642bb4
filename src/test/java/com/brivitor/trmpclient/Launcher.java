package com.brivitor.trmpclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitor.trmpclient.activities.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way its users meet it, with Robolectric as the host: App, then MainActivity.
 * -Dserver=http://127.0.0.1:PORT points the site and API settings at the stand-in server;
 * -Dlogin=… -Dpass=… sign in first, as the login dialog does; -Dopen=id,id… then taps these bottom navigation
 * items or views (resource id names, e.g. bn_section_menu,itemSectionTrendings), as the user does.
 * Prints the texts on the screen and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server");
        // Settings are written before MainActivity is built, so it starts with these addresses.
        if (server != null)
            TestHelper.pointAt(server);
        // Before the activity exists, so the first decode happens here, on the main thread.
        TestHelper.decodeOnMainThread();
        if (System.getProperty("login") != null)
            TestHelper.signIn(System.getProperty("login"), System.getProperty("pass", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds lets background loading post its results before anything is tapped or
        // printed.
        TestHelper.idleFor(3000);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navig);
        // Without -Dopen the list holds one empty name, which is skipped.
        for (String name : System.getProperty("open", "").split(",")) {
            if (name.isEmpty())
                continue;
            // An unknown name gives 0; findViewById(0) then returns null and performClick throws.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            // Menu items go through the navigation view so that its selection listener runs.
            if (nav.getMenu().findItem(id) != null)
                nav.setSelectedItemId(id);
            else
                activity.findViewById(id).performClick();
            TestHelper.idleFor(3000);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target must already exist; FileOutputStream does not create directories.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    private static void printTexts(View view) {
        // Skips invisible and gone views together with all their children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("| " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
