/*
 * Feeds an expandable list where each group is a NewsYear and each child is one of its SimpleData
 * day entries. When a group is expanded while its day list is empty and it is neither loading nor
 * loaded, getGroupView starts loadData. loadData reads the local database on a background thread
 * and, if that returns null, parses the year and stores the result back. It then posts mNotify to
 * the UI thread so notifyDataSetChanged redraws. A group with no days still reports one child,
 * which getChildView fills with a loading, error or empty message chosen from the NewsYear flags.
 */
package com.brivitor.trmpclient.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.fragments.NewsFragment;
import com.brivitor.trmpclient.objects.NewsYear;
import com.brivitor.trmpclient.objects.SimpleData;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.Parser;

import java.util.ArrayList;

public class NewsAdapter extends BaseExpandableListAdapter {

	/**
	 * Must be an Activity: loadData casts it to post mNotify onto the UI thread.
	 */
	private Context mContext;

	/**
	 * Held by reference, not copied; the loader thread changes these NewsYear objects in place
	 * through setDays and their flag fields.
	 */
	private ArrayList<NewsYear> mGroups;

	public NewsAdapter(Context ctx, ArrayList<NewsYear> groups) {
		this.mContext = ctx;
		this.mGroups = groups;

		// Created once here; both getGroupView and getChildView rely on it already being set.
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, so they change if groups or days are reordered.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An empty group still reports one child, so a single placeholder row can show the
		// loading, error or empty message.
		if (mGroups.get(groupPosition).getDays().isEmpty())
			return 1;
		return mGroups.get(groupPosition).getDays().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public NewsYear getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public SimpleData getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).getDays().get(childPosition);
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		Holder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_news_header, null);
			holder = new Holder();
			holder.tvTitle = convertView.findViewById(R.id.tvTitle);
			holder.tvSubtitle = convertView.findViewById(R.id.textViewEpisodesCount);
			holder.expander = convertView.findViewById(R.id.expander);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final NewsYear group = getGroup(groupPosition);

		holder.tvTitle.setText(group.mYearTitle);

		// The subtitle shows the entry count, so 12 days gives "12 записей" ("12 entries"); with
		// no days it is INVISIBLE and still keeps its space.
		if (group.getDays().isEmpty()) {
			holder.tvSubtitle.setVisibility(View.INVISIBLE);
		} else {
			holder.tvSubtitle.setVisibility(View.VISIBLE);
			holder.tvSubtitle.setText(group.getDays().size() + " записей");
		}

		if (isExpanded) {
			holder.expander.setImageResource(R.drawable.expander_close_holo_light2);

			// The loading flag is set before loadData, so later redraws of this expanded header,
			// which happen on every notify, don't start a second thread. A group already marked
			// loaded is not fetched again even if it is empty.
			if (group.getDays().isEmpty() && !group.dataIsLoading && !group.dataIsLoaded) {
				group.dataIsLoading = true;

				loadData(groupPosition);
			}
		} else {
			holder.expander.setImageResource(R.drawable.expander_open_holo_light2);
		}

		return convertView;
	}

	/**
	 * Package-private; assigned only in the constructor.
	 */
	LayoutInflater inflater;

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		HolderChild holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_news_child, null);
			holder = new HolderChild();
			holder.tvMonth = convertView.findViewById(R.id.tvMonth);
			holder.tvContent = convertView.findViewById(R.id.tvNewsText);
			holder.divider = convertView.findViewById(R.id.divider_last_child);
			holder.prgLoad = convertView.findViewById(R.id.progressBar1);
			// Set once per inflated view so links in the HTML text respond to taps; the progress
			// bar starts hidden.
			holder.tvContent.setMovementMethod(NewsFragment.CustomLinkMovementMethod.getInstance());
			holder.prgLoad.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (HolderChild) convertView.getTag();
		}

		NewsYear year = getGroup(groupPosition);

		// While loading, the one placeholder child shows either the error text (set when
		// loadData's parse returns null) or a waiting message with the progress bar. In both cases
		// the month label is hidden and the divider logic is skipped.
		if (year.dataIsLoading) {
			if (year.load_news_error) {
				holder.tvContent.setText("При загрузке произошла ошибка!");
				holder.prgLoad.setVisibility(View.GONE);
			} else {
				holder.tvContent.setText("Загрузка, подождите...");
				holder.prgLoad.setVisibility(View.VISIBLE);
			}

			holder.tvMonth.setVisibility(View.GONE);
			return convertView;
		}

		// A loaded year with no days shows "Список пуст" ("list is empty").
		if (year.dataIsLoaded && (year.getDays() == null || year.getDays().isEmpty())) {
			holder.tvContent.setText("Список пуст");
			holder.prgLoad.setVisibility(View.GONE);
		} else {

			// A recycled view may come from a placeholder row with the month hidden and the
			// progress bar showing, so both are restored here.
			if (holder.tvMonth.getVisibility() != View.VISIBLE) {
				holder.tvMonth.setVisibility(View.VISIBLE);
				holder.prgLoad.setVisibility(View.GONE);
			}

			SimpleData day = getChild(groupPosition, childPosition);
			holder.tvMonth.setText(day.id);
			// The title is rendered as HTML, and the id is shown as the month label.
			holder.tvContent.setText(Html.fromHtml(day.title));
		}

		// Only the last child shows the divider. For example, with 5 days child 4 shows it, and
		// with the single placeholder row child 0 shows it.
		if (childPosition == getChildrenCount(groupPosition)-1) {
			if (holder.divider.getVisibility() != View.VISIBLE) {
				holder.divider.setVisibility(View.VISIBLE);
			}
		} else {
			if (holder.divider.getVisibility() != View.GONE) {
				holder.divider.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Posted by loadData because notifyDataSetChanged has to run on the UI thread.
	 */
	final Runnable mNotify = new Runnable() {
		@Override
		public void run() {
			dataChanged();
		}
	};

	public void dataChanged() {
		notifyDataSetChanged();
	}

	private void loadData(final int groupPosition) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread. The database is checked first, and the parser runs only
				// when the database returns null, so an empty non-null list counts as cached.
				NewsYear year = getGroup(groupPosition);
				String year_id = year.year_id;

				DBHelper itemsDb = DBHelper.getInstance();
				/* Проверяем есть ли в нашей БД такие данные */
				ArrayList<SimpleData> list = itemsDb.getNewsByYear(year_id);
				if (list != null) {
					year.setDays(list);
					((Activity) mContext).runOnUiThread(mNotify);
				} else {
					Parser parser = new Parser();
					ArrayList<SimpleData> days = parser.parseNewsYear(year_id);
					if (days != null) {
						year.dataIsLoaded = true;
						year.setDays(days);
						// Parsed days are written to the database so a later load finds them
						// through getNewsByYear.
						itemsDb.setNewsByYears(year_id, days);
					} else {
						// No days are set and the loading flag stays true, so getChildView shows
						// the error text in the placeholder row.
						year.load_news_error = true;
					}
					((Activity) mContext).runOnUiThread(mNotify);
				}
			}
		});

		t.start();
	}

	private static class HolderChild {
		TextView tvMonth;

		TextView tvContent;

		View divider;

		ProgressBar prgLoad;
	}

	private static class Holder {
		TextView tvTitle;
		TextView tvSubtitle;
		ImageView expander;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void onDestroy() {
	}
}
