/*
 * Shows the user's new episodes grouped by series in a RecyclerView, with a header row giving the
 * series count and the new-episode count. Creating the view starts authorization, and a successful
 * auth callback calls loadSeries. LoadSeries first shows the list cached in DBHelper, then
 * replaces it with the server list and caches that, and finally fetches all followed series to
 * fill the header. Background work reaches the UI only through runOnUiThread, which drops work
 * once the fragment is destroyed or detached. Popup menus on series rows and episode rows start
 * TorampUtils actions, whose shared callback shows a toast and redraws the list.
 */
package com.brivitor.trmpclient.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.activities.ActivityDelaySettings;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.NewSeriesListAdapterRecycler;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.DelaySetting;
import com.brivitor.trmpclient.objects.Season;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.objects.Serie;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.CommonUtils;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.DataBase;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.TorampUtils;
import com.brivitor.trmpclient.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.madpixels.dataloader.DataLoader;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewSeriesFragmentRecyc extends Fragment {

	/**
	 * Single header row. Its two strings are written by setTotalMySerials, which then rebinds the
	 * row with notifyItemChanged(0), so bindView always shows the latest counts.
	 */
	private class HeaderItem extends AbstractItem {
		String serialsCount = "";
		String newSeriesCount = "";

		@Override
		public RecyclerView.ViewHolder getViewHolder(View v) {
			return new HeaderViewHolder(v);
		}

		@Override
		public void bindView(RecyclerView.ViewHolder holder, List payloads) {
			super.bindView(holder, payloads);
			HeaderViewHolder hvh = (HeaderViewHolder) holder;

			hvh.tvSerials.setText("Всего сериалов: "+ serialsCount);
			hvh.tvNewSeriesCount.setText("Новых серий: " + newSeriesCount);
		}

		@Override
		public int getLayoutRes() {
			return R.layout.header_new_series;
		}

		@Override
		public int getType() {
			// Uses its own id as the view type so the adapter can tell the header from series
			// rows, which postExecute finds by the type R.id.RelativeLayoutSerial.
			return R.id.header_new_series;
		}
	}

	private class HeaderViewHolder extends RecyclerView.ViewHolder {

		TextView tvSerials;
		TextView tvNewSeriesCount;

		public HeaderViewHolder(@NonNull View itemView) {
			super(itemView);

			tvSerials = itemView.findViewById(R.id.tvSerialsCount);
			tvNewSeriesCount = itemView.findViewById(R.id.tvNewSeriesCount);
		}
	}



	private Toolbar toolbar;
	private HeaderItem headerItem;

	private Context mCtx;
	RecyclerView rvListMySeriesExpand;
	View mLayoutError;
	ProgressBar mPrgWaiting;
	TextView tvStatus;
	Button mBtnRepeat;
	Button mBtnRepeat2;
	NewSeriesListAdapterRecycler mAdapterR;
	ImageButton mBtnErrorClose;
	TextView tvErrorText;
	MyToast mToast;
	/**
	 * Maps a series id to its reminder delay. It stays null until doInBackground reads it from the
	 * database, and it is written on the background thread and read by applyDelayOffset.
	 */
	private HashMap<String, DelaySetting> mDelayOffsetsList;
	/**
	 * One listener serves the adapter's rows (it is passed to the adapter constructor) and the
	 * status and retry views, choosing the action by view id. The series row and its popup button
	 * open the same menu.
	 */
	public final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.RelativeLayoutSerial:
				case R.id.button_popup:
					showPopupMenu(view);
					break;
				case R.id.RelativeLayoutSerie:
					showMenuForSerie(view);
					break;
				// The full-screen retry button is hidden before reloading; showError makes it
				// visible again if the new load also fails.
				case R.id.btnRepeat:
					mBtnRepeat.setVisibility(View.INVISIBLE);
					loadSeries();
					break;
				case R.id.btnRepeat2:
					mLayoutError.setVisibility(View.GONE);
					loadSeries();
					break;
				case R.id.imgBtnCloseError:
					mLayoutError.setVisibility(View.GONE);
					break;
				// Tapping the status text asks for login with a dialog when not authorized,
				// otherwise it reloads.
				case R.id.tvStatus:
					if (!MainActivity.isAutorized())
						requestAuth(true);
					else
						loadSeries();
					break;
			}
		}
	};
	/**
	 * Runs only when the server load failed after a cached list was already shown. It is posted
	 * after showError, so it hides the status text and retry button that showError just showed.
	 * The cached rows stay visible under the error banner with its own retry button.
	 */
	final Runnable mErrorCached = new Runnable() {
		@Override
		public void run() {
			int errResId = R.string.error_data_loading;
			// The message names a missing connection when there is no network, and a general
			// loading error otherwise.
			if (!Utils.isNetworkExists(getContext()))
				errResId = R.string.error_no_connection;

			tvErrorText.setText(getString(R.string.error_but_cache, getString(errResId)));
			mLayoutError.setVisibility(View.VISIBLE);
			mBtnRepeat2.setVisibility(View.VISIBLE);
			tvStatus.setVisibility(View.INVISIBLE);
			mBtnRepeat.setVisibility(View.INVISIBLE);
		}
	}; // mErrorCached
	final Runnable mAuthErrorRunnable = new Runnable() {
		@Override
		public void run() {
			showStatus("ОШИБКА АВТОРИЗАЦИИ\nВойдите в учётную запись!");
			tvStatus.setTextColor(Color.RED);
		}
	};
	/**
	 * An empty server answer also removes any cached rows that onProgressUpdate displayed earlier.
	 */
	final Runnable mShowEmptyRunnable = new Runnable() {
		@Override
		public void run() {
			mPrgWaiting.setVisibility(View.GONE);
			mAdapterR.clear();
			mAdapterR.notifyDataSetChanged();
			showStatus("СПИСОК НОВЫХ СЕРИЙ ПУСТ\nвозвращайтесь позже, когда выйдут новые серии");
		}
	}; // mShowEmptyRunnable

	/**
	 * A new instance is created for each loadSeries call. The class-level lock in onProgressUpdate
	 * and postExecute keeps two instances from replacing the adapter contents at the same time.
	 */
	private class LoadSeries extends DataLoader {
		/**
		 * cachedList is emptied after it is displayed. actualList stays null unless the server
		 * returned a non-empty list, and postExecute uses that null as its signal to do nothing.
		 */
		ArrayList<NewSeriesListAdapterRecycler.ParentItem> cachedList, actualList;

		@Override
		public void preExecute() {
			mPrgWaiting.setVisibility(View.VISIBLE);
			showStatus("ЗАГРУЗКА СПИСКА\nПОДОЖДИТЕ...");
		}

		/**
		 * Replaces the adapter contents with the cached rows and hides the loading status; the
		 * progress bar keeps spinning until postExecute.
		 */
		public void onProgressUpdate() {
			synchronized (LoadSeries.class) {
				mAdapterR.clear();
				mAdapterR.add(cachedList);
				mAdapterR.notifyDataSetChanged();
				tvStatus.setVisibility(View.INVISIBLE);

				cachedList.clear();
			}
		}

		/**
		 * Order: read the cache and delays from the database, show the cache, fetch new episodes
		 * from the server and cache them, then fetch all followed series for the header counts.
		 */
		public void doInBackground() {
			Parser p = new Parser();
			boolean cached_data_exists = false;
			int total_series = 0;
			DBHelper db;

			ArrayList<Serial> cache_list;
			// Database access is done under DataBase.Lock; the delay map is read in the same
			// block, so the cached rows already get their delay text.
			synchronized (DataBase.Lock) {
				db =  DBHelper.getInstance();
				cache_list = db.getMyNewSerials();

				// сперва кэшированные данные
				mDelayOffsetsList = db.getDelaysList();
			}
			// A null list means nothing is cached. An empty but non-null list still counts as
			// cached, which later decides whether mErrorCached runs on failure.
			if (cache_list != null) {
				cached_data_exists = true;
				cachedList = new ArrayList<>(cache_list.size());
				for (Serial serial : cache_list) {
					NewSeriesListAdapterRecycler.ParentItem parent = new NewSeriesListAdapterRecycler.ParentItem(
							serial
					);
					cachedList.add(parent);
				}
				applyDelayOffset(cachedList);
				progressUpdate();
			}

			// теперь с сервера актуальные данные
			ArrayList<Serial> data = p.parseMyNewSerials();
			Log.d("toramp", "myseries loaded");

			// A null result is a failure. The generic error is posted first, then a cause-specific
			// message, then the cached-data banner. Tasks posted from this thread run in that
			// order.
			if (data == null) {
				showError();
				if (p.error_code == Parser.ERROR_AUTH_REQUARE)
					runOnUiThread(mAuthErrorRunnable);
				else if (p.error_code == Parser.ERROR_OUT_OF_MEMORY)
					mToast.showOnUiThread("OutOfMemory exception",true);
				else if (!Utils.isNetworkExists(mCtx))
					mToast.showOnUiThread(R.string.network_off, true);

				if (cached_data_exists)
					runOnUiThread(mErrorCached);
			} else if (data.isEmpty()) {
				runOnUiThread(mShowEmptyRunnable);
				synchronized (DataBase.Lock) {
					DBHelper.getInstance().cacheNewSeries(data);
				}
			} else { // парсинг прошёл без ошибок, приступаем к сохранению

				actualList = new ArrayList<>(data.size());
				for (Serial serial : data) {
					NewSeriesListAdapterRecycler.ParentItem parent = new NewSeriesListAdapterRecycler.ParentItem(
							serial
					);
					actualList.add(parent);
				}
				// If the database gave no delay map, it falls back to
				// CommonUtils.getDownloadedDelaysMap.
				if (mDelayOffsetsList == null)
					mDelayOffsetsList = CommonUtils.getDownloadedDelaysMap(mCtx);
				applyDelayOffset(actualList);

				synchronized (DataBase.Lock) {
					DBHelper.getInstance().cacheNewSeries(data);
				}
			}
			// The full series list is fetched whatever the outcome above, but the header changes
			// only if this fetch succeeds.
			ArrayList mySerials = p.parseMySerialsAll();
			if (mySerials != null) {
				synchronized (DataBase.Lock) {
					db = DBHelper.getInstance();
					db.setMySerials(mySerials);
				}
				int all_serials = mySerials.size();

				// новые серии считаются по списку новых серий
				if (data != null) {
					for (Serial serial : data)
						total_series += serial.getAllSeries().size();
				}
				setTotalMySerials(""+all_serials, ""+total_series);
			}
		}

		/**
		 * When the load failed or came back empty, it returns early and leaves the cached rows or
		 * status text as they are.
		 */
		public void postExecute() {
			if (actualList == null)
				return;

			synchronized (LoadSeries.class) {
				mAdapterR.clear();
				mAdapterR.add(actualList);
				mAdapterR.notifyDataSetChanged();
				mPrgWaiting.setVisibility(View.GONE);
				tvStatus.setVisibility(View.INVISIBLE);

				int cnt = mAdapterR.getItemCount();
				// Walks from the last row back to the first, so children inserted after row i
				// never shift the rows still to be visited.
				for (int i = cnt-1; i >= 0; i--) {
					if (mAdapterR.getItemViewType(i) == R.id.RelativeLayoutSerial)  {
						NewSeriesListAdapterRecycler.ParentItem parent = (NewSeriesListAdapterRecycler.ParentItem) mAdapterR.getItem(i);
						// Groups with at most three episodes open on their own. A series with 2
						// new episodes is expanded, one with 4 stays collapsed.
						if (!parent.isExpanded() && parent.getSubItems().size() <= 3)
							mAdapterR.expand(i);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;

		// The context comes from the container, so this expects a non-null parent view group.
		mCtx = container.getContext();
		rootView = inflater.inflate(R.layout.fragment_new_series_recycl, container, false);

		mToast = new MyToast(mCtx);

		toolbar = rootView.findViewById(R.id.toolbar_float);
		toolbar.setTitle(R.string.title_sectionNewSerials);
		setToolbarMenu();

		mPrgWaiting = rootView.findViewById(R.id.progressBar1);
		tvStatus = rootView.findViewById(R.id.tvStatus);
		mBtnRepeat = rootView.findViewById(R.id.btnRepeat);
		mBtnRepeat2 = rootView.findViewById(R.id.btnRepeat2);
		tvErrorText = rootView.findViewById(R.id.tvErrorText);
		mBtnErrorClose = rootView.findViewById(R.id.imgBtnCloseError);
		mLayoutError = rootView.findViewById(R.id.layoutError);
		mLayoutError.setVisibility(View.GONE);
		mBtnRepeat2.setVisibility(View.GONE);

		tvStatus.setVisibility(View.INVISIBLE);
		mBtnRepeat.setVisibility(View.INVISIBLE);
		rvListMySeriesExpand = rootView.findViewById(R.id.rvListMySeriesExpand);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		rvListMySeriesExpand.setLayoutManager(layoutManager);

		mAdapterR = new NewSeriesListAdapterRecycler(mCtx, onClickListener);

		// The header adapter goes in at index 0 so the header is the first row; setTotalMySerials
		// reaches it through getAdapter(0).
		ItemAdapter<HeaderItem> headerAdapter = new ItemAdapter<>();
		headerAdapter.add(headerItem = new HeaderItem());
		mAdapterR.addAdapter(0, headerAdapter);

		rvListMySeriesExpand.setAdapter(mAdapterR);
		mBtnRepeat.setOnClickListener(onClickListener);
		mBtnErrorClose.setOnClickListener(onClickListener);
		mBtnRepeat2.setOnClickListener(onClickListener);
		tvStatus.setOnClickListener(onClickListener);

		// Shows "-" until the counts arrive. Auth starts without a dialog, and the load begins
		// only from the auth callback.
		setTotalMySerials("-", "-");
		requestAuth(false);
		return rootView;
	}

	@Override
	public void onViewCreated(final View rootView, Bundle savedInstanceState) {
		// Scrolling down by more than 20 pixels in one step hides the bottom navigation, and any
		// upward scroll shows it again.
		final BottomNavigationView bm = getActivity().getWindow().findViewById(R.id.bottom_navig);
		bm.setVisibility(BottomNavigationView.VISIBLE);

		rvListMySeriesExpand.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				if (dy > 20 && bm.isShown())
					bm.setVisibility(View.GONE);
				else if (dy < 0)
					bm.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setToolbarMenu() {
		toolbar.inflateMenu(R.menu.menu_new_series);
		// The login item is hidden when already authorized; updateToolbarMenu keeps this in step
		// after later auth results.
		if (MainActivity.isAutorized())
			toolbar.getMenu().findItem(R.id.action_login).setVisible(false);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.action_login:
						requestAuth(true);
						break;
					case R.id.action_delay_settings:
						if (!MainActivity.isAutorized())
							mToast.fast(R.string.requare_auth);
						else {
							Intent intent = new Intent(mCtx, ActivityDelaySettings.class);
							// Request code 107 is matched in onActivityResult, which reloads the
							// list on RESULT_OK.
							startActivityForResult(intent, 107);
						}
						break;
				}
				return false;
			}
		});
	}

	private void updateToolbarMenu() {
		toolbar.getMenu()
				.findItem(R.id.action_login)
				.setVisible(!MainActivity.isAutorized());
	}

	/**
	 * Needs the ExpandableChild stored under R.id.item_serie; any other tag opens no menu. Item 0
	 * is a disabled title. Item 1 toggles the watched state. Item 4 (whole season) is added only
	 * for an unwatched episode of a series with more than one new episode.
	 */
	private void showMenuForSerie(final View v) {
		final Object tag = v.getTag(R.id.item_serie);
		if (!(tag instanceof NewSeriesListAdapterRecycler.ExpandableChild))
			return;

		final NewSeriesListAdapterRecycler.ExpandableChild child = (NewSeriesListAdapterRecycler.ExpandableChild)tag;
		final Serie serie = child.serie;
		final Serial serial = ((NewSeriesListAdapterRecycler.ParentItem)child.getParent()).serial;

		PopupMenu popupMenu = new PopupMenu(getContext(), v);

		String title = serial.mTitle + " - " + serie.mTitle;
		CharSequence mnu = ActUtils.createPopupTitleItem(getContext(), title);
		popupMenu.getMenu().add(0, 0, 0, mnu).setEnabled(false);

		String itemTitle = serie.isWatched() ? "Отметить не просмотренной"
				: "Отметить просмотренной";

		popupMenu.getMenu().add(0, 1, 0, itemTitle);
		if (!serie.isWatched() && serial.getAllSeries().size() > 1) {

			itemTitle = "Отметить весь сезон " + serie.getSeasonId() +
					" просмотренным";
			popupMenu.getMenu().add(0, 4, 0, itemTitle);
		}


		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				onSerieMenuClick(child, menuItem.getItemId());
				return false;
			}
		});

		popupMenu.show();
	}

	private void loadSeries() {
		new LoadSeries().load();
	}

	/**
	 * Item 1 resets the series' unwatched count before the server call. Item 4 asks for
	 * confirmation, and other ids are ignored.
	 */
	private void onSerieMenuClick(NewSeriesListAdapterRecycler.ExpandableChild child, int menuId) {
		final Serie serie = child.serie;
		final Serial serial = ((NewSeriesListAdapterRecycler.ParentItem)child.getParent()).serial;

		switch (menuId) {
			case 1: // отметить одну серию просмотренной
				serial.resetUnwatchedCount();
				changeSerieWatchStatus(serie);
				break;
			case 4: // отметить весь сезон просмотренным
				new AlertDialog.Builder(mCtx)
						.setTitle(serial.mTitle)
						.setMessage("Отметить весь сезон как просмотренный?")
						.setPositiveButton("Да", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setSeasonAllSeriesWatched(serial, serie);
							}
						})
						.setNegativeButton("Нет", null)
						.show();
				break;
		}
	}

	void dialogAcceptMarkAllWatched(Serial serial) {
		new AlertDialog.Builder(mCtx).setTitle(serial.mTitle)
				.setMessage("Отметить все серии как просмотренные?")
				.setPositiveButton("Да",
						(di, i) -> new TorampUtils(mCtx).markSerialAllWatched(serial, mCallbackChangeSerialStatus))
				.setNegativeButton(R.string.btnCancel, null)
				.show();
	}

	/**
	 * Needs a Serial stored under R.id.rv_list_item. The title and "about" items share id 0, but
	 * the title is disabled, so only "about" can trigger case 0. Id 2 or 3 is offered depending on
	 * whether the series is followed.
	 */
	private void showPopupMenu(final View v) {
		Object tag = v.getTag(R.id.rv_list_item);
		if (!(tag instanceof Serial))
			return;

		final Serial serial = (Serial) tag;
		PopupMenu popupMenu = new PopupMenu(mCtx, v);
		CharSequence mnu = ActUtils.createPopupTitleItem(mCtx, serial.mTitle);
		popupMenu.getMenu().add(0, 0, 0, mnu).setEnabled(false);
		popupMenu.getMenu().add(0,0,0,"О сериале");

		if (serial.getAllSeries().size() > 1)
			popupMenu.getMenu().add(0, 1, 0, "Отметить все серии просмотренными");
		else
			popupMenu.getMenu().add(0, 1, 0, "Отметить серию просмотренной");

		if (serial.isMySerial())
			popupMenu.getMenu().add(0, 2, 0, "Не следить за сериалом");
		else
			popupMenu.getMenu().add(0, 3, 0, "Опять следить за сериалом");

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case 0: // о сериале
						MainActivity.showSerialSingleActivity(
								mCtx,
								serial.getId(),
								serial.mTitle,
								serial.mPosterFileName
						);
						break;
					case 1: // отметить все серии просмотренными
						// A series with one new episode is marked at once; with more, the user is
						// asked first.
						if (serial.getAllSeries().size() == 1)
							new TorampUtils(mCtx).markSerialAllWatched(serial, mCallbackChangeSerialStatus);
						else
							dialogAcceptMarkAllWatched(serial);
						break;
					case 2: // не следить за сериалом
						new TorampUtils(mCtx).setWatchSerialStatus(serial, false, mCallbackChangeSerialStatus);
						break;
					case 3: // опять следить за сериалом
						new TorampUtils(mCtx).setWatchSerialStatus(serial, true, mCallbackChangeSerialStatus);
						break;
				}
				return false;
			}
		});
		popupMenu.show();
	}

	/**
	 * Looks for the episode's season among the series' unwatched seasons by id. If none matches, a
	 * toast is shown and no request is sent.
	 */
	private void setSeasonAllSeriesWatched(Serial serial, Serie serie) {
		Season serieSeason = null;
		for (Season season : serial.mUnwatchedSeasons) {
			if (season.getId().equals(serie.getSeasonId())) {
				serieSeason = season;
				break;
			}
		}
		if (serieSeason == null) {
			mToast.show("Error null item", true);
			return;
		}

		serial.resetUnwatchedCount();
		new TorampUtils(mCtx).setSeasonAllSeriesWatched(
				serial.getId(), serieSeason, mCallbackChangeSerialStatus
		);

	}

	private void changeSerieWatchStatus(Serie serie) {
		new TorampUtils(mCtx).setWatchEpisodeStatus(serie, mCallbackChangeSerialStatus);
	}

	/**
	 * Shared result handler for every watch-status action: msg.obj is cast to String and shown as
	 * a toast, then the list is redrawn on the UI thread.
	 */
	private final Callback mCallbackChangeSerialStatus = new Callback() {
		@Override
		public void onResult(Message msg) {
			String msgString = (String)msg.obj;
			mToast.showOnUiThread(msgString, false);
			runOnUiThread(mUpdateList);
		}
	}; // mCallbackChangeSerialStatus

	private final Runnable mUpdateList = () -> mAdapterR.notifyDataSetChanged();

	/**
	 * Skips the work once onDestroy has run or the activity is gone. It checks the activity again
	 * inside the posted task, because the fragment can detach between posting and running.
	 */
	void runOnUiThread(Runnable r) {
		Activity activity = getActivity();
		if (isFinishing() || activity == null) {
			Log.d("toramp", "try ui on detached");
			return;
		}
		activity.runOnUiThread(() -> {
			if (getActivity() != null) // экран могли покинуть, пока шла загрузка
				r.run();
		});
	}

	/**
	 * Sets the delay text only for delays above zero. For example, a value of 3 gives "Задержка
	 * напоминания: 3 дн.". A zero, a missing entry or an empty map leaves the series unchanged.
	 */
	void applyDelayOffset(ArrayList<NewSeriesListAdapterRecycler.ParentItem> list) {
		if (mDelayOffsetsList == null || mDelayOffsetsList.isEmpty())
			return;

		for (NewSeriesListAdapterRecycler.ParentItem ci: list) {
			DelaySetting ds = mDelayOffsetsList.get(ci.serial.getId());
			if (ds != null && ds.getValueInt() > 0)
				ci.serial.mDelayOffset = "Задержка напоминания: " + ds.getValue() + " дн.";
		}
	}

	private void showStatus(String status) {
		tvStatus.setText(status);
		tvStatus.setTextColor(Color.GRAY);
		tvStatus.setVisibility(View.VISIBLE);
	}

	/**
	 * headerItem is created in onCreateView, so calls made before that are ignored.
	 */
	void setTotalMySerials(final String count, final String all_series) {
		if (headerItem == null)
			return;

		runOnUiThread(() -> {
			headerItem.serialsCount = count;
			headerItem.newSeriesCount = all_series;
			mAdapterR.getAdapter(0).getFastAdapter().notifyItemChanged(0);
		});
	}

	void showError() {
		runOnUiThread(() -> {
			mPrgWaiting.setVisibility(View.GONE);
			showStatus("ОШИБКА\nПри загрузке списка произошла ошибка!");
			tvStatus.setTextColor(Color.RED);
			mBtnRepeat.setVisibility(View.VISIBLE);
		});
	}

	/**
	 * Вызывает TorampAuth для авторизации
	 */
	void requestAuth(boolean dialog_show) {
		// arg1 1 means auth succeeded: load and update the toolbar. arg1 2 means no account data:
		// show the prompt and stop the spinner. Other values change nothing.
		Callback clbk = new Callback() {
			@Override
			public void onResult(final Message msg) {
				runOnUiThread(() -> {
					switch (msg.arg1) {
						case 1: // успешная авторизация
							loadSeries();
							updateToolbarMenu();
							break;
						case 2: // нет данных для авторизации
							showStatus(getString(R.string.title_need_account));
							mPrgWaiting.setVisibility(View.GONE);
							updateToolbarMenu();
							break;
					}
				});
			}
		};
		showStatus("АВТОРИЗАЦИЯ...");
		new TorampAuth(mCtx, clbk).requareAuth(dialog_show);
	}

	/**
	 * Reports the flag set in onDestroy, which runOnUiThread checks before posting work.
	 */
	boolean isFinishing() {
		return destroyed;
	}

	boolean destroyed = false;

	@Override
	public void onDestroy() {
		// Set before the rest of the teardown so that background results arriving later are
		// dropped by runOnUiThread.
		destroyed = true;
		super.onDestroy();
		Log.d("toramp", "fragment series destroy");
		if (mAdapterR != null)
			mAdapterR.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 107) {
			if (resultCode == Activity.RESULT_OK)
				loadSeries();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
