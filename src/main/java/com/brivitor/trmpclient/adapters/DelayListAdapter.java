/*
 * ListView adapter for editing a list of DelaySetting values. Each row shows the setting's title,
 * its value with a no-delay note for 0, a day label, and decrease/increase buttons. One shared
 * listener reads the row position from the clicked view's tag and dispatches by view id. Plus and
 * minus change the setting in place and refresh, or toast at the limit; tapping the value opens a
 * dialog with choices 0 to 7. The static dialogSetValue can be used by other screens with their
 * own Callback.
 */
package com.brivitor.trmpclient.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.DelaySetting;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Utils;

import java.util.ArrayList;

public class DelayListAdapter extends BaseAdapter
{
	MyToast mToast;
	/**
	 * The caller's list; edits change its DelaySetting objects directly.
	 */
	ArrayList<DelaySetting> mList;
	LayoutInflater inflater;
	private Context mContext;

	public DelayListAdapter(ArrayList<DelaySetting> list, Context ctx)
	{
		mList = list;
		mContext = ctx;
		mToast = new MyToast(ctx);
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public DelaySetting getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup itemParent)
	{
		Holder holder;
		// Standard holder reuse: views are looked up and listeners attached only when a row is
		// first inflated, while tags are refreshed on every call.
		if (view == null) {
			view = inflater.inflate(R.layout.item_delay_setting, null);

			holder = new Holder();

			holder.tvTitle = view.findViewById(R.id.tvSerialTitle);
			holder.edtValue = view.findViewById(R.id.edtVal);
			holder.btDec = view.findViewById(R.id.btDec);
			holder.btInc = view.findViewById(R.id.btInc);
			holder.tvDayLabel = view.findViewById(R.id.tvDayLabel);


			holder.btDec.setOnClickListener(onClick);
			holder.btInc.setOnClickListener(onClick);
			holder.tvTitle.setOnClickListener(onClick);
			holder.edtValue.setOnClickListener(onClick);

			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		DelaySetting item = getItem(position);

		holder.tvTitle.setText(item.mTitle);

		String text = item.getValue();
		// Only the exact text "0" gets the no-delay suffix, since the value is compared as a
		// String.
		if (text.equals("0")) {
			text += " (без задержки)";    ///TODO : Забабахать локализацию
		}
		holder.edtValue.setText(text);


		// Positions are reset each time because recycled rows move between positions.
		holder.btDec.setTag(position);
		holder.btInc.setTag(position);
		holder.tvTitle.setTag(position);
		holder.edtValue.setTag(position);
		holder.tvDayLabel.setText( Utils.escapeValue(item.getValueInt(), Utils.escapeDays));
		return view;
	}

	private final View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Every tag here is a boxed position; title clicks reach this listener too but match
			// no case.
			int i = Integer.parseInt(view.getTag().toString());
			switch (view.getId()) {
				case R.id.btDec: {

					// A false result is reported as the minimum being reached and the list is not
					// refreshed.
					if (getItem(i).decVal()) {
						notifyDataSetChanged();
					} else {
						mToast.show("Значение достигло минимального предела", false);
					}

					break;
				}

				case R.id.btInc: {

					// Same as decrease: false means the maximum was reached.
					if (getItem(i).incVal()) {
						notifyDataSetChanged();
					} else {
						mToast.show("Значение достигло максимального предела", false);
					}
					break;
				}

				case R.id.edtVal: {
					dialogSetValue(i);

					break;
				}
			}
		}
	};

	/**
	 * Wraps the static dialog with a callback that only refreshes the list, ignoring the message.
	 */
	void dialogSetValue(int position)
	{
		dialogSetValue(getItem(position), mContext, new Callback()
		{
			@Override
			public void onResult(Message message)
			{
				notifyDataSetChanged();
			}
		});
	}

	public static void dialogSetValue(final DelaySetting item, Context ctx, final Callback callback)
	{
		// Eight choices: index 0 is no delay and indexes 1 to 7 are day counts, so the picked
		// index is the new value, e.g. tapping the fourth entry sets 3.
		CharSequence[] items = new CharSequence[7 + 1];
		items[0] = "0 (без задержки)";    //TODO: Забабахать локализацию
		for (int i = 1; i <= 7; i++) {
			items[i] = i + " " + Utils.escapeValue(i, Utils.escapeDays);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Выберите значение");
		// The current value preselects the matching choice, so it must fall within 0 to 7 to show
		// as checked.
		builder.setSingleChoiceItems(items, item.getValueInt(),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item_index)
					{
						// The setting is marked as user-changed before the callback runs; the
						// callback always receives null.
						item.setVal(item_index);
						item.is_changed_by_user = true;
						callback.onResult(null);
						dialog.dismiss();
					}
				});

		// A null listener means the button only dismisses the dialog, leaving the value unchanged.
		builder.setNegativeButton("Закрыть", null);

		builder.create().show();
	}

	private static class Holder
	{
		TextView tvTitle;
		EditText edtValue;
		ImageView btDec;
		ImageView btInc;
		TextView tvDayLabel;
	}
}
