/*
 * Settings screen that loads stored preferences from Sets into its switches, buttons and labels
 * when the view is created, and writes each change back through one shared click listener. Turning
 * notifications on or off, or changing the notification time, also registers or drops the
 * CheckSchedule job. A new connection timeout goes to both Sets and Parser. The sound is chosen in
 * the system ringtone picker and saved in onActivityResult. The view fields are bound in
 * onCreateView, and every listener and helper below reads them, so none of them can run before it.
 */
package com.brivitor.trmpclient.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.brivitor.trmpclient.GoogleCredentialsHelper;
import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.ServiceSchedule;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.tasks.CheckSchedule;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.Analytics;
import com.brivitor.trmpclient.utils.MyLog;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Sets;
import com.brivitor.trmpclient.utils.Utils;

import java.io.File;

public class SettingsFragment extends Fragment {

    /**
     * Views bound in onCreateView and then read by the click listener, the touch listener and the
     * helpers to mirror and update stored settings.
     */
    Button btTimeSet;
    ImageView btDecTimeout, btIncTimeout;
    SwitchCompat switchNotifyEnable, checkDownloadImages, checkDownloadOnlyWifi, checkSwipeNotify, checkNotifySound;
    TextView tvCheckTimeLabel, tvNotifyTypeLabel, tvSoundFile, tvTimeout;
    CheckBox checkTrackerAllow;
    Button btHideAd;

    /**
     * Created in onCreateView and used by setTimeOut to report when a step would leave the allowed
     * timeout range.
     */
    MyToast mToast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The toast helper must exist before any timeout button can be pressed, so it is made
        // before the layout is inflated.
        mToast = new MyToast(getActivity());

        View view = inflater.inflate(R.layout.fragment_settings, container,
                false);

        ((Toolbar) view.findViewById(R.id.toolbar_float)).setTitle(R.string.title_sectionSettings);

        (view.findViewById(R.id.focusLayout)).requestFocus();

        btTimeSet = view.findViewById(R.id.btSetTime);
        btDecTimeout = view.findViewById(R.id.btDecTimeout);
        btIncTimeout = view.findViewById(R.id.btIncTimeout);
        checkDownloadImages = view.findViewById(R.id.checkDownloadImages);
        checkDownloadOnlyWifi = view.findViewById(R.id.checkDownloadImagesOnlyWifi);
        checkSwipeNotify = view.findViewById(R.id.checkSwipeNotify);
        checkNotifySound = view.findViewById(R.id.checkNotifySound);
        checkTrackerAllow = view.findViewById(R.id.checkTrackerAllow);
        tvCheckTimeLabel = view.findViewById(R.id.tvText1);
        tvNotifyTypeLabel = view.findViewById(R.id.tvText2);
        tvSoundFile = view.findViewById(R.id.tvSelectSound);
        tvTimeout = view.findViewById(R.id.tvTimeout);
        btHideAd = view.findViewById(R.id.btHideAd);

        switchNotifyEnable = view.findViewById(R.id.checkNotifyEnable);
        SwitchCompat switchEnableGDPRPrivacyIntro = view.findViewById(R.id.switchEnableGDPRPrivacyIntro);
        TextView tvNotificationError = view.findViewById(R.id.tvNotificationError);
        Button btnOpenSystemNotification = view.findViewById(R.id.btnOpenSystemNotification);
        Button btnClearAutoCredentials = view.findViewById(R.id.btnClearAutoCredentials);

