/*
 * Shows the user's activity feed in a RecyclerView under a header, loaded through
 * LoadUserActivity, which parses the list with Parser and then replaces the adapter's list,
 * reports an empty list, or shows an error with a retry button. Clicking a row opens its serial
 * page when the row carries a serial id, and the toolbar arrow forwards to the activity's
 * onBackPressed.
 */
package com.brivitor.trmpclient.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.UserActivityAdapter;
import com.brivitor.trmpclient.objects.ItemUserActivity;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.madpixels.dataloader.DataLoader;

import java.util.ArrayList;

public class UserActivityFragment extends Fragment {
	boolean mDestroyed = false;
	UserActivityAdapter mAdapter;
	MyToast mToast;
	RecyclerView rvListActivity;
	ProgressBar pbWaiting;
	TextView tvStatus;
	Button btnRepeat;
	DBHelper mDB;
	private boolean isSavedInstance = false;
	private Context mCtx;

	/**
	 * Shared by the adapter's rows and the retry button, told apart by view id.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
				case R.id.layoutUserActivity:
					showSerialPage(view);
					break;
				case R.id.btnRepeat:
					btnRepeat.setVisibility(View.INVISIBLE);
					// The progress bar is hidden here, but preExecute shows it again along with
					// the loading text.
					pbWaiting.setVisibility(View.GONE);
					tvStatus.setVisibility(View.INVISIBLE);
					new LoadUserActivity().execute();
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mCtx = container.getContext();
		isSavedInstance = MainActivity.isSavedInstance();
		View root = inflater.inflate(R.layout.fragment_user_activity, container, false);
		mToast = new MyToast(mCtx);
		mDB = DBHelper.getInstance();

		Toolbar toolbarFloat = root.findViewById(R.id.toolbar_float);
		toolbarFloat.setTitle(R.string.title_sectionUserActivity);
		setToolbarArrow(toolbarFloat);
		rvListActivity = root.findViewById(R.id.rvListActivity);
		pbWaiting = root.findViewById(R.id.progressBarLoading);
		tvStatus = root.findViewById(R.id.tvStatus);
		btnRepeat = root.findViewById(R.id.btnRepeat);
		btnRepeat.setOnClickListener(onClickListener);
		btnRepeat.setVisibility(View.INVISIBLE);
		tvStatus.setVisibility(View.INVISIBLE);
		View headerView = getActivity().getLayoutInflater().inflate(R.layout.header_user_activity_list, null);
		mAdapter = new UserActivityAdapter(mCtx, onClickListener);
		mAdapter.addHeader(headerView);
		rvListActivity.setAdapter(mAdapter);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		rvListActivity.setLayoutManager(layoutManager);

		// load data
		new LoadUserActivity().execute();
		return root;
	}

	private void setToolbarArrow(Toolbar toolbar) {
		// mutate gives this toolbar its own drawable state, so tinting it white does not change
		// other users of the same resource.
		Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow_white_material).mutate();
		upArrow = DrawableCompat.wrap(upArrow);
		DrawableCompat.setTint(upArrow, Color.WHITE);
		toolbar.setNavigationIcon(upArrow);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).onBackPressed();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		BottomNavigationView navigationView = getActivity().getWindow().findViewById(R.id.bottom_navig);
		navigationView.setVisibility(View.VISIBLE);
	}

	/**
	 * A null list means the load failed; an empty list is a valid result and shows a status text
	 * without the retry button.
	 */
	private class LoadUserActivity extends DataLoader {
		ArrayList<ItemUserActivity> list = null;

		@Override
		public void preExecute() {
			setStatus("Загрузка списка...");
			pbWaiting.setVisibility(View.VISIBLE);
		}

		@Override
		public void doInBackground() {
			Parser p = new Parser();
			list = p.loadUserActivityList();
		}

		@Override
		public void postExecute() {
			pbWaiting.setVisibility(View.GONE);

			if(list == null) {
				setErrorStatus("Ошибка при загрузке списка");
			}
			else if(list.isEmpty()) {
				setStatus("Список пуст");
			}
			else {
				tvStatus.setVisibility(View.INVISIBLE);
				// The adapter's list is replaced, not appended to, so a successful retry shows
				// only the new rows.
				mAdapter.mList = list;
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	// открываем сериал
	private void showSerialPage(View view) {
		// Here the tag holds the item itself, not a position; rows with an empty serial id do
		// nothing when clicked.
		ItemUserActivity item = (ItemUserActivity) view.getTag(R.id.rv_list_item);
		if(!item.mSerialId.isEmpty()) {
			MainActivity.showSerialSingleActivity(mCtx, item.mSerialId, item.mSerialTitle, "0");
		}
	}

	private void setErrorStatus(String msg) {
		tvStatus.setText(msg);
		tvStatus.setVisibility(View.VISIBLE);
		btnRepeat.setVisibility(View.VISIBLE);
		pbWaiting.setVisibility(View.GONE);
	}

	/**
	 * Unlike setErrorStatus, this shows no retry button and leaves the progress bar as it is.
	 */
	private void setStatus(String msg) {
		tvStatus.setText(msg);
		tvStatus.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		// Records destruction for isFinished.
		mDestroyed = true;
		Log.d("toramp", "fragment useractivity onDestroy");
		super.onDestroy();
	}

	boolean isFinished() {
		return mDestroyed;
	}

}
