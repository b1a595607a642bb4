/*
 * Shows the top-50 series list in a RecyclerView with a header row. loadSeries starts a worker
 * thread that first shows the cached list from DBHelper, then fetches the list from the site
 * through Parser. It then marks the user's own series, shows the result and writes it back to the
 * cache. Failures either show a status text with a repeat button or, when a cache is on screen,
 * only a toast. A tap, the popup button or a long press on a row opens a menu whose follow or
 * unfollow choice flips the row's flag at once. The request callback flips it back on failure.
 * Every UI change from the worker goes through runOnUiThread, which drops work once mDestroyed is
 * set or the activity is gone.
 */
package com.brivitor.trmpclient.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.Top50AdapterRecyc;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.objects.Top50Serial;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.TorampUtils;
import com.brivitor.trmpclient.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

public class Top50FragmentRecyc extends Fragment {

    DBHelper mDB;
    RecyclerView rvTopList; Top50AdapterRecyc mAdapter;
    /**
     * Set in onDestroy. It is read by the loading thread and by runOnUiThread to stop touching
     * views after the fragment is gone.
     */
    boolean mDestroyed = false;
    MyToast mToast;
    private Context mCtx;
    /**
     * Copied from MainActivity when the view is created. When true and a cached list exists, the
     * network load is skipped.
     */
    private boolean isSavedInstance;

