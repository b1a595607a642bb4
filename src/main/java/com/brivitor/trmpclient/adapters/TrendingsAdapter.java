/*
 * Shows a ranked list of trending series in a RecyclerView, one row per entry in mList, under any
 * header rows the base adapter counts. onViewHolderBind maps an adapter position to a list entry
 * by subtracting getHeadersCount, then fills the title, rank, viewer count and status text. The
 * poster comes from an ImageCache that calls notifyDataSetChanged as its notify callback. The
 * first three entries get a colored ring around the rank number. Clicks go to the listeners passed
 * in the constructor, and each row carries its position as a tag.
 */
package com.brivitor.trmpclient.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.objects.TrendingItemSerial;
import com.brivitor.trmpclient.utils.ImageCache;
import com.brivitor.trmpclient.utils.Parser;

import java.util.ArrayList;

public class TrendingsAdapter extends BaseRecyclerAdapter
{
    /**
     * Filled and changed directly by the owner of the adapter; getListItemsCount reports its size,
     * so it must hold only real items and no header rows.
     */
    public ArrayList<TrendingItemSerial> mList = new ArrayList<>(50);

    private final ImageCache imageCache;
    private Context mCtx;
    /* Colors */
    private final int color1st = Color.parseColor("#a90537");
    /**
     * Ring colors for ranks two and three; color1st is used for rank one.
     */
    private final int color2nd = Color.parseColor("#602973");
    private final int color3rd = Color.parseColor("#008d43");

    /**
     * Passed through to ImageCache.getDrawable on every bind, so while it is true the cache is
     * told to ignore images for the rows being bound.
     */
    private boolean isIgnoreImages = false;
    /* Click handlers */
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    public void setIgnoreUpdateImages(boolean ignore){
        isIgnoreImages = ignore;
    }

    public TrendingsAdapter(Context context, View.OnClickListener OnItemClickListener, View.OnLongClickListener OnItemLongClickListener)
    {
        mCtx = context;
        onClickListener = OnItemClickListener;
        onLongClickListener = OnItemLongClickListener;

        imageCache = new ImageCache(mCtx);
        imageCache.setThumbsEnable(true);
        // The cache gets the whole-list refresh as its notify callback, so every visible row is
        // bound again and asks the cache for its poster once more.
        imageCache.setNotifyRunnable(this::notifyDataSetChanged);
    }

    /**
     * Listeners are attached once when the holder is created, not on each bind, so a recycled row
     * keeps the same handlers and only its tags change.
     */
    class HolderTopItem extends RecyclerView.ViewHolder
    {
        final TextView tvTitle, tvOriginalTitle, tvTrendingNumber, tvViewersCount, tvUserListStatus;
        final ImageView ivIconMySerial, button_popup, ivPoster;

        public HolderTopItem(View itemView)
        {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tvSerialTitle);
            tvOriginalTitle = itemView.findViewById(R.id.tvSerialOriginalTitle);
            tvTrendingNumber = itemView.findViewById(R.id.tvTrendingNumber);
            tvViewersCount = itemView.findViewById(R.id.tvViewersCount);
            ivIconMySerial = itemView.findViewById(R.id.ivMySerial);
            button_popup = itemView.findViewById(R.id.button_popup);
            tvUserListStatus = itemView.findViewById(R.id.tvUserListStatus);
            ivPoster = itemView.findViewById(R.id.ivPoster);

            button_popup.setOnClickListener(onClickListener);
            itemView.setOnClickListener(onClickListener);
            itemView.setOnLongClickListener(onLongClickListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onViewHolderCreate(final ViewGroup viewGroup, final int viewType){
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_trending_serial, viewGroup, false);
        return new HolderTopItem(view);
    }

