/*
 * Base RecyclerView adapter that lays out header views first, then the subclass's items, then
 * footer views. With H headers, N items and F footers, positions 0..H-1 are headers, H..H+N-1
 * items and H+N..H+N+F-1 footers. Headers and footers share one holder type, a vertical
 * LinearLayout that each bind empties and refills with the right view. Subclasses supply item
 * holders, binding and the item count, and may override getItemType.
 */
package com.brivitor.trmpclient.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{


	/**
	 * Types 0 and 2 always create a HeaderHolder, so a subclass's getItemType must return some
	 * other value for its rows.
	 */
	static final int ITEM_VIEW_TYPE_HEADER = 0;
	public static final int ITEM_VIEW_TYPE_ITEM = 1;
	public static final int ITEM_VIEW_TYPE_FOOTER = 2;

	private final List<View> headers = new ArrayList<>();
	private final List<View> footers = new ArrayList<>();


	/**
	 * Adding a header or footer shifts every item position, so the whole list is refreshed.
	 */
	public void addHeader(View view)
	{
		headers.add(view);
		notifyDataSetChanged();
	}

	public void addFooter(View view)
	{
		footers.add(view);
		notifyDataSetChanged();
	}

	public boolean isHeader(int position)
	{
		return position < headers.size();
	}

	/**
	 * Example: with 1 header and 3 items, positions 4 and above are footers.
	 */
	public boolean isFooter(int position)
	{
		return position >= (getHeadersCount() + getListItemsCount());
	}

	@Override
	public int getItemViewType(int position)
	{
		if (isHeader(position))
			return ITEM_VIEW_TYPE_HEADER;
		if (isFooter(position))
			return ITEM_VIEW_TYPE_FOOTER;
		return getItemType();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == ITEM_VIEW_TYPE_HEADER || viewType == ITEM_VIEW_TYPE_FOOTER) {
			LinearLayout linearLayout = new LinearLayout(parent.getContext());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			return new HeaderHolder(linearLayout);
		} else {
			return onViewHolderCreate(parent, viewType);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if (isHeader(position)) {
			HeaderHolder headerHolder = (HeaderHolder) holder;
			// A View can have only one parent; both the holder's old child and the view's previous
			// parent are cleared first, otherwise addView would throw.
			headerHolder.parentView.removeAllViews();
			View header = headers.get(position);
			if (header.getParent() != null) {
				((ViewGroup) header.getParent()).removeAllViews();
			}
			headerHolder.parentView.addView(header);
		} else if (isFooter(position)) {
			HeaderHolder headerHolder = (HeaderHolder) holder;
			headerHolder.parentView.removeAllViews();
			// Example: with 1 header and 3 items, position 5 maps to footers index 1.
			View footer = footers.get(position - (getHeadersCount() + getListItemsCount()));
			if (footer.getParent() != null) {
				((ViewGroup) footer.getParent()).removeAllViews();
			}
			headerHolder.parentView.addView(footer);
		} else {
			// The position passed on still counts headers; subclasses must subtract
			// getHeadersCount to index their own data.
			onViewHolderBind(holder, position);
		}
	}

	public abstract RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType);

	public abstract void onViewHolderBind(RecyclerView.ViewHolder holder, int position);

	public abstract int getListItemsCount();

	public int getHeadersCount()
	{
		return headers.size();
	}

	public int getFootersCount()
	{
		return footers.size();
	}

	@Override
	public int getItemCount()
	{
		return getHeadersCount() + getFootersCount() + getListItemsCount();
	}

	public int getItemType()
	{
		return ITEM_VIEW_TYPE_ITEM;
	}

	private static class HeaderHolder extends RecyclerView.ViewHolder
	{

		private ViewGroup parentView;

		private HeaderHolder(ViewGroup itemView)
		{
			super(itemView);
			parentView = itemView;
		}
	}
}