    ProgressBar pbWaiting;
    TextView tvStatus;
    Button btnRepeat;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context comes from the container, so the fragment relies on being added to a parent
        // view.
        mCtx = container.getContext();
        isSavedInstance = MainActivity.isSavedInstance();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_top50_recyc, container, false);

        mToast = new MyToast(mCtx);
        mDB = DBHelper.getInstance();

        Toolbar toolbarFloat = view.findViewById(R.id.toolbar_float);
        toolbarFloat.setTitle(R.string.title_sectionTop50Full);
        setToolbarMenu(toolbarFloat);



        /** компоненты GUI */
        rvTopList = view.findViewById(R.id.rvTopList);
        pbWaiting = view.findViewById(R.id.progressBarLoading);
        tvStatus = view.findViewById(R.id.tvStatus);
        // The repeat button uses the same listener as the list rows; onClick separates them by
        // view id.
        btnRepeat = view.findViewById(R.id.btnRepeat); btnRepeat.setOnClickListener(onClickListener);
        /** перед загрузкой задаем их начальные установки */
        btnRepeat.setVisibility(View.INVISIBLE);
        tvStatus.setVisibility(View.INVISIBLE);

        View headerView = getActivity().getLayoutInflater().inflate(R.layout.header_top50, null);
        // The adapter receives both listeners so its rows can call back into showSerialPage and
        // showPopupMenu.
        mAdapter = new Top50AdapterRecyc(mCtx, onClickListener, onLongClickListener);

        /** Установим заголовок для адаптера */
        mAdapter.addHeader(headerView);
        rvTopList.setAdapter(mAdapter);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        /** Установим LayoutManager, который будет расставлять элементы в RecyclerView */
        rvTopList.setLayoutManager(layoutManager);
        // Called on every view creation, so returning to this screen reloads the list.
        loadSeries();

        return  view;
    }


    private void setToolbarMenu(Toolbar toolbarFloat) {
        int colorTrending = getContext().getResources().getColor(R.color.color_trending_fill);
        Drawable dwStart = getContext().getResources().getDrawable(R.drawable.outline_local_fire_department_white_24);
        Drawable wrapDrawableStart = DrawableCompat.wrap(dwStart.mutate());
        DrawableCompat.setTint(wrapDrawableStart, colorTrending);

        // Item id 2 is the id checked in the click listener below. The trending-tinted icon is
        // always shown in the toolbar.
        toolbarFloat.getMenu().add(0, 2, 0, "Тренды")
                .setIcon(R.drawable.outline_fact_check_white_24)
                .setIcon(wrapDrawableStart).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbarFloat.setOnMenuItemClickListener(item -> {
            if(item.getItemId()==2){
                // Unauthorized users get a toast instead of the trends section.
                if(MainActivity.isAutorized())
                    MainActivity.getInstance().selectSection(R.id.action_trends_from_top);
                else MyToast.showFast(getContext(), "Для просмотра списка трендов необходимо авторизоваться");
            }
            return false;
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        /** показать навигационную панель управления */
        BottomNavigationView navigation = getActivity().getWindow().findViewById(R.id.bottom_navig);
        navigation.setVisibility(View.VISIBLE);
    }


    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by the clicked view's id: a row opens the series page, the popup button
            // opens the menu, and the repeat button restarts loading.
            switch (v.getId()) {

                case R.id.layoutItemTop50:
                    showSerialPage(v);
                    break;
                case R.id.button_popup:
                    showPopupMenu(v);
                    break;
                case R.id.btnRepeat:
                    // Status views are reset before loadSeries, which shows the progress bar and
                    // loading text again.
                    btnRepeat.setVisibility(View.INVISIBLE);
                    pbWaiting.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    loadSeries();
                    break;
            }
        }
    };

    /** обработчик для onLongClick (долгое нажатие, что вызовет меню ПК) */
    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            showPopupMenu(view);
            return true;
        }
    };

    private void showSerialPage(View v) {
        // Rows carry their adapter position as a tag under R.id.rv_list_item; for example a tag of
        // "5" is parsed to 5 and passed to getItem(5).
        int position = Integer.parseInt(v.getTag(R.id.rv_list_item).toString());
        Top50Serial ser = mAdapter.getItem(position);

        /** активация страницы сериала */
        MainActivity.showSerialSingleActivity(mCtx, ser.getId(), ser.mTitle, "0");
    }

    void showPopupMenu(View v) {
        int position = Integer.parseInt(v.getTag(R.id.rv_list_item).toString());

        Top50Serial ser = mAdapter.getItem(position);
        // Id 0 is taken by the disabled title item added below, so the actions use 1 to 3.
        final int idShowSerialPage = 3;
        final int idWatchFollow = 1;
        final int idWatchUnfollow = 2;
        PopupMenu popup = new PopupMenu(mCtx, v);
            /** цвет текста заголовка */
            SpannableString span = new SpannableString(ser.mTitle);
            int bluePopupTitle = mCtx.getResources().getColor(R.color.bluePopupTitleColor);
            span.setSpan(new ForegroundColorSpan(bluePopupTitle), 0, span.length(), 0);
            span.setSpan(new StyleSpan(Typeface.BOLD), 0, span.length(), 0);
        // The series title, coloured and bold, is added as a disabled item so it acts as an
        // unclickable heading.
        popup.getMenu().add(0, 0, 0, span).setEnabled(false);
        popup.getMenu().add(0, idShowSerialPage, 0,"О сериале");
        // Only one of follow or unfollow is offered, chosen by the row's current flag.
        if (!ser.isMySerial())
            popup.getMenu().add(0, idWatchFollow, 0, "Следить за сериалом");
        else
            popup.getMenu().add(0, idWatchUnfollow, 0, "Не следить за сериалом");

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case idShowSerialPage:
                    MainActivity.showSerialSingleActivity(mCtx, ser.getId(), ser.mTitle, "0");
                    break;
                case idWatchFollow:
                    setWatchSerialStatus(position, true);
                    break;
                case idWatchUnfollow:
                    setWatchSerialStatus(position, false);
                    break;
            }
            return false;
        });
        popup.show();
    }

    /**
     * Starts a fresh thread on each call, including each press of the repeat button.
     */
    private void loadSeries() {
        /** получение топ-листа с сайта */
        Runnable loadingSeries = () -> {
            Parser torampParser = new Parser();

            /** список (сначала) из БД */
            ArrayList<Top50Serial> top50 = DBHelper.getInstance().getTop50();
            /** Показать список из БД */
            boolean showCache = false;
            // A non-null result means a cached list exists; it is shown right away and remembered
            // in showCache to pick the error branch later.
            if (top50!=null){
                showCache = true;
                setListToListView(top50);
                /** если поворот экрана, то приглушить progressBar (закрыть лоадинг панель) */
                if (isSavedInstance) {
                    runOnUiThread(hideLoading);
                    return;
                }
            }
            // Network fetch on the worker thread; a null result means failure and the reason is
            // left in error_code.
            top50 = torampParser.parseTop50();
            /** если фрагмент уничтожен */
            if (mDestroyed) return;

            /*****************  ERRORS START  ******************************/
            /** Если при добыче списка произошел сбой */
            if(top50==null) {
                /**если список изначально был пуст, то показать ошибку */
                if (!showCache) {
                    // With nothing cached, the status text and repeat button are shown, plus a
                    // network-off toast when there is no connection.
                    setErrorStatus("Ошибка при загрузке списка");
                    if (!Utils.isNetworkExists(mCtx))
                        mToast.showOnUiThread(R.string.network_off, true);
                }
                else {
                    // With a cache on screen, only a toast is shown, saying that the cached copy
                    // is displayed, and the loading state is cleared.
                    String connectionStatus = Utils.isNetworkExists(mCtx) ? "Ошибка при загрузке." : "Ошибка при загрузке."+mCtx.getString(R.string.network_off);
                    String text = "\nПоказана кешированная копия";
                    /** вывод после кеш уведомления о сбое подключения через toast */
                    text = connectionStatus + text;
                    mToast.showOnUiThread(text, true);
                    runOnUiThread(hideLoading);
                }
                /** если сервер не ответил (timeout) */
                if (torampParser.error_code==Parser.ERROR_TIMEOUT)
                {
                    String connectionStatus = Utils.isNetworkExists(mCtx)?  "Ошибка при загрузке\n" + "Сервер не отвечает, timeout" : "Ошибка при загрузке\n" + "Сервер не отвечает, timeout" + mCtx.getString(R.string.network_off);
                    mToast.showOnUiThread(connectionStatus, true);
                }
                return;
            }
            /*****************  ERRORS FINISH  ******************************/

            /********  Show WWW ******/
            /** Проверим список сайта на наличие сериалов из списка БД,
             * это нужно для отметки своих и не своих сериалов */

            List<String> mySerials = mDB.getMySerialsIds();
            // A site item is flagged as the user's own when its id is found in the database id
            // list; for example with stored ids "12" and "40", only the item with id "40" is
            // marked.
            if (mySerials!=null) {
                for (Top50Serial ser : top50)
                    if (mySerials.contains(ser.getId()))
                        ser.setSerialInMyList(true);
            }

            // The list is shown and loading hidden first; the cache write then runs on this worker
            // thread after those UI updates are posted.
            setListToListView(top50);
            runOnUiThread(hideLoading);
            /** сохранение данных в кеш */
            DBHelper.getInstance().cacheTop50(top50);
        };

        /******** START LOADING SERIES ***********/
        setStatus("ЗАГРУЗКА СПИСКА... ПОДОЖДИТЕ");
        pbWaiting.setVisibility(View.VISIBLE); /** показываем ползунок загрузки */
        new Thread(loadingSeries).start();
    }

    private final Runnable hideLoading = new Runnable() {
        @Override
        public void run() {
            // Shared by the cached and network paths to clear the progress bar and status text.
            pbWaiting.setVisibility(View.GONE);
            tvStatus.setVisibility(View.INVISIBLE);
        }
    };

    // Вывод ошибки о том, что сбой при выполнении запроса к сайту
    private void setErrorStatus(String msg) {
        // Shows the message and the repeat button and hides the progress bar, leaving the user a
        // way to retry.
        runOnUiThread(() -> {tvStatus.setText(msg); tvStatus.setVisibility(View.VISIBLE);
                btnRepeat.setVisibility(View.VISIBLE); pbWaiting.setVisibility(View.GONE);});
    }
    /** вывод статуса загрузки */
    private void setStatus(String status) {runOnUiThread(() -> {tvStatus.setText(status); tvStatus.setVisibility(View.VISIBLE);});}
    /**
     * The adapter's list is replaced wholesale on the UI thread, so the worker thread never
     * changes mList directly.
     */
    private void setListToListView(ArrayList<Top50Serial> serList) {
        runOnUiThread(() -> {
            mAdapter.mList.clear();
            mAdapter.mList.addAll(serList);
            mAdapter.notifyDataSetChanged();
            tvStatus.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * добавляет/удаляет сериал в своем списке
     * @param position  позиция в списке Тор50
     * @param status    следить за сериалом (true - следить, false - не следить/удалить из своего списка)
     */
    void setWatchSerialStatus(int position, boolean status) {
        // The item is read from the adapter before the auth check, so the position must still be
        // valid.
        final Top50Serial ser = mAdapter.getItem(position);

        /** если пользователь не авторизован */
        if (!MainActivity.isAutorized()) {
            // When requareAuth returns false, the method leaves before touching the flag or
            // sending a request.
            if (!new TorampAuth(mCtx, null).requareAuth()) {
                mToast.show("Ошибка!\nДля добавления сериала войдите в свою учётную запись!", true);
                return;
            }
        }

        Callback callback = new Callback() {
            @Override
            public void onResult(Message msg) {
                // msg.obj holds the text to toast in every case.
                String text = (String) msg.obj;
                mToast.showOnUiThread(text, false);
                /** в обратном случае при ошибке выполнения запроса */
                if (msg.arg1 == 0) {
                    // When arg1 is 0 the flag is flipped back, undoing the change made below
                    // before the request.
                    ser.setSerialInMyList(!ser.isMySerial());
                    runOnUiThread(refreshAdapter);
                }
            }
        };

        /** изменить отметку какой сериал мой */
        ser.setSerialInMyList(!ser.isMySerial());
        refreshAdapter.run();

        // A minimal Serial carrying only the title and id is built for the request.
        Serial serial = new Serial(ser.mTitle, "", "");
        serial.setId(ser.getId());
        // The requested state comes from the menu choice, not from the flag just flipped.
        new TorampUtils(mCtx).setWatchSerialStatus(serial, status, callback);
    }

    /** runnable для runOnUiThread для уведомления адаптера об изменении данных */
    private final Runnable refreshAdapter = new Runnable() {
        @Override
        public void run() {
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the loading thread and runOnUiThread see it as early as
        // possible.
        mDestroyed = true;
        Log.d("toramp", "fragment top50 destroy");
        super.onDestroy();
    }

    /**
     * Posts the runnable only while the fragment is not destroyed and still has an activity;
     * otherwise it is silently dropped.
     */
    void runOnUiThread(Runnable r){Activity activity = getActivity(); if (!isFinished() && activity != null) activity.runOnUiThread(r);}
    boolean isFinished() {return mDestroyed;}
}
