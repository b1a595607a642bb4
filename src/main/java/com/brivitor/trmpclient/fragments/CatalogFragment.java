/*
 * A fragment that shows a catalog of serials in a RecyclerView. The list has a header with filter
 * controls and a footer with page navigation. Every catalog request is a new LoadCatalog that
 * reads the shared mFilter. Filter controls, navigator buttons and the retry button change mFilter
 * and then start a loader. postExecute either replaces the list or appends to it, then enables the
 * navigator and fills the genre and status spinners. Search runs Parser.parseSearch on a plain
 * Thread, replaces the list through runOnUiThread, and hides the filter and navigator. Row popup
 * menus add or remove a serial from the user's list through TorampUtils, and a callback refreshes
 * the adapter.
 */
package com.brivitor.trmpclient.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.CatalogRecycAdapter;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.CatalogFilter;
import com.brivitor.trmpclient.objects.PageNavigator;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.objects.SimpleData;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.TorampUtils;
import com.brivitor.trmpclient.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.madpixels.dataloader.DataLoader;

import java.util.ArrayList;
import java.util.List;

public class CatalogFragment extends Fragment {

    /**
     * Wraps the footer navigator. It is created near the end of onCreateView, so
     * hideHeaderAndFooter and the loaders can only use it after that point.
     */
    private PageNavigationView mNavigationView;
    private RecyclerView rvCatalog;

    private View mFilterView;
    private Context mCtx;
    private DBHelper mDB;
    private CatalogRecycAdapter mAdapter;
    /**
     * Single filter object shared by every loader. Whatever page, genre, status, year and type it
     * holds when doInBackground runs is what gets requested.
     */
    private CatalogFilter mFilter;

    private MyToast mToast;

    private EditText mEdtFilterYear;

    private Spinner mSpinGenres;
    private Spinner mSpinStatuses;
    private Spinner spinnerShowType;
    /**
     * These lists are the same instances that back the spinner adapters. postExecute appends to
     * them and calls notifyDataSetChanged, so the spinners only update if these references are
     * kept.
     */
    private ArrayList<SimpleData> mFilterGenresList;
    private ArrayList<SimpleData> mFilterStatusesList;
    private TextView tvAdditionalStatus;

    private TextView tvStatus;
    private Button btnRepeat;
    private ProgressBar pbWaiting;
    private View header;
    private Toolbar toolbar;
    private BottomNavigationView bottomView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes the context from the container, so this throws a NullPointerException if the
        // fragment is inflated without a parent.
        mCtx = container.getContext();

        View view = inflater.inflate(R.layout.fragment_catalog, container, false);

        toolbar = view.findViewById(R.id.toolbar_float);
        toolbar.setTitle(R.string.title_sectionCatalog);
        mToast = new MyToast(mCtx);

        mDB = DBHelper.getInstance();
        mFilter = new CatalogFilter();

        pbWaiting = view.findViewById(R.id.progressBar1);

        rvCatalog = view.findViewById(R.id.rvCatalog);

        tvStatus =view.findViewById(R.id.tvStatus);
        tvAdditionalStatus = view.findViewById(R.id.tvAdditionalStatus);

        btnRepeat = view.findViewById(R.id.btnRepeat);

        // All status widgets start hidden; preExecute and the error paths reveal them as each load
        // progresses.
        tvStatus.setVisibility(View.INVISIBLE);
        tvAdditionalStatus.setVisibility(View.GONE);
        pbWaiting.setVisibility(View.GONE);
        btnRepeat.setVisibility(View.INVISIBLE);
        btnRepeat.setOnClickListener(onClickListener);

