/*
 * Shows a list of trending serials in a RecyclerView under a header, filled by the loader
 * LoadTrendings, which either appends the fetched items to the adapter or shows an error text with
 * a retry button. Row clicks and long clicks reach shared listeners that open the serial page or a
 * popup menu, and each row's adapter position is read from its R.id.rv_list_item tag. The menu's
 * status choices go through setWatchSerialStatus, which updates the item at once, then sends the
 * change through TorampUtils with a callback that shows the result and refreshes the list. A
 * scroll listener stops image updates in the adapter while the list is dragged and resumes them
 * 150 ms after dragging ends.
 */
package com.brivitor.trmpclient.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.TrendingsAdapter;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.objects.TrendingItemSerial;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.TorampApi;
import com.brivitor.trmpclient.utils.TorampUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.madpixels.dataloader.DataLoader;

import java.util.ArrayList;

public class TrendingsFragment extends Fragment {
	/**
	 * Set in onDestroy and read through isFinished, so runOnUiThread stops posting work once the
	 * fragment is destroyed.
	 */
	boolean mDestroyed = false;
	TrendingsAdapter mAdapter;
	MyToast mToast;
	RecyclerView rvList;
	ProgressBar pbWaiting;
	TextView tvStatus;
	Button btnRepeat;
	DBHelper mDB;
	private boolean isSavedInstance = false;
	private Context mCtx;