    @Override
    public void onViewHolderBind(final RecyclerView.ViewHolder holder, final int position){
        HolderTopItem holderItem = (HolderTopItem) holder;

        // The tag holds the raw adapter position, headers included, on both the popup button and
        // the row, because the same click listener is set on both views.
        holderItem.button_popup.setTag(R.id.rv_list_item, position);
        holderItem.itemView.setTag(R.id.rv_list_item, position);

        final TrendingItemSerial item = getItem(position);

        if(item.mTitle.isEmpty()){
            holderItem.tvTitle.setText(item.mOriginalTitle);
            holderItem.tvOriginalTitle.setText("");
        }
        else{
            holderItem.tvTitle.setText(item.mTitle);
            holderItem.tvOriginalTitle.setText(item.mOriginalTitle);
        }

        holderItem.tvTrendingNumber.setText(item.trending_number + "");
        holderItem.tvViewersCount.setText(item.viewers_count + " смотрит");
        // Shows the raw status code first; the switch below replaces it with a Russian sentence
        // only for the five known codes, so any other code stays visible as it is.
        holderItem.tvUserListStatus.setText(item.user_status);

        if(item.isMySerial()){
            holderItem.ivIconMySerial.setVisibility(View.VISIBLE);
        }
        else {
            holderItem.ivIconMySerial.setVisibility(View.INVISIBLE);
        }

        // Builds host plus "/posters/shows/<id>/width82/<poster>", so id 12 with poster "a.jpg"
        // gives "/posters/shows/12/width82/a.jpg" after the host.
        String url_img = String.format(Parser.host() + "/posters/shows/%s/width82/%s", item.getId(), item.poster_url);

        Drawable img = imageCache.getDrawable(url_img, isIgnoreImages);
        // A null result means the cache has no drawable for this URL yet, so the bundled poster
        // placeholder is shown to avoid a stale image from a recycled row.
        if(img == null){
            holderItem.ivPoster.setImageResource(R.drawable.poster);
        }
        else {
            holderItem.ivPoster.setImageDrawable(img);
        }

        switch (item.user_status){
            case "on_hold":
                holderItem.tvUserListStatus.setText("Ваш статус: приостановил просмотр");
                break;
            case "want_to_see":
                holderItem.tvUserListStatus.setText("Ваш статус: планирую смотреть");
                break;
            case "watching":
                holderItem.tvUserListStatus.setText("Вы смотрите сериал");
                break;
            case "no_status":
                holderItem.tvUserListStatus.setText("Вы не смотрели сериал");
                break;
            case "dropped":
                holderItem.tvUserListStatus.setText("Вы бросили смотреть сериал");
                break;
            default:
                break;
        }

        // Rank position among real items, e.g. with one header row, adapter position 1 gives 0,
        // the first item, which gets color1st.
        int actualPos = position - getHeadersCount();

        if(actualPos < 3){
            // mutate gives this row its own drawable state, so setting the stroke does not change
            // the ring color of other rows that share the same resource.
            Drawable drawable = mCtx.getResources().getDrawable(R.drawable.shape_item_rating_position).mutate();

            // setBackground exists only from API 16, so older devices use the deprecated setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holderItem.tvTrendingNumber.setBackgroundDrawable(drawable);
            } else {
                holderItem.tvTrendingNumber.setBackground(drawable);
            }

            // The cast requires shape_item_rating_position to inflate as a GradientDrawable; any
            // other drawable type would throw here.
            GradientDrawable backgroundGradient = (GradientDrawable) holderItem.tvTrendingNumber.getBackground();

            int color = 0;

            switch (actualPos){
                case 0: color = color1st; break;
                case 1: color = color2nd; break;
                case 2: color = color3rd; break;
            }

            // Draws a 2 px ring in the chosen color. The switch covers every actualPos below 3
            // when getHeadersCount is not greater than position, so color stays 0 only if position
            // falls before the list items.
            backgroundGradient.setStroke(2, color);
        }
        else {
            // Clears the ring when the row is bound again at rank four or lower, which a recycled
            // top-three holder would otherwise keep.
            holderItem.tvTrendingNumber.setBackgroundResource(0);
        }
    }

    @Override
    public int getListItemsCount()
    {
        return mList.size();
    }

    /**
     * Takes an adapter position, not a list index. A position inside the header range gives a
     * negative index and throws.
     */
    public TrendingItemSerial getItem(int position){

        return mList.get(position - getHeadersCount());
    }
}