        // The shared onClickListener is also given to the adapter, so row views with id
        // button_popup reach showPopupMenu through it.
        mAdapter = new CatalogRecycAdapter(mCtx, onListItemClickListener, onClickListener, onItemLongClickListener);
        rvCatalog.setAdapter(mAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rvCatalog.setLayoutManager(llm);

        rvCatalog.addOnScrollListener(onScrollListener);

        setSearchToToolbar();

        // The filter header is placed inside a FrameLayout, and that frame becomes the adapter's
        // header row. mFilterView is the inner filter layout that hide/showHeaderAndFooter toggle.
        View headerFrame = getActivity().getLayoutInflater().inflate(R.layout.catalog_frame_header, null);
        FrameLayout headerContainer = headerFrame.findViewById(R.id.FrameLayout1);
        header = getActivity().getLayoutInflater().inflate(R.layout.header_catalog_fragment, null);
        mFilterView = header.findViewById(R.id.LayoutCatalogFilter);
        headerContainer.addView(header);
        mAdapter.addHeader(headerFrame);

        // On a first run with nothing cached this list is empty. LoadCatalog checks for that and
        // then fills it from the catalog response.
        mFilterGenresList = mDB.getGenres();
        ArrayAdapter<SimpleData> genresAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, mFilterGenresList);
        mSpinGenres = header.findViewById(R.id.spinnerGenres);

        mSpinGenres.setAdapter(genresAdapter);

