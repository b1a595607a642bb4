/*
 * Shows serials with new episodes in a RecyclerView built on FastAdapter and its expandable
 * extension. Each ParentItem wraps a Serial and holds one ExpandableChild per episode as
 * sub-items. FastAdapter creates each holder from the item's layout and getViewHolder, and this
 * class then wires the click handlers and binds rows according to the item's type id. A serial
 * row's popup button, a long press on that row, and a tap on an episode row all go to one caller
 * callback, which reads its data from view tags keyed by R.id.rv_list_item or R.id.item_serie.
 * Posters come from an ImageCache that onDestroy releases.
 */
package com.brivitor.trmpclient.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.objects.Serie;
import com.brivitor.trmpclient.utils.ImageCache;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.expandable.ExpandableExtension;
import com.mikepenz.fastadapter.expandable.items.AbstractExpandableItem;

import java.util.ArrayList;

public class NewSeriesListAdapterRecycler extends FastItemAdapter {
    private Context mContext;
    private ExpandableExtension expandableExtension = new ExpandableExtension();

    /**
     * Full-refresh callback handed to the poster cache.
     */
    final Runnable mNotify = () -> notifyDataSetChanged();

    private View.OnClickListener onPopupClickCallback;

    public NewSeriesListAdapterRecycler(Context context,
                                        View.OnClickListener onPopupClickCallback) {
        // Adds expand and collapse support to this adapter; expand relies on it.
        addExtension(expandableExtension);

        mContext = context;
        mPostersCache = new ImageCache(context, mNotify);
        this.onPopupClickCallback = onPopupClickCallback;
    }

    /**
     * Expands the item at pos and refreshes the whole adapter, so header arrows rebind at their
     * expanded rotation.
     */
    public void expand(int pos) {
        expandableExtension.expand(pos, true);
        expandableExtension.notifyAdapterDataSetChanged();
    }

    /**
     * Episode row views, looked up once per holder.
     */
    public static class SerieViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvNum;
        TextView tvDate;
        TextView tvOriginalTitle;
        ImageView imageIconWatchStatus;
        View divider;

