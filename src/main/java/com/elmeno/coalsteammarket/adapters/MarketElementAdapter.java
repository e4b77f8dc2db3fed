/*
 * Feeds a RecyclerView with one header row, then the list of market elements, then a row of page
 * arrows, then a footer. getItemViewType maps each adapter position to one of the four row types.
 * onCreateViewHolder inflates the matching layout into its holder, and onBindViewHolder fills that
 * holder from the element list, the header info object and the owning activity. The activity
 * supplies the current page number and the next-page flag for the arrows row, and it receives the
 * item and arrow clicks. A list of n elements therefore yields n + 3 rows.
 */
package com.elmeno.coalsteammarket.adapters;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import com.elmeno.coalsteammarket.activities.MarketElementActivity;
import com.elmeno.coalsteammarket.data.MarketElement;
import com.elmeno.coalsteammarket.data.MarketElementInfos;

import java.util.ArrayList;

public class MarketElementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Row type codes returned by getItemViewType and switched on in onCreateViewHolder, which
	 * throws for any other value.
	 */
	private static final int TYPE_HEADER	= 0;
	private static final int TYPE_ITEM		= 1;
	private static final int TYPE_FOOTER	= 2;
	private static final int TYPE_ARROWS	= 3;

	/**
	 * Owning activity, used for resources, page state and the click callbacks set while binding.
	 */
	private MarketElementActivity		act;
	private ArrayList<MarketElement>	mMarketElements;
	private MarketElementInfos			mMarketElementInfos;

	/**
	 * Holder for one element row; binding casts the backgrounds of both image views to
	 * GradientDrawable to draw a colored border.
	 */
	public static class VHItem extends RecyclerView.ViewHolder {
		public TextView		mTextView;
		public ImageView	mImageView;
		public TextView		mTextView2;
		public ImageView 	mImageView2;

		public VHItem(View v) {
			super(v);
			mTextView	= (TextView) v.findViewById(R.id.single_market_item_name);
			mImageView	= (ImageView) v.findViewById(R.id.single_market_item_image);
			mTextView2	= (TextView) v.findViewById(R.id.single_market_item_price);
			mImageView2	= (ImageView) v.findViewById(R.id.single_market_item_avatar);
		}
	}

	public static class VHHeader extends RecyclerView.ViewHolder{
		public TextView		mTextView;
		public TextView		mTextView2;
		public ImageView	mImageView;

		public VHHeader(View v){
			super(v);
			mTextView	= (TextView) v.findViewById(R.id.header_item_name);
			mTextView2	= (TextView) v.findViewById(R.id.header_item_desc);
			mImageView	= (ImageView) v.findViewById(R.id.header_item_imageview);
		}
	}

	public static class VHFooter extends RecyclerView.ViewHolder{
		public TextView		mTextView;

		public VHFooter(View v){
			super(v);
			mTextView	= (TextView) v.findViewById(R.id.footer_item_textview);
		}
	}

	/**
	 * Holder for the paging row: back and forward buttons around a page label.
	 */
	public static class VHArrows extends RecyclerView.ViewHolder{
		public ImageButton	mButtonBack;
		public ImageButton	mButtonForw;
		public TextView		mTextView;

		public VHArrows(View v){
			super(v);
			mTextView	= (TextView) v.findViewById(R.id.arrows_item_textview);
			mButtonBack = (ImageButton) v.findViewById(R.id.arrows_item_button_back);
			mButtonForw = (ImageButton) v.findViewById(R.id.arrows_item_button_forward);
		}
	}

	public MarketElementAdapter(MarketElementActivity act, ArrayList<MarketElement> marketElements, MarketElementInfos marketElementInfos) {
		this.act				= act;
		mMarketElements			= marketElements;
		mMarketElementInfos		= marketElementInfos;

	}

	public MarketElementAdapter(ArrayList<MarketElement> marketElements) {
		mMarketElements = marketElements;
	}

	/**
	 * Inflates with attachToRoot false because the RecyclerView attaches the row itself; an
	 * unknown view type throws instead of returning a null holder.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		if(viewType == TYPE_ITEM) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_market_item, parent, false);
			holder = new VHItem(v);
		} else if(viewType == TYPE_FOOTER) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_item, parent, false);
			holder = new VHFooter(v);
		} else if(viewType == TYPE_HEADER) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false);
			holder = new VHHeader(v);
		} else if(viewType == TYPE_ARROWS){
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.arrows_item, parent, false);
			holder = new VHArrows(v);
		} else
			throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Position 0 is the header, so items start at index position - 1
		int	i = position - 1;

		// Holders are recycled between positions, so text, colors and listeners are all set again
		// on every bind; i is a valid list index only for item rows.
		if(viewHolder instanceof VHItem) {
			final VHItem	viewHolderItem = (VHItem) viewHolder;

			viewHolderItem.mTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					act.openItemUrl();
				}
			});
			viewHolderItem.mTextView.setText(mMarketElements.get(i).getName());
			viewHolderItem.mTextView.setTextColor(mMarketElements.get(i).getColor());
			Ion.with(viewHolderItem.mImageView).load(mMarketElements.get(i).getImg());
			Ion.with(viewHolderItem.mImageView2).load(mMarketElements.get(i).getAvatar());
			viewHolderItem.mTextView2.setText(mMarketElements.get(i).getPrice());

			// Border width is 1 dp converted to pixels with the display density and truncated,
			// e.g. density 2.0 gives 2 px and density 1.5 gives 1 px.
			int	dpSize = 1;
			DisplayMetrics dm = act.getResources().getDisplayMetrics();
			float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, dm);

			GradientDrawable	drawable;
			// mutate() gives this view its own drawable state, so the stroke does not spread to
			// other rows sharing the same background resource.
			drawable = (GradientDrawable)viewHolderItem.mImageView.getBackground().mutate();
			drawable.setStroke((int)borderWidth, mMarketElements.get(i).getColor());
			drawable = (GradientDrawable)viewHolderItem.mImageView2.getBackground().mutate();
			// The avatar border takes the element's separate avatar color rather than its name
			// color.
			drawable.setStroke((int)borderWidth, mMarketElements.get(i).getAvatarColor());
		}
		else if (viewHolder instanceof VHFooter){
			VHFooter	viewHolderFooter = (VHFooter)viewHolder;

			viewHolderFooter.mTextView.setText("Powered by Steam");
			// Tapping the footer text opens the site in a browser through an ACTION_VIEW intent
			// started from the activity.
			viewHolderFooter.mTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://steampowered.com"));
					act.startActivity(browserIntent);
				}
			});
		}
		else if(viewHolder instanceof VHHeader){
			VHHeader	viewHolderHeader = (VHHeader)viewHolder;

			viewHolderHeader.mTextView.setText(mMarketElementInfos.getMarketName());
			viewHolderHeader.mTextView.setTextColor(mMarketElementInfos.getColor());
			// The description is parsed as HTML, so its markup shows as styled spans.
			viewHolderHeader.mTextView2.setText(Html.fromHtml(mMarketElementInfos.getDesc()), TextView.BufferType.SPANNABLE);
			Ion.with(viewHolderHeader.mImageView).load(mMarketElementInfos.getImageUrl());
		}
		else if (viewHolder instanceof VHArrows){
			VHArrows viewHolderArrows = (VHArrows)viewHolder;

			// Back is hidden on page 0, and forward is hidden when the activity reports no next
			// page; INVISIBLE keeps each button's space, so the label does not shift.
			if (act.getPAGE() == 0)
				viewHolderArrows.mButtonBack.setVisibility(View.INVISIBLE);
			else
				viewHolderArrows.mButtonBack.setVisibility(View.VISIBLE);
			if (!act.getHasNextPage())
				viewHolderArrows.mButtonForw.setVisibility(View.INVISIBLE);
			else
				viewHolderArrows.mButtonForw.setVisibility(View.VISIBLE);
			viewHolderArrows.mButtonForw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					act.clickNext();
				}
			});
			viewHolderArrows.mButtonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					act.clickBefore();
				}
			});
			// Pages are counted from 0, so page 0 is shown as "Page 1".
			viewHolderArrows.mTextView.setText("Page " + (act.getPAGE() + 1));
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Footer is tested first, then header, then arrows, and anything else is an item; with 10
		// elements: 0 header, 1–10 items, 11 arrows, 12 footer.
		return isPositionFooter(position) ? TYPE_FOOTER :
				isPositionHeader(position) ? TYPE_HEADER :
						isPositionArrows(position) ? TYPE_ARROWS : TYPE_ITEM;
	}

	private boolean isPositionHeader(int position) {
		return (position == 0);
	}

	private boolean isPositionFooter(int position) {
		// The footer comes after the header, the n items and the arrows row, at position n + 2.
		return (position == mMarketElements.size() + 2);
	}

	private boolean isPositionArrows(int position) {
		return (position == mMarketElements.size() + 1);
	}

	@Override
	public int getItemCount() {
		// Header, arrows and footer surround the elements, so an empty list still gives 3 rows:
		// header 0, arrows 1, footer 2.
		return mMarketElements.size() + 3;
	}
}
