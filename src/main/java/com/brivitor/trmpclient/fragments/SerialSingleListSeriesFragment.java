/*
 * Shows one serial's seasons and episodes in an expandable list and lets the user mark single
 * episodes, whole seasons or the whole serial as watched or unwatched. Seasons arrive through
 * setEpisodes, which may be called off the UI thread and copies them into the list the adapter
 * holds. Tapping a row opens the context menu, which then shows a PopupMenu;
 * mContextDialogIsShowed blocks further taps until that popup is dismissed. Each status change
 * goes through TorampUtils and finishes in onChangeResultSerieWatchStatus, which shows the result
 * message, refreshes the adapter and closes a pending progress dialog.
 */
package com.brivitor.trmpclient.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.brivitor.trmpclient.DialogHelper;
import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.adapters.EpisodesAdapter;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.MDItem;
import com.brivitor.trmpclient.objects.Season;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.objects.Serie;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.TorampUtils;

import java.util.ArrayList;

public class SerialSingleListSeriesFragment extends Fragment {

	/**
	 * Item id of the options-menu entry, matched in onOptionsItemSelected.
	 */
	final static private int MARK_ALL_SERIES_WATCHED = 155;

    TextView tvStatus;
    /**
     * Same list instance the adapter was built with; setEpisodes changes it in place, so replacing
     * the reference would leave the adapter showing the old list.
     */
    ArrayList<Season> mSeasons;
    EpisodesAdapter mAdapter;
    ExpandableListView mListView;
    Context mCtx;
    /**
     * Progress dialog opened by the confirmed path of setSeasonUnwatched, kept here so the shared
     * result callback can dismiss it.
     */
    private ProgressDialog mDlgLoadingOld;
	private String serial_id;
	/**
	 * Set in onDestroy; runOnUiThread then drops any posted work.
	 */
	private boolean isFinishing = false;
	/**
	 * True from the moment the context menu is being built until the popup is dismissed, so taps
	 * during that time are ignored.
	 */
	private boolean mContextDialogIsShowed = false;

	/**
	 * Does not act on the row itself: it only triggers the context menu, and onCreateContextMenu
	 * decides which popup to show.
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = (parent, view, position, id) -> {
        if(mContextDialogIsShowed)
        	return;
        // Открываем менюшку по нажатию
        view.showContextMenu();
	};

    /**
     * Returns true to consume the click, so the list's default child handling does not run; the
     * popup comes from onCreateContextMenu.
     */
    final ExpandableListView.OnChildClickListener onChildClickListener = (ExpandableListView parent, View v, int groupPosition, int childPosition, long id) -> {
        if(mContextDialogIsShowed)
        	return true;
        v.showContextMenu();
        return true;
    };

    MyToast mToast;