        spinnerShowType = header.findViewById(R.id.spinnerShowType);
        // Position 0 is the placeholder "Тип", but it carries id "shows". Because applyFilter
        // reads the selected item's id, leaving the spinner untouched still sends showType
        // "shows".
        ArrayList<SimpleData> showTypesList = new ArrayList<>(2);
        showTypesList.add(new SimpleData("shows", "Тип"));
        showTypesList.add(new SimpleData("shows", "Сериалы"));
        showTypesList.add(new SimpleData("anime", "Аниме"));
        ArrayAdapter<SimpleData> showTypesAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, showTypesList);
        spinnerShowType.setAdapter(showTypesAdapter);
        spinnerShowType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Spinner also reports its initial selection of position 0 through this callback,
                // so the guard also stops a second load next to the one started at the end of
                // onCreateView.
                if(pos == 0) // пропускаем первый пустой эллемент (тип)
                    return;
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        final ImageButton bFilter = header.findViewById(R.id.imgBtnFilter);
        bFilter.setOnClickListener(onClickListener);

        mEdtFilterYear = header.findViewById(R.id.edtYear);
        // Enter acts only on ACTION_DOWN, but both the down and up events are consumed so the
        // field does not handle Enter itself. The action is the same as tapping the filter button.
        mEdtFilterYear.setOnKeyListener((v, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_ENTER)
            {
                if(event.getAction()==KeyEvent.ACTION_DOWN)
                {
                    bFilter.performClick();
                    hideSoftKeyboard();
                }
                return true;
            }
            return false;
        });

        mFilterStatusesList = mDB.getStatuses();

        mSpinStatuses = header.findViewById(R.id.spinnerStatuses);
        ArrayAdapter<SimpleData> statusesAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, mFilterStatusesList);
        mSpinStatuses.setAdapter(statusesAdapter);

        // The footer reuses the same frame layout as the header, with the page navigator placed
        // inside it.
        View footer = getActivity().getLayoutInflater().inflate(R.layout.catalog_frame_header, null);
        FrameLayout footerContainer = footer.findViewById(R.id.FrameLayout1);
        View navigator = getActivity().getLayoutInflater().inflate(R.layout.catalog_navigator, null);
        mAdapter.addFooter(footer);
        footerContainer.addView(navigator);

        mNavigationView = new PageNavigationView(navigator);
        // Header and footer stay hidden until postExecute finds genres, either just parsed or
        // already cached.
        hideHeaderAndFooter();

        // The first load runs with an empty CatalogFilter.
        new LoadCatalog().execute();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bottom navigation view lives in the activity window. onScrolled uses it, so it must
        // be found here before any scrolling happens.
        bottomView = getActivity().getWindow().findViewById(R.id.bottom_navig);
        bottomView.setVisibility(View.VISIBLE);

        // Gives initial focus to a placeholder view so that none of the text fields in the header
        // or toolbar starts out focused.
        View dummyFocus = view.findViewById(R.id.dummyFocus);
        dummyFocus.requestFocus();
    }

    /**
     * Drives the footer controls. attachNavigator stores the PageNavigator from the latest load,
     * and each button writes mFilter.mPage and starts a LoadCatalog.
     */
    class PageNavigationView {
        View mParent;
        Button btFirst, btPrev, btNext, btLast, btLoadMore;
        EditText edtPageNum;
        PageNavigator mNavigator;
        ProgressBar mProgressBarLoading;

        public PageNavigationView(View parent){
            mParent = parent;
            btFirst = mParent.findViewById(R.id.btFirst);
            btPrev = mParent.findViewById(R.id.btPrev);
            btNext = mParent.findViewById(R.id.btNext);
            btLast = mParent.findViewById(R.id.btLast);
            btLoadMore = mParent.findViewById(R.id.btLoadMore);
            edtPageNum = mParent.findViewById(R.id.edtPageNum);

            mProgressBarLoading = mParent.findViewById(R.id.progressBarNavLoading);

            View[] btnsClick = new View[]{ btFirst, btPrev, btNext, btLast, btLoadMore};
            for(View v : btnsClick)
                v.setOnClickListener(mNaviClickListener);

            for(View v : btnsClick)
                v.setOnLongClickListener(mLongClickListener);

            mProgressBarLoading.setVisibility(View.GONE);
            edtPageNum.setOnKeyListener(mEditTextKeyListener);
        }

        void hideLoading(){
            mProgressBarLoading.setVisibility(View.GONE);
        }

        /**
         * A null navigator means the response had no page navigation, so the footer is hidden.
         * Otherwise buttons are enabled by position: on page 1 of 10, First and Prev are disabled
         * and the hint reads "стр. 1/10".
         */
        void attachNavigator(PageNavigator navigator){
            mNavigator = navigator;
            if(navigator == null) {
                hide();
                return;
            }

            btFirst.setEnabled(!navigator.isFirst());
            btPrev.setEnabled(!mNavigator.isFirst());
            btNext.setEnabled(!mNavigator.isLast());
            btLast.setEnabled(!mNavigator.isLast());
            btLoadMore.setEnabled(!mNavigator.isLast());

            edtPageNum.setHint("стр. " + mNavigator.cur_page + "/" + mNavigator.max_page);
        }

        void hide(){
            mParent.setVisibility(View.GONE);
        }

        void show(){
            mParent.setVisibility(View.VISIBLE);
        }

        private final View.OnKeyListener mEditTextKeyListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction()==KeyEvent.ACTION_DOWN)
                {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        // Text that is not a number throws and lands in the catch block. A number
                        // above max_page is rejected before anything changes. Returning false in
                        // those cases lets the key event continue to default handling.
                        int page = 0;
                        try {
                            page = Integer.valueOf(edtPageNum.getText().toString());
                            if(page > mNavigator.max_page) {
                                mToast.show("Такой страницы не существует!", false);
                                return false;
                            }
                        }
                        catch (Exception e){
                            mToast.show("Некорректный номер страницы!", false);
                            return false;
                        }
                        // This is a plain load, not load-more, so postExecute clears the list and
                        // shows only the typed page.
                        mFilter.mPage = ""+page;
                        new LoadCatalog().execute();
                    }
                }
                return false;
            }
        };

        private final View.OnClickListener mNaviClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mNavigator is null until a load has returned page navigation, so taps before
                // then do nothing.
                if(mNavigator == null)
                    return;

                // Showing this small spinner also tells preExecute to skip the full-screen loading
                // status.
                mProgressBarLoading.setVisibility(View.VISIBLE);

                switch (v.getId())
                {
                    case R.id.btFirst : mFilter.mPage = "1"; break;
                    case R.id.btPrev : mFilter.mPage = mNavigator.getPrevPage(); break;
                    // Next and Load more fall through to the same code. They request the next page
                    // in load-more mode, so rows are appended, the list is not cleared and there
                    // is no scroll to the top. The return skips the plain execute below.
                    case R.id.btNext :
                    case R.id.btLoadMore : mFilter.mPage = mNavigator.getNextPage();
                        new LoadCatalog().setLoadMore().execute();
                        return;
                    case R.id.btLast : mFilter.mPage = mNavigator.getLastPage(); break;
                }
                new LoadCatalog().execute();
            }
        };

        private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press shows the button's hint text as a toast, working as a tooltip.
                String msg = ((Button)v).getHint().toString();
                mToast.show(msg, false);
                return true;
            }
        };
    }

    /**
     * Hides the bottom navigation when scrolling down by more than 3 pixels and shows it again on
     * any upward scroll. Image updates are paused while dragging. When dragging stops, one delayed
     * runnable resumes them after 150 ms. The posting flag allows only one pending runnable. If a
     * new drag starts within those 150 ms, the runnable sees isDragging and returns, leaving
     * images paused.
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        boolean posting = false, isDragging = false;

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if(dy > 3 && bottomView.isShown()){
                bottomView.setVisibility(View.GONE);
            }
            else if(dy < 0){
                bottomView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                isDragging = true;
                mAdapter.setIgnoreUpdateImages(true);
            }else{
                isDragging = false;
                if(posting)
                    return;
                posting = true;
                rvCatalog.postDelayed(() -> {
                    posting = false;
                    if(isDragging)
                        return;
                    mAdapter.setIgnoreUpdateImages(false);
                    mAdapter.notifyDataSetChanged();
                }, 150);
                isDragging = false;
            }
        }
    };


    /**
     * Handles the header's filter button, the retry button, and each row's popup button.
     */
    public final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()){
                case R.id.imgBtnFilter : applyFilter(); return;
                // Retry clears the error widgets and reloads with mFilter unchanged, so the same
                // page is requested again.
                case R.id.btnRepeat :
                    btnRepeat.setVisibility(View.INVISIBLE);
                    pbWaiting.setVisibility(View.GONE);
                    tvStatus.setVisibility(View.INVISIBLE);
                    new LoadCatalog().execute();
                    return;
                case R.id.button_popup:
                    // Posting defers building the popup until after the current click has been
                    // handled.
                    view.post(() -> showPopupMenu(view));
                    return;
            }
        }
    };

    /**
     * Copies every filter control into mFilter and clears the page, so the new filter does not
     * keep the old page number. It reads the id of each spinner's selected SimpleData, so each
     * spinner needs a selected item.
     */
    private void applyFilter()
    {
        SimpleData data = (SimpleData) mSpinStatuses.getSelectedItem();
        mFilter.mStatus = data.id;

        data = (SimpleData) mSpinGenres.getSelectedItem();
        mFilter.mGenre = data.id;
        mFilter.mPage = "";
        mFilter.mYear = mEdtFilterYear.getText().toString();
        mFilter.showType = ((SimpleData) spinnerShowType.getSelectedItem()).id;

        new LoadCatalog()
                .execute();

        // The main status line is hidden and the additional status line shows the loading text
        // instead.
        tvStatus.setVisibility(View.INVISIBLE);
        setAdditionalStatus("ЗАГРУЗКА СТРАНИЦЫ...");
    }

    private View.OnClickListener onListItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Rows store their adapter position as a tag under rv_list_item. It is parsed back
            // from its string form.
            int pos = Integer.parseInt(view.getTag(R.id.rv_list_item).toString());
            Serial serial = mAdapter.getItem(pos);
            MainActivity.showSerialSingleActivity(mCtx, serial.getId(), serial.mTitle,
                    serial.mPosterFileName);
        }
    };

    /**
     * The long-press menu uses item id 0 for a disabled title row, 2 for details and 3 for the
     * add/remove toggle. onSerialContextSelected matches ids 2 and 3.
     */
    private View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int pos = Integer.parseInt(view.getTag(R.id.rv_list_item).toString());
            final Serial serial = mAdapter.getItem(pos);

            PopupMenu popup = new PopupMenu(getContext(), view);
            popup.getMenu().add(0, 0, 0, ActUtils.createPopupTitleItem(getContext(), serial.mTitle))
                    .setEnabled(false);
            popup.getMenu().add(0, 2, 0, "О сериале");
            String watchText = serial.isMySerial()? "Удалить из моего списка":"Добавить в мой список";
            popup.getMenu().add(0, 3, 0, watchText);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    onSerialContextSelected(serial, menuItem.getItemId());
                    return true;
                }
            });
            popup.show();
            return true;
        }
    };

    /**
     * Empties the adapter's list. It runs before any replacing load and before search results are
     * shown.
     */
    Runnable clearList = new Runnable() {
        @Override
        public void run() {
            mAdapter.mList.clear();
            mAdapter.notifyDataSetChanged();
        }
    };

    private void onSerialContextSelected(Serial serial, int itemId)
    {
        switch (itemId)
        {
            case 2:
                MainActivity.showSerialSingleActivity(mCtx, serial.getId(), serial.mTitle,
                        serial.mPosterFileName);
                return;
            case 3:
                {
                    // The new state is the opposite of the current one: a serial already in the
                    // list is removed, any other is added.
                    if(serial.isMySerial())
                        setWatchSerialStatus(serial, false);
                    else
                        setWatchSerialStatus(serial, true);
                    return;
                }
        }
    }

    /**
     * Set in onDestroy. runOnUiThread drops the runnable after destruction or once the activity is
     * gone, so late search or status results do not touch dead views.
     */
    boolean mDestroyed = false;
    void runOnUiThread(Runnable run){
        Activity activity = getActivity();
        if(isFinished() || activity == null)
            return;

        activity.runOnUiThread(run);
    }

    void setStatus(String msg)
    {
        tvStatus.setText(msg);
        tvStatus.setTextColor(Color.GRAY);
        tvStatus.setVisibility(View.VISIBLE);
    }

    void setAdditionalStatus(String msg)
    {
        tvAdditionalStatus.setText(msg);
        tvAdditionalStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from a row's popup button, whose plain tag holds the row position. This menu uses
     * its own ids: 999 for the title, 0 for details, 2 for remove and 3 for add. Only the add path
     * asks for authorization.
     */
    private void showPopupMenu(final View view) {
        final int pos = Integer.valueOf(view.getTag().toString());
        final Serial serial = mAdapter.getItem(pos);
        PopupMenu popup = new PopupMenu(mCtx, view);
        popup.getMenu().add(0,999, 0, ActUtils.createPopupTitleItem(getContext(), serial.mTitle)).setEnabled(false);
        popup.getMenu().add(0,0, 0,"О сериале");
        if(serial.isMySerial())
            popup.getMenu().add(0,2, 0,"Удалить из моего списка");
        else
            popup.getMenu().add(0,3, 0,"Добавить в мой список");

        popup.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case 0:
                    MainActivity.showSerialSingleActivity(mCtx, serial.getId(), serial.mTitle,
                            serial.mPosterFileName);
                    break;
                case 2: {
                    TorampUtils tools = new TorampUtils(mCtx);
                    tools.setWatchSerialStatus(serial, false, mCallbackChangeSerialStatus);
                    break;
                }
                case 3: {
                    if(!isAuthorized())
                        return false;
                    TorampUtils tools = new TorampUtils(mCtx);
                    tools.setWatchSerialStatus(serial, true, mCallbackChangeSerialStatus);
                    break;
                }
            }
            return false;
        });
        popup.show();
    }

    /**
     * Appends rather than replaces. Callers that want a fresh list run clearList first. It also
     * hides every loading and error indicator.
     */
    private void showLoadedSerials(ArrayList<Serial> list) {
        runOnUiThread(() -> {
            mAdapter.mList.addAll(list);
            mAdapter.notifyDataSetChanged();
            pbWaiting.setVisibility(View.GONE);
            btnRepeat.setVisibility(View.INVISIBLE);
            tvStatus.setVisibility(View.INVISIBLE);
            tvAdditionalStatus.setVisibility(View.GONE);
            mNavigationView.hideLoading();
        });
    }

    /**
     * If the user is not logged in, TorampAuth.requareAuth is tried. When that returns false, a
     * toast explains the problem and the caller gets false.
     */
    private boolean isAuthorized()
    {
        if(!MainActivity.isAutorized())
        {
            TorampAuth auth = new TorampAuth(mCtx, null);
            if(!auth.requareAuth()) {
                mToast.show("Ошибка!\nДля добавления сериала войдите в свою учётную запись!", true);
                return false;
            }
        }
        return true;
    }

    /**
     * The local flag is flipped before the request, so a caller passing the new desired state sees
     * isMySerial equal to value once this returns. The callback then refreshes the rows.
     */
    void setWatchSerialStatus(Serial serial, boolean value)
    {
        if(!isAuthorized())
            return;
        serial.setSerialInMyList(!serial.isMySerial());
        new TorampUtils(mCtx).setWatchSerialStatus(serial, value, mCallbackChangeSerialStatus);
    }

    /**
     * Expects msg.obj to be the result text. It shows that text and refreshes the adapter, so rows
     * reflect the serial's updated flag.
     */
    final private Callback mCallbackChangeSerialStatus = new Callback() {
        @Override
        public void onResult(Message msg) {
            String text = (String) msg.obj;
            mToast.showOnUiThread(text, false);
            runOnUiThread(refreshAdapter);
        }
    };

    private final Runnable refreshAdapter = new Runnable() {
        @Override
        public void run() {
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Marking the fragment destroyed first makes any later runOnUiThread call from background work
     * do nothing.
     */
    @Override
    public void onDestroy() {
        mDestroyed = true;
        if(mAdapter != null)
            mAdapter.onDestroy();
        Log.d("toramp", "fragment catalog destroy");
        super.onDestroy();
    }

    boolean isFinished(){
        return mDestroyed;
    }


    /**
     * One instance per request. Its fields carry the results of doInBackground into postExecute.
     */
    private class LoadCatalog extends DataLoader {
        boolean isError = false, isLoadMore = false;
        int error_code = 0;

        ArrayList<Serial> pSerialsList;
        ArrayList<SimpleData> listGenres, listStatuses;
        PageNavigator nav;


        /**
         * Returns this so that load-more mode can be set and executed in one chained expression.
         */
        private DataLoader setLoadMore(){
            isLoadMore = true;
            return this;
        }


        @Override
        public void preExecute() {
            // A visible footer spinner means a navigator button started this load, so the
            // full-screen status and progress bar are skipped.
            if(!(mNavigationView.mProgressBarLoading.getVisibility() == View.VISIBLE)) {
                setStatus("ЗАГРУЗКА СПИСКА... ПОДОЖДИТЕ");
                pbWaiting.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void doInBackground() {
            Parser parser = new Parser();
            parser.setFilter(mFilter);

            // A null result means failure. The parser's error code is kept for postExecute's
            // messages.
            pSerialsList = parser.parseCatalogSerials();
            if(pSerialsList == null)
            {
                isError = true;
                error_code = parser.error_code;
                return;
            }

            // Marks each parsed serial whose id is in the locally stored list of the user's
            // serials. A null list leaves every flag unchanged.
            List<String> myList = mDB.getMySerialsIds();
            if(myList != null)
            {
                for (Serial s: pSerialsList) {
                    if(myList.contains(s.getId()))
                        s.setSerialInMyList(true);
                }
            }

            nav = parser.parsePageNavigation();

            // Genres and statuses are parsed only while the local genre list is empty. Both are
            // stored in the database only when genres were found.
            if(mFilterGenresList.isEmpty())
            {
                listGenres = parser.parseGenresFromResponse();
                listStatuses = parser.parseStatusesFromResponse();

                if(listGenres != null)
                {
                    mDB.setGenres(listGenres);
                    mDB.setStatuses(listStatuses);
                }
            }
        }

        @Override
        public void postExecute() {
            // Any non-load-more result clears the list, even on error. So a failed page load
            // leaves the list empty, and showError takes its empty-list branch.
            if(!isLoadMore)
                clearList.run();

            if(isError)
            {
                showError();

                // A missing network is reported first. A timeout only gets its own toast when the
                // network is present.
                if(!Utils.isNetworkExists(mCtx))
                    mToast.show(R.string.network_off, true);
                else if(error_code == Parser.ERROR_TIMEOUT)
                    mToast.show("Таймаут соединения, сервер не доступен", true);

                return;
            }

            showLoadedSerials(pSerialsList);
            if(!isLoadMore)
            {
                // Posted so the scroll to the top runs after the RecyclerView has processed the
                // adapter change.
                rvCatalog.post(new Runnable() {
                    @Override
                    public void run() {
                        rvCatalog.scrollToPosition(0);
                    }
                });
            }

            mNavigationView.attachNavigator(nav);

            // The header and footer appear when genres arrive now or were already cached. If a
            // first run yields no genres, the filter stays hidden.
            if(listGenres != null)
            {
                mFilterGenresList.addAll(listGenres);
                mFilterStatusesList.addAll(listStatuses);

                ((BaseAdapter)mSpinGenres.getAdapter()).notifyDataSetChanged();
                ((BaseAdapter)mSpinStatuses.getAdapter()).notifyDataSetChanged();

                showHeaderAndFooter();
            }else if(!mFilterGenresList.isEmpty())
                showHeaderAndFooter();
        }

        /**
         * With an empty list, a filter holding more than one entry is reported as "nothing found".
         * Otherwise a red error and the retry button appear. When earlier rows remain, as after a
         * failed load-more, they are kept and the red error with retry is shown.
         */
        private void showError() {
            mAdapter.notifyDataSetChanged();
            if(mAdapter.mList.isEmpty())
            {
                mNavigationView.hide();
                setAdditionalStatus("");
                if(mFilter.getFilterData().size() > 1)
                    setAdditionalStatus("По вашему запросу ничего не нашлось");
                else
                {
                    setStatus("ПРИ ЗАГРУЗКЕ ПРОИЗОШЛА ОШИБКА!");
                    tvStatus.setTextColor(Color.RED);
                    btnRepeat.setVisibility(View.VISIBLE);
                }
            }
            else{
                setStatus("ПРИ ЗАГРУЗКЕ ПРОИЗОШЛА ОШИБКА!");
                tvStatus.setTextColor(Color.RED);
                btnRepeat.setVisibility(View.VISIBLE);
            }

            pbWaiting.setVisibility(View.GONE);
            mNavigationView.hideLoading();
        }

    }

    /**
     * Adds the search bar to the toolbar, vertically centered and aligned right.
     */
    void setSearchToToolbar(){
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        View searchView = LayoutInflater.from(mCtx).inflate(R.layout.actionbar_catalog, null);
        toolbar.addView(searchView, params);

        initSearchBar(searchView);
    }

    boolean isSearchChange = false;
    private void initSearchBar(final View view){
        final ActionBar.LayoutParams toolPar = (ActionBar.LayoutParams) view.getLayoutParams();
        final EditText etSearchText = view.findViewById(R.id.etSearchText);
        etSearchText.setVisibility(View.GONE);
        isSearchChange = false;

        final ImageView ivSearch = view.findViewById(R.id.ivSearchCatalog);
        final ImageView imgDoSearch = view.findViewById(R.id.ivStartSearch);
        imgDoSearch.setVisibility(View.INVISIBLE);
        final ImageButton ibShowTrends = view.findViewById(R.id.ivShowTrendings);

        // While the search field is open, a tap with text only clears the text. A tap on an empty
        // field closes search, restores the bar's width, empties the list and reloads the catalog
        // with the current mFilter. When the field is closed, a tap expands the bar to full width
        // and opens the keyboard.
        ivSearch.setOnClickListener(v -> {
            if(etSearchText.getVisibility() == View.VISIBLE)
            {
                if(etSearchText.getText().length() > 0) {
                    etSearchText.getText().clear();
                    return;
                }
                etSearchText.setVisibility(View.GONE);
                imgDoSearch.setVisibility(View.INVISIBLE);
                ivSearch.setImageResource(R.drawable.ic_action_search);
                toolPar.width = ActionBar.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(toolPar);
                mAdapter.mList.clear();
                mAdapter.notifyDataSetChanged();

                hideSoftKeyboard();
                new LoadCatalog().execute();
            }
            else {
                etSearchText.setVisibility(View.VISIBLE); // starting search
                imgDoSearch.setVisibility(View.VISIBLE);
                ivSearch.setImageResource(R.drawable.ic_action_cancel);
                toolPar.width = ActionBar.LayoutParams.MATCH_PARENT;
                view.setLayoutParams(toolPar);

                etSearchText.requestFocus();
                showSoftKeyboard(etSearchText);
            }
        });

        imgDoSearch.setOnClickListener(v -> {
            String searchText = etSearchText.getText().toString().trim();
            // The trimmed text must have at least 2 characters: "  a " is rejected, while "ab"
            // starts a search.
            if(searchText.isEmpty())
                mToast.show("Введите текст поиска", true);
            else if(searchText.length() < 2)
                mToast.show("Запрос не может быть короче 2х символов", true);
            else {
                searchSerial(searchText);
                hideSoftKeyboard();
            }
        });

        etSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter runs the same validation and search as the search icon. Returning false
                // lets the key continue to default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    imgDoSearch.performClick();
                }
                return false;
            }});

        ibShowTrends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // нажатие на кнопу тренды
                // The trends section is opened only after authorization succeeds.
                if(!isAuthorized()) {
                    mToast.show("Для просмотра списка трендов необходимо авторизоваться", true);
                    return;
                }else
                    MainActivity.getInstance().selectSection(R.string.title_sectionTrends);
            }
        });

    }

    public void showSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) mCtx.getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            // The keyboard is hidden only while the input method is accepting text. Any exception
            // is printed instead of being thrown.
            if (inputMethodManager.isAcceptingText()) {
                inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the search on a new Thread. A null result shows an error and an empty result shows the
     * empty message. Otherwise clearList, the append and the header hiding are posted to the UI
     * thread in that order.
     */
    void searchSerial(final String text){
        setAdditionalStatus("ПОИСК...ПОДОЖДИТЕ");
        pbWaiting.setVisibility(View.VISIBLE);
        btnRepeat.setVisibility(View.INVISIBLE);

        Runnable run = new Runnable() {
            @Override
            public void run() {
                Parser p = new Parser();
                ArrayList<Serial> list = p.parseSearch(text);
                if(list == null)
                    showSearchError();
                else{
                    if(list.isEmpty()) {
                        showSearchEmpty();
                        return;
                    }

                    runOnUiThread(clearList);
                    showLoadedSerials(list);
                    runOnUiThread(mHideHeaderAndFooterForSearch);
                }
            }
        };
        new Thread(run).start();
    }

    /**
     * Search results are not paged or filtered, so the filter and navigator are hidden and the
     * status line labels the list as search results.
     */
    Runnable mHideHeaderAndFooterForSearch = () -> {
        hideHeaderAndFooter();
        setAdditionalStatus("РЕЗУЛЬТАТЫ ПОИСКА");
    };

    /**
     * Empties the list and shows the not-found status. The header and footer stay hidden, as they
     * do for results.
     */
    void showSearchEmpty(){
        runOnUiThread(() -> {
            mAdapter.mList.clear();
            mAdapter.notifyDataSetChanged();
            setStatus("ПО ВАШЕМУ ЗАПРОСУ НИЧЕГО НЕ НАЙДЕНО\nпопробуйте поискать с другим названием");
            pbWaiting.setVisibility(View.GONE);
            tvAdditionalStatus.setVisibility(View.GONE);
            mHideHeaderAndFooterForSearch.run();
        });
    }

    void hideHeaderAndFooter() {
        mFilterView.setVisibility(View.GONE);
        mNavigationView.hide();
    }
    void showHeaderAndFooter() {
        mFilterView.setVisibility(View.VISIBLE);
        mNavigationView.show();
    }

    /**
     * Empties the list and shows a red search error. Unlike a catalog error, no retry button is
     * shown.
     */
    void showSearchError()
    {
        runOnUiThread(() -> {
            mAdapter.mList.clear();
            mAdapter.notifyDataSetChanged();
            setStatus("ПРИ ПОИСКЕ ПРОИЗОШЛА ОШИБКА!\nпопробуйте ещё раз");
            tvAdditionalStatus.setVisibility(View.GONE);
            pbWaiting.setVisibility(View.GONE);
            tvStatus.setTextColor(Color.RED);
        });
    }
}
