/*
 * Lists catalog Serial entries on top of BaseRecyclerAdapter, one row per entry in mList after any
 * headers. Each row shows title, original title, status, genre, dates, episode count, a marker for
 * the user's own serials and a poster from ImageCache. ImageCache is given mNotify and calls it,
 * which refreshes the list unless image updates are being ignored. Click, popup and long-click
 * listeners come from the owner and are attached once per holder. The row's adapter position is
 * stored in view tags so those listeners can find the entry.
 */
package com.brivitor.trmpclient.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.utils.Flavors;
import com.brivitor.trmpclient.utils.ImageCache;

import java.util.ArrayList;

public class CatalogRecycAdapter extends BaseRecyclerAdapter
{
	/**
	 * Entries in display order; index = adapter position minus the header count.
	 */
	public ArrayList<Serial> mList = new ArrayList<>();
	/**
	 * While true, dataChanged refreshes nothing and getDrawable is called with the flag set.
	 */
	public boolean mIgnoreImages = false;
	/**
	 * Handed to ImageCache so image loading can trigger a refresh through dataChanged.
	 */
	final Runnable mNotify = this::dataChanged;
	LayoutInflater inflater;
	ImageCache mPostersCache;
	/**
	 * Read once per adapter from Flavors; decides how rows look when the cache cannot show images.
	 */
	private final boolean images_active = Flavors.isImagesAllow();
	private View.OnClickListener onPopupClickListener;
	private View.OnClickListener onItemClickListener;
	private View.OnLongClickListener onLongClickListener;

	public CatalogRecycAdapter(Context context, View.OnClickListener onItemClickListener, View.OnClickListener onPopupClickListener, View.OnLongClickListener onLongClickListener)
	{
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mPostersCache = new ImageCache(context, mNotify);

		this.onPopupClickListener = onPopupClickListener;
		this.onItemClickListener = onItemClickListener;
		this.onLongClickListener = onLongClickListener;

	}

	/**
	 * Example: with 1 header, adapter position 3 maps to mList index 2.
	 */
	private int getItemPosition(int position)
	{
		return position - getHeadersCount();
	}

	public Serial getItem(int position)
	{
		return mList.get(getItemPosition(position));
	}

	public void dataChanged()
	{
		if (!mIgnoreImages)
			notifyDataSetChanged();
	}

	/**
	 * Destroys the poster cache when one was created.
	 */
	public void onDestroy()
	{
		if (mPostersCache != null)
			mPostersCache.destroy();

	}

	public void setIgnoreUpdateImages(boolean value)
	{
		mIgnoreImages = value;
	}

	@Override
	public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType)
	{
		View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog_serial, parent, false);
		return new Holder(listItem);
	}

	@Override
	public void onViewHolderBind(RecyclerView.ViewHolder holder, int position)
	{
		((Holder) holder).bind(position);
	}

	@Override
	public int getListItemsCount()
	{
		return mList.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	class Holder extends RecyclerView.ViewHolder
	{
		TextView tvTitle;
		TextView tvOriginalTitle;
		TextView tvSeasonsCount;
		ImageView ivPoster;
		TextView tvDate;
		TextView tvGenre;
		TextView tvStatus;
		ImageView ivIconMySerial;
		ImageView popup_button;


		public Holder(View view)
		{
			super(view);
			tvTitle = view.findViewById(R.id.tvSerialTitle);
			tvOriginalTitle = view.findViewById(R.id.tvSerialOriginalTitle);
			tvSeasonsCount = view.findViewById(R.id.tvSeasonsCount);
			ivPoster = view.findViewById(R.id.imageViewPoster);
			tvDate = view.findViewById(R.id.tvDate);
			tvGenre = view.findViewById(R.id.tvSerialGenre);
			tvStatus = view.findViewById(R.id.tvStatus);

			ivIconMySerial = view.findViewById(R.id.ivMySerial);

			popup_button = view.findViewById(R.id.button_popup);
			// Listeners are attached once here because they do not depend on the row; bind updates
			// the tags they read.
			popup_button.setOnClickListener(onPopupClickListener);

			// Bind event listener for entire view
			view.setOnClickListener(onItemClickListener);

			// Bind long click listener for entire view
			view.setLongClickable(true);
			view.setOnLongClickListener(onLongClickListener);
		}

		public void bind(final int position)
		{
			final Serial item = getItem(position);
			// The header-inclusive adapter position, so listeners must convert it with getItem
			// rather than indexing mList directly.
			itemView.setTag(R.id.rv_list_item, position);
			// Bind data
			tvTitle.setText(item.mTitle);
			tvOriginalTitle.setText(item.mOriginalTitle);

			// An empty status hides the line instead of showing the label with no value.
			if (item.getStatus().isEmpty()) {
				tvStatus.setVisibility(View.GONE);
			} else {
				tvStatus.setText("Статус: " + item.getStatus());
				tvStatus.setVisibility(View.VISIBLE);
			}

			tvGenre.setText(item.getGenre());
			tvDate.setText(item.getReleaseDates());

			// The count is a String, so only the exact text "0" hides the line.
			if (item.getSeasonsCount().equals("0")) {
				tvSeasonsCount.setVisibility(View.GONE);
			} else {
				tvSeasonsCount.setText("Кол-во серий: " + item.getSeasonsCount());
				tvSeasonsCount.setVisibility(View.VISIBLE);
			}

			popup_button.setTag(position);

			if (item.isMySerial()) {
				ivIconMySerial.setVisibility(View.VISIBLE);
			} else {
				ivIconMySerial.setVisibility(View.INVISIBLE);
			}

			// With images allowed by the cache, a null drawable falls back to the default poster.
			// Otherwise the poster view is hidden when images_active is true, or shows the
			// not-found poster when it is false.
			if (mPostersCache.isCanShowImages()) {
				Drawable drawable = mPostersCache.getDrawable(item.getPosterUrl(), mIgnoreImages);

				if (drawable == null) {
					ivPoster.setImageResource(R.drawable.poster);
				} else {
					ivPoster.setImageDrawable(drawable);
				}
			} else {
				if (images_active) {
					ivPoster.setVisibility(View.GONE);
				} else {
					ivPoster.setImageResource(R.drawable.poster_404);
				}

			}
		}

	}
}