	/**
	 * serial_id is set on the field, not in arguments, so after recreation it comes back only from
	 * the "id" key saved in onSaveInstanceState and read in onCreateView.
	 */
	public static SerialSingleListSeriesFragment newInstance(String serial_id){
		SerialSingleListSeriesFragment fragment = new SerialSingleListSeriesFragment();
		fragment.serial_id = serial_id;
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("id", serial_id);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	mCtx = this.getActivity();
    	mToast = new MyToast(getActivity());

    	if(savedInstanceState != null){
			serial_id = savedInstanceState.getString("id");
		}

    	View rootView = inflater.inflate(R.layout.fragment_single_series, container, false);
        mListView = rootView.findViewById(R.id.expandableListEpisodes);
        tvStatus=rootView.findViewById(R.id.tvStatus);
		
        // A fresh empty list and adapter are made on every view creation, so seasons shown earlier
        // are not kept until setEpisodes runs again.
        mSeasons = new ArrayList<>(0);
        
        mAdapter = new EpisodesAdapter(mCtx, mSeasons);
        
        mListView.setAdapter(mAdapter);

		registerForContextMenu(mListView);
		mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnChildClickListener(onChildClickListener);

        return rootView;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every existing item; with no seasons loaded the menu ends up empty.
        menu.clear();

        if(mSeasons != null && !mSeasons.isEmpty())
			menu.add(0, MARK_ALL_SERIES_WATCHED, 0, "Отметить просмотренными все серии");

        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Checked before the item id, so without authorization every item, including ones this
		// fragment does not handle, is consumed here.
		if(!MainActivity.isAutorized()){
			mToast.show("Требуется авторизация", false);
			return true;
		}
		
		switch (item.getItemId()) {
			case MARK_ALL_SERIES_WATCHED:
				setAllSeriesWatched();
		}
		return super.onOptionsItemSelected(item);
	}
	
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Set before the popup exists; it is cleared by onPopupDismiss or, for a season with an
		// empty id, directly below.
		mContextDialogIsShowed=true;
		if (v.getId() == R.id.expandableListEpisodes) {
		    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		    // The packed position encodes whether a season header or an episode was pressed, plus
		    // group and child indexes into mSeasons and its mSeries.
		    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		    int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		    Season s=mSeasons.get(groupPosition);
		    
		    if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
				// Seasons with an empty id get no popup, so no dismiss listener will run and the
				// flag is reset here.
				if(!s.getId().isEmpty())
		    		showPopupMenuForSeason(s,info.targetView);
				else
					mContextDialogIsShowed=false;
			}else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
				showPopupMenuForSerie(s.mSeries.get(childPosition),info.targetView);
		    }
		}
	}

	private PopupMenu.OnDismissListener onPopupDismiss = menu -> mContextDialogIsShowed=false;
	
	private void showPopupMenuForSerie(final Serie serie,View v){
		PopupMenu pm =new PopupMenu(getContext(), v);
		
		// Id 0 is a disabled header showing the episode title.
		MenuItem title = pm.getMenu().add(0, 0, 0, ActUtils.createPopupTitleItem(getContext(), serie.mTitle));
		title.setEnabled(false);

		// Unreleased episodes get a disabled item, so the toggle item is the only one that can
		// reach the click listener.
		if(serie.isReleased()){
			pm.getMenu().add(0, 1, 0, serie.isWatched() ? "Отметить не просмотренной" : "Отметить просмотренной");
		}else{
			pm.getMenu().add(0, 1, 0, "Серия ещё не вышла").setEnabled(false);
		}

		// Any enabled click toggles the episode's watched state through the server call.
		pm.setOnMenuItemClickListener(item -> {
			changeSerieWatchStatus(serie);
			return false;
		});

		pm.setOnDismissListener(onPopupDismiss);
		pm.show();
	}

    private void showPopupMenuForSeason(final Season season, View v){
    	PopupMenu pm =new PopupMenu(getContext(), v);
    	
    	MenuItem title = pm.getMenu().add(0, 0, 0, ActUtils.createPopupTitleItem(getContext(), season.mTitle));
    	
    	title.setEnabled(false);

    	// Example: 10 released and 3 watched shows both items; 0 watched shows only the
    	// mark-watched item; 10 of 10 watched shows only the unwatched item.
    	if(season.getWatchedCount()>0)
    		pm.getMenu().add(0, 5, 0, "Отметить сезон не просмотренным");

    	if(season.getWatchedCount()!=season.getReleasedCount())
    		pm.getMenu().add(0, 4, 0, "Отметить сезон просмотренным");

    	pm.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 4:
                    // With exactly one released episode left unwatched the season is marked at
                    // once; otherwise the user confirms first.
                    if((season.getReleasedCount()-season.getWatchedCount())==1)
                        setSeasonAllSeriesWatched(season);
                    else
                        new AlertDialog.Builder(mCtx)
                                .setTitle(season.mTitle)
                                .setMessage("Отметить все серии сезона как просмотренные?")
                                .setPositiveButton("Да", (dialog, which) -> setSeasonAllSeriesWatched(season))
                                .setNegativeButton(R.string.btnCancel,null)
                                .show();
                    break;
                case 5:
                    setSeasonUnwatched(season);
                    break;
            }
            return true;
        });

    	pm.setOnDismissListener(onPopupDismiss);
    	pm.show();
    }


	/**
	 * A childPosition of -1 means a season header, which does nothing here.
	 */
	void onContextItemSelected(int groupPosition, int childPosition, MDItem info) {
		Season s=mSeasons.get(groupPosition);
		if(childPosition!=-1)changeSerieWatchStatus(s.mSeries.get(childPosition));
	}
	
	/**
	 * Posts to the activity's UI thread only while attached and not destroyed; otherwise the
	 * runnable is silently dropped.
	 */
	void runOnUiThread(Runnable r){
		Activity activity = getActivity();
		if (!isFinishing && activity != null)
			activity.runOnUiThread(r);
	}
	
	@Override
	public void onDestroy() {
		isFinishing=true;
		super.onDestroy();
	}
	
    public void setEpisodes(final ArrayList<Season> seasons) {

    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// clear and addAll keep the list instance the adapter holds.
				mSeasons.clear();
		        mSeasons.addAll(seasons);
				// Hides the status text once data arrives, even when the list is empty.
				tvStatus.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
		        
		        // Expands the last season if it has at least one released, unwatched episode; the
		        // loop stops at the first such episode.
		        if(!mSeasons.isEmpty()){
		        	for (Serie s : mSeasons.get(mSeasons.size()-1).mSeries) {
						if(s.isReleased() && !s.isWatched()){
							mListView.expandGroup(mSeasons.size()-1);
							break;
						}
					}
		        }
			}
		});
	}

	/**
	 * Changes the view directly, so it must be called on the UI thread.
	 */
	void setError() {
		 tvStatus.setText("ПРИ ЗАГРУЗКЕ ПРОИЗОШЛА ОШИБКА");
	}

	void setAllSeriesWatched(){
		new AlertDialog.Builder(mCtx)
		.setTitle(getActivity().getTitle()).setMessage("Отметить все серии сериала как просмотренные?")
		.setPositiveButton("Да", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// Builds a Serial from the activity title and serial_id and passes the currently
				// shown seasons as its unwatched seasons.
				Serial s=new Serial(getActivity().getTitle().toString(),"","");
				s.setId(serial_id);
				s.setUnwatchedSeasons(mSeasons);
				
				new TorampUtils(mCtx).markSerialAllWatched(s, onChangeResultSerieWatchStatus);
			}
		}).setNegativeButton("Нет",null
			).show();
	}
	
    final Callback onChangeResultSerieWatchStatus = new Callback() {
		
       @Override
	   public void onResult(Message msg) {  
    	   // Results arriving after the fragment is detached are ignored entirely.
    	   if(!isAdded())return;
    	   mToast.showOnUiThread(msg.obj, false);
    	   // Only redraws the list; seasons are not reloaded, so the display shows whatever the
    	   // Serie and Season objects now hold.
    	   runOnUiThread(refreshAdapter);
    	   
    	   if(mDlgLoadingOld!=null){
    		   mDlgLoadingOld.dismiss();
    		   mDlgLoadingOld=null;
    	   }
       }
    };
	
    private void changeSerieWatchStatus(final Serie s) {
    	if(!MainActivity.isAutorized()){
    		mToast.show("Требуется авторизация", false);
			// Opens the authorization flow after the toast.
			requareAuth();
    		return;
    	}
    	
		new TorampUtils(mCtx).setWatchEpisodeStatus(s, onChangeResultSerieWatchStatus);
	}
    
    private final Runnable refreshAdapter = new Runnable() {
		public void run() {
			mAdapter.notifyDataSetChanged();
		}
    };

	/**Отмечаем все серии сезона просмотренными */
	private void setSeasonAllSeriesWatched(Season s) {
		if(!MainActivity.isAutorized()){
    		mToast.show("Требуется авторизация", false);
			requareAuth();
    		return;
    	}
		
		// A season whose id is "0" is marked one episode at a time, with its own progress dialog
		// closed before the shared callback runs.
		if(!s.getId().equals("0")) {
			new TorampUtils(mCtx).setSeasonAllSeriesWatched(serial_id,s, onChangeResultSerieWatchStatus);
		}else{
			final ProgressDialog progressDialog=DialogHelper.dialogWait("Обновление статуса", mCtx, null);
			
			new TorampUtils(mCtx).setSeasonEachSeriesWatched(s, new Callback() {
				
				@Override
				public void onResult(Message msg) {
					progressDialog.dismiss();
					onChangeResultSerieWatchStatus.onResult(msg);
				}
			});
		}
	}
	
	private void setSeasonUnwatched(final Season s) {
		// A single watched episode is cleared without confirmation or progress dialog; this path
		// has no authorization check.
		if(s.getWatchedCount()==1)
			new TorampUtils(getActivity()).setSeasonAllSeriesUnWatched(s,serial_id , onChangeResultSerieWatchStatus); 
		else
			new AlertDialog.Builder(mCtx)
				.setTitle(s.mTitle)
				.setMessage("Снять отметку о просмотре со всех серий  в сезоне?")
				.setPositiveButton("Да", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						final ProgressDialog progressDialog = new ProgressDialog(getActivity());
					    progressDialog.setTitle("Загрузка");
					    progressDialog.setMessage("Пожалуйста подождите...");
					    progressDialog.setIndeterminate(true);
					    
					    // Stored so onChangeResultSerieWatchStatus can dismiss it when the server
					    // answers.
					    mDlgLoadingOld=progressDialog;
					    mDlgLoadingOld.show();
					    
						new TorampUtils(getActivity()).setSeasonAllSeriesUnWatched(s,serial_id , onChangeResultSerieWatchStatus); 
					}
				})
				.setNegativeButton("Нет", null).show();
	}

	private void requareAuth() {
		new TorampAuth(mCtx, null).requareAuth();
	}

}