        // The app notification settings screen is only opened on Android 8.0 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            btnOpenSystemNotification.setVisibility(View.GONE);
        }

        // The switch starts unchecked and is only checked when consent has been saved, so an
        // absent value shows as not accepted.
        if (Sets.getBoolean("gdpr_accepted", false)) {
            switchEnableGDPRPrivacyIntro.setChecked(true);
        }

        // Hour and minute default to 12 and 0, the same defaults dialogShowTimePicker uses, so the
        // button text and the picker's start time agree before anything is saved.
        int h = Sets.getInteger("set_notify_h", 12);
        int m = Sets.getInteger("set_notify_m", 0);

        String timeText = stringTimeFromInt(h, m);

        btTimeSet.setText(timeText);
        view.findViewById(R.id.textViewNotifyTitle).setOnClickListener(onClick);

        // One listener serves all these views and tells them apart by id in its switch, so a view
        // added here also needs a matching case there.
        ActUtils.setClickListenerBatch(onClick, btTimeSet, switchNotifyEnable, checkNotifySound, checkSwipeNotify, tvSoundFile, checkDownloadImages, checkDownloadOnlyWifi, btIncTimeout, btDecTimeout, tvTimeout, checkTrackerAllow, btnOpenSystemNotification, switchEnableGDPRPrivacyIntro, btnClearAutoCredentials);

        boolean isEnable = Sets.getBoolean("set_notify_enable", true);

        // Dependent controls are enabled or disabled from the stored flag before the switch is
        // set, so the screen matches the saved state without waiting for a click.
        setComponentEnable(isEnable);
        switchNotifyEnable.setChecked(isEnable);
        checkSwipeNotify.setChecked(Sets.getBoolean("set_notify_swipe", false));
        checkDownloadImages.setChecked(Sets.getBoolean("set_get_images", true));
        checkDownloadOnlyWifi.setChecked(Sets.getBoolean("set_images_by_wifi", false));
        // The Wi-Fi-only option is only editable while image download is on, and the click handler
        // keeps the same rule.
        checkDownloadOnlyWifi.setEnabled(checkDownloadImages.isChecked());
        checkTrackerAllow.setChecked(Sets.getBoolean("set_analytics_enabled", true));
        boolean isSound = Sets.getBoolean("set_notify_sound_enable", true);
        checkNotifySound.setChecked(isSound);
        tvSoundFile.setEnabled(isSound);
        tvSoundFile.setText("Звук: " + Sets.getString("set_notify_sound_title", "По умолчанию"));
        // The timeout label is also the working value: setTimeOut parses this text to compute the
        // next step, so it must always hold a plain integer, 30 by default.
        tvTimeout.setText("" + Sets.getInteger("set_conn_timeout", 30));
        // Touch listeners are added alongside the click listeners so that holding a button keeps
        // stepping the value while a single tap still steps it once.
        btDecTimeout.setOnTouchListener(touch);
        btIncTimeout.setOnTouchListener(touch);

        if (!MainActivity.ads_enabled) {
            btHideAd.setVisibility(View.GONE);
        }
        else {
            btHideAd.setOnClickListener(onClick);
        }

        // The error notice is hidden when the installed package path starts with the app directory
        // prefix. Otherwise it stays visible and a tap opens the app's system details screen.
        if (getActivity().getApplicationInfo().sourceDir.startsWith("/data/app/")) {
            tvNotificationError.setVisibility(View.GONE);
        }
        else {
            tvNotificationError.setOnClickListener(onClick);
        }

        return view;
    }

    /**
     * Asks for confirmation first, and stored sign-in autofill data is only deleted when the
     * positive button is pressed. Cancelling changes nothing.
     */
    private void clearFormAutoCredentials() {
        new AlertDialog.Builder(getContext())
                .setTitle("Подтвердите действие")
                .setMessage("Очистить данные автозаполнения формы входа в приложении?")
                .setPositiveButton("Очистить", (dialog, which) -> {
                    new GoogleCredentialsHelper(getActivity()).requestDeleteCredentials();
                })
                .setNegativeButton(R.string.btnCancel, null)
                .show();
    }

    /**
     * Enables or disables only the controls that depend on notifications being on. The sound label
     * is left out because its state follows the sound switch instead.
     */
    void setComponentEnable(boolean enabled) {
        checkNotifySound.setEnabled(enabled);
        checkSwipeNotify.setEnabled(enabled);
        tvCheckTimeLabel.setEnabled(enabled);
        tvNotifyTypeLabel.setEnabled(enabled);
        btTimeSet.setEnabled(enabled);
    }

    /**
     * Opens a 24-hour time picker that starts at the saved time and, once the user confirms, saves
     * the new hour and minute and shows them on the button.
     */
    void dialogShowTimePicker() {
        int h = Sets.getInteger("set_notify_h", 12);
        int m = Sets.getInteger("set_notify_m", 0);

        OnTimeSetListener onTimeSetListener = new OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {

                Sets.set("set_notify_h", hourOfDay);
                Sets.set("set_notify_m", minuteOfHour);
                // The job is dropped and registered again so that the schedule picks up the new
                // time. Registering alone could leave the job built from the old values.
                CheckSchedule.unregisterJob(getActivity());
                CheckSchedule.registerCheckJob(getActivity());

                String timeText = stringTimeFromInt(hourOfDay, minuteOfHour);

                btTimeSet.setText(timeText);

            }
        };

        TimePickerDialog timedialog = new TimePickerDialog(getActivity(),
                onTimeSetListener, h, m, true);
        timedialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK, including a back press out of the picker, leaves the saved
        // sound settings as they were.
        if (resultCode != Activity.RESULT_OK) return;

        // Request code 5 matches the one passed to startActivityForResult when the sound label is
        // tapped.
        if (requestCode == 5) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (uri != null) {
                String sUri = uri.toString();
                String title = getSoundTitle(uri);

                // If the picked sound has the same title as the system default notification sound,
                // the fixed default label is stored in its place, matching the text shown before
                // any choice was made.
                if (title.equals(getSoundTitle(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)))) {
                    title = "По умолчанию";
                }

                Sets.set("set_notify_sound_title", title);
                Sets.set("set_notify_sound_file", sUri);

                tvSoundFile.setText("Звук: " + title);
            }
            else {
                checkNotifySound.setChecked(false);
                tvSoundFile.setEnabled(false);

                Sets.set("set_notify_sound_enable", false);
            }
        }

    }

    /**
     * Adds n to the value shown in the timeout label and saves it only if the result stays within
     * 3 to 999 inclusive. For example, at 3 with n = -1 the result 2 is rejected with a toast, and
     * nothing is stored or changed.
     */
    private void setTimeOut(int n) {

        int timeOut = Integer.valueOf(tvTimeout.getText().toString()) + n;
        if (timeOut < 3) {
            mToast.fast("Значение достигло минимального порога");
        } else if (timeOut > 999) {
            mToast.fast("Значение достигло максимального порога");
        } else {
            Sets.set("set_conn_timeout", timeOut);
            // Parser gets the new value at once, so new connections use it without reading the
            // setting again.
            Parser.setTimeout(timeOut);
            tvTimeout.setText("" + timeOut);
        }
    }

    View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Uri uri;
            Intent intent;
            switch (v.getId()) {
                case R.id.btSetTime:
                    dialogShowTimePicker();
                    break;
                case R.id.btDecTimeout:
                    setTimeOut(-1);
                    break;
                case R.id.btIncTimeout:
                    setTimeOut(1);
                    break;
                case R.id.checkNotifyEnable:
                    boolean isEnable = switchNotifyEnable.isChecked();
                    Sets.set("set_notify_enable", isEnable);
                    setComponentEnable(isEnable);
                    // Turning notifications on registers the check job and turning them off
                    // removes it, so the scheduled work follows the switch.
                    if (isEnable) CheckSchedule.registerCheckJob(getActivity());
                    else CheckSchedule.unregisterJob(getActivity());

                    MyLog.log("Notifications are enabled: " + isEnable);

                    break;
                case R.id.checkNotifySound:

                    boolean isSound = checkNotifySound.isChecked();

                    Sets.set("set_notify_sound_enable", isSound);

                    tvSoundFile.setEnabled(isSound);

                    break;
                case R.id.tvSelectSound:

                    // The previously saved sound, if any, is passed as the existing URI so that
                    // the picker opens with it selected. The default URI lets the picker offer the
                    // system default entry.
                    String sUri = Sets.getString("set_notify_sound_file", null);

                    Uri trackUri = null;

                    if (sUri != null) {
                        trackUri = Uri.parse(sUri);
                    }

                    intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Выберите звук");
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, trackUri);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                    SettingsFragment.this.startActivityForResult(intent, 5);
                    break;
                case R.id.checkSwipeNotify:
                    Sets.set("set_notify_swipe", checkSwipeNotify.isChecked());
                    break;
                case R.id.checkDownloadImages:

                    boolean isImages = checkDownloadImages.isChecked();

                    Sets.set("set_get_images", isImages);
                    checkDownloadOnlyWifi.setEnabled(isImages);
                    break;
                case R.id.checkDownloadImagesOnlyWifi:

                    Sets.set("set_images_by_wifi", checkDownloadOnlyWifi.isChecked());
                    break;
                case R.id.checkTrackerAllow:
                    // This setting is handed to Analytics and not written through Sets here, which
                    // is why onCreateView reads it under its own key.
                    Analytics.setEnabled(checkTrackerAllow.isChecked());
                    break;
                case R.id.tvTimeout:
                    showPopupResetTimeout();
                    break;
                case R.id.btHideAd:
                    ((MainActivity) getActivity()).selectSection(R.string.title_sectionSupport);
                    break;

                // Start the schedule service in test mode
                case R.id.textViewNotifyTitle:
                    intent = new Intent(getActivity(), ServiceSchedule.class);
                    intent.putExtra("test", true);
                    getActivity().startService(intent);
                    break;
                case R.id.tvNotificationError:
                    // The package: URI tells the system details screen which app to show.
                    uri = Uri.parse("package:"+getActivity().getPackageName());
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    startActivity(intent);
                    break;
                case R.id.btnOpenSystemNotification:
                    // The version check repeats the one in onCreateView because this settings
                    // action and its package extra exist only from Android 8.0 onward.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, "com.brivitor.trmpclient");
                        startActivity(intent);
                    }
                    break;
                case R.id.switchEnableGDPRPrivacyIntro:
                    // Consent is not saved here. showAgreeGDPR stores it and sets the switch from
                    // the user's answer in the dialog.
                    showAgreeGDPR(getContext(), (SwitchCompat) v);
                    break;
                case R.id.btnClearAutoCredentials:
                    clearFormAutoCredentials();
                    break;
            }
        }
    };

    /**
     * Drives the press-and-hold repeat for the two timeout buttons. The pressed flag is shared
     * between the touch callbacks, the background thread and the UI runnable.
     */
    View.OnTouchListener touch = new View.OnTouchListener() {

        boolean pressed = false;
        long start = System.currentTimeMillis();

        @Override
        public boolean onTouch(final View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    pressed = true;

                    start = System.currentTimeMillis();

                    // The step direction is fixed when the press starts: -1 for the decrease
                    // button and +1 for anything else, which here means the increase button.
                    final int n = v.getId() == btDecTimeout.getId() ? -1 : 1;

                    // Repeat the step while the button is held, speeding up over time
                    new Thread(new Runnable() {
                        public void run() {

                            // The first repeat comes only after one second, so a short tap is
                            // handled by the click listener alone.
                            Utils.sleep(1000);

                            while (pressed) {

                                Activity activity = getActivity();
                                if (activity == null) break;  // the screen is gone: stop repeating
                                activity.runOnUiThread(new Runnable() {
                                    @SuppressLint("SetTextI18n")
                                    public void run() {

                                        // If the view is no longer pressed, the next loop check
                                        // stops the thread. This covers releases that never reach
                                        // ACTION_UP here, such as a cancelled gesture.
                                        if (!v.isPressed()) {
                                            pressed = false;
                                        }

                                        setTimeOut(n);

                                    }
                                });

                                // The delay shortens as the hold goes on. Until 3 s after the
                                // press a step comes every 250 ms, from 3 s to 7 s every 100 ms,
                                // and after 7 s every 50 ms. For example, at 5 s the sleep is 100
                                // ms.
                                int time = System.currentTimeMillis() - start > 3000 ? 100 : 250;

                                if (System.currentTimeMillis() - start > 7000) time = 50;

                                Utils.sleep(time);
                            }
                        }

                    }).start();

                    break;

                case MotionEvent.ACTION_UP:

                    pressed = false;

                    break;
            }

            // Returning false lets the view handle the touch as usual, so a release still fires
            // the click listener, which applies one more step of the same direction.
            return false;
        }
    };

    /**
     * Shows a one-item menu anchored to the timeout label. Choosing it restores 30 seconds, the
     * same default onCreateView reads, and applies it to both storage and Parser without the range
     * check in setTimeOut.
     */
    private void showPopupResetTimeout() {
        PopupMenu popup = new PopupMenu(getActivity(), tvTimeout);
        popup.getMenu().add("По умолчанию");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int seconds = 30;

                Sets.set("set_conn_timeout", seconds);
                Parser.setTimeout(seconds);
                tvTimeout.setText("" + seconds);

                return false;
            }
        });
        popup.show();
    }

    /**
     * Formats the time as two-digit hour and minute joined by a colon. For example, h = 9 and m =
     * 5 give "09:05", while h = 14 and m = 30 give "14:30".
     */
    private String stringTimeFromInt(int h, int m) {
        String timeText = "";

        if (h < 10) timeText += "0";
        timeText += Integer.toString(h) + ":";

        if (m < 10) timeText += "0";
        timeText += Integer.toString(m);

        return timeText;
    }

    /**
     * Reads the title tag from the sound's metadata. If that fails or finds no title, it uses the
     * last path segment of the URI string, so a URI ending in /media/12 yields "12". The retriever
     * is released even when reading throws, and the exception itself is ignored so that the
     * fallback runs.
     */
    private String getSoundTitle(Uri uri) {
        String name = null;

        try {
            MediaMetadataRetriever mr = new MediaMetadataRetriever();
            try {
                mr.setDataSource(getActivity(), uri);
                name = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            } finally {
                mr.release();
            }
        } catch (Exception ex) {
        }

        if (name == null) {
            name = new File(uri.toString()).getName();
        }

        return name;
    }

    /**
     * Shows the consent dialog with a tappable policy link and keeps the given switch in step with
     * the stored answer. It is static and takes its context from the caller, so it can be used
     * outside this fragment.
     */
    public static void showAgreeGDPR(Context context, SwitchCompat switchCompat) {
        String aboutTextFromGoogle = context.getString(R.string.gdpr_main_text);

        // The span covers 11 characters starting at this index, which is the length of the phrase
        // searched for, so the link covers exactly that phrase.
        int where = aboutTextFromGoogle.indexOf("Learn more.");

        SpannableString spans = new SpannableString(aboutTextFromGoogle);
        URLSpan span = new URLSpan("https://www.appodeal.com/privacy-policy");
        spans.setSpan(
                span,
                where,
                where + 11,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ScrollView scrollView = new ScrollView(context);
        TextView tv = new TextView(context);
        // Converts 16 dp to pixels using the system display density. At density 2.0, for example,
        // the padding is 32 px on every side.
        int paddingPixel = (int) (16 * Resources.getSystem().getDisplayMetrics().density);
        tv.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        tv.setText(spans);
        // The link movement method is needed so that taps on the URL span open the link instead of
        // doing nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        scrollView.addView(tv);

        new AlertDialog.Builder(context)
                .setTitle("Personalize Your Ad Expiricence")
                .setView(scrollView)
                // Restore the switch from the saved choice
                .setOnCancelListener((dialog) -> {
                    switchCompat.setChecked(Sets.getBoolean("gdpr_accepted", false));
                })
                .setPositiveButton(R.string.btn_agree, (dialog, which) -> {
                    Sets.set("gdpr_accepted", true);

                    switchCompat.setChecked(true);

                    Analytics.sendAction("GDPR", "accepted");
                })
                .setNegativeButton(R.string.no_thanks, (dialog, which) -> {
                    // Declining stores false and unchecks the switch, then shows a second dialog
                    // with the follow-up message, so the outcome is recorded even if that message
                    // is simply closed.
                    Sets.set("gdpr_accepted", false);
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.gdpr_disagree_text)
                            .setNegativeButton("Close", null)
                            .show();

                    switchCompat.setChecked(false);

                    Analytics.sendAction("GDPR", "disallowed");
                })
                .show();
    }

}
