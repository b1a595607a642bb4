/*
 * Checks a remote JSON descriptor for a newer build, offers it to the user, downloads the APK into
 * the public Downloads folder and hands it to the system installer. Both entry points, autoUpdate
 * (limited to once a day and silent unless an update exists) and forceUpdate (shows a waiting
 * dialog and reports every outcome), run checkVersionThread on a background thread. A found update
 * then moves through dialogNewVersionAvail, the storage permission check, download and
 * mDownloadProcess, and ends in openUpdateFile. Worker threads reach the UI only through
 * runOnUiThread on the context, which must be an Activity. The link and version name are static so
 * a fresh instance can resume after a permission grant, while the progress dialog and the cancel
 * flag are per-instance state shared by UI callbacks and worker threads.
 */
package com.melvarex;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.brivitor.trmpclient.BuildConfig;
import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.utils.Flavors;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.NetUtils;
import com.brivitor.trmpclient.utils.Sets;
import com.brivitor.trmpclient.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Updater {

    
    /**
     * Preference key under which autoUpdate stores the time of the last check in seconds since the
     * epoch; Utils.getDaysFromNow reads the same key to decide whether to check again.
     */
    public static final String AUTOUPDATE_TAG = "autoupdate_last_checking";

    
    final private String site_url = "http://app-site.example/"; 
    final private String download_filename = "Toramp_Client"; //Имя файла (без расширения) при сохранении (пример файла: Toramp_Client_1.5.2.apk)
    final private String json_data_url = "https://updates-db.example/app/updater.json";
    final private String reserve_url = "https://files-mirror.example/app_version.txt";
    /**
     * Selects which JSON keys are read for the link and size: "dwl_link" and "sz" when true, the
     * "_noads" variants otherwise.
     */
    boolean VERSION_WITH_ADS = Flavors.isAdsEnabled();
    
    
    
    /**
     * Single reference to whichever progress dialog is on screen, the waiting one or the download
     * one; closeDialogProgress, setDialogProgress and mUpdateProgressUi all act on it, so each
     * newly created dialog replaces the previous reference.
     */
    private ProgressDialog mPrgDlgDownload;
    /**
     * Set by the Cancel button of both dialogs and polled by the check thread and the download
     * loop; nothing in this class sets it back to false, so it stays set for the rest of this
     * instance's life.
     */
    private boolean download_canceled = false;
    /**
     * Downloaded amount in kilobytes, written by the download thread and read on the UI thread by
     * mUpdateProgressUi.
     */
    private long current_download_bytes = 0;
    private String localVersionName = "";
    /**
     * Static together with download_link so the values survive the instance:
     * onRequestPermissionsResult builds a new Updater and needs the link found by the earlier
     * check.
     */
    private static String versionName = "";
    private static String download_link = "";
    Context mContext;
    
    
    /**
     * Reacts only to request code 2016, the code isStorageAccessAvailable uses, and only when the
     * first permission was granted. With no link known yet it runs a full forced check, otherwise
     * it starts the download directly.
     */
    public static void onRequestPermissionsResult(Activity act, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        if (requestCode != 2016 || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        Updater updater = new Updater(act);
        if (TextUtils.isEmpty(download_link)) updater.forceUpdate();
        else updater.download();
        
    }
    /**
     * Most methods cast this context to Activity, so a non-Activity context fails at the first
     * dialog or UI post.
     */
    public Updater(Context context) {
        mContext = context;
    }
    
    public void onMainActivityStarted(MainActivity ma) {

    }
    
    
    //Авто обновление. Если обнаружена старая версия - сразу предложит обновиться. Если нет - сообщение не покажется
    public void autoUpdate(Intent dataIntent) {
    
        // The update notification relaunches MainActivity with the "update" extra, so that launch
        // skips the daily limit and runs a forced check with dialogs.
        if(dataIntent != null && dataIntent.hasExtra("update"))
        {
            forceUpdate();
            return;
        }
        
        if (Utils.getDaysFromNow(AUTOUPDATE_TAG, 1) < 1)
            return;
    
        // Stored before the check runs, so a check that fails or finds nothing still counts as
        // today's check.
        Sets.set(AUTOUPDATE_TAG, System.currentTimeMillis() / 1000);
    
    
        checkVersion(true);
    
    }
    
    //Принудительный поиск обновлений и выдача диалового окна с указанием наличия или отстутствия новых версий
    public void forceUpdate() {
        // The waiting dialog is shown directly rather than posted, so forceUpdate has to be called
        // on the UI thread.
        waitingDialogShow.run();
        checkVersion(false);
    
    }
    
    
    //Проверка номера версии
    void checkVersion(final boolean auto_mode) {
        // Network access stays off the main thread; every result returns to the UI through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
            checkVersionThread(auto_mode);
            }
        }).start();
    }
    
    /**
     * Fetches the descriptor and compares its integer "v" with BuildConfig.VERSION_CODE. In auto
     * mode nothing is shown when there is no update or an error occurs; in forced mode the waiting
     * dialog is closed and a toast or error dialog follows. Any exception, including unparsable
     * JSON, ends in errorDialog in forced mode.
     */
    private void checkVersionThread(boolean auto_mode)
    {
        try {
            localVersionName = BuildConfig.VERSION_NAME;                           //Версия приложения
            String last_version = getLastVersion();                 //Получить нововую версию из БД
            
            //---------- Закрыть окно ожидания --------------------
            if (!auto_mode) closeDialogProgress();
            // Cancel on the waiting dialog does not stop the network request; the reply is simply
            // dropped here, in either mode.
            if (download_canceled) return;                            //если загрузка отменена - не показывать диалоговое окно ошибки поиска обновы
            
            //---------- Показать ошибку ------------------
            if(last_version.isEmpty()){
                if(!auto_mode) errorDialog();
                return;
            }
            
            
            
            //---- Прочитать данные о последней версии из JSON
            JSONObject versionInfo = new JSONObject(last_version);
            // optInt yields 0 when "v" is missing or not numeric.
            int update_code = versionInfo.optInt("v");                  //Номер не именной версии. Пример: 60, 61, 65...
            // Example: installed VERSION_CODE 60 with "v" 61 gives an update, while "v" 60 or
            // lower does not.
            boolean update_detected = (update_code > BuildConfig.VERSION_CODE);       // номер новой версии больше номера текущей
            
            if(auto_mode && !update_detected) return;                          //автозапуск и нет новой версии - выход
            
            if(!update_detected)    //update не обнаружена
            {
                // A code of 0, as from a missing field, is reported as an error instead of as "no
                // new version".
                if(update_code > 0) showNoUpdate();                 // новой версии нет
                else errorDialog();                                 // Если обнаружена версия "0" - это ошибка
                return;
            }
            String update_info = versionInfo.optString("info");
            String update_filesize;
            if (VERSION_WITH_ADS) {
                download_link  = versionInfo.optString("dwl_link");         //Данные об обновлении. Ссылка на файл
                update_filesize = versionInfo.optString("sz");             //Данные об обновлении. Размер файла
            }
            else {
                download_link  = versionInfo.optString("dwl_link_noads");
                update_filesize = versionInfo.optString("sz_noads");
            }
            
            // Used both in the dialog text and in the name of the downloaded file.
            versionName = versionInfo.optString("vname");    //именное имя версии
            
            
            //Показать уведомление
            if(auto_mode)
                showNotification();
            
            //--------Показать окно подтверждения обновления----------
            Activity activity = (Activity) mContext;
            
            // Posting to a finishing activity is skipped so no dialog is attached to a window that
            // is going away.
            if(!activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        dialogNewVersionAvail(update_info, update_filesize);
                    }
                });
            }
        }
        catch (Exception ex) {
            if(!auto_mode) errorDialog();
        }
    }
    
    NotificationCompat.Builder mNotificationBuilder;
    NotificationManagerCompat mNotificationManager;
    
    /**
     * Builds an ongoing, auto-cancelling notification whose tap opens MainActivity with the
     * "update" extra and clears the task. The large icon cast needs the launcher drawable to be a
     * BitmapDrawable. From API 26 a notification needs its channel, so the channel is created
     * first; recreating an existing channel does not duplicate it.
     */
    void showNotification() {
        Drawable d = mContext.getResources().getDrawable(R.drawable.ic_launcher);
    
        Intent contentIntent = new Intent(mContext, MainActivity.class)
                .putExtra("update", true);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    
        PendingIntent content = PendingIntent.getActivity(mContext, 11, contentIntent, 0);
        String CHANNEL_ID = "toramp_updater";
        mNotificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentTitle("Доступно обновление")
                .setContentInfo("Toramp")
                .setContentText("Нажмите для подробной информации")
                .setLargeIcon(((BitmapDrawable) d).getBitmap())
                .setSmallIcon(R.drawable.notification_toramp_small_icon)
                .setAutoCancel(true)
                .setOngoing(true).setOnlyAlertOnce(false)
                .setContentIntent(content);
    
        mNotificationManager = NotificationManagerCompat.from(mContext);
    
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = "Toramp Notification";
            int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
        
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID, channelName, channelImportance);
            NotificationManager notificationManager =
                    (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    
        Notification n =
                mNotificationBuilder.getNotification();
        // Fixed id 544, so a later update notification replaces an earlier one instead of
        // stacking.
        mNotificationManager.notify(544, n);
    }
    
    //Диалоговое окно с подтверждением обновления
    private void dialogNewVersionAvail(String updateInfo, String downloadSize) {
        new AlertDialog.Builder(mContext)
                .setTitle("Доступно обновление!")
                .setMessage("Доступна новая версия приложения.\n" +
                        "У вас: v" + localVersionName +"\nНовая версия: v" + versionName + "!\nРазмер файла: " +
                        downloadSize + ".\n\n" +
                        "Что нового:\n" + updateInfo +
                        "\n\n__________________\n" + site_url)
                .setNegativeButton("Позже", null)
                .setPositiveButton("Установить",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(isStorageAccessAvailable())
                            download();
                    }
                })
                .setCancelable(false)
                .show();
    }
    
    /**
     * Below API 23 permissions are granted at install time, so this returns true. Otherwise a
     * missing permission triggers a request with code 2016 and returns false; the answer arrives
     * later and asynchronously.
     */
    private boolean isStorageAccessAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // всё это для SDK version >= 23
            if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ((Activity)mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2016);
                return false;
            }
        return true;
    }
    
    // Диалоговое окно ошибки обновления
    private void errorDialog() {
    
        // Posted to the UI thread so both the check thread and the download thread can call
        // errorDialog; the button sends the user to the site to install by hand.
        Runnable r=new Runnable(){
            public void run(){
    
                new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Проверка обновления")
                    .setMessage(  "При автоматическом скачивании обновления произошла ошибка!\n" +
                            "Вы можете перейти на сайт " + site_url + "  скачать и установить новую версию вручную\n")
                    .setCancelable(false)
                    .setNegativeButton(R.string.btnCancel, null)
                    .setPositiveButton("Перейти на сайт", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openUrl(site_url);
                        }
                    })
                    .show();
    
    
            }
        };
    
        Activity activity = (Activity) mContext;
        if(!activity.isFinishing())
            activity.runOnUiThread(r);
    }
    
    
    // Диалоговое окно с прогрессом загрузки
    private void createDownloadProgressDialog(boolean updatingMode){
        ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(mContext);
    
        progressDialog.setTitle( "Загрузка обновления");
        progressDialog.setMessage("Загрузка новой версии. Пожалуйста подождите...");
    
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString(R.string.btnCancel), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                // Only raises the flag; the dialog stays until the download loop notices the flag
                // and closes it.
                download_canceled = true;
            }
        });
    
        progressDialog.setIndeterminate(updatingMode);
        progressDialog.setCancelable(false);
        mPrgDlgDownload = progressDialog;
        if(!updatingMode) progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }
    
    //Загрузка новой версии
    private void download() {
    
        // The spinner shows while connecting; setDialogProgress swaps it for a determinate bar
        // once the content length is known.
        createDownloadProgressDialog(true);
        new Thread(mDownloadProcess).start();
    }
    
    /**
     * Streams download_link into "<name>_<versionName>.apk.tmp" in public Downloads and renames it
     * after a complete write, so an unfinished file never carries the .apk name. On cancel the
     * temp file is deleted, a toast shown and the dialog closed; on any exception the output
     * stream is closed, the temp file deleted and errorDialog shown; the input stream is closed in
     * finally on every path.
     */
    private final Runnable mDownloadProcess = new Runnable() {
        public void run() {
        
            String updfilename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + download_filename + "_" + versionName + ".apk";
            File tmpfile = new File(updfilename + ".tmp");
            
            Log.d("toramp","download to: " + tmpfile.getParentFile().getAbsoluteFile());
            
            // Creates the Downloads folder if it is missing; the result of mkdirs is not checked.
            File dir = new File ("" + tmpfile.getParentFile().getAbsoluteFile());
            dir.mkdirs();
            
            
            
            FileOutputStream fos = null;
            InputStream in = null;
            try {
                URL url = new URL(download_link);
                URLConnection conn = url.openConnection();
                conn.connect();
                // getContentLength returns -1 when the server sends no length, which makes the
                // bar's maximum -1 / 1024 = 0.
                long bytes = conn.getContentLength();
                setDialogProgress(bytes);
                fos = new FileOutputStream(tmpfile);
            
                in = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int nRead;
                long total_bytes = 0;
    
                long lastUpdateDialogTime = System.currentTimeMillis();
                
                // read returns -1 at end of stream, which ends the loop.
                while((nRead = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, nRead);
    
                    total_bytes += nRead;
    
                    // UI updates are throttled to one per 700 ms; posting after every 1 KB chunk
                    // would queue thousands of UI tasks for a file of a few megabytes.
                    if(System.currentTimeMillis() - lastUpdateDialogTime > 700)
                    {
                        // Kept in kilobytes to match the maximum set by setDialogProgress.
                        current_download_bytes = total_bytes / 1024;
                        updateDialogProgress();
    
                        lastUpdateDialogTime = System.currentTimeMillis();
                    }
    
    
                    // Checked after each chunk, so a cancel takes effect within one read of at
                    // most 1 KB.
                    if(download_canceled) {
                        fos.close();
                        tmpfile.delete();
                        new MyToast(mContext).showOnUiThread("Установка обновления отменена", false);
                        closeDialogProgress();
                        return;
                    }
                }
        
                fos.close();                                // close output stream
        
                final File realfile = new File(updfilename);
                // The rename happens only after the stream is fully written and closed.
                tmpfile.renameTo(realfile);

    
                // Jumps the bar to the full reported size, since the last throttled update may lag
                // behind the final bytes.
                current_download_bytes = bytes / 1024;
                updateDialogProgress();
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        openUpdateFile(realfile);
                    }
                });
            }
            catch (Exception ex) {
                if(null != fos) {
                    try {fos.close();}
                    catch (IOException ex2) {}
                }
    
                tmpfile.delete();
                closeDialogProgress();
                errorDialog();
            } finally {
                if (null != in) {
                    try {in.close();}
                    catch (IOException ex2) {}
                }
            }
        }
    };
    
    //Запуск установки при скачанном обновлении
    private void openUpdateFile(File realfile) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // API 26 or above
            //---------- Показать окно подтверждения обновления----------
            new AlertDialog.Builder(mContext)
                    .setTitle("Новая версия Toramp")
                    .setMessage("Файл сохранён в\n" + realfile.getAbsolutePath())
                    .setCancelable(false)               //Предотвращает закрытие диалога нажатием на кнопку назад
                    .setPositiveButton("Закрыть", null)
                    .show();
        }
    
        //-- запуск установки файла
        try {
            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri apkUri = FileProvider.getUriForFile(mContext, "com.brivitor.trmpclient.provider", realfile);
                promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                promptInstall.setDataAndType(Uri.fromFile(realfile), "application/vnd.android.package-archive");
            }
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(promptInstall);
        } catch (Exception ex) {    // не удалось запустить установку - показать, где сохранён файл
            new MyToast(mContext).showOnUiThread("Файл сохранён в\n" + realfile.getAbsolutePath(), true);
        }
        
        
        
        closeDialogProgress();
    }
    
    /**
     * Spinner shown during a forced check; it is stored in mPrgDlgDownload so checkVersionThread
     * can close it through closeDialogProgress.
     */
    Runnable waitingDialogShow = new Runnable() {
        public void run(){
            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle( "Загрузка обновления");
            progressDialog.setMessage("Проверка новой версии. Подождите...");
    
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString(R.string.btnCancel), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    download_canceled = true;
                }
            });
    
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            mPrgDlgDownload = progressDialog;
    
            progressDialog.show();
        }
    };
    
    private void showNoUpdate() {
        new MyToast(mContext).showOnUiThread("Новой версии не обнаружено.\nПроверяется автоматически", true);
    }
    
    
    /**
     * Runs on the UI thread: dismisses the current dialog, creates a determinate one and sets its
     * maximum in kilobytes; for example 2,500,000 bytes gives a maximum of 2441.
     */
    private void setDialogProgress(final long filesize_bytes) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                mPrgDlgDownload.dismiss();
                createDownloadProgressDialog(false);
                mPrgDlgDownload.setMax((int)(filesize_bytes / 1024));
            }
        });
    
    }
    
    /**
     * Any exception from dismiss, such as a null reference when no dialog was ever shown, is
     * ignored.
     */
    private void closeDialogProgress() {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            public void run() {
                try{
                    mPrgDlgDownload.dismiss();
                }catch(Exception ex) {}
                
            }
        });
    }
    
    
    private void updateDialogProgress() {
        ((Activity)mContext).runOnUiThread(mUpdateProgressUi);
    }
    
    /**
     * Progress is moved by the difference between the target and the shown value; for example
     * shown 300 and current_download_bytes 512 gives an increment of 212.
     */
    final Runnable mUpdateProgressUi = new Runnable() {
        public void run() {
            int add_value = (int) (current_download_bytes - mPrgDlgDownload.getProgress());
            mPrgDlgDownload.incrementProgressBy(add_value);
        }
    };
    
    
    
    //Получить информацию о наличии обновлений
    private String getLastVersion() {
    
        String versionJson = getUrl(json_data_url);              // читаем из БД
        boolean is_internet_error = !isJsonObject(versionJson);
        if(is_internet_error) {
            versionJson = getUrl(reserve_url);
        }
        
        return versionJson;
    }
    
    /**
     * True only when the first JSON value in the text is an object; arrays, plain values and parse
     * errors give false, and any text after that first value is not examined.
     */
    private boolean isJsonObject(String info) {
        
        boolean is_jsonobject = false;
    
        try {
            Object jsObj = new JSONTokener(info).nextValue();
            is_jsonobject = (jsObj instanceof JSONObject);
        }catch (Exception ex) {}
    
        return is_jsonobject;
    }
    
    
    public static String getUrl(String url) {
        return NetUtils.getUrlSimple(url);
    }
    
    /**
     * Opens the link in whichever app handles ACTION_VIEW for it; if starting the activity throws,
     * for example because no app handles the scheme, a toast shows the link instead.
     */
    public void openUrl(String urladdr) {
        try {
            Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(urladdr));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Activity)mContext).startActivity(intent);
        }catch (Exception ex){
            new MyToast(mContext).show("Ошибка при открытии ссылки\n" + urladdr + "Неизвестный протокол", true);
        }
    }
}
