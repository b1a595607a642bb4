/*
 * Binds Schedule entries into RecyclerView rows that follow the header rows counted by
 * BaseRecyclerAdapter, so the list index is the adapter position minus getHeadersCount. Posters
 * come from an ImageCache that is handed mNotify. When the cache calls it, onDataChanged refreshes
 * the whole list unless setIgnoreUpdateImages(true) has been set, and the same flag is passed to
 * getDrawable. onDestroy releases the cache. One shared click listener serves every row and can
 * read the row's position from its R.id.rv_list_item tag.
 */
package com.brivitor.trmpclient.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.objects.Schedule;
import com.brivitor.trmpclient.utils.ImageCache;

import java.util.ArrayList;

public class ShedulesRecycAdapter extends BaseRecyclerAdapter {

    /**
     * Filled by the caller; getListItemsCount reports its size, and every position is offset by
     * the headers.
     */
    public ArrayList<Schedule> mList = new ArrayList<>();
    public Schedule getItem(int pos) {
        // For example, with one header, adapter position 3 maps to mList index 2.
        return mList.get(pos - getHeadersCount());
    }

    private ImageCache mPostersCache;
    private Context mCtx;
    private View.OnClickListener onItemClickListener;
    /**
     * When true, cache callbacks don't refresh the list, and getDrawable receives the flag as
     * well.
     */
    private boolean mIgnoreImages = false;

    public ShedulesRecycAdapter(Context context, View.OnClickListener onClickListener) {
        mCtx = context;
        // Field initializers run before this body, so mNotify is already non-null when it is
        // handed to the cache.
        mPostersCache = new ImageCache(context, mNotify);
        onItemClickListener = onClickListener;
    }

    /**
     * Parent holder, that currently bind to the cell View.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvOriginalTitle;
        TextView tvEpisodeNum;
        ImageView ivPoster;
        ImageView ivMySerialStatus;
        TextView tvEpisodeOriginalTitle;
        TextView tvEpisodeTitle;
        TextView tvDelayOffset;
        TextView tvAirDate;
        TextView tvAirDateRemains;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvOriginalTitle = itemView.findViewById(R.id.tvOriginalTitle);
            tvEpisodeNum = itemView.findViewById(R.id.tvEpisodeNum);
            ivPoster = itemView.findViewById(R.id.imageViewPoster);
            ivMySerialStatus = itemView.findViewById(R.id.ivMySerialStatus);
            tvEpisodeOriginalTitle = itemView.findViewById(R.id.tvSerieOriginalTitle);
            tvEpisodeTitle = itemView.findViewById(R.id.tvSerieTitle);
            tvDelayOffset = itemView.findViewById(R.id.tvDelayOffset);
            tvAirDate = itemView.findViewById(R.id.tvAirDate);
            tvAirDateRemains = itemView.findViewById(R.id.tvAirDateRemains);

            // One listener is shared by every row; it identifies the row through the tag set in
            // bind.
            itemView.setOnClickListener(onItemClickListener);
        }

        public void bind(int pos) {

            Schedule current = getItem(pos);

            tvTitle.setText(current.mSerialTitle);
            tvOriginalTitle.setText(current.mOriginalTitle);
            tvEpisodeTitle.setText(current.mEpisodeTitle);
            tvEpisodeOriginalTitle.setText(current.mEpisodeOriginalTitle);
            tvEpisodeNum.setText(current.mEpisodeNum);
            tvAirDate.setText(current.mAirDate);
            tvAirDateRemains.setText(current.mAirDateRemains);
            tvDelayOffset.setText(current.mDelayOffset);

            // Stores the adapter position, not the mList index, so a listener must subtract the
            // header count, as getItem does.
            itemView.setTag(R.id.rv_list_item, pos);

            // Empty episode titles collapse their views; these strings must be non-null or isEmpty
            // throws.
            tvEpisodeTitle.setVisibility(current.mEpisodeTitle.isEmpty() ? View.GONE
                    : View.VISIBLE);

            tvEpisodeOriginalTitle.setVisibility(
                    current.mEpisodeOriginalTitle.isEmpty() ? View.GONE
                            : View.VISIBLE);

            // The original title is also hidden when it is "-".
            tvOriginalTitle
                    .setVisibility(
                            current.mOriginalTitle.isEmpty()
                                    || current.mOriginalTitle.equals(
                                    "-") ? View.GONE : View.VISIBLE);

            // The status icon appears only for released episodes: untinted when watched, tinted
            // with color_icon_not_watched otherwise. For unreleased episodes it is INVISIBLE, so
            // its space is kept.
            if (current.isReleased()) {
                if (current.mEpisodeWatched)
                    ivMySerialStatus.setColorFilter(null);
                else
                    ivMySerialStatus.setColorFilter(ContextCompat.getColor(mCtx,
                            R.color.color_icon_not_watched));

                ivMySerialStatus.setVisibility(View.VISIBLE);
            } else
                ivMySerialStatus.setVisibility(View.INVISIBLE);

            // A null drawable shows the default poster until a later rebind gets one from the
            // cache.
            if (mPostersCache.isCanShowImages()) {

                Drawable drawable = mPostersCache
						.getDrawable(current.getPosterUrl(),
								mIgnoreImages);
                if (drawable == null) {
                    ivPoster.setImageResource(R.drawable.poster);
                } else {
                    ivPoster.setImageDrawable(drawable);
                }
            } else
                ivPoster.setVisibility(View.GONE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_schedule, viewGroup, false
                );
		return new ItemViewHolder(view);
    }

    @Override
    public void onViewHolderBind(RecyclerView.ViewHolder viewHolder, int position) {
        ((ItemViewHolder) viewHolder).bind(position);
    }

    @Override
    public int getListItemsCount() {
        return mList.size();
    }

	/**
	 * A single Runnable instance that is passed to ImageCache as its change callback.
	 */
	final Runnable mNotify = this::onDataChanged;

	public void onDataChanged() {
		if (!mIgnoreImages) {
            notifyDataSetChanged();
		}
	}

    public void onDestroy() {
        // Releases the poster cache; call this when the owning screen is torn down.
        mPostersCache.destroy();
    }

	/**
	 * Для отключения принудительного обновления
	 */
	public void setIgnoreUpdateImages(boolean value) {
		mIgnoreImages = value;
	}

    @Override
    public long getItemId(int pos) {
        // Ids equal adapter positions.
        return pos;
    }
}
