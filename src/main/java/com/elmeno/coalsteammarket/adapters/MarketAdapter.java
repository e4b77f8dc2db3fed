/*
 * Feeds a RecyclerView with market listing rows, followed by one page navigation row and one
 * footer row. Item rows read name, image, price, quantity and color from the caller's list. The
 * navigation row asks the activity for its current page and next-page flag to show or hide its
 * buttons, and forwards their clicks back to the activity. The footer opens the Steam site in a
 * browser.
 */
package com.elmeno.coalsteammarket.adapters;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.elmeno.coalsteammarket.R;
import com.elmeno.coalsteammarket.activities.MarketActivity;
import com.elmeno.coalsteammarket.data.MarketElement;

import java.util.ArrayList;

public class MarketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // View types of the rows in the list
    private static final int TYPE_HEADER = 0;
    /**
     * onCreateViewHolder inflates a layout for the item, footer and arrows types and throws for
     * any other value.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_ARROWS = 3;
    /**
     * The caller's list, held by reference, so changes the activity makes to it show up once it
     * notifies the adapter.
     */
    private ArrayList<MarketElement> mMarketElements;
    private MarketActivity act;

    public static class VHItem extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
        public TextView mTextView2;
        public TextView mTextView3;
        public CardView mCardView;

        public VHItem(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.market_item_textView_name);
            mImageView = (ImageView) v.findViewById(R.id.market_item_imageView);
            mTextView2 = (TextView) v.findViewById(R.id.market_item_textView_price);
            mTextView3 = (TextView) v.findViewById(R.id.market_item_textView_qty);
            mCardView = (CardView) v.findViewById(R.id.market_item_cardView);
        }
    }

    public static class VHFooter extends RecyclerView.ViewHolder {
        public TextView mTextView;

        public VHFooter(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.footer_item_textview);
        }
    }

    /**
     * Holder for the page navigation row: a page label plus back and forward buttons.
     */
    public static class VHArrows extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageButton mButtonBack;
        public ImageButton mButtonForw;

        public VHArrows(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.arrows_item_textview);
            mButtonBack = (ImageButton) v.findViewById(R.id.arrows_item_button_back);
            mButtonForw = (ImageButton) v.findViewById(R.id.arrows_item_button_forward);
        }
    }

    public MarketAdapter(MarketActivity act, ArrayList<MarketElement> myDataset) {
        this.act = act;
        mMarketElements = myDataset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View v;
        if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_item, parent, false);
            holder = new VHItem(v);
        } else if (viewType == TYPE_FOOTER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_item, parent, false);
            holder = new VHFooter(v);
        } else if (viewType == TYPE_ARROWS) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.arrows_item, parent, false);
            holder = new VHArrows(v);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        if (viewHolder instanceof VHItem) {
            VHItem viewHolderItem = (VHItem) viewHolder;
            viewHolderItem.mTextView.setText(mMarketElements.get(i).getName());
            viewHolderItem.mTextView.setTextColor(mMarketElements.get(i).getColor());
            viewHolderItem.mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the bound position i and passes it to the activity to
                    // open that item.
                    act.openItemActivity(i);
                }
            });
            Ion.with(viewHolderItem.mImageView)
                    .load(mMarketElements.get(i).getImg());
            viewHolderItem.mTextView2.setText(mMarketElements.get(i).getPrice());
            viewHolderItem.mTextView3.setText(mMarketElements.get(i).getQty());

            // Image Border
            int dpSize = 1;
            // 1 dp is converted to pixels for the screen density (3 px at density 3) and used as
            // the image border width in the item's color. mutate() gives this row's background its
            // own drawable state, so tinting one row does not recolor others that share the
            // resource.
            DisplayMetrics dm = act.getResources().getDisplayMetrics();
            float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, dm);
            ((GradientDrawable) viewHolderItem.mImageView.getBackground().mutate()).setStroke((int) strokeWidth, mMarketElements.get(i).getColor());
        } else if (viewHolder instanceof VHFooter) {
            VHFooter viewHolderFooter = (VHFooter) viewHolder;
            viewHolderFooter.mTextView.setText("Powered by Steam");
            viewHolderFooter.mTextView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://steampowered.com"));
                    act.startActivity(browserIntent);
                }
            });
        } else if (viewHolder instanceof VHArrows) {
            VHArrows viewHolderArrows = (VHArrows) viewHolder;
            // Back is hidden on the first page and forward when the activity reports no next page;
            // INVISIBLE keeps the buttons' space, so the label stays in place.
            if (act.getCurrentPage() == 0) {
                viewHolderArrows.mButtonBack.setVisibility(View.INVISIBLE);
            } else {
                viewHolderArrows.mButtonBack.setVisibility(View.VISIBLE);
            }
            if (!act.getHasNextPage()) {
                viewHolderArrows.mButtonForw.setVisibility(View.INVISIBLE);
            } else {
                viewHolderArrows.mButtonForw.setVisibility(View.VISIBLE);
            }
            viewHolderArrows.mButtonForw.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    act.clickNext();
                }
            });
            viewHolderArrows.mButtonBack.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    act.clickBefore();
                }
            });
            // Page numbers are shown one-based: page 0 is labelled Page 1.
            viewHolderArrows.mTextView.setText("Page "+(act.getCurrentPage()+1));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionFooter(position)) {
            return TYPE_FOOTER;
        } else if (isPositionArrows(position)) {
            return TYPE_ARROWS;
        }
        return TYPE_ITEM;
    }

    private boolean isPositionFooter(int position) {
        return position == mMarketElements.size() + 1;
    }

    private boolean isPositionArrows(int position) {
        return position == mMarketElements.size();
    }


    @Override
    public int getItemCount() {
        // Two extra rows follow the listings, so an empty list still shows the arrows and the
        // footer.
        return mMarketElements.size()+2;
    }

    public ArrayList<MarketElement> getmMarketElements(){
        return mMarketElements;
    }
}
