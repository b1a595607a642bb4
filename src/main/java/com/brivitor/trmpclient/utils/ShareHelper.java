/*
 * Runs sharing of a show, the app or the user's list to VK, and falls back to the system share
 * sheet. Each public entry point records an action code and shared data, then init picks the plain
 * chooser or VK login. VK authorization returns through vklistener, either directly via
 * checkTokenValid or later through the static onResume hook, and both paths end in actionProcess,
 * which opens the matching VK share dialog. A completed app share stores the post id and time in
 * Sets. checkShare later verifies that post through the VK API to keep ads off or switch them back
 * on.
 */
package com.brivitor.trmpclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.activities.MainActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.util.VKUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {

    static final String APP_ID = "YOUR_VK_APP_ID";
    public static final String VK_CC = "http://vk.cc/3BaDQZ";

    /**
     * Action codes held in action; actionProcess, getShareText and the listeners branch on them.
     * The default 0 matches none, so getShareText returns an empty string until an entry point
     * runs.
     */
    static final int SHARE_SERIAL = 1;
    static final int SHARE_APP = 2;
    static final int SHARE_LIST = 3;
    static final int CHECK_SHARE = 4;

    final String TAG = "toramp";
    final String TOKEN_TAG = "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH";

    private Context mCtx;
    private int action = 0;
    /**
     * Both ids are appended to share URLs as strings, so "0" is what appears if no entry point has
     * set them.
     */
    private String serial_id = "0";
    private String toramp_user_id = "0";
    String mTitle, mSerialDescr, mOriginalTitle, mGenres;
    String mSerialPoster = "";
    /**
     * Static, so the VK user id read by checkTokenValid stays shared across helper instances;
     * actionCheckShareInfo builds the wall post key from it.
     */
    static int user_id;
    boolean permission_denied = false;

    private FragmentManager fragmentMan;

    /**
     * Holds the helper whose token just arrived until the next onResume runs its pending action
     * and clears it.
     */
    private static ShareHelper Instance;

    public ShareHelper(Context mCtx) {
        this.mCtx = mCtx;
    }

    /**
     * Handles VK SDK callbacks. A newly received token defers work to onResume, while an accepted
     * stored token is checked at once through users.get.
     */
    VKSdkListener vklistener = new VKSdkListener() {
        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            Instance = ShareHelper.this;
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            Log.d(TAG, "expiredToken: "+expiredToken.accessToken);
        }

        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onAccessDenied(com.vk.sdk.api.VKError authorizationError) {
            Log.d(TAG, "authorizationError");
            // Denied authorization falls back to the plain chooser unless this is a background
            // CHECK_SHARE, which must not open share UI.
            if(action != CHECK_SHARE)
                defaultShare();
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            Log.d(TAG, "token");
            checkTokenValid(true);
        }
    };

    /**
     * Must be called from the host activity's onResume. After VK login returns to the app, this
     * runs the pending action of the helper stored in Instance exactly once.
     */
    public static void onResume(Activity act) {
        VKUIHelper.onResume(act);
        if(Instance != null) {
            Instance.actionProcess();
            Instance = null;
        }
    }

    /**
     * Shown when the VK app is absent. Either button dismisses the dialog; the VK button still
     * tries SDK login, and the other opens the system chooser.
     */
    void dialogShareSelect() {
        View view = ActUtils.scanForActivity(mCtx).getLayoutInflater().inflate(R.layout.dialog_sharetype, null);
        ScrollView sv = new ScrollView(mCtx);
        sv.addView(view);

        final AlertDialog ad = new AlertDialog.Builder(mCtx)
                .setTitle("Поделиться с друзьями")
                .setView(sv).show();

        final View btnVk = view.findViewById(R.id.btnVK);
        final View btnOtherShare = view.findViewById(R.id.btnOtherShare);
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btnVK)
                    vk_auth();
                else
                    defaultShare();
                ad.dismiss();
            }
        };
        btnVk.setOnClickListener(ocl);
        btnOtherShare.setOnClickListener(ocl);
    }

    /**
     * A stored token in the SDK's preference key is passed to initialize. Without one, a check
     * cannot ask the user to log in, so it drops the free-license record, while a share starts
     * login.
     */
    void vk_auth() {
        VKAccessToken token = VKAccessToken.tokenFromSharedPreferences(mCtx, TOKEN_TAG);
        VKSdk.initialize(vklistener, APP_ID, token);
        if (token == null) {
            if (action == CHECK_SHARE)
                resetSharedInfo();
            else
                getNewToken();
        }
    }
    /**
     * When the VK app is missing and a share was requested, the user chooses between VK and the
     * plain chooser. A check goes straight to vk_auth.
     */
    void init() {
        boolean installed = VKUtil.isVkAppInstalled(mCtx);
        // если нет вк приложения и не надо проверять шейринг
        if (!installed && action != CHECK_SHARE) {
            dialogShareSelect();
            return;
        }

        vk_auth();
    }

    /**
     * Поделиться сериалом в вк
     */
    public void shareSerial(String title, String description, String otitle, String genres, String id, String posterPath) {
        action = SHARE_SERIAL;

        serial_id = id;
        mTitle = title;
        mSerialDescr = description;
        mOriginalTitle = otitle;
        mGenres = genres;
        mSerialPoster = posterPath;
        fragmentMan = ((FragmentActivity) ActUtils.scanForActivity(mCtx)).getSupportFragmentManager();
        init();
    }

    /**
     * Поделиться приложением
     */
    public void shareApp(FragmentManager fm) {
        action = SHARE_APP;
        fragmentMan = fm;
        init();
    }

    /**
     * Поделиться списком сериалов
     */
    public void shareMyList(String id) {
        // Here mCtx itself must be a FragmentActivity, since it is cast directly without scanning
        // for the activity.
        action = SHARE_LIST;
        toramp_user_id = id;
        fragmentMan = ((FragmentActivity) mCtx).getSupportFragmentManager();
        init();
    }

    public void checkShare() {
        action = CHECK_SHARE;
        // Returns only when neither key is stored; with at least one key present the check
        // continues.
        if (!Sets.has("vk_post_ts") & !Sets.has("vk_post_id"))
            return;
        long vk_post_ts = Sets.getLong("vk_post_ts", 0);

        // не более 8 дней
        long elapsed = System.currentTimeMillis() - vk_post_ts * 1000;
        if (elapsed < 0 || Utils.getDaysFromTimestamp(elapsed) > 8) {
            resetSharedInfo();
            return;
        }

        // Ads stay off while the stored post is within the window, before the VK check confirms
        // the post still exists.
        MainActivity.ads_enabled = false;
        init();
    }

    /**
     * Without a poster there is nothing to upload, so only wall and offline scopes are requested.
     * Otherwise the user chooses whether to grant photos as well.
     */
    private void getNewToken() {
        if (mSerialPoster.isEmpty())
            VKSdk.authorize("wall", "offline");
        else
            selectScopeDialog(false);
    }

    /**
     * actionOnDenied is false before login, where "No" still authorizes without photos. It is true
     * after login, where "No" shares at once without the poster. Setting permission_denied stops
     * checkPhotoScopesForPoster from asking again.
     */
    private void selectScopeDialog(final boolean actionOnDenied) {
        new AlertDialog.Builder(mCtx)
                .setTitle("Поделиться")
                .setMessage("Хотите добавить к посту обложку сериала?" + "\n(требуется доступ к записи фото на вашу стену ВК)\n" + "С обложкой пост выглядит солиднее =)")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VKSdk.authorize("wall", "photos", "offline");
                    }
                })
                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permission_denied = true;
                        if (!actionOnDenied)
                            VKSdk.authorize("wall", "offline");
                        else
                            actionShareSerial(false);
                        Analytics.sendAction("Share", "PhotoAccess", "Declined");
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * A single dispatch point shared by onResume and checkTokenValid, so each path gives the same
     * result for the current action.
     */
    private void actionProcess() {
        if (action == SHARE_SERIAL)
            checkPhotoScopesForPoster();
        else if (action == SHARE_APP)
            actionShareApp();
        else if (action == SHARE_LIST)
            actionShareList();
        if (action == CHECK_SHARE)
            actionCheckShareInfo();
    }

    /**
     * Asks VK which scopes the app holds. The integer bitmask is parsed into scope names, and a
     * share with the poster needs "photos". A malformed response shares nothing, while a request
     * error shares without the poster.
     */
    private void checkPhotoScopesForPoster() {
        if (mSerialPoster.isEmpty() || permission_denied) {
            actionShareSerial(false);
            return;
        }

        VKRequest pImagePerm = new VKRequest("account.getAppPermissions");
        pImagePerm.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    int perms_raw = response.json.getInt("response");
                    if (VKScope.parseVkPermissionsFromInteger(perms_raw).contains("photos"))
                        actionShareSerial(true);
                    else
                        selectScopeDialog(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onComplete(response);
            }

            @Override
            public void onError(VKError error) {
                actionShareSerial(false);
                super.onError(error);
            }
        });
    }

    /**
     * With photo permission the poster file is decoded and attached for upload as a JPEG at
     * quality 1f. Otherwise a fixed photo already on VK is attached. The link title reads "Title
     * (Original title)".
     */
    private void actionShareSerial(boolean photo_perm) {
        VKShareDialog dialog = new VKShareDialog();
        dialog.setText(getShareText());
        String url = Parser.host() + "/schedule.php?id=" + serial_id;
        dialog.setAttachmentLink(mTitle + " (" + mOriginalTitle + ")", url);

        if (photo_perm) {
            Bitmap bitmap = BitmapFactory.decodeFile(mSerialPoster);
            VKUploadImage vkImg = new VKUploadImage(bitmap, VKImageParameters.jpgImage(1f));
            dialog.setAttachmentImages(new VKUploadImage[]{vkImg});
        } else {
            VKPhotoArray array = new VKPhotoArray();
            array.add(new VKApiPhoto("photo-81856672_358227118"));
            dialog.setUploadedPhotos(array);
        }

        dialog.setShareDialogListener(mShareDialogListener);
        AppCompatActivity activity = (AppCompatActivity) mCtx;
        dialog.show(fragmentMan, "VK_SHARE_DIALOG");
    }

    /**
     * Builds the same kind of dialog as the show share, but links to the user's list page and
     * always uses the fixed uploaded photo.
     */
    private void actionShareList() {
        VKShareDialog dialog = new VKShareDialog();
        dialog.setText(getShareText());
        String url = Parser.host() + "/my-lists.php?id=" + toramp_user_id;
        dialog.setAttachmentLink("Мои сериалы", url);

        VKPhotoArray array = new VKPhotoArray();
        array.add(new VKApiPhoto("photo-81856672_358227118"));
        dialog.setUploadedPhotos(array);
        dialog.setShareDialogListener(mShareDialogListener);
        dialog.show(fragmentMan, "VK_SHARE_DIALOG");
    }

    /**
     * Only this share is rewarded in mShareDialogListener, by recording the post and hiding ads.
     */
    private void actionShareApp() {
        VKShareDialog dialog = new VKShareDialog();
        dialog.setText(getShareText());
        dialog.setAttachmentLink("Toramp Client для Андроид", VK_CC);

        VKPhotoArray array = new VKPhotoArray();
        array.add(new VKApiPhoto("photo-81856672_358224460"));
        dialog.setUploadedPhotos(array);

        dialog.setShareDialogListener(mShareDialogListener);
        dialog.show(fragmentMan, "VK_SHARE_DIALOG");
    }

    /**
     * A post id of 0 means nothing was recorded. The post key is "<user_id>_<pid>", so user_id
     * must already be set by checkTokenValid. An empty response array means the post is gone and
     * the record is reset.
     */
    private void actionCheckShareInfo() {
        final int pid = Sets.getInteger("vk_post_id", 0);
        if (pid == 0)
            return;

        VKRequest post = new VKRequest("wall.getById", VKParameters.from("posts", user_id+"_"+pid));
        post.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONArray arr = response.json.getJSONArray("response");
                    if (arr.length() == 0) // post was deleted
                        resetSharedInfo();
                    else // disable banner
                        AdUtils.setDisabledByUser(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onComplete(response);
            }
        });
    }

    /**
     * Clears both keys that checkShare looks for and turns ads back on, so the next check returns
     * early.
     */
    private void resetSharedInfo() {
        Sets.removeSetting("vk_post_id");
        Sets.removeSetting("vk_post_ts");
        MainActivity.ads_enabled = true;
        Analytics.sendAction("Share", "remove_free_license");
    }

    /**
     * May be reached from a VK request callback, so the toast and the chooser are posted to the UI
     * thread. mCtx must be an Activity.
     */
    private void showError() {
        ((Activity) mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MyToast(mCtx).show("Не удалось поделиться в Вконтакте\nПоказан простой диалог 'поделиться'", true);
                defaultShare();
            }
        });
    }

    /**
     * users.get for the current token yields the user's name and id. The name is shown only for
     * user-visible shares. A JSON error is ignored and the action still proceeds. The parameter
     * resend_repost is not read.
     */
    private void checkTokenValid(final boolean resend_repost) {
        VKParameters vkParams = VKParameters.from("fields", "sex");
        vkParams.put("name_case", "gen");
        VKRequest currentInfo = new VKRequest("users.get", vkParams);
        currentInfo.executeWithListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject result = response.json.getJSONArray("response").getJSONObject(0);
                    String user_name = result.getString("first_name") + " " + result.getString("last_name");
                    user_id = result.getInt("id");

                    if (action != CHECK_SHARE)
                        new MyToast(mCtx).showOnUiThread("Запись будет опубликована Вконтакте от имени:\n" + user_name, true);
                } catch (JSONException ignored) {}

                actionProcess();
            }

            @Override
            public void onError(VKError error) {
                if(action == CHECK_SHARE)
                    resetSharedInfo();
                else {
                    // API error code 5 leads to a fresh login, while any other failure shows the
                    // error toast and the plain chooser.
                    if (error.apiError != null && error.apiError.errorCode == 5) {
                        getNewToken();
                    } else
                        showError();
                }
            }
        });
    }

    /**
     * Builds post text for the current action. For example, the title "Doctor Who: Series" becomes
     * "Doctor_Who__Series" after spaces and colons turn into underscores, then "Doctor_Who_Series"
     * after the double underscore collapses. Genres "drama, comedy" give "#drama #comedy ".
     */
    private String getShareText() {
        String outstr = "";
        if(action == SHARE_SERIAL) {
            String hashtags = "";
            String[] genres = mGenres.split(",");
            for(String tag : genres)
                hashtags += "#"+tag.trim()+" ";

            String tag_title = mTitle.replaceAll(" ", "_").replaceAll(":", "_").replaceAll("__", "_");
            String tag_originaltitle = mOriginalTitle.replaceAll(" ", "_").replaceAll(":", "_").replaceAll("__", "_");
            String tmp = "";
            // An original title of "-" yields an empty tag. One with an underscore, such as
            // "Breaking_Bad", becomes "Breaking_Bad #BreakingBad" so both tag forms appear.
            if(!tag_originaltitle.equals("-")) {
                if(tag_originaltitle.contains("_")) {
                    String pre_tag = tag_originaltitle.replaceAll("_", "");
                    tmp = tag_originaltitle + " #" + pre_tag;
                } else
                    tmp = tag_originaltitle;
            }
            tag_originaltitle = tmp;

            outstr += "Сериал " + String.format("'%s' (%s)\ntoramp.com/schedule.php?id=%s\n", mTitle, mOriginalTitle, serial_id);
            outstr += String.format("\n#%s #%s #Android #сериал %s", tag_title, tag_originaltitle, hashtags);
            outstr += mSerialDescr;
            outstr += "\n\nОтправлено через #Toramp для Андроид - отслеживайте выход новых серий, будьте всегда в курсе ваших сериалов!\nСкачать приложение можно здесь: "+VK_CC+"\nplay.google.com/store/apps/details?id=com.brivitor.trmpclient";
        } else if(action == SHARE_APP) {
            outstr = "Toramp Client для Android - Отслеживайте новые серии ваших любимых сериалов, получайте своевременное напоминание и отмечайте просмотренные серии, в бесплатном приложении Toramp для Android.\nСкачать приложение можно здесь: "+VK_CC+"\nplay.google.com/store/apps/details?id=com.brivitor.trmpclient\n\n#Android #Программы #сериалы #Toramp клиент для сайта toramp.com";
        } else if(action == SHARE_LIST) {
            outstr = String.format("Друзья! Оцените список моих достижений в сериалах!\nПосмотреть можно на странице toramp.com/my-lists.php?id=%s\n\nОтправлено через Toramp для Андроид - Отслеживайте новые серии ваших любимых сериалов, получайте своевременное напоминание и отмечайте просмотренные серии, в бесплатной программе для Android.\nСкачать клиент можно здесь: "+VK_CC+"\nplay.google.com/store/apps/details?id=com.brivitor.trmpclient\n\n#Android #сериалы #Toramp", toramp_user_id);
        }
        return outstr;
    }

    /**
     * Sends the same text as the VK post through an ACTION_SEND chooser, with the app name as
     * subject. Used for cancellations, denials and errors.
     */
    private void defaultShare()
    {
        String text = getShareText();
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.putExtra(Intent.EXTRA_SUBJECT, mCtx.getString(R.string.trmp_app_name));
        share_intent.putExtra(Intent.EXTRA_TEXT, text);
        share_intent.setType("text/plain");
        mCtx.startActivity(Intent.createChooser(share_intent, "Поделиться с друзьями"));
    }

    /**
     * Successful app shares store the post id and a time in seconds, which checkShare reads later.
     * Other actions only show a toast. Cancelling a VK share opens the plain chooser.
     */
    private final VKShareDialog.VKShareDialogListener mShareDialogListener = new VKShareDialog.VKShareDialogListener() {
        @Override
        public void onVkShareComplete(int postId) {
            if(action == SHARE_APP) {
                Sets.set("vk_post_id", postId);
                Sets.set("vk_post_ts", System.currentTimeMillis() / 1000);
                Sets.set("vk_share_done", true);
                Analytics.sendAction("Share", "get_free_license");
                // The banner is hidden right away only in builds with ads; ads_enabled is cleared
                // in every build.
                if(Flavors.isAdsEnabled()) { // если включена реклама
                    // диалог в тосте и скрытие баннера
                    new MyToast(mCtx).showOnUiThread("Репост успешно отправлен\nРеклама скрыта на неделю\nСпасибо за репост", true);
                    AdUtils.hideBanner(ActUtils.scanForActivity(mCtx));
                }
                MainActivity.ads_enabled = false;
            }
            else
                new MyToast(mCtx).showOnUiThread("Репост успешно отправлен", false);
        }

        @Override
        public void onVkShareCancel() {
            defaultShare();
        }
    };
}
