/*
 * Feeds an expandable list where each group is a season and each child is an episode, read
 * straight from the season list passed in. Group rows show the season title, an expand/collapse
 * arrow and a summary of released, total and watched episode counts. Child rows show the number,
 * titles, date and a watched marker, and unreleased episodes are greyed and given their remaining
 * air-day text. Both row kinds reuse recycled views through a holder kept in the view tag, so
 * findViewById runs only when a row is first inflated. The season list is held by reference, so
 * changes to it appear after the list is told to refresh.
 */
package com.brivitor.trmpclient.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.objects.Season;
import com.brivitor.trmpclient.objects.Serie;

import java.util.ArrayList;

public class EpisodesAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * The caller's season list, held by reference; group positions index into it and child
     * positions index into each season's mSeries.
     */
    private ArrayList<Season> mGroups;
    private LayoutInflater inflater;
    /**
     * Resolved once in the constructor and applied to the titles of unreleased episodes.
     */
    private final int gray_text_color;

    /**
     * View references of a season header row, stored as the row's tag so recycled rows skip the
     * lookups.
     */
    private static class Holder {
        TextView tvTitle;
        TextView tvEpisodesCount;
        ImageView expander;
    }

    /**
     * View references of an episode row, stored as the row's tag.
     */
    private static class HolderChild {
        TextView tvTitle;
        TextView tvOriginalTitle;
        TextView tvNum;
        TextView tvDate;
        ImageView ivWatchedIndicator;
        View divider;
    }

    public EpisodesAdapter(Context context, ArrayList<Season> groups) {
        super();
        mContext = context;
        mGroups = groups;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gray_text_color = context.getResources().getColor(android.R.color.darker_gray);
    }

    public void onDestroy() {

    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).mSeries.size();
    }

    @Override
    public Season getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Serie getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).mSeries.get(childPosition);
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

        // A null convertView means no recycled row is available, so the header is inflated and its
        // views are looked up once and kept in a Holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_episodes_header, null);
            holder = new Holder();
            holder.tvTitle = convertView
                    .findViewById(R.id.tvTitle);
            holder.expander = convertView
                    .findViewById(R.id.expander);
            holder.tvEpisodesCount = convertView.findViewById(R.id.textViewEpisodesCount);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Season group = getGroup(groupPosition);
        // The arrow icon follows the expanded flag on every bind, because a recycled header may
        // come from a group in the other state.
        if (isExpanded) {
            holder.expander
                    .setImageResource(R.drawable.expander_close_holo_light2);
        } else {
            holder.expander
                    .setImageResource(R.drawable.expander_open_holo_light2);
        }

        holder.tvTitle.setText(group.mTitle);

        String total;
        // "??" marks an unknown season length; the label then shows how many episodes are listed,
        // so a season with 8 children shows the unknown text followed by "(8)".
        if (!group.mTotalEpisodes.equals("??"))
            total = group.mTotalEpisodes;
        else
            total = "неизвестно (" + getChildrenCount(groupPosition) + ")";

        int released_cnt = group.getReleasedCount();
        String result;

        // Picks the count text. If the total equals the released count, as with "10" and 10, only
        // the total is shown. An unknown total shows the unknown label. Otherwise the text is
        // released over total, so 7 released of "10" gives "7/10". An empty total shows only the
        // released count.
        if (total.equals("" + released_cnt))
            result = "Эпизодов: " + total;
        else if (group.mTotalEpisodes.equals("??"))
            result = "Эпизодов: " + total;
        else if (!total.isEmpty())
            result = "Эпизодов: " +  released_cnt + "/" + total;
        else
            result = "Эпизодов: " +  released_cnt;

        // The watched count is appended in every case.
        result += ". Вы посмотрели: " + group.getWatchedCount();

        holder.tvEpisodesCount.setText(result);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        HolderChild holder;
        // On first use the episode row is inflated and its views are kept in a HolderChild; later
        // binds read them back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.item_serial_serie, null);
            holder = new HolderChild();
            holder.tvTitle = convertView
                    .findViewById(R.id.tvSerieTitle);
            holder.tvOriginalTitle = convertView
                    .findViewById(R.id.tvSerieOriginalTitle);
            holder.tvNum = convertView.findViewById(R.id.tvEpisodeNum);
            holder.tvDate = convertView
                    .findViewById(R.id.tvSerieDate);
            holder.ivWatchedIndicator = convertView.findViewById(R.id.ivWatchedIndicator);
            holder.divider = convertView.findViewById(R.id.divider_last_child);
            convertView.setTag(holder);
        } else {
            holder = (HolderChild) convertView.getTag();
        }

        Serie s = getChild(groupPosition, childPosition);
        holder.tvNum.setText(s.mNum);
        holder.tvTitle.setText(s.mTitle);
        holder.tvOriginalTitle.setText(s.mOriginalTitle);

        String releaseDate = s.mDate;
        // Released episodes get a visible watched marker, tinted with the not-watched colour
        // unless watched, plus the theme's selectable background and a black title. Both branches
        // set all of these, so a recycled row never keeps the other state's styling.
        if (s.isReleased()) {
            holder.ivWatchedIndicator.setVisibility(View.VISIBLE);
            if (s.isWatched())
                holder.ivWatchedIndicator.setColorFilter(null);
            else
                holder.ivWatchedIndicator.setColorFilter(ContextCompat.getColor(mContext, R.color.color_icon_not_watched));
            TypedValue outValue = new TypedValue();
            mContext.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            convertView.setBackgroundResource(outValue.resourceId);
            holder.tvTitle.setTextColor(Color.BLACK);
        } else {
            // Unreleased episodes hide the marker but keep its space, add the remaining-days text
            // under the date, and get the disabled background and the grey title.
            holder.ivWatchedIndicator.setVisibility(View.INVISIBLE);
            releaseDate += "\n" + s.getAirDaysRemain();
            convertView.setBackgroundResource(R.drawable.serials_single_child_selector_disabled);
            holder.tvTitle.setTextColor(gray_text_color);
        }

        holder.tvDate.setText(releaseDate);

        // Only the last episode of a season shows the bottom divider; its visibility is changed
        // only when it differs from the wanted state.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            if (holder.divider.getVisibility() != View.VISIBLE)
                holder.divider.setVisibility(View.VISIBLE);
        } else {
            if (holder.divider.getVisibility() != View.GONE)
                holder.divider.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
