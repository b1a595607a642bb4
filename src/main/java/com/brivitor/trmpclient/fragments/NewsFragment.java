/*
 * Shows news grouped by year in an expandable list with floating group headers. Creating the view
 * starts loadNews on a background thread. It first shows any cached years from DBHelper and stops
 * early if that cache is fresh enough. Otherwise it parses news, shows it and stores it, or shows
 * the error panel when there is nothing to show. Every UI change goes through the guarded
 * runOnUiThread, and the nested link movement method routes link taps either to a serial screen or
 * to a URL opener.
 */
package com.brivitor.trmpclient.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.brivitor.trmpclient.DialogHelper;
import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.NewsAdapter;
import com.brivitor.trmpclient.objects.NewsYear;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

public class NewsFragment extends Fragment {
    /**
     * Assigned in onViewCreated, which runs after onCreateView, and read by the list's scroll
     * listener to hide or show the bottom navigation.
     */
    private BottomNavigationView bm;
    private Context mCtx;
    FloatingGroupExpandableListView mListView;
    NewsAdapter mAdapter;
    WrapperExpandableListAdapter wrapperAdapter;
    ArrayList<NewsYear> mList;
    Button btnReload;
    View layoutError;
    ProgressBar prgLoading;
    /**
     * Set in onDestroy so that a load finishing after destruction posts nothing to the UI.
     */
    private boolean isFinished = false;
    /**
     * Can be posted twice in one load, after the cache and at the end; repeating it only sets
     * INVISIBLE again.
     */
    final Runnable hideLoading = new Runnable() {
        @Override
        public void run() {
            prgLoading.setVisibility(View.INVISIBLE);
        }
    };
    private Runnable loadNews = new Runnable() {
        @Override
        public void run() {
            final DBHelper db = DBHelper.getInstance();
            ArrayList<NewsYear> cache = db.getNewsYears();
            // A non-null cache is shown at once, even when empty; returning early also needs a
            // non-empty list.
            if (cache!=null){
                updateNews(cache);
                runOnUiThread(hideLoading);
                // Cached news is recent enough, no need to reload
                if (!cache.isEmpty() && (cache.get(0).cache_ts*1000L)>Utils.getMillisForNextDay(-1))return;
            }
            // Reached when there is no cache, an empty cache, or a first entry whose cache_ts is
            // not past the threshold; cache_ts is multiplied by 1000L, so 1700000000 becomes
            // 1700000000000 as a long.
            Parser parser = new Parser();
            ArrayList<NewsYear> newsYears = parser.parseNews();

            if (newsYears!=null){
                updateNews(newsYears);
                db.setNewsYears(newsYears);
            } else if (cache==null||cache.isEmpty()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { layoutError.setVisibility(View.VISIBLE); }
                });
            }
            runOnUiThread(hideLoading);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mCtx = getActivity();

        View rootView = inflater.inflate(
                R.layout.fragment_news, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar_float);
        toolbar.setTitle(R.string.title_sectionNews);

        mListView = rootView.findViewById(R.id.expandableNews);
        prgLoading = rootView.findViewById(R.id.progressBarLoadingNews);
        btnReload = rootView.findViewById(R.id.btnReload);

        layoutError = rootView.findViewById(R.id.layoutError);
        // The adapter holds this same list, so updateNews refills it in place rather than
        // replacing it.
        mList = new ArrayList<>(6);
        mAdapter = new NewsAdapter(mCtx, mList);
        wrapperAdapter = new WrapperExpandableListAdapter(mAdapter);
        mListView.setAdapter(wrapperAdapter);
        layoutError.setVisibility(View.GONE);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Previous first visible index: going from 3 to 4 hides the bottom navigation, 4 to 3
            // shows it, and an equal index changes nothing.
            private int mLastFirstVisibleItem;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mLastFirstVisibleItem<firstVisibleItem) bm.setVisibility(View.GONE);
                if (mLastFirstVisibleItem>firstVisibleItem) bm.setVisibility(View.VISIBLE);
                mLastFirstVisibleItem=firstVisibleItem;
            }
        });
        // Clears the error panel and shows progress before running the same load again on a new
        // thread.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutError.setVisibility(View.GONE);
                prgLoading.setVisibility(View.VISIBLE);
                new Thread(loadNews).start();
            }
        });

        new Thread(loadNews).start();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looked up in the activity's window rather than in this fragment's view.
        bm = getActivity().getWindow().findViewById(R.id.bottom_navig);
        bm.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        isFinished = true;
        super.onDestroy();
    }

    /**
     * Drops the runnable when the fragment is destroyed or getActivity() returns null.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (!isFinished && activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Called from the background thread; the copy into mList and both adapter notifications happen
     * on the UI thread.
     */
    private void updateNews(final ArrayList<NewsYear> list) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mList.clear();
                mList.addAll(list);
                wrapperAdapter.notifyDataSetChanged();
                mAdapter.notifyDataSetChanged();

                // Expands only the first group, the first NewsYear in the list.
                if (!mList.isEmpty())
                    mListView.expandGroup(0);
            }
        });
    }

    static public class CustomLinkMovementMethod extends LinkMovementMethod {
        static CustomLinkMovementMethod sInstance;

        /**
         * Created on the first call and shared by every caller afterwards.
         */
        public static LinkMovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new CustomLinkMovementMethod();
            }

            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            // Only ACTION_UP is handled here; every other action falls through to the superclass.
            if (action == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Turns view coordinates into text layout coordinates: padding is subtracted, then
                // scroll is added.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Spans covering the touched character offset; only the first one is used.
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

                if (link.length != 0) {
                    String url = link[0].getURL();
                    // For a URL such as schedule.php?id=42, serialId is "42" and the serial screen
                    // opens. With no id nothing opens, but the tap is still consumed.
                    if (url.contains("schedule.php?id=")) {
                        Uri uri = Uri.parse(url);
                        String serialId = uri.getQueryParameter("id");
                        if (serialId != null) {
                            MainActivity.showSerialSingleActivity(widget.getContext(), serialId, "Загрузка...", "");
                            ActUtils.scanForActivity(widget.getContext())
                                    .overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                    } else {
                        // A URL without "://" is treated as relative: "news/1" becomes
                        // Parser.host() + "/news/1".
                        DialogHelper.openUrl(
                                (!url.contains("://") ? Parser.host() + "/" + url : url),
                                widget.getContext());
                    }
                    return true;
                }
            }

            // Reached when the action is not ACTION_UP or no URLSpan is under the touch.
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
