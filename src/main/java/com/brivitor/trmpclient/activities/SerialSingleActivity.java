package com.brivitor.trmpclient.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.fragments.SerialSingleListSeriesFragment;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.SerialInfo;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.ImageCache;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.ShareHelper;
import com.brivitor.trmpclient.utils.Utils;
import com.madpixels.dataloader.DataLoader;

/**
 * A show's page: started by MainActivity.showSerialSingleActivity with the show's id and title.
 * Its details, poster and rating (the cache when offline), rating it, and its seasons in SerialSingleListSeriesFragment.
 */
public class SerialSingleActivity extends MyFragmentActivity {

    private static final String[] LISTS = {"watching", "Смотрю", "want_to_see", "Планирую смотреть",
            "on_hold", "Временно не смотрю", "dropped", "Бросил смотреть", "completed", "Посмотрел"};

    private String mId;
    private SerialInfo mInfo;
    private SerialSingleListSeriesFragment mSeriesFragment;
    private ImageCache mPosters;
    private MyToast mToast;
    private TextView tvInfo, tvRating, tvDescription;
    private ImageView ivPoster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_single);
        setToolbar(R.id.toolbar_float);
        setTitle(getIntent().getStringExtra("title"));
        mId = getIntent().getStringExtra("id");

        mToast = new MyToast(this);
        mPosters = new ImageCache(this, this::showPoster);
        tvInfo = findViewById(R.id.tvInfo);
        tvRating = findViewById(R.id.tvRating);
        tvDescription = findViewById(R.id.tvDescription);
        ivPoster = findViewById(R.id.ivPoster);
        findViewById(R.id.btnRate).setOnClickListener(v -> rate());
        findViewById(R.id.btShare).setOnClickListener(v -> {
            if (mInfo != null)
                new ShareHelper(this).shareSerial(mInfo.mTitle, mInfo.mDescrition, mInfo.mOriginalTitle, mInfo.mGenre, mId, "");
        });

        if (savedInstanceState == null) {
            mSeriesFragment = SerialSingleListSeriesFragment.newInstance(mId);
            getSupportFragmentManager().beginTransaction().add(R.id.serialSeriesContainer, mSeriesFragment, "series").commit();
        } else
            mSeriesFragment = (SerialSingleListSeriesFragment) getSupportFragmentManager().findFragmentByTag("series");

        new LoadInfo().execute();
    }

    @Override
    protected void onDestroy() {
        mPosters.destroy();
        super.onDestroy();
    }

    private class LoadInfo extends DataLoader {
        SerialInfo info;

        @Override
        public void doInBackground() {
            if (Utils.isNetworkExists(SerialSingleActivity.this))
                info = new Parser().parseSingleSerial(mId);
            if (info != null)
                DBHelper.getInstance().cacheSerialInfo(info);
            else
                info = DBHelper.getInstance().getSerialInfo(mId);
        }

        @Override
        public void postExecute() {
            if (isFinishing()) return;
            if (info == null) {
                String message = Utils.isNetworkExists(SerialSingleActivity.this) ? "Ошибка при загрузке!" : getString(R.string.network_off);
                tvInfo.setText(message);
                mToast.show(message, true);
                return;
            }
            showInfo(info);
        }
    }

    private void showInfo(SerialInfo info) {
        mInfo = info;
        setTitle(info.mTitle);
        String list = "нет";
        for (int i = 0; i < LISTS.length; i += 2)
            if (LISTS[i].equals(info.getWatchingStatus())) list = LISTS[i + 1];
        tvInfo.setText(info.mOriginalTitle + "\nГода: " + info.mDate + "\nЖанры: " + info.mGenre + "\nСтатус: " + info.mStatus
                + "\nКанал: " + info.mAirChannel + "\nПродолжительность: " + info.mEpisodeLength + " мин.\nМой список: " + list
                + (info.getNote().isEmpty() ? "" : "\nЗаметка: " + info.getNote()));
        tvRating.setText("Рейтинг: " + info.mRateGlobal + " (голосов: " + info.mRateVotesCount + ")\nМоя оценка: " + info.mRateMy);
        tvDescription.setText(Html.fromHtml(TextUtils.htmlEncode(info.mDescrition) + "<br><br>" + info.mAdditionalInfo));
        showPoster();
        mSeriesFragment.setEpisodes(info.mSeasons);
        invalidateOptionsMenu();
    }

    private void showPoster() {
        Drawable d = mInfo == null ? null : mPosters.getDrawable(mInfo.mPosterUrl);
        if (d != null) ivPoster.setImageDrawable(d);
    }

    private final Callback authCallback = new Callback() {
        @Override
        public void onResult(Message msg) {
            if (msg.arg1 == 1) new LoadInfo().execute();
        }
    };

    private void rate() {
        if (mInfo == null) return;
        if (!MainActivity.isAutorized()) {
            mToast.show("Требуется авторизация", false);
            new TorampAuth(this, authCallback).requareAuth();
            return;
        }
        if (!mInfo.mAllowRate) {
            mToast.show("Этот сериал пока нельзя оценить", false);
            return;
        }
        String[] rates = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        new AlertDialog.Builder(this).setTitle("Ваша оценка")
                .setItems(rates, (dialog, which) -> sendRate(which + 1))
                .setNegativeButton(R.string.btnCancel, null)
                .show();
    }

    private void sendRate(final int rate) {
        new DataLoader() {
            boolean ok;

            @Override
            public void doInBackground() {
                ok = new Parser().rateSerial(mId, rate);
            }

            @Override
            public void postExecute() {
                mToast.show(ok ? "Ваша оценка: " + rate : "Ошибка при сохранении оценки", !ok);
                if (ok) new LoadInfo().execute();
            }
        }.execute();
    }
}
