/*
 * Shows each series' reminder delay, loaded from the server by Parser in a DataLoader background
 * step, cached through DBHelper and listed under a non-selectable header. The user can reset every
 * delay to 0 or set all of them to one value from 0 to 7, and both actions mark each item as
 * changed by the user. On finish, the activity returns RESULT_OK only if some item reports a
 * change, and then a background thread caches the list and posts the user-changed entries to the
 * server. The login and retry menu items follow the authorization state and error_loading, and
 * both the auth callback and the retry action reload the list.
 */
package com.brivitor.trmpclient.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.adapters.DelayListAdapter;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.DelaySetting;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Sets;
import com.brivitor.trmpclient.utils.Utils;
import com.madpixels.dataloader.DataLoader;

import java.util.ArrayList;

public class ActivityDelaySettings extends MyFragmentActivity {
	ListView lv;
	ProgressBar prgLoading;
	Context mCtx;
	DelayListAdapter mAdapter;
	ArrayList<DelaySetting> mItems;
	MyToast mToast;
	/**
	 * These are positions for menu.getItem, not item IDs, so they must match the order of items in
	 * schedule_settings_menu.
	 */
	final int MENU_LOGIN = 0;
	final int MENU_RETRY = 1;
	/**
	 * Becomes true after a load fails for any reason other than authorization, and makes the retry
	 * item visible.
	 */
	boolean error_loading = false;
	private TextView tvLoadStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serial_delay);
		
		Sets.getInstance().init(this);
		
		setToolbar(R.id.toolbar_float);
		setTitle("Задержка напоминаний");
		
		mCtx = this;
		
		mToast = new MyToast(this);
		
		prgLoading = findViewById(R.id.progressBarLoading);
		tvLoadStatus = findViewById(R.id.tvLoadStatus);

		lv = findViewById(R.id.listDelayItems);
		View headerView = getLayoutInflater().inflate(R.layout.header_delaylist_activity, null);
		// The header shifts adapter positions by the header count, so the context-menu handlers
		// subtract it to index mItems.
		lv.addHeaderView(headerView, null, false);

		registerForContextMenu(lv);
		
		mItems = new ArrayList<DelaySetting>(20);
		
		mAdapter = new DelayListAdapter(mItems, this);
		
		lv.setAdapter(mAdapter);

		new LoadList().load();
	}
	
	Callback authCallback = new Callback() {
		
		@Override
		public void onResult(Message msg) {
			// An arg1 of 1 triggers a reload. The menu is refreshed in either case through
			// runOnUiThread, whatever thread calls this.
			if(msg.arg1==1){
				new LoadList().load();
			}			
			runOnUiThread(() -> invalidateOptionsMenu());
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == R.id.listDelayItems) {
			// With one header, a long press on the third row gives index 2, while a long press on
			// the header gives -1 and no menu opens.
			int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position - lv.getHeaderViewsCount();
			if(position<0)
				return;
			menu.setHeaderTitle(mItems.get(position).mTitle);
			menu.add(0, 0, 0, "О сериале");
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position - lv.getHeaderViewsCount();
		if(pos<0) return false;
		
		MainActivity.showSerialSingleActivity(this, mItems.get(pos).id, mItems.get(pos).mTitle, "");
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.schedule_settings_menu, menu);
		
		menu.getItem(MENU_LOGIN).setVisible(!MainActivity.isAutorized());
		menu.getItem(MENU_RETRY).setVisible(error_loading); 
		
		// These items are matched by their literal IDs 3 and 4 in onOptionsItemSelected.
		menu.add(0, 3, 0, "Сбросить все на 0");
		menu.add(0, 4, 0, "Установить все на ..");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.action_login:
			new TorampAuth(this, authCallback).requareAuth();
			break;
			
		case R.id.action_retry:
			error_loading = false;
			prgLoading.setVisibility(View.VISIBLE);
			invalidateOptionsMenu();
			new LoadList().load();
			
			break;
		case 3:
			for(DelaySetting setting: mItems){
				setting.setVal(0);
				setting.is_changed_by_user = true;
			}
			mAdapter.notifyDataSetChanged();
			break;
		case 4:
			dialogSetAllTo();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void dialogSetAllTo(){
		dialogSetAllTo("");
	}
	
	private void dialogSetAllTo(String val) {
		AlertDialog ds = new AlertDialog.Builder(mCtx).create();
		ds.setTitle("Общая задержка");
		View view = getLayoutInflater().inflate(R.layout.dialog_input_delay_all, null);
		ds.setView(view);
		
		final EditText et = view.findViewById(R.id.etInpiutDelay);
		et.setText(val);
		
		ds.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int val;
				try{
					// Removes every non-digit before parsing, so "3 days" gives 3. Input with no
					// digits, or too many to fit an int, throws and reopens the dialog empty.
					val = Integer.parseInt(et.getText().toString().replaceAll("\\D+", ""));
					if(val<0) val=0;
					if(val>7){
						new MyToast(mCtx).show("Максимально допустимая задержка: 7 дней", true);
						// A value over 7 applies nothing and reopens the dialog prefilled with 7.
						dialogSetAllTo("7");
						return;
					}
				}catch(Exception e){
					mToast.fast("Неверный формат числа");
					dialogSetAllTo();
					return;
				}
					
				for(DelaySetting item: mItems){
					item.setVal(val);
					item.is_changed_by_user = true;
				}
				mAdapter.notifyDataSetChanged();
				
				new MyToast(mCtx).show("Установлена задержка на "+val+" дней", true);
			}
		});

		ds.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btnCancel),
				(dialog, id) -> dialog.cancel());

		ds.show();
	}

	@Override
	public void finish() {
		saveDelaySettings();
		super.finish();
	}
	
	/**
	 * isChanged decides the activity result and whether to save, while is_changed_by_user decides
	 * which entries are sent to the server.
	 */
	void saveDelaySettings(){
		boolean is_changed = false;
		for(DelaySetting item:mItems){
			if(item.isChanged()){
				is_changed = true;
				break;
			}				
		}
		
		setResult(is_changed?RESULT_OK:RESULT_CANCELED);
		
		if(!is_changed) return;
		
		// The save runs while the activity is finishing, so its toasts go through showOnUiThread.
		new Thread(save).start();	
	}
	
	final Runnable save = new Runnable() {
		@Override
		public void run() {
			DBHelper.getInstance().cacheDelaySettings(mItems);

			StringBuilder sb = new StringBuilder();
			for(DelaySetting item : mItems){
				if(item.is_changed_by_user){
					if(sb.length()>0)
						sb.append(',');
					// Each user-changed entry is written as id|value and joined with commas: ids
					// 12 and 40 with delays 5 and 2 give "12|5,40|2".
					sb.append(item.id + "|" + item.getValue());
				}
			}
			
			Parser p = new Parser();
			// With redirects off, only a direct 200 response counts as success, and a redirect
			// status shows the error toast.
			p.followRedirects = false;
			p.setUseXCSRFTOKEN();
			p.maxBodySize = 1;

			// body: shows=id1|5,id2|2
			p.postRequest(Parser.host() + "/script/user/show/set_delay.php", "shows="+sb);
			
			if(p.mStatusCode==200)
				mToast.showOnUiThread("Параметры задержки сохранены", false);
			else
				mToast.showOnUiThread("Ошибка при сохранении параметров задержки", true);
		}
	};
	
	private class LoadList extends DataLoader {
		private ArrayList<DelaySetting> items = null;
		private int last_error_code = 0;

		@Override
		public void preExecute() {
			tvLoadStatus.setVisibility(View.VISIBLE);
		}

		@Override
		public void doInBackground() {
			Parser parser = new Parser();
			items = parser.parseDelaySettings();
			// A null list means the load failed, and the parser's error code is kept so
			// postExecute can tell an authorization error from other failures.
			if(items!=null){
				error_loading = false;
				DBHelper.getInstance().cacheDelaySettings(items);
			}else
				last_error_code = parser.error_code;
		}


		@Override
		public void postExecute() {
			prgLoading.setVisibility(View.GONE);
			tvLoadStatus.setVisibility(View.GONE);

			if(items != null) {
				// An empty list still replaces the shown items, and the status text remains
				// visible with a notice.
				if(items.isEmpty()) {
					mToast.showOnUiThread("Список сериалов пуст!", true);

					tvLoadStatus.setText("Список сериалов пуст!");
					tvLoadStatus.setVisibility(View.VISIBLE);

				}
				mItems.clear();
				mItems.addAll(items);
				mAdapter.notifyDataSetChanged();

			} else {

				// Marks the user as logged out, so the refreshed menu shows the login item.
				// error_loading is not set here, so the retry item stays hidden.
				if(last_error_code == Parser.ERROR_AUTH_REQUARE) {
					mToast.show("Ошибка, требуется авторизация!", true);
					MainActivity.setAutorized(false);

				} else {

					// The message ends in a newline that trim removes for the toast, while the
					// status text keeps it.
					String message = "Ошибка при загрузке!"+'\n';
					if (!Utils.isNetworkExists(getApplicationContext())) {
						message = "Ошибка при загрузке!"+'\n'+getString(R.string.network_off);
					}

					mToast.show(message.trim(), true);
					error_loading = true;

					tvLoadStatus.setText(message);
					tvLoadStatus.setVisibility(View.VISIBLE);
					tvLoadStatus.setTextColor(Color.RED);
				}
				invalidateOptionsMenu();
			}
		}
	}
}
