/*
 * Shows the user's lists as expandable RecyclerView rows using FastAdapter's ExpandableExtension,
 * with each list's serials as child rows. Clicking a parent whose list is in state 0 moves it to
 * state 1 if the user is authorized, or to state 3 if not. When authorized, it starts LoadChild
 * half a second later. LoadChild parses the list's section URL, fills the list's mSerials, builds
 * one ListChild per serial and then swaps them into the parent. bindParentHolder draws the header
 * from the shared MySerialsList state: 1 loading, 2 loaded, 3 error.
 */
package com.brivitor.trmpclient.adapters;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.objects.MySerialItem;
import com.brivitor.trmpclient.objects.MySerialsList;
import com.brivitor.trmpclient.utils.MyLog;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Utils;
import com.madpixels.dataloader.DataLoader;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.expandable.ExpandableExtension;
import com.mikepenz.fastadapter.expandable.items.AbstractExpandableItem;
import com.mikepenz.fastadapter.listeners.OnClickListener;

import java.util.ArrayList;

public class AdapterMyListsExpandable extends FastItemAdapter
{
	/**
	 * Context used for toasts and, in LoadChild, for the network check and error string.
	 */
	private Context ctx;
	/**
	 * While true, a LoadChild that has parsed successfully waits in 250 ms steps before finishing
	 * its background work.
	 */
	private boolean mLocked = false;
	/**
	 * Reacts only to MyListParent rows, and only starts a load from state 0, so a list that is
	 * loading, loaded or failed is not fetched again by clicking.
	 */
	private OnClickListener onItemClickListener = new OnClickListener()
	{
		@Override
		public boolean onClick(View view, IAdapter adapter, IItem item, final int position)
		{
			final MySerialsList section;
			if (item instanceof MyListParent) {
				final MyListParent parentItem = (MyListParent) getItem(position);
				section = parentItem.list;
				if (section.getState() == 0) {
					if (MainActivity.isAutorized()) {
						// State 1 is set and the row is rebound first so the progress bar shows
						// during the 500 ms delay and the fetch.
						section.setState(1);
						notifyItemChanged(position);
						view.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Old children are cleared and the adapter refreshed before the
								// new load starts, so stale serials are not shown while loading.
								parentItem.getSubItems().clear();
								notifyAdapterDataSetChanged();
								new LoadChild(parentItem).execute();
							}
						}, 500);
					} else {
						// Unauthorized users get state 3, which bindParentHolder shows as the
						// error layout.
						section.setState(3);
					}
				}
				if (((MyListParent) item).isExpanded()) {
					new MyToast(ctx).fast("Expanded");
				} else {
					new MyToast(ctx).fast("not Expanded");

				}