	/**
	 * One listener for row bodies, row popup buttons and the retry button, told apart by view id;
	 * it is handed to the adapter so item views share it.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
				case R.id.layoutItemTrending:
					showSerialPage(view);
					break;
				case R.id.button_popup:
					showPopupMenu(view);
					break;
				case R.id.btnRepeat:
					// Retry swaps the button and status text for the progress bar before starting
					// a new load.
					btnRepeat.setVisibility(View.INVISIBLE);
					pbWaiting.setVisibility(View.VISIBLE);
					tvStatus.setVisibility(View.INVISIBLE);
					new LoadTrendings().execute();
					break;
			}
		}
	};

	/**
	 * A long press opens the same popup as the popup button; returning true consumes the event so
	 * no click follows it.
	 */
	private View.OnLongClickListener onLongClickListener = view -> {
		showPopupMenu(view);
		return true;
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mCtx = container.getContext();
		isSavedInstance = MainActivity.isSavedInstance();
		View root = inflater.inflate(R.layout.fragment_trendings, container, false);
		mToast = new MyToast(mCtx);
		mDB = DBHelper.getInstance();

		((Toolbar) root.findViewById(R.id.toolbar_float)).setTitle(R.string.title_sectionTrends);
		rvList = root.findViewById(R.id.rvTopList);
		pbWaiting = root.findViewById(R.id.progressBarLoading);
		tvStatus = root.findViewById(R.id.tvStatus);
		btnRepeat = root.findViewById(R.id.btnRepeat);
		btnRepeat.setOnClickListener(onClickListener);
		btnRepeat.setVisibility(View.INVISIBLE);
		tvStatus.setVisibility(View.INVISIBLE);
		// The header is inflated without a parent and added to the adapter before the adapter is
		// attached to the list.
		View headerView = getActivity().getLayoutInflater().inflate(R.layout.header_trendings, null);
		mAdapter = new TrendingsAdapter(mCtx, onClickListener, onLongClickListener);
		mAdapter.addHeader(headerView);
		rvList.setAdapter(mAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		rvList.setLayoutManager(layoutManager);

		rvList.addOnScrollListener(onScrollListener);


		// load data
		new LoadTrendings().execute();
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The bottom navigation is looked up in the activity window and made visible whenever this
		// view is created.
		BottomNavigationView navigationView = getActivity().getWindow().findViewById(R.id.bottom_navig);
		navigationView.setVisibility(View.VISIBLE);
	}

	private class LoadTrendings extends DataLoader {
		ArrayList<TrendingItemSerial> pList;
		boolean error_login_failed = false;

		@Override
		public void doInBackground() {
			TorampApi api = new TorampApi();
			pList = api.getTrendings();
			// The login-failure flag is kept because a null list alone cannot tell an
			// authorization error from other failures.
			if(api.isLoginFailed) error_login_failed = true;
		}

		@Override
		public void postExecute() {
			pbWaiting.setVisibility(View.GONE);
			tvStatus.setVisibility(View.INVISIBLE);

			// Three outcomes: null with login failure shows the authorization message, a non-empty
			// list is appended to the adapter, and a null list without login failure or an empty
			// list shows the generic load error; both errors bring up the retry button.
			if(pList == null && error_login_failed) {
				setErrorStatus("Ошибка авторизации, необходимо повторно войти в аккаунт");
			}
			else if(pList != null && !pList.isEmpty()) {
				mAdapter.mList.addAll(pList);
				mAdapter.notifyDataSetChanged();
				tvStatus.setVisibility(View.INVISIBLE);
			}
			else {
				setErrorStatus("Ошибка при загрузке списка");
			}
		}
	}

	/**
	 * Posts to the activity only while the fragment is not destroyed and still attached, so a late
	 * status callback does not reach a gone activity.
	 */
	void runOnUiThread(Runnable runnable) {
		Activity activity = getActivity();
		if(!isFinished() && activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

	// открываем сериал
	private void showSerialPage(View view) {
		// The tag's string form must parse as an integer, otherwise parseInt throws.
		int pos = Integer.parseInt(view.getTag(R.id.rv_list_item).toString());
		TrendingItemSerial item = mAdapter.getItem(pos);
		MainActivity.showSerialSingleActivity(mCtx, item.getId(), item.mTitle, "0");
	}

	void showPopupMenu(View v) {
		final int pos = Integer.parseInt(v.getTag(R.id.rv_list_item).toString());
		final TrendingItemSerial item = mAdapter.getItem(pos);

		// Item id 0 is a disabled, bold, colored title; ids 1 to 6 map to the actions in the
		// listener below, and only one of ids 1 and 2 is added, depending on whether the serial is
		// already in the user's list.
		final PopupMenu popup = new PopupMenu(mCtx, v);
		// заголовок
		SpannableString ss = new SpannableString(item.mTitle);
		ss.setSpan(new ForegroundColorSpan(mCtx.getResources().getColor(R.color.bluePopupTitleColor)), 0, ss.length(), 0);
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
		popup.getMenu().add(0, 0, 0, ss).setEnabled(false);
		popup.getMenu().add(0, 3, 0, "О сериале");
		if(!item.isMySerial())
			popup.getMenu().add(0, 1, 0, "Следить за сериалом");
		else
			popup.getMenu().add(0, 2, 0, "Не следить за сериалом");
		popup.getMenu().add(0, 4, 0, "Буду смотреть");
		popup.getMenu().add(0, 5, 0, "Временно не смотрю");
		popup.getMenu().add(0, 6, 0, "Бросил смотреть");
		popup.setOnMenuItemClickListener(menuItem -> {
			switch(menuItem.getItemId()) {
					case 0:  // заголовок
						break;

					case 1:  // следить
						setWatchSerialStatus(pos, "watching");
						break;

					case 2:  // не следить
						setWatchSerialStatus(pos, "no_status");
						break;

					case 3:  // о сериале
						MainActivity.showSerialSingleActivity(mCtx, item.getId(), item.mTitle, "0");
						break;

					case 4:
						setWatchSerialStatus(pos, "want_to_see");
						break;

					case 5:
						setWatchSerialStatus(pos, "on_hold");
						break;

					case 6:
						setWatchSerialStatus(pos, "dropped");
						break;
			}
			return false;
		});
		popup.show();
	}

	private void setErrorStatus(String msg) {
		tvStatus.setText(msg);
		tvStatus.setVisibility(View.VISIBLE);
		btnRepeat.setVisibility(View.VISIBLE);
		pbWaiting.setVisibility(View.GONE);
	}

	private final Runnable refreshAdapter = new Runnable() {
		@Override
		public void run() {
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * If the user is not authorized and requareAuth returns false, a toast is shown and nothing
	 * changes. Otherwise the item is updated first: its status is set and its in-list flag becomes
	 * true only for "watching" (so "on_hold" gives false), and the list is redrawn before the
	 * request is sent. A result with arg1 equal to 0 inverts the in-list flag and refreshes
	 * through runOnUiThread.
	 */
	void setWatchSerialStatus(final int pos, final String user_status) {
		final TrendingItemSerial item = mAdapter.getItem(pos);

		if(!MainActivity.isAutorized()) {
			if(!new TorampAuth(mCtx, null).requareAuth()) {
				mToast.show("Ошибка!\nДля добавления сериала войдите в свою учётную запись!", true);
				return;
			}
		}

		final Callback callback = new Callback() {
			@Override
			public void onResult(Message res) {
				String text = (String) res.obj;
				mToast.showOnUiThread(text, false);
				if(res.arg1 == 0) {
					item.setSerialInMyList(!item.isMySerial());
					runOnUiThread(refreshAdapter);  // обновляем список
				}
			}
		};

		item.user_status = user_status;
		item.setSerialInMyList(user_status.equals("watching") ? true : false);
		mAdapter.notifyDataSetChanged();

		// Only the title and id are filled in; the other two constructor arguments are empty
		// strings.
		Serial serial = new Serial(item.mTitle, "", "");
		serial.setId(item.getId());
		new TorampUtils(mCtx).setWatchSerialStatus(serial, user_status, callback);

	}

	@Override
	public void onDestroy() {
		mDestroyed = true;
		Log.d("toramp", "fragment top50 destroy");
		super.onDestroy();
	}

	boolean isFinished() {
		return mDestroyed;
	}

	/**
	 * Dragging sets isHolded and stops image updates. Any other state schedules one delayed
	 * resume; the posting flag keeps a second one from being queued. If a new drag starts within
	 * the 150 ms, the resume is skipped and the next non-drag state schedules another.
	 */
	private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		private boolean isHolded = false;
		boolean posting = false;
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
				isHolded = true;
				mAdapter.setIgnoreUpdateImages(true);
			} else {
				isHolded = false;
				if(posting) return;
				posting = true;
				// если не подгружаем изображения когда скроллим быстро, то делаем небольшую паузу после прокрутки
				rvList.postDelayed(() -> {
					posting = false;
					if(isHolded) return;  // если опять держим палец, не продолжаем
					mAdapter.setIgnoreUpdateImages(false);
					mAdapter.notifyDataSetChanged();
				}, 150);
				isHolded = false;
			}
		}
	};
}
