/*
 * Static helpers that build the app's dialogs and launch outside apps for waiting, logging out,
 * feedback, changelogs and store rating. Feedback starts in dialogFeedBack, where a spinner picks
 * one of two forms: index 0 goes to sendSerialFeedbackToToramp, which hands the text to a mail
 * app, and index 1 goes to sendFeedback, which posts it to a server on a background thread. An
 * empty message or a failed post reopens the form. Rating goes through rateUsDialog or rateUs,
 * which record the time in the static rate_ts. A later call to after_rate_us uses that time to
 * decide whether to store the rated flag.
 */
package com.brivitor.trmpclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.Analytics;
import com.brivitor.trmpclient.utils.CookiesUtils;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.Flavors;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Sets;
import com.brivitor.trmpclient.utils.Utils;

import java.util.ArrayList;

public class DialogHelper {

    /**
     * Time in milliseconds when rateUs last opened a store page. Zero means rateUs has not run in
     * this process, and after_rate_us then does nothing.
     */
    private static long rate_ts = 0;

    /**
     * Returns the shown dialog so the caller can dismiss it when the work ends. With
     * setCancelable(false), back presses are ignored, so the cancel-labelled button is the user's
     * only way out, and it reports a null result to the callback.
     */
    public static ProgressDialog dialogWait(String msg, Context context, final Callback callback) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(msg);
        progressDialog.setMessage("пожалуйста подождите...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.btnCancel), (dialog, which) -> {
            if(callback != null)
                callback.onResult(null);
        });
        progressDialog.show();
        return progressDialog;
    }

    public static void dialogChangeUser(Context context, final Callback callback) {
        // The stored e-mail is added in parentheses only when the "u_mail" setting exists;
        // otherwise nothing is appended after the login name.
        final String username = Sets.has("u_mail") ? String.format(" (%s)", Sets.getString("u_mail", "")) : "";
        new AlertDialog.Builder(context)
                .setTitle("Учётная запись")
                .setMessage("Вы авторизованы под учётной записью '" + Sets.getString("login", "") + "'" + username + "\n" +
                        "Хотите выйти из текущей учетной записи?")
                .setPositiveButton("Выйти", (dialog, which) -> {
                    // Logging out clears the auth flag, cookies, the stored password, e-mail, user
                    // id and access token, and the cached series list, before the callback runs.
                    // The "login" setting is left in place.
                    MainActivity.setAutorized(false);
                    CookiesUtils.clearCookies();
                    Sets.removeSetting("pass");
                    Sets.removeSetting("u_mail");
                    Sets.removeSetting("c_uid");
                    Sets.removeSetting("toramp_access_token");
                    DBHelper.getInstance().clearMySerialsListCache();
                    if(callback != null)
                        callback.onResult();
                })
                .setNegativeButton(R.string.btnCancel, null)
                .show();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. Any exception, such as
     * no app handling the URL, becomes a toast showing the URL instead of propagating.
     */
    public static void openUrl(String url, Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            new MyToast(context).fast("Ошибка при открытии ссылки\n" + url);
        }
    }

    /**
     * prevType 0 selects the series form and 1 the app form. A non-empty text prefills the
     * matching field, which lets the form be reopened with the user's earlier message. text must
     * not be null.
     */
    public static void dialogFeedBack(final Activity activity, String text, final int prevType) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_feedback, null);
        final EditText appFeedBackEdit = v.findViewById(R.id.editTextAppFeedback);
        final EditText serialFeedBackEdit = v.findViewById(R.id.editTextSerialFeedback);
        final EditText email = v.findViewById(R.id.editEmail);

        final View layer_serials_feedback = v.findViewById(R.id.layer_serials_feedback);
        final View layer_app_feedback = v.findViewById(R.id.layer_app_feedback);

        // The layout starts with the series layer showing. The spinner listener swaps the layers
        // once a selection is reported.
        layer_app_feedback.setVisibility(View.GONE);
        final Spinner spinner = v.findViewById(R.id.spinnerMailTheme);


        if (!text.isEmpty()) {
            if (prevType == 0)
                serialFeedBackEdit.setText(text);
            else
                appFeedBackEdit.setText(text);
        }

        String[] data = {"Добавить/Обновить сериал", "Предложение/замечание о работе приложения"};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, data);
        spinnerAdapter.setDropDownViewResource(R.layout.feedback_dropdown_spinner_item);
        spinner.setAdapter(spinnerAdapter);

        // The listener is attached after show(). It receives the current selection when the
        // spinner lays out, so preselecting index 1 also switches the layers and the button label.
        if (prevType == 1)
            spinner.setSelection(1);

        final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle("Предложения и замечания")
                .setView(v)
                .setCancelable(false)
                .setPositiveButton("Отправить", (dialog, which) -> {

                    // The branch follows the spinner's current position, not prevType, because the
                    // user may have switched forms.
                    int selectedIndex = spinner.getSelectedItemPosition();

                    // Series feedback goes to a mail app, so the e-mail field is not read on this
                    // path.
                    if (selectedIndex == 0) {
                        sendSerialFeedbackToToramp(activity, serialFeedBackEdit.getText().toString().trim());
                        return;
                    }

                    String account = email.getText().toString();
                    String msg = appFeedBackEdit.getText().toString().trim();


                    // The dialog has already closed on the button press, so an empty message after
                    // trimming reopens a blank form of the same type. Any typed e-mail is lost.
                    if (msg.isEmpty()) {
                        new MyToast(activity).fast("Ошибка. Пустое сообщение");
                        dialogFeedBack(activity, "", selectedIndex);
                        return;
                    }

                    // The e-mail is optional and is sent as typed, even when empty.
                    sendFeedback(msg, account, activity);

                })
                .setNegativeButton(R.string.btnCancel, null).create();
        alertDialog.show();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    layer_serials_feedback.setVisibility(View.VISIBLE);
                    layer_app_feedback.setVisibility(View.GONE);
                }else {
                    layer_app_feedback.setVisibility(View.VISIBLE);
                    layer_serials_feedback.setVisibility(View.GONE);
                }
                // getButton is called on the already shown dialog. The label reads "Далее" (next)
                // for the series form because that form hands off to a mail app.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(position == 0 ? "Далее" : "Отправить");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * Single-method callback for picking an item by position.
     */
    public abstract static class DialogItemCallback{
        public abstract void onSelected(int position);
    }

    /**
     * An empty message shows a toast and reopens the series form (type 0) instead of opening a
     * mail app.
     */
    private static void sendSerialFeedbackToToramp(Activity activity, String msg){

        if (msg.isEmpty()) {
            new MyToast(activity).fast("Ошибка. Пустое сообщение");
            dialogFeedBack(activity, "", 0);
            return;
        }

        // ACTION_SENDTO with a mailto URI is offered only to mail apps. If starting it throws, the
        // catch falls back to a generic plain-text share chooser.
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            intent.setData(Uri.parse("mailto:feedback@toramp.com"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);

            // The analytics copy is sent once startActivity returns without throwing. This shows a
            // mail app opened, not that the mail was sent.
            sendAnalyticsFeedback(msg);

        } catch (Exception e){
            // The fallback shares the text through any app in a chooser, still addressed via
            // EXTRA_EMAIL. The toast then tells the user no mail app is set.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@toramp.com" });
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String title = "Toramp";
            Intent chooser = Intent.createChooser(intent, title);
            activity.startActivity(chooser);

            sendAnalyticsFeedback(msg);

            MyToast.showLong(activity, "Ошибка, приложение для отправки электронной почты не задано");

        }

    }

    /**
     * The progress dialog's "Скрыть" button only hides it; the request on the background thread
     * keeps running. The thread then uses the toast helper and runOnUiThread to report back.
     */
    private static void sendFeedback(final String msg, final String email, final Activity activity) {
        final ProgressDialog pdWait = new ProgressDialog(activity);
        pdWait.setTitle("Пожалуйста подождите...");
        pdWait.setMessage("Отправка сообщения...");
        pdWait.setButton(DialogInterface.BUTTON_POSITIVE, "Скрыть", (dialog, which) -> {});
        pdWait.show();
        new Thread(() -> {
            // The "feedback_uri" setting can override the endpoint; otherwise the built-in default
            // is used.
            final String server = Sets.getString("feedback_uri", "https://feedback-one.example/reports/feedback.php");

            // Parameters are passed as name=value strings. Only a trimmed body of exactly "ok"
            // counts as success, so any other reply, including an empty one, is treated as a
            // failure.
            final String response = Parser.sendPostRequest(server,
                    "app=com.brivitor.trmpclient",   // Тэг приложения
                    "msg=" + msg,                   // Сообщение
                    "email=" + email,               // почта
                    "v=" + BuildConfig.VERSION_CODE).trim();                 // версия приложения

            pdWait.dismiss();

            if (response.equals("ok")) {
                new MyToast(activity).showOnUiThread("Спасибо, ваше сообщение отправлено", true);
            } else {
                // On failure the app form (type 1) reopens on the UI thread with the message
                // prefilled, so the user can retry without retyping it.
                new MyToast(activity).showOnUiThread("При отправке сообщения произошла ошибка, сервер не доступен", true);
                activity.runOnUiThread(() -> {
                    dialogFeedBack(activity, msg, 1);
                });
            }
        }).start();
    }

    /**
     * Fire-and-forget post of a prefixed copy of the series message, with the e-mail field fixed
     * to "none". The response is trimmed but otherwise ignored.
     */
    private static void sendAnalyticsFeedback(final String msg) {
        final String text = "Automail text to toramp mail:\n" + msg;
        new Thread(() -> {
            final String server = Sets.getString("feedback_analytics_uri", "https://feedback-two.example/reports/feedback.php");

            Parser.sendPostRequest(server,
                    "app=com.brivitor.trmpclient",   // Тэг приложения
                    "msg=" + text,                  // Сообщение
                    "email=none",                   // почта
                    "v=" + BuildConfig.VERSION_CODE).trim();                 // версия приложения
        }).start();
    }

    /**
     * Each id maps to the asset file id + ".txt". Each text is prepended, so the last id shows
     * first: for ids [a, b] the message lists b's text, then a's.
     */
    public static void dialogChangelog(Context context, ArrayList<String> versionIds) {
        String changelog = "";
        for (String id : versionIds) {
            changelog = Utils.getTextFromAssets(context, id + ".txt").trim() + "\n" + changelog;
        }
        new AlertDialog.Builder(context)
                .setTitle("Обновление")
                .setMessage("Новое в этой версии:\n" + changelog)
                .setPositiveButton("Закрыть", null)
                .setCancelable(false)
                .show();
    }

    /**
     * Closing the rating prompt only logs an action. Pressing "Оценить" or touching the star bar
     * opens the store.
     */
    public static void rateUsDialog(final Context context) {
        final Activity act = ActUtils.scanForActivity(context);
        final View layout = act.getLayoutInflater().inflate(R.layout.dialog_rate_us, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Оцените приложение")
                .setView(layout)
                .setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.sendAction("Rate", "rateUsDismissed");
                    }
                })
                .setPositiveButton("Оценить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The accept button stores tag_rate_us at once. The star path leaves that
                        // to after_rate_us.
                        Sets.set("tag_rate_us", true);
                        rateUs(context);
                        Analytics.sendAction("Rate", "rateUsAccepted");
                    }
                })
                .setCancelable(false)
                .show();

        if (Flavors.isAmazonVersion(context))
            ((TextView) layout.findViewById(R.id.textViewText)).setText("Если вам нравится это приложение, пожалуйста, оцените его в Amazone store");

        // This is a touch listener, not a rating listener, so the first ACTION_DOWN anywhere on
        // the bar opens the store and dismisses the dialog. Returning false lets the bar still
        // process the touch. The performClick call keeps the touch counted as a click.
        layout.findViewById(R.id.ratingBarRateUs).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rateUs(context);
                    alertDialog.dismiss();
                    Analytics.sendAction("Rate", "rateUsOnStarAccepted");
                }
                return false;
            }
        });
    }

    /**
     * The timestamp is stored before the store branch, so after_rate_us works for both store
     * flavors. The store app's page for this package opens with request code 115. When no app
     * handles market: links, the web page opens instead.
     */
    public static void rateUs(Context context) {
        rate_ts = System.currentTimeMillis();

        if (Flavors.isAmazonVersion(context)) {
            Amazon.openStore(context);
            return;
        }

        String packageName = context.getPackageName();
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            ActUtils.scanForActivity(context).startActivityForResult(i, 115);
        } catch (ActivityNotFoundException e) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            ActUtils.scanForActivity(context).startActivityForResult(i, 115);
        }
    }

    /**
     * Uses the same store lookup as rateUs, but with plain startActivity and no timestamp, so
     * after_rate_us never marks a rating from this path.
     */
    public static void googleplay(Context context) {
        if (Flavors.isAmazonVersion(context)) {
            Amazon.openStore(context);
            return;
        }

        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Stores tag_rate_us only if a store page was opened more than 7 s ago. Returning 10 s after
     * rateUs sets it; returning after 3 s does not. rate_ts is not reset, so later calls compare
     * against the same start time.
     */
    public static void after_rate_us() {
        if (rate_ts == 0)
            return;

        if (System.currentTimeMillis() - rate_ts > 7 * 1000)
            Sets.set("tag_rate_us", true);
    }
}