				return true;
			}
			return false;

		}
	};

	public AdapterMyListsExpandable(Context c)
	{
		this.ctx = c;
		//add the ExpandableExtension which enables expand functionality
		addExtension(new ExpandableExtension<IItem>());

		//set the item click listener
		withOnClickListener(onItemClickListener);
	}

	/**
	 * Child rows get no custom binding; parent rows are filled from their list state, and
	 * FastAdapter's own binding still runs afterwards via super.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		switch (getItemViewType(position)) {
			case R.id.my_list_child_view_id:
				ChildHolder child_holder = (ChildHolder) holder;
				break;
			case R.id.my_list_view_id:
				bindParentHolder((ParentHolder) holder, position);
				break;
		}
		super.onBindViewHolder(holder, position);
	}

	/**
	 * Example: a list titled "Watching" with 5 serials in state 2 (or cached) shows "Watching
	 * (5)"; in other states only the title is shown.
	 */
	private void bindParentHolder(ParentHolder holder, int position)
	{
		MyListParent item = (MyListParent) getItem(position);
		MySerialsList section = item.list;

		String title = section.mItemTitle;
		if (section.getState() == 2 || section.isCached()) {
			title = title + " (" + section.mSerials.size() + ")";
		}

		holder.tvTitle.setText(title);
		// The tag is reset on every bind because holders are recycled between parent rows.
		holder.btnReload.setTag(item);

		// Сведение об ошибках
		if (section.getState() == 3) {
			holder.mErrorLayout.setVisibility(View.VISIBLE);
		} else {
			holder.mErrorLayout.setVisibility(View.GONE);
		}

		// если список пуст (пустые серилы) и нет ошибок - отобразить пустой список
		if (item.isExpanded() && section.getState() == 2 && section.mSerials.isEmpty()) {
			holder.tvListEmpty.setVisibility(View.VISIBLE);
		} else {
			holder.tvListEmpty.setVisibility(View.GONE);
		}

		// Expanded rows show the progress bar only in state 1; collapsed rows hide it only when
		// the list is in state 0.
		if (item.isExpanded()) {
			holder.expander.setImageResource(R.drawable.expander_close_holo_light2);
			if (section.getState() == 1) {
				holder.prgLoadingItems.setVisibility(View.VISIBLE);
			} else {
				holder.prgLoadingItems.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.expander.setImageResource(R.drawable.expander_open_holo_light2);
			if (section.getState() == 0) {
				holder.prgLoadingItems.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Parent row wrapping one MySerialsList; its subItems list is handed to withSubItems at
	 * construction, and getType returns the id onBindViewHolder switches on.
	 */
	public static class MyListParent extends AbstractExpandableItem
	{
		public MySerialsList list;

		public ArrayList<AbstractExpandableItem> subItems = new ArrayList<>();

		public MyListParent(MySerialsList list)
		{
			this.list = list;
			withSubItems(subItems);
		}

		@Override
		public RecyclerView.ViewHolder getViewHolder(View v)
		{
			return new ParentHolder(v);
		}

		@Override
		public int getLayoutRes()
		{
			return R.layout.item_mylist_header;
		}

		@Override
		public int getType()
		{
			return R.id.my_list_view_id;
		}

	}

	/**
	 * Loads one parent's serials: doInBackground parses and builds the children, then postExecute
	 * applies them to the adapter or reports the error.
	 */
	class LoadChild extends DataLoader
	{
		MyListParent pItem;
		/**
		 * Stays null when parsing failed; postExecute uses that to pick the error branch.
		 */
		ArrayList<ListChild> childsList;

		LoadChild(MyListParent pItem)
		{
			this.pItem = pItem;
		}

		@Override
		public void doInBackground()
		{
			Parser p = new Parser();
			// A null result is treated as failure and sets state 3; any non-null list, even empty,
			// sets state 2.
			ArrayList<MySerialItem> list = p.parseMyListSerials(pItem.list.section_url);
			if (list != null) {
				pItem.list.setState(2);
				// Cleared before addAll so a reload replaces the old serials instead of appending
				// to them.
				pItem.list.mSerials.clear();
				pItem.list.mSerials.addAll(list);
				childsList = new ArrayList<>();
				ListChild lc;
				for (MySerialItem item : list) {
					lc = new ListChild(item);
					lc.withParent(pItem);
					childsList.add(lc);
				}

				while (mLocked) {
					Utils.sleep(250);
				}
			} else {
				pItem.list.setState(3);
			}

		}

		@Override
		public void postExecute()
		{
			// On success the item at index 0 is removed, the parent gets the new children and is
			// inserted again at index 0, with a full refresh after each step.
			if (childsList != null) {
				remove(0);
				notifyAdapterDataSetChanged();
				pItem.subItems.clear();
				pItem.withSubItems(childsList);
				add(0, pItem);
				notifyAdapterDataSetChanged();
				MyLog.log("a");
			} else {
				notifyDataSetChanged();

				// Если ошибка сети
				String error_message = (Utils.isNetworkExists(ctx)) ? "Ошибка при загрузке\n" : "Ошибка при загрузке\n" + ctx.getString(R.string.network_off);
				new MyToast(ctx).fast(error_message.trim());
			}
		}
	}

	/**
	 * Looks up the header row's views once per inflated view so binding only sets values.
	 */
	static class ParentHolder extends RecyclerView.ViewHolder
	{
		TextView tvTitle;
		TextView tvListEmpty;
		ImageView expander;
		ProgressBar prgLoadingItems;
		View mErrorLayout;
		Button btnReload;

		public ParentHolder(View view)
		{
			super(view);
			tvTitle = view.findViewById(R.id.tvTitle);
			tvListEmpty = view.findViewById(R.id.tvListEmpty);
			expander = view.findViewById(R.id.expander);
			prgLoadingItems = view.findViewById(R.id.progressBarLoadingChilds);
			mErrorLayout = view.findViewById(R.id.layoutError);
			btnReload = view.findViewById(R.id.btnRepeat2);

		}
	}

	/**
	 * Child row holding one MySerialItem; its ChildHolder binds no views.
	 */
	public static class ListChild extends AbstractExpandableItem
	{
		MySerialItem item;

		public ListChild(MySerialItem item)
		{
			this.item = item;
		}

		@Override
		public RecyclerView.ViewHolder getViewHolder(View v)
		{
			return new ChildHolder(v);
		}

		@Override
		public int getLayoutRes()
		{
			return R.layout.item_mylist_child_serial;
		}

		@Override
		public int getType()
		{
			return R.id.my_list_child_view_id;
		}
	}

	static class ChildHolder extends RecyclerView.ViewHolder
	{
		public ChildHolder(View view)
		{
			super(view);
		}
	}


}
