/*
 * Feeds an expandable list of the user's serial lists, where each group is a list section and its
 * children are the serials in it, loaded from the network on first expansion. A group moves
 * through states 0 to 3, which loadChilds sets. Expanding an unloaded group while signed in starts
 * a worker thread that parses the section URL. On success the UI thread replaces the group's
 * serials and refreshes the list; on failure the group is marked failed and a toast is shown.
 * Headers show the title with a count, a spinner, an error panel with a retry button and an
 * empty-list label according to that state, and lock and unlock hold successful results back on
 * the worker thread until released.
 */
package com.brivitor.trmpclient.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.objects.MySerialItem;
import com.brivitor.trmpclient.objects.MySerialsList;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Utils;

import java.util.ArrayList;

public class MySerialsListAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	/**
	 * The caller's list of sections, held by reference; loadChilds clears and refills each
	 * section's mSerials.
	 */
	private ArrayList<MySerialsList> mGroups;
	LayoutInflater inflater;

	private MyToast mToast;

	/**
	 * Written by lock and unlock and polled by worker threads, so it is volatile and the polling
	 * loop sees the change.
	 */
	private volatile boolean mLocked = false;

    /**
     * Runnable form of dataChanged for code that posts refreshes.
     */
    final Runnable mNotify = new Runnable() {
        public void run() {
            dataChanged();
        }
    };

    /**
     * Shared by all header retry buttons. The button's tag holds the section its row was last
     * bound to, so retry reloads that section and redraws the header in the loading state.
     */
    View.OnClickListener onClick = v -> {
        if (v.getId() == R.id.btnRepeat2) {
            loadChilds((MySerialsList)v.getTag());
            notifyDataSetChanged();
        }
    };

    /**
     * Supplied by the caller and attached to every child's popup button; the button's tag carries
     * the row's MySerialItem.
     */
    private View.OnClickListener onClickListener;

    private static class Holder {
		TextView tvTitle;
        TextView tvListEmpty;
		ImageView expander;
        ProgressBar prgLoadingItems;
        View mErrorLayout;
        Button btnReload;
	}

    private static class HolderChild {
		TextView tvTitle;
        TextView tvNum;
        TextView tvRate;
        ImageView popupButton;
		TextView tvNote;
        TextView tvDate;
        TextView tvStatus;
		ImageView ratingStar;
	}

	public MySerialsListAdapter(Context context,
                                ArrayList<MySerialsList> groups, View.OnClickListener onClickListener) {
		super();
		mContext = context;
		mGroups = groups;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mToast = new MyToast(context);
        this.onClickListener = onClickListener;
	}

	public void onDestroy() {

	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).mSerials.size();
    }

	@Override
	public MySerialsList getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

    @Override
    public MySerialItem getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).mSerials.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
        Holder holder;
		// The retry listener is attached only when the header is inflated; because it reads the
		// button tag, later binds only need to refresh that tag.
		if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_mylist_header, null);
			holder = new Holder();
            holder.tvTitle = (TextView) convertView
                    .findViewById(R.id.tvTitle);
            holder.tvListEmpty = convertView.findViewById(R.id.tvListEmpty);
            holder.expander = (ImageView) convertView
                    .findViewById(R.id.expander);
            holder.prgLoadingItems = convertView.findViewById(R.id.progressBarLoadingChilds);
            holder.mErrorLayout = convertView.findViewById(R.id.layoutError);
            holder.btnReload = convertView.findViewById(R.id.btnRepeat2);
            holder.btnReload.setOnClickListener(onClick);
            convertView.setTag(holder);
		} else {
            holder = (Holder) convertView.getTag();
        }

        MySerialsList group = getGroup(groupPosition);

        // States: 0 - not loaded, 1 - loading, 2 - loaded, 3 - error
        String title = group.mItemTitle;
        // The count suffix appears only once items are loaded or come from cache, so a section
        // holding 12 serials shows its title followed by " (12)".
        if (group.getState() == 2 ||
                group.isCached())
            title += " (" + group.mSerials.size() + ")";

        holder.tvTitle.setText(title);
        // The tag is refreshed on each bind because recycled headers move between sections.
        holder.btnReload.setTag(group);

        if (group.getState() == 3) {
            holder.mErrorLayout.setVisibility(View.VISIBLE);
        } else {
            holder.mErrorLayout.setVisibility(View.GONE);
        }

        // The empty label needs all three conditions: expanded, loaded and no serials; a loading
        // or failed group never shows it.
        if (isExpanded && group.getState() == 2 && group.mSerials.isEmpty()) {
            holder.tvListEmpty.setVisibility(View.VISIBLE);
        } else {
            holder.tvListEmpty.setVisibility(View.GONE);
        }

        if (isExpanded) {
            holder.expander.setImageResource(R.drawable.expander_close_holo_light2);
            // Expanding a group that is not yet loaded starts the load only while MainActivity
            // reports a signed-in user; otherwise the group stays in state 0 and is checked again
            // on a later bind.
            if (group.getState() == 0 &&
					MainActivity.isAutorized()) {
				loadChilds(group);
			}
			// While expanded, the spinner follows the loading state; INVISIBLE keeps its layout
			// space.
			if (group.getState() == 1) {
				holder.prgLoadingItems.setVisibility(View.VISIBLE);
			} else {
				holder.prgLoadingItems.setVisibility(View.INVISIBLE);
			}
		} else {
            holder.expander.setImageResource(R.drawable.expander_open_holo_light2);

            // When collapsed, the spinner is hidden only for unloaded groups; in other states it
            // keeps whatever visibility the reused view already had.
            if (group.getState() == 0) {
                holder.prgLoadingItems.setVisibility(View.INVISIBLE);
            }
        }

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
        HolderChild holder;
		// The child row is inflated and the caller's popup listener is attached once per view.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.item_mylist_child_serial, null);
			holder = new HolderChild();
            holder.tvTitle = (TextView) convertView
                    .findViewById(R.id.tvSerialTitle);
            holder.tvNum = convertView.findViewById(R.id.tvNumber);
            holder.tvRate = (TextView) convertView
                    .findViewById(R.id.tvRating);
            holder.popupButton = convertView.findViewById(R.id.button_popup);
			holder.tvDate = convertView.findViewById(R.id.tvDate);
            holder.tvNote = convertView.findViewById(R.id.tvNote);
            holder.tvStatus = convertView.findViewById(R.id.tvStatus);
            holder.ratingStar = convertView.findViewById(R.id.imageViewRatingStar);
            holder.popupButton.setOnClickListener(onClickListener);
			convertView.setTag(holder);
		} else {
            holder = (HolderChild) convertView.getTag();
        }

        MySerialItem s = getChild(groupPosition, childPosition);
        // The tag is set on every bind so the popup listener acts on the serial now shown, not on
        // the one the recycled row held before.
        holder.popupButton.setTag(s);
        // Numbering is 1-based from the child position, so position 0 shows "1. ".
        holder.tvNum.setText((childPosition + 1) + ". ");
        holder.tvTitle.setText(s.mTitle);
        holder.tvDate.setText(s.mYear);
        holder.tvNote.setText(s.getNotePreview());
        holder.tvStatus.setText(s.mStatus);

        // An empty user rating hides both the star and the number; any other value shows the text
        // from getUserRate.
        if (s.mUserRate.isEmpty()) {
            holder.ratingStar.setVisibility(View.GONE);
            holder.tvRate.setVisibility(View.GONE);
        } else {
            holder.tvRate.setText(s.getUserRate());
            holder.ratingStar.setVisibility(View.VISIBLE);
            holder.tvRate.setVisibility(View.VISIBLE);
        }

		// An empty note preview takes the note view out of the layout.
		if (s.getNotePreview().length() == 0)
			holder.tvNote.setVisibility(View.GONE);
		else
			holder.tvNote.setVisibility(View.VISIBLE);

		if (childPosition == getChildrenCount(groupPosition) - 1) {

		} else {

		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * State 1 is set at once, so the header shows the spinner and further expanded binds do not
	 * start a second load. A new thread then parses the section's URL, and a null result counts as
	 * failure.
	 */
	private void loadChilds(final MySerialsList item) {
        item.setState(1);

        Runnable r = () -> {
            Parser p = new Parser();
            ArrayList<MySerialItem> list = p.parseMyListSerials(item.section_url);

            if (list != null) {
                // While locked, the worker checks every 250 ms before publishing, so the shown
                // list is not replaced during that time.
                while (mLocked)
                    Utils.sleep(250);

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The state, the items and the refresh all change together on the UI
                        // thread, so the adapter never binds the loaded state with the old items.
                        item.setState(2);
                        item.mSerials.clear();
                        item.mSerials.addAll(list);
                        notifyDataSetChanged();
                    }
                });

                // Caching runs on the worker thread right after the UI update is posted, so it may
                // run before or during that update.
                DBHelper db = DBHelper.getInstance();
                db.cacheMyList(list, item.section_url);
            } else {
                // On failure the state is set from the worker thread, while the refresh and the
                // toast are posted to the UI thread.
                item.setState(3);
                ((Activity) mContext).runOnUiThread(() -> {
                    notifyDataSetChanged();
                    String result = "";

                    // The error text gains the network-off message only when no network is
                    // detected; trim drops the trailing newline from the plain message.
                    if (!Utils.isNetworkExists(mContext))
                        result += "Ошибка при загрузке\n" + mContext.getString(R.string.network_off);
                    else
                        result += "Ошибка при загрузке\n";

                    mToast.showOnUiThread(result.trim(), false);
                });
            }
        };

        Thread thread = new Thread(r);
        thread.start();
	}

	public void dataChanged() {
		notifyDataSetChanged();
	}

    /**
     * Lets waiting workers publish on their next check, at most about 250 ms later.
     */
    public void unlock() {
        mLocked = false;
    }

    /**
     * While locked, finished loads wait on their worker threads instead of updating the list.
     */
    public void lock() {
        mLocked = true;
    }
}
