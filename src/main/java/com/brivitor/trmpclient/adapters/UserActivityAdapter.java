/*
 * Shows user activity entries in a RecyclerView, each row holding an HTML activity text and a time
 * string. Positions are shifted by the base adapter's header count before indexing mList. Each row
 * carries its item as a tag for the single click listener given to the constructor.
 */
package com.brivitor.trmpclient.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.objects.ItemUserActivity;
import com.brivitor.trmpclient.views.TextViewFixTouchConsume;

import java.util.ArrayList;

public class UserActivityAdapter extends BaseRecyclerAdapter
{
    /**
     * Filled by the owner of the adapter; its size is the item count, not counting headers.
     */
    public ArrayList<ItemUserActivity> mList = new ArrayList<>(50);

    private Context mCtx;
    /* Click handlers */
    private View.OnClickListener onClickListener;

    public UserActivityAdapter(Context context, View.OnClickListener OnItemClickListener)
    {
        mCtx = context;
        onClickListener = OnItemClickListener;
    }

    class HolderTopItem extends RecyclerView.ViewHolder
    {
        final TextViewFixTouchConsume tvActivityText;
        final TextView tvActivityTime;

        public HolderTopItem(View itemView)
        {
            super(itemView);

            tvActivityText = itemView.findViewById(R.id.tvActivityText);
            tvActivityTime = itemView.findViewById(R.id.tvActivityTime);

            // The text view gets the movement method from TextViewFixTouchConsume once, when the
            // holder is created, so every bind only has to change the text.
            tvActivityText.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());

            itemView.setOnClickListener(onClickListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onViewHolderCreate(final ViewGroup viewGroup, final int viewType){
        View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_activity, viewGroup, false);
        return new HolderTopItem(root);
    }

    @Override
    public void onViewHolderBind(final RecyclerView.ViewHolder holder, final int position){
        HolderTopItem holderItem = (HolderTopItem) holder;

        ItemUserActivity item = getItem(position);

        // Unlike TrendingsAdapter, the tag holds the item object itself, not its position, so the
        // click handler gets the data without calling the adapter.
        holderItem.itemView.setTag(R.id.rv_list_item, item);
        // The activity text goes to setTextViewHTML as HTML markup, not plain text; the time is
        // set as plain text.
        holderItem.tvActivityText.setTextViewHTML(item.mActivityText);
        holderItem.tvActivityTime.setText(item.mTimeWhen);
    }

    @Override
    public int getListItemsCount()
    {
        return mList.size();
    }

    /**
     * Subtracts the header count, so adapter position 2 with one header reads mList index 1.
     */
    public ItemUserActivity getItem(int position){

        return mList.get(position - getHeadersCount());
    }
}
