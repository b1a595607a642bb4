/*
 * Sets up app-wide services when the process starts and configures crash reporting before that.
 * Android calls attachBaseContext before onCreate, so setCrashReporter runs first. It reads the
 * report URI from the Sets store and the install source from resources, then starts the
 * crash-reporting library with HTTP upload, a report limiter and a user dialog. onCreate then
 * stores the static context and sets up logging, Sets, Analytics and the cache directory.
 */
package com.brivitor.trmpclient;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.brivitor.trmpclient.utils.Analytics;
import com.brivitor.trmpclient.utils.FileUtils;
import com.brivitor.trmpclient.utils.MyLog;
import com.brivitor.trmpclient.utils.Sets;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.LimiterConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class App extends MultiDexApplication {
    private static Context mContext;

    @Override
    public void onCreate() {
        mContext = this;
        MyLog.init("Toramp");
        MyLog.WRITE_TO_FILE = false;
        MyLog.IS_ENABLED = BuildConfig.DEBUG;
        Sets.getInstance().init(this);
        Analytics.init(this);
        FileUtils.setCacheDir(this);
        super.onCreate();
    }

    /**
     * Returns null until onCreate has run, so it gives nothing during attachBaseContext or
     * crash-reporter setup.
     */
    public static Context getContext(){
        return mContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        setCrashReporter(base);
    }

    private void setCrashReporter(Context context) {
        // Sets is initialised here as well as in onCreate because this runs earlier, before
        // onCreate has done it.
        Sets.getInstance().init(this);

        String uri = "https://crash-reports.example/crash_reporter/crash_report.php";
        String source = "";
        // If reading the stored URI or the install-source string throws, the default URI and the
        // empty source are kept, and the reporter is still set up.
        try{
            if(Sets.has("crash_uri")){
                uri = Sets.getString("crash_uri","https://crash-reports.example/crash_reporter/crash_report.php");
            }
            source = getString(R.string.install_source);
        }catch (Exception ex){

        }

        // Reports use a key-value format and leave out the listed system settings sections and
        // shared-preference keys.
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(context)
                .setBuildConfigClass(BuildConfig.class)
                .setReportFormat(StringFormat.KEY_VALUE_LIST)
                .setExcludeMatchingSettingsKeys("SETTINGS_SYSTEM", "SETTINGS_SECURE", "DEVICE_FEATURES", "DUMPSYS_MEMINFO")
                .setExcludeMatchingSharedPreferencesKeys("pass","VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", "cookie_auth",
                        "cookie_kvotheWebSession", "cookie_ajax_token");

        // The install source is appended as a query parameter, so every upload is a POST to the
        // URI followed by "?source=" and that source.
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setUri(uri + "?source="+source)
                .setHttpMethod(HttpSender.Method.POST)
                .setEnabled(true);
        // Allows at most 3 reports per exception class and 3 failed reports, and resets these
        // counts after an app update.
        builder.getPluginConfigurationBuilder(LimiterConfigurationBuilder.class)
                .setExceptionClassLimit(3)
                .setFailedReportLimit(3)
                .setResetLimitsOnAppUpdate(true)
                .setEnabled(true);
        // A dialog with the given title and text is shown to the user for each crash report.
        builder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class)
                .setResTitle(R.string.crash_dialog_title)
                .setResText(R.string.crash_dialog_text)
                .setResTheme(R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setEnabled(true);

        // Called only after all plugin builders are configured, since the finished builder is what
        // gets used.
        ACRA.init(this, builder);
    }
}
