package com.brivitor.trmpclient.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitor.trmpclient.BottomNavigationViewBehavior;
import com.brivitor.trmpclient.DialogHelper;
import com.brivitor.trmpclient.GoogleCredentialsHelper;
import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.fragments.AppMenuFragment;
import com.brivitor.trmpclient.fragments.CatalogFragment;
import com.brivitor.trmpclient.fragments.MyListSerialsFragment;
import com.brivitor.trmpclient.fragments.NewSeriesFragmentRecyc;
import com.brivitor.trmpclient.fragments.ScheduleFragment;
import com.brivitor.trmpclient.fragments.SupportFragment;
import com.brivitor.trmpclient.fragments.TrendingsFragment;
import com.brivitor.trmpclient.fragments.UserActivityFragment;
import com.brivitor.trmpclient.tasks.CheckSchedule;
import com.brivitor.trmpclient.utils.CookiesUtils;
import com.brivitor.trmpclient.utils.Flavors;
import com.brivitor.trmpclient.utils.MyLog;
import com.brivitor.trmpclient.utils.Sets;
import com.brivitor.trmpclient.utils.ShareHelper;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The app's start: the sections behind the bottom navigation (New series, Schedule, Catalog,
 * My lists, Menu) and the sections the other screens open.
 */
public class MainActivity extends AppCompatActivity {

    public static boolean firstRun = false;
    public static boolean ads_enabled = Flavors.isAdsEnabled();
    private static boolean isAutorized = false;
    private static boolean isSavedInstance = false;
    private static MainActivity instance;

    private BottomNavigationView navigation;

    public static boolean isAutorized() {
        return isAutorized;
    }

    public static void setAutorized(boolean autorized) {
        isAutorized = autorized;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    public static boolean isSavedInstance() {
        return isSavedInstance;
    }

    public static void showSerialSingleActivity(Context context, String id, String title, String poster) {
        Intent intent = new Intent(context, SerialSingleActivity.class)
                .putExtra("id", id)
                .putExtra("title", title)
                .putExtra("poster", poster);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        isSavedInstance = savedInstanceState != null;
        Sets.getInstance().init(this);
        firstRun = !Sets.has("install_time");
        if (firstRun)
            Sets.set("install_time", System.currentTimeMillis());
        isAutorized = CookiesUtils.getInstance().isCookieExists();

        setContentView(R.layout.activity_main);
        navigation = findViewById(R.id.bottom_navig);
        ((CoordinatorLayout.LayoutParams) navigation.getLayoutParams()).setBehavior(new BottomNavigationViewBehavior());
        navigation.setOnNavigationItemSelectedListener(item -> {
            showSection(item.getItemId());
            return true;
        });
        if (savedInstanceState == null)
            showSection(R.id.bn_section_news);

        if (Sets.getBoolean("set_notify_enable", true))
            CheckSchedule.registerCheckJob(this);
        new ShareHelper(this).checkShare();
        Flavors.onMainActivityStarted(this);
    }

    private void showSection(int navigationId) {
        Fragment f;
        switch (navigationId) {
            case R.id.bn_section_schedule:
                f = new ScheduleFragment();
                break;
            case R.id.bn_section_catalog:
                f = new CatalogFragment();
                break;
            case R.id.bn_section_mylists:
                f = new MyListSerialsFragment();
                break;
            case R.id.bn_section_menu:
                f = new AppMenuFragment();
                break;
            default:
                f = new NewSeriesFragmentRecyc();
                break;
        }
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.container, f).commit();
    }

    /**
     * Opens a section that is not on the bottom navigation, over the current one.
     */
    public void selectSection(int sectionId) {
        Fragment f;
        if (sectionId == R.string.title_sectionSupport) {
            DialogFragment fs = new SupportFragment();
            fs.show(getSupportFragmentManager(), "support");
            return;
        } else if (sectionId == R.id.itemSectionUserAcitivty) {
            f = new UserActivityFragment();
        } else {
            f = new TrendingsFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, f)
                .addToBackStack("frag_" + sectionId)
                .commit();
    }

    /**
     * Switches the bottom navigation to a section (sectionTitle names it, navigationId is its item).
     */
    public void selectSectionWithNavigation(int sectionTitle, int navigationId) {
        navigation.setSelectedItemId(navigationId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        ShareHelper.onResume(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Flavors.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 330) {
            MyLog.log("Credentials saved: " + (resultCode == Activity.RESULT_OK));
        } else if (requestCode == 331 && resultCode == Activity.RESULT_OK && data != null) {
            Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
            GoogleCredentialsHelper.onActivityResult(credential);
        } else if (requestCode == 115) {
            DialogHelper.after_rate_us();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
