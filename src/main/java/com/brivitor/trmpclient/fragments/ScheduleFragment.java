/*
 * Shows the user's episode release schedule as a paged list with a header and a context menu for
 * each item, and manages login state around it. loadShedules fetches one page on a background
 * thread through Parser, then posts UI work back through the guarded runOnUiThread, which drops it
 * once the fragment is destroyed or detached. loaded_offset, flag_list_loading and
 * flag_list_no_more_items are shared by the scroll listener, the retry buttons and the loader to
 * decide when and from where the next page is fetched. A login result from requestAuth or onResume
 * starts the first load, and per-item actions update the server through TorampUtils and refresh
 * the adapter in their callbacks.
 */
package com.brivitor.trmpclient.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.activities.ActivityDelaySettings;
import com.brivitor.trmpclient.activities.ActivityScheduleSettings;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.ShedulesRecycAdapter;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.DelaySetting;
import com.brivitor.trmpclient.objects.Schedule;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.objects.Serie;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.CommonUtils;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.TorampUtils;
import com.brivitor.trmpclient.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleFragment extends Fragment{

    /**
     * The activity's bottom navigation bar, found in onViewCreated and hidden or shown by the
     * scroll listener.
     */
    private BottomNavigationView bm;
    private LinearLayoutManager layoutManager;
    ShedulesRecycAdapter mAdapter;
    ProgressBar mPrgLoading;
    TextView mTvStatus, tvErrorText;
    Button mBtnRepeat, mBtnRepeat2;
    View mLayoutError, mLoadingMoreLayout;
    ImageButton mBtnErrorClose;

    MyToast mToast;
    private Context mCtx;
    private Toolbar toolbar;
    private RecyclerView rvSchedules;
    /**
     * Reminder delay settings keyed by serial id, reloaded on each page fetch and applied to each
     * new page.
     */
    private HashMap<String, DelaySetting> mDelayOffsetsList;
    private boolean mDestroyed = false;
    /**
     * flag_list_loading stops the scroll listener from starting a second fetch while one runs;
     * flag_list_no_more_items stops paging after a page comes back empty.
     */
    boolean flag_list_loading = false, flag_list_no_more_items = false;
    /**
     * Number of schedule items already fetched, sent to the parser as the page start; 0 means the
     * next successful fetch replaces the list.
     */
    int loaded_offset = 0;
    /**
     * Captured when the fragment is created, so onResume can tell that a login happened elsewhere
     * since then.
     */
    private boolean isAuthtorized = MainActivity.isAutorized();
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // Both retry buttons restart paging from the top, so the offset and the
                // end-of-list flag are reset before the list is cleared; the empty list then makes
                // loadShedules show the full-screen spinner.
                case R.id.btnRepeat:
                case R.id.btnRepeat2:
                    mBtnRepeat.setVisibility(View.INVISIBLE);
                    mTvStatus.setVisibility(View.INVISIBLE);
                    mLayoutError.setVisibility(View.GONE);
                    mBtnRepeat2.setVisibility(View.GONE);
                    loaded_offset = 0;
                    flag_list_no_more_items = false;
                    clearList.run();
                    loadShedules();
                    break;
                // The status text doubles as a button: without a login it opens the login dialog,
                // otherwise it starts another fetch.
                case R.id.tvStatus:
                    if (!MainActivity.isAutorized())
                        requestAuth(true);
                    else
                        loadShedules();
                    break;
                case R.id.imgBtnCloseError:
                    mLayoutError.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets the fragment take part in the options menu, although the toolbar menu is inflated
        // and handled directly in setToolbarMenu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads once if the user became authorized while the fragment was not resumed; setting the
        // flag first stops later resumes from loading again.
        if (MainActivity.isAutorized() && !isAuthtorized ){
            isAuthtorized = true;
            loadShedules();
            updateToolbarMenu();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mCtx = getActivity();
        View v = inflater.inflate(R.layout.fragment_schedule, container, false);
        toolbar = v.findViewById(R.id.toolbar_float);
        toolbar.setTitle(R.string.title_sectionSchedules);
        setToolbarMenu();

        rvSchedules = v.findViewById(R.id.rvSchedules);
        mLoadingMoreLayout = v.findViewById(R.id.loadingMoreLayout);
        mPrgLoading = v.findViewById(R.id.progressBarLoading);

        // The header is inflated without a parent and handed to the adapter, which places it above
        // the schedule rows.
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.header_schedules, null);
        mTvStatus = v.findViewById(R.id.tvStatus);
        mBtnRepeat = v.findViewById(R.id.btnRepeat);
        mBtnRepeat2 = v.findViewById(R.id.btnRepeat2);

        tvErrorText = v.findViewById(R.id.tvErrorText);
        mBtnErrorClose = v.findViewById(R.id.imgBtnCloseError);
        mLayoutError = v.findViewById(R.id.layoutError);

        // Error, retry and load-more views start hidden; the loader and the error runnables show
        // them as needed.
        mLayoutError.setVisibility(View.GONE);
        mBtnRepeat2.setVisibility(View.GONE);
        mBtnRepeat.setVisibility(View.GONE);
        mLoadingMoreLayout.setVisibility(View.GONE);
        mBtnRepeat.setOnClickListener(mOnClickListener);
        mBtnRepeat2.setOnClickListener(mOnClickListener);
        mBtnErrorClose.setOnClickListener(mOnClickListener);
        mTvStatus.setOnClickListener(mOnClickListener);
        mAdapter = new ShedulesRecycAdapter(mCtx, onItemClickListener);
        mAdapter.addHeader(headerView);

        rvSchedules.addOnScrollListener(onScrollListener);
        rvSchedules.setAdapter(mAdapter);

        layoutManager =  new LinearLayoutManager(getActivity());
        rvSchedules.setLayoutManager(layoutManager);

        mToast = new MyToast(mCtx);

        // Checks the login silently; on success the callback sets the flag, updates the menu and
        // starts the first load.
        requestAuth(false);
        return v;
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        boolean posting = false;
        private boolean isHolded = false;
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Scrolling down by more than 3 pixels hides the bottom bar and any upward scroll
            // shows it again; moves of 1 to 3 pixels leave it as it is.
            if (dy > 3) {
                if (bm.isShown()) bm.setVisibility(View.GONE);
            }
            else if (dy < 0){
                bm.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

            // Fetches the next page when the user stops or starts dragging and the last item is
            // visible, for example 5 visible items from position 16 out of 21 gives 21 >= 21.
            // Requiring more than one visible item keeps an almost empty list from starting a
            // fetch.
            if ((newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) && !flag_list_loading && !flag_list_no_more_items) {
                int visibleCount = layoutManager.getChildCount();
                int totalCount = layoutManager.getItemCount();
                int offset = layoutManager.findFirstVisibleItemPosition();

                if (visibleCount > 1 && (visibleCount + offset) >= totalCount) {
                    flag_list_loading = true;
                    mLoadingMoreLayout.setVisibility(View.VISIBLE);
                    loadShedules();
                }
            }

            // Если надо избежать несоответвий загруженных изображений
            if ((newState == RecyclerView.SCROLL_STATE_DRAGGING)){
                isHolded = true;
                mAdapter.setIgnoreUpdateImages(true);
            }
            else{
                isHolded = false;
                if(posting)return;
                posting = true;
                rvSchedules.postDelayed(() -> {
                    posting = false;
                    // If a new drag began within the 150 ms, images stay paused and the next state
                    // change posts a fresh task.
                    if(isHolded) return;
                    mAdapter.setIgnoreUpdateImages(false);
                    mAdapter.notifyDataSetChanged();
                }, 150);
                isHolded = false;
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bar lives in the activity's window, so it is found there rather than in this
        // fragment's view.
        bm = getActivity().getWindow().findViewById(R.id.bottom_navig);
        bm.setVisibility(View.VISIBLE);
    }

    private void setToolbarMenu(){
        toolbar.inflateMenu(R.menu.menu_schedules);
        // Hides the login entry when the user is already authorized; updateToolbarMenu keeps it in
        // sync later.
        if (MainActivity.isAutorized()) toolbar.getMenu().findItem(R.id.action_login).setVisible(false);
        toolbar.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()){
                case R.id.action_login:
                    requestAuth(true);
                    break;
                case R.id.action_shedule_delays:
                    if (MainActivity.isAutorized())
                        startActivity(new Intent(mCtx, ActivityDelaySettings.class));
                    else
                        mToast.longt(R.string.requare_auth);
                    break;
                case R.id.action_shedule_settings:
                    if (MainActivity.isAutorized())
                        startActivityForResult(new Intent(mCtx, ActivityScheduleSettings.class), 114);
                    else
                        mToast.longt(R.string.requare_auth);
                    break;
            }
            // Returning false leaves the click unconsumed after it has been handled here.
            return false;
        });
    }

    private void updateToolbarMenu(){
        toolbar.getMenu().findItem(R.id.action_login).setVisible(!MainActivity.isAutorized());
    }

    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The adapter stores each row's position as a view tag, read back as text and parsed
            // to find the clicked item.
            int pos = Integer.parseInt(view.getTag(R.id.rv_list_item).toString());
            final Schedule item = mAdapter.getItem(pos);
            PopupMenu popupMenu = new PopupMenu(getContext(), view, Gravity.CENTER);
            SpannableString ss = ActUtils.createPopupTitleItem(mCtx, item.mSerialTitle);
            // Item id 0 is used for disabled title and info rows, which onSelectScheduleAction
            // ignores; ids 1 to 3 map to its actions.
            popupMenu.getMenu().add(0, 0,0, ss).setEnabled(false);
            // The watched toggle is offered only for released episodes, labelled from the current
            // watched state.
            if (item.isReleased()) {
                popupMenu.getMenu().add(0, 1,0, item.mEpisodeWatched ? "Отметить не просмотренной" : "Отметить просмотренной");
            }else {
                popupMenu.getMenu().add(0, 0,0, "Серия ещё не вышла").setEnabled(false);
            }
            popupMenu.getMenu().add(0, 2,0, "О сериале");
            popupMenu.getMenu().add(0, 3,0, item.isMySerial() ? "Не следить за сериалом" : "Следить за сериалом");
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                onSelectScheduleAction(item, menuItem.getItemId());
                return false;
            });
            popupMenu.show();
        }
    };

    /**
     * Dispatches popup menu ids: 1 toggles the episode's watched state, 2 opens the serial page, 3
     * flips following to the opposite of the item's current state.
     */
    private void onSelectScheduleAction(Schedule schedule, int actionId){
        switch (actionId){
            case 1:
                changeEpisodeWatchStatus(schedule);
                break;
            case 2:
                showSerial(schedule);
                break;
            case 3:
                if (schedule.isMySerial()) setWatchSerialStatus(schedule, false);
                else setWatchSerialStatus(schedule, true);
                break;
        }
    }

    Runnable clearList = new Runnable() {
        @Override
        public void run() {
            // Clears the adapter's list in place and then refreshes, which also hides the status
            // text.
            mAdapter.mList.clear();
            mRefreshAdapter.run();
        }
    };

    void runOnUiThread(Runnable r){
        Activity activity = getActivity();
        // Drops the runnable once onDestroy has run or the fragment is detached, so late results
        // from background threads never touch views.
        if (!isFinished() && activity != null) activity.runOnUiThread(r);
    }

    Runnable mSetErrorRunnable = new Runnable() {
        public void run() {
            mPrgLoading.setVisibility(View.GONE);
            setStatus("ОШИБКА\nПри загрузке списка произошла ошибка!");
            // The red colour must follow setStatus, which resets the text to gray.
            mTvStatus.setTextColor(Color.RED);
            mBtnRepeat.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable mRefreshAdapter = new Runnable() {
        @Override
        public void run() {
            mAdapter.notifyDataSetChanged();
            mTvStatus.setVisibility(View.INVISIBLE);
        }
    };

    private final Runnable mCachedErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // The message depends on whether any network is reachable; it is inserted into a text
            // that says cached data is still on screen.
            int errResId = Utils.isNetworkExists(getContext()) ? R.string.error_data_loading : R.string.error_no_connection;

            tvErrorText.setText(getString(R.string.error_but_cache, getString(errResId)));
            mBtnRepeat2.setVisibility(View.VISIBLE);
            hideLoading();
            mBtnRepeat.setVisibility(View.INVISIBLE);
            mLayoutError.setVisibility(View.VISIBLE);
        }
    };

    private final Runnable mAuthErrorRunnable = new Runnable() {
        @Override
        public void run() {
            setStatus("ТРЕБУЕТСЯ АВТОРИЗАЦИЯ\nНеверный логин или пароль!");
            mTvStatus.setTextColor(Color.RED);
        }
    };

    final Runnable mShowEmptyRunnable = new Runnable() {
        public void run(){
            mPrgLoading.setVisibility(View.GONE);
            setStatus("СПИСОК ПУСТ\nВ вашем расписании пусто\nПройдите в каталог и добавьте сериалы" +
                    " с актуальной датой выхода");
        }
    };

    private final Runnable mRunnableLoadDone = new Runnable() {
        @Override
        public void run() {
            // Runs after every successful page fetch, including an empty one, and clears the
            // loading flag so scrolling can fetch again.
            mLoadingMoreLayout.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
            flag_list_loading = false;
            hideLoading();
            mLayoutError.setVisibility(View.GONE);
            // When the fetch is done and nothing is in the adapter, the empty-list text is shown.
            if (mAdapter.mList.isEmpty())
                setStatus("ВАШ СПИСОК ПУСТ\nпройдите в каталог и добавьте сериалы с актуальной датой выхода");
        }
    };

    // Отправляет результат загрузки в UI thread
    void setSeriesToAdapter(ArrayList<Schedule> list){
        // Delay labels are added on the calling background thread before the items reach the UI
        // thread, where the list is changed and redrawn.
        applyDelayOffsets(list);
        runOnUiThread(() -> {
            mAdapter.mList.addAll(list);
            mRefreshAdapter.run();
        });
    }

    /**
     * For each schedule whose serial id has a delay above zero, sets a reminder label; with a
     * value of 3 the label ends with "3 дн.", while a value of 0 leaves the item unchanged.
     * Nothing happens if the map is null or empty.
     */
    void applyDelayOffsets(ArrayList<Schedule> list){
        if (mDelayOffsetsList != null && !mDelayOffsetsList.isEmpty()){
            for (Schedule schedule : list){
                DelaySetting setting = mDelayOffsetsList.get(schedule.mSerialId);
                if (setting != null){
                    int offset = setting.getValueInt();
                    if (offset > 0){
                        schedule.mDelayOffset = ("Задержка напоминания: "+setting.getValue() + " дн.");
                    }
                }
            }
        }
    }

    private void loadShedules(){
        // Set at once, before the thread starts, so a scroll event in between cannot start a
        // second fetch.
        flag_list_loading = true;
        final Runnable runSkip = () -> {
            Parser parser = new Parser();
            // Сразу проверяем есть ли задержки
            mDelayOffsetsList = DBHelper.getInstance().getDelaysList();
            if (loaded_offset == 0 && mAdapter.mList.isEmpty()){
            }

            // The parser blocks on this worker thread and returns null on failure, setting
            // error_code; a page of 20 items moves loaded_offset from 0 to 20 for the next
            // request.
            ArrayList<Schedule> list = parser.parseSchedule(loaded_offset + "");
            // Если список вернулся, отправляем его в основной поток и далее на отображение
            if (list != null) {
                if (mDelayOffsetsList == null)
                    mDelayOffsetsList = CommonUtils.getDownloadedDelaysMap(mCtx);

                // Очищаем только тогда, когда всё загрузили прежде чем очистить
                if (loaded_offset == 0)
                    runOnUiThread(clearList);

                setSeriesToAdapter(list);
                loaded_offset += list.size();
                // An empty page marks the end of the list; the done runnable is posted after every
                // successful page either way.
                if (list.size() == 0)
                    flag_list_no_more_items = true;
                    runOnUiThread(mRunnableLoadDone);
            }
            else {
                // On failure the load-more row is hidden and the loading flag cleared on the UI
                // thread, then an auth or general error is shown depending on the parser's error
                // code.
                runOnUiThread(() -> {
                    mLoadingMoreLayout.setVisibility(View.GONE);
                    flag_list_loading = false;
                });
                if (parser.error_code == Parser.ERROR_AUTH_REQUARE)
                    runOnUiThread(mAuthErrorRunnable);
                else runOnUiThread(mSetErrorRunnable);
                if (!Utils.isNetworkExists(mCtx)){
                    mToast.showOnUiThread(R.string.network_off, true);
                }
            }
        };
        // The full-screen spinner and loading text appear only for a first or reset load; later
        // pages use the load-more row shown by the scroll listener.
        if (mAdapter.mList.isEmpty()){
            setStatus("ЗАГРУЗКА СПИСКА\nПОДОЖДИТЕ...");
            showLoading();
        }
        new Thread(runSkip).start();
    }

    private void changeEpisodeWatchStatus(Schedule schedule){
        if (!isAutorized())return;
        // The schedule is wrapped in a Serie that carries only the episode id and its current
        // watched state, which TorampUtils uses for the request.
        Serie serie = new Serie("", "", "", "", schedule.mEpisodeId); // Создаём как серию, а не расписание
        serie.setWatched(schedule.mEpisodeWatched);
        Callback callback = new Callback() {
            @Override
            public void onResult(Message msg) {
                // Whatever watched state the serie holds after the request is copied back to the
                // schedule before the list is redrawn; toast and refresh go through thread-safe
                // helpers so the callback can run on any thread.
                schedule.mEpisodeWatched = serie.isWatched();
                mToast.showOnUiThread(msg.obj, false);
                runOnUiThread(mRefreshAdapter);
            }
        };
        new TorampUtils(mCtx).setWatchEpisodeStatus(serie, callback);
    }

    void setWatchSerialStatus(Schedule schedule, boolean watch){
        if (!isAutorized())return;
        // Only the title and id are filled in, and the serial is marked as in the user's list
        // before the request; the callback copies the serial's resulting state back into the
        // schedule.
        Serial serial = new Serial(schedule.mSerialTitle, "", "");
        serial.setId(schedule.mSerialId);
        serial.setSerialInMyList(true);
        Callback callback = new Callback() {
            @Override
            public void onResult(Message msg) {
                schedule.setIsMySerial(serial.isMySerial());
                mToast.showOnUiThread(msg.obj, false);
                runOnUiThread(mRefreshAdapter);
            }
        };
        new TorampUtils(mCtx).setWatchSerialStatus(serial, watch, callback);
    }

    private boolean isAutorized(){
        // Видим что ли нас на сайте как авторизованного юзера, если нет то входим
        if (!MainActivity.isAutorized() && !new TorampAuth(mCtx, null).requareAuth()) {
            mToast.show("Ошибка!\nДля добавления сериала войдите в свою учётную запись!", true);
            return false;
        }
        return true;
    }

    /**
     * Shows a message in gray in the status text; callers that need red set the colour after this
     * call.
     */
    void setStatus(String message){
        mTvStatus.setText(message);
        mTvStatus.setTextColor(Color.GRAY);
        mTvStatus.setVisibility(View.VISIBLE);
    }

    private void requestAuth(boolean requare_show){
        Callback callback = new Callback() {
            @Override
            public void onResult(Message msg) {
                Runnable r = () ->{
                    // arg1 1 means the login succeeded and starts loading; 2 shows the
                    // need-account text and stops the spinner. Any other value changes nothing.
                    switch (msg.arg1){
                        case 1:
                            isAuthtorized = true;
                            updateToolbarMenu();
                            loadShedules();
                            break;
                        case 2:
                            setStatus(getString(R.string.title_need_account));
                            mPrgLoading.setVisibility(View.GONE);
                            updateToolbarMenu();
                            break;
                    }
                };
                runOnUiThread(r);
            }
        };
        setStatus("АВТОРИЗАЦИЯ...");
        TorampAuth auth = new TorampAuth(mCtx, callback);
        // false checks the stored login quietly, true opens the login dialog for the user.
        if (!requare_show)
            auth.requareAuth(false);
        else
            auth.dialogShowLogin();
    }

    void showLoading(){
        mPrgLoading.setVisibility(View.VISIBLE);
    }

    void hideLoading(){
        mPrgLoading.setVisibility(View.GONE);
        // Hides the status text together with the spinner, so error or empty messages must be set
        // after this call.
        mTvStatus.setVisibility(View.INVISIBLE);
    }

    private void showSerial(Schedule schedule){
        MainActivity.showSerialSingleActivity(mCtx,
                schedule.mSerialId,
                schedule.mSerialTitle,
                schedule.mPosterFilename);
    }

    private boolean isFinished(){
        return mDestroyed;
    }

    @Override
    public void onDestroy() {
        // Read by runOnUiThread so work finished on background threads is dropped once the
        // fragment is destroyed.
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 114:
                // Only an OK result from the schedule settings screen resets paging and clears the
                // list before reloading from the first page.
                if (resultCode == Activity.RESULT_OK){
                    loaded_offset = 0;
                    flag_list_no_more_items = false;
                    clearList.run();
                    Utils.sleep(500);
                    loadShedules();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