        public SerieViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tvSerieTitle);
            tvOriginalTitle = itemView.findViewById(R.id.tvSerieOriginalTitle);
            tvNum = itemView.findViewById(R.id.tvEpisodeNum);
            tvDate = itemView.findViewById(R.id.tvSerieDate);
            imageIconWatchStatus = itemView.findViewById(R.id.ivWatchedIndicator);
            divider = itemView.findViewById(R.id.divider_last_child);
        }
    }

    /**
     * Serial header row views, looked up once per holder.
     */
    public static class SerialViewHolder extends RecyclerView.ViewHolder {
        TextView tvDelayOffset;
        TextView tvTitle;
        TextView tvOriginalTitle;
        TextView tvCount;
        ImageView ivPoster;
        ImageView expander;
        ImageView popup_button;

        public SerialViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tvSerialTitle);
            tvTitle = itemView.findViewById(R.id.tvSerialTitle);
            tvOriginalTitle = itemView.findViewById(R.id.tvSerialOriginalTitle);
            tvCount = itemView.findViewById(R.id.tvSerialSeriesCount);
            ivPoster = itemView.findViewById(R.id.imageViewPoster);
            tvDelayOffset = itemView.findViewById(R.id.tvDelayOffset);
            expander = itemView.findViewById(R.id.expander);
            popup_button = itemView.findViewById(R.id.button_popup);
        }
    }

    private ImageCache mPostersCache;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // FastAdapter builds the holder from the item type's getViewHolder. Header types therefore
        // get a SerialViewHolder and episode types a SerieViewHolder, which the casts below rely
        // on.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);

        // Listeners are attached once per holder. A long press on a header passes the whole row to
        // the popup callback and returns true to consume the press.
        if (viewType == R.id.RelativeLayoutSerial) {
            ((SerialViewHolder) viewHolder).popup_button.setOnClickListener(onPopupClickCallback);
            ((SerialViewHolder) viewHolder).itemView.setOnLongClickListener(v -> {
                onPopupClickCallback.onClick(((SerialViewHolder) viewHolder).itemView);
                return true;
            });
        } else if (viewType == R.id.RelativeLayoutSerie) {
            ((SerieViewHolder) viewHolder).itemView.setOnClickListener(onPopupClickCallback);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binds this class's fields according to the row type, then lets FastAdapter do its own
        // binding.
        if (getItemViewType(position) == R.id.RelativeLayoutSerial) {
            bindParentItem((SerialViewHolder) holder, position);
        } else if (getItemViewType(position) == R.id.RelativeLayoutSerie) {
            bindChild((SerieViewHolder) holder, position);
        }

        super.onBindViewHolder(holder, position);
    }

    private void bindParentItem(SerialViewHolder holder, int position) {
        ParentItem pi = (ParentItem) getItem(position);
        Serial s = pi.serial;

        holder.tvTitle.setText(s.mTitle);

        // Uses 90 degrees for expanded and 0 for collapsed, the same end angles as the click
        // animation, so a rebind after the animation leaves the arrow where it stopped.
        if (pi.isExpanded()) {
            holder.expander.setRotation(90f);
        } else {
            holder.expander.setRotation(0f);
        }
        holder.tvTitle.setText(s.mTitle);
        holder.tvOriginalTitle.setText(s.mOriginalTitle);
        holder.tvCount.setText("Непросмотренных серий: " + s.getUnwatchedCount());
        holder.tvDelayOffset.setText(s.mDelayOffset);

        // The Serial is stored under R.id.rv_list_item on both the button and the row, because the
        // callback can receive either view.
        holder.popup_button.setTag(R.id.rv_list_item, s);
        holder.itemView.setTag(R.id.rv_list_item, s);

        // When images are allowed, a poster not yet in the cache shows the placeholder; when they
        // are not, the poster view is removed from the layout.
        if (mPostersCache.isCanShowImages()) {
            Drawable drawable = mPostersCache.getDrawable(s.getPosterUrl());
            if (drawable == null) {
                holder.ivPoster.setImageResource(R.drawable.poster);
            } else {
                holder.ivPoster.setImageDrawable(drawable);
            }
        } else {
            holder.ivPoster.setVisibility(View.GONE);
        }
    }

    private void bindChild(SerieViewHolder holder, int position) {
        ExpandableChild ec = (ExpandableChild) getItem(position);
        Serie s = ec.serie;

        holder.tvNum.setText(s.mNum + " ");
        holder.tvTitle.setText(s.mTitle);
        holder.tvOriginalTitle.setText(s.mOriginalTitle);
        holder.tvDate.setText(s.mDate);

        // A watched episode's icon is untinted; an unwatched one gets the not-watched colour.
        if (s.isWatched())
            holder.imageIconWatchStatus.setColorFilter(null);
        else
            holder.imageIconWatchStatus.setColorFilter(ContextCompat.getColor(mContext, R.color.color_icon_not_watched));

        // The row tag holds the ExpandableChild, which gives the click callback the episode and,
        // through getParent, its serial.
        holder.itemView.setTag(R.id.item_serie, ec);

        ParentItem parentItem = (ParentItem) ec.getParent();
        // The divider is shown only when this child is the same object as the last sub-item of its
        // parent.
        if (parentItem.getSubItems().get(parentItem.getSubItems().size() - 1) == ec) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
    }

    /**
     * Expandable header item for one serial. Its sub-items are built once from getAllSeries in the
     * constructor, so later changes to the serial's episodes need a new item.
     */
    public static class ParentItem extends AbstractExpandableItem {
        public Serial serial;

        public ParentItem(Serial s) {
            this.serial = s;

            // Добавить в подэлементы все серии
            ArrayList<ExpandableChild> items = new ArrayList<>(s.getAllSeries().size());
            for (Serie ss : s.getAllSeries()) {
                items.add(new ExpandableChild(ss));
            }

            withSubItems(items);

            // On click the arrow is animated over 400 ms to 90 or 0 degrees, depending on
            // isExpanded at click time. After 450 ms, just after the animation ends, the whole
            // adapter is refreshed so rows rebind. Returning false leaves the click unconsumed.
            withOnItemClickListener((v, adapter, item, position) -> {
                ImageView expander = v.findViewById(R.id.expander);

                if (isExpanded()) {
                    ViewCompat.animate(expander)
                            .rotation(90f)
                            .setDuration(400L).start();
                } else {
                    ViewCompat.animate(expander)
                            .rotation(0f)
                            .setDuration(400L).start();
                }

                v.postDelayed(() -> adapter.getFastAdapter().notifyAdapterDataSetChanged()
                        , 450);

                return false;
            });
        }

        @Override
        public RecyclerView.ViewHolder getViewHolder(View v) {
            return new SerialViewHolder(v);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.item_new_series_group_header;
        }

        /**
         * The view id doubles as the RecyclerView view type and is compared in onCreateViewHolder
         * and onBindViewHolder.
         */
        @Override
        public int getType() {
            return R.id.RelativeLayoutSerial;
        }
    }

    /**
     * Leaf item wrapping one episode; no sub-items are set on it.
     */
    public static class ExpandableChild extends AbstractExpandableItem {
        public Serie serie;

        public ExpandableChild(Serie s) {
            this.serie = s;
        }

        @Override
        public RecyclerView.ViewHolder getViewHolder(View v) {
            return new SerieViewHolder(v);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.item_new_serial_serie_child;
        }

        @Override
        public int getType() {
            return R.id.RelativeLayoutSerie;
        }
    }

    /**
     * Releases the poster cache when the screen is destroyed.
     */
    public void onDestroy() {
        mPostersCache.destroy();
    }
}
