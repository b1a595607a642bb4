/*
 * Shows a ranked list of Top50Serial entries in RecyclerView rows after the header rows counted by
 * BaseRecyclerAdapter. Each row stores its adapter position under R.id.rv_list_item on both the
 * row and its popup button. The shared click and long-click listeners can then look up the item
 * with getItem, which subtracts the header count. The first three list items get a mutated
 * rank-label background stroked in its own colour, and all later rows have that background
 * removed.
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
import com.brivitor.trmpclient.objects.Top50Serial;

import java.util.ArrayList;

public class Top50AdapterRecyc extends BaseRecyclerAdapter {

    /**
     * Filled by the caller; 50 is only the initial capacity.
     */
    public ArrayList<Top50Serial> mList = new ArrayList<>(50);

    private Context mCtx;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    public Top50AdapterRecyc(Context context, View.OnClickListener onClick,
                             View.OnLongClickListener onLongClick) {

        mCtx = context;
        onClickListener = onClick;
        onLongClickListener = onLongClick;
    }

    class HolderTopItem extends RecyclerView.ViewHolder {

        final TextView tvTitle;
        final TextView tvOriginalTitle;
        final TextView tvDate;
        final TextView tvRate;
        final ImageView ivIconMySerial;
        final TextView tvTopPosition;
        final ImageView button_popup;
        final TextView tvVotesCount;

        public HolderTopItem(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvSerialTitle);
            tvOriginalTitle = itemView.findViewById(R.id.tvSerialOriginalTitle);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvTopPosition = itemView.findViewById(R.id.tvTopNumber);
            tvRate = itemView.findViewById(R.id.tvRating);
            ivIconMySerial = itemView.findViewById(R.id.ivMySerial);
            button_popup = itemView.findViewById(R.id.button_popup);
            tvVotesCount = itemView.findViewById(R.id.tvVotesCount);

            // The popup button and the row share one click listener, and both carry the position
            // tag set in onViewHolderBind.
            button_popup.setOnClickListener(onClickListener);
            itemView.setOnClickListener(onClickListener);
            itemView.setOnLongClickListener(onLongClickListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_top50_serial,
                viewGroup, false);

        return new HolderTopItem(view);
    }

    /**
     * Stroke colours for first, second and third place.
     */
    private final int
            color1st = Color.parseColor("#a90537"),
            color2nd = Color.parseColor("#602973"),
            color3rd = Color.parseColor("#008d43");

    @Override
    public void onViewHolderBind(RecyclerView.ViewHolder viewHolder, int position) {
        HolderTopItem holder = (HolderTopItem) viewHolder;

        holder.button_popup.setTag(R.id.rv_list_item, position);
        holder.itemView.setTag(R.id.rv_list_item, position);

        Top50Serial current = getItem(position);
        holder.tvTitle.setText(current.mTitle);
        holder.tvOriginalTitle.setText(current.mOriginalTitle);
        holder.tvDate.setText(current.mYear);

        // Concatenating with "" turns the int rank into text.
        holder.tvTopPosition.setText("" + current.top_number);
        holder.tvRate.setText(current.mRate);

        // When there is no vote count the text is cleared rather than hidden; mVotesCount must be
        // non-null.
        if (current.mVotesCount.isEmpty())
            holder.tvVotesCount.setText("");
        else
            holder.tvVotesCount.setText("Проголосовало: " + current.mVotesCount);

        // Пометка моих сериалов
        if (current.isMySerial()) {
            holder.ivIconMySerial.setVisibility(View.VISIBLE);
        } else {
            holder.ivIconMySerial.setVisibility(View.INVISIBLE);
        }

        // The highlight uses the list index, so with one header, position 1 becomes index 0 and
        // gets color1st.
        int pos = position - getHeadersCount();
        if (pos < 3) {
            // mutate() gives this row its own drawable state, so setting its stroke does not
            // change the shared resource that other rows use.
            Drawable drawable = mCtx.getResources().getDrawable(R.drawable.shape_item_rating_position).mutate();

            // setBackground exists only from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                holder.tvTopPosition.setBackgroundDrawable(drawable);
            else
                holder.tvTopPosition.setBackground(drawable);

            // The cast requires the shape resource to inflate to a GradientDrawable.
            GradientDrawable backgroundGradient = (GradientDrawable) holder.tvTopPosition
                    .getBackground();

            int color = 0;
            switch (pos) {
                case 0:
                    color = color1st;
                    break;

                case 1:
                    color = color2nd;
                    break;

                case 2:
                    color = color3rd;
                    break;

                default:
                    break;
            }

            // Stroke width is 2 pixels.
            backgroundGradient.setStroke(2, color);

        } else {
            // Clears a highlight left on a recycled row that used to be one of the top three.
            holder.tvTopPosition.setBackgroundResource(0);
        }
    }

    @Override
    public int getListItemsCount() {
        return mList.size();
    }

    public Top50Serial getItem(int pos) {
        // Maps an adapter position to an mList index.
        return mList.get(pos - getHeadersCount());
    }

}
