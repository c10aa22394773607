/*
 * Builds navigation drawer rows from NavDrawerItem entries. Each row gets the item's background,
 * and the item's navType decides whether the row is a spacer or a regular entry. The three spacer
 * types hide the icon and label and keep only top padding. Every other type shows the icon, text,
 * colour and size and indents by the item's leftPadding. Rows are recycled through a NavDrawerCell
 * holder kept in the row tag, so setUpUI sets visibility in every branch.
 */
package com.daldalor.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.models.NavDrawerItem;

import java.util.ArrayList;

public class NavDrawerArrayAdapter extends ArrayAdapter<NavDrawerItem> {
	
	private Context context;
	private int layoutResourceId;
	private ArrayList<NavDrawerItem> dataList;
	
	public NavDrawerArrayAdapter(Context context, int layoutResourceId, ArrayList<NavDrawerItem> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.dataList = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		NavDrawerCell cell;
		if(row == null) {
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row = inflater.inflate(layoutResourceId, parent, false);
	        cell = new NavDrawerCell(row);
	        row.setTag(cell);
		}
		else
		{
			cell = (NavDrawerCell)row.getTag();
		}

		NavDrawerItem navDrawerItem = dataList.get(position);
		if(navDrawerItem != null) {
			cell.setUpUI(navDrawerItem, context);
		}
		
		return row;
	}
	
	static class NavDrawerCell {
		LinearLayout rootLinearLayout;
		ImageView iconImageView;
		TextView nameTextView;
		
		public NavDrawerCell(View row) {
			iconImageView = (ImageView)row.findViewById(R.id.iconImageView);
            nameTextView = (TextView)row.findViewById(R.id.nameTextView);
            rootLinearLayout = (LinearLayout)row.findViewById(R.id.rootLinearLayout);
		}
		
		public void setUpUI(NavDrawerItem navDrawerItem, Context context) {
			rootLinearLayout.setBackgroundResource(navDrawerItem.background);
			if(navDrawerItem.navType == NavDrawerItem.NavType.EMPTY_VIEW1) {
				float scale = context.getResources().getDisplayMetrics().density;
		        // Converts 10 dp to pixels, adding 0.5 before truncation to round, so density 1.5
		        // gives 15.5 and then 15 px; setPadding also zeroes the left, right and bottom
		        // padding.
		        int dpAsPixels = (int) (10*scale + 0.5f);
				rootLinearLayout.setPadding(0, dpAsPixels, 0, 0);
				iconImageView.setVisibility(View.GONE);
				nameTextView.setVisibility(View.GONE);
			}
			else if(navDrawerItem.navType == NavDrawerItem.NavType.EMPTY_VIEW2) {
				float scale = context.getResources().getDisplayMetrics().density;
		        int dpAsPixels = (int) (10*scale + 0.5f);
				rootLinearLayout.setPadding(0, dpAsPixels, 0, 0);
				iconImageView.setVisibility(View.GONE);
				nameTextView.setVisibility(View.GONE);
			}
			else if(navDrawerItem.navType == NavDrawerItem.NavType.EMPTY_VIEW3) {
				float scale = context.getResources().getDisplayMetrics().density;
		        // The third spacer is 8 dp high, so density 2 gives 16.5, truncated to 16 px.
		        int dpAsPixels = (int) (8*scale + 0.5f);
				rootLinearLayout.setPadding(0, dpAsPixels, 0, 0);
				iconImageView.setVisibility(View.GONE);
				nameTextView.setVisibility(View.GONE);
			}
			else {
				// Visibility is restored explicitly because a recycled row may last have been a
				// spacer.
				iconImageView.setVisibility(View.VISIBLE);
				nameTextView.setVisibility(View.VISIBLE);
				iconImageView.setImageResource(navDrawerItem.imageResource);
				nameTextView.setText(navDrawerItem.text);
				nameTextView.setTextColor(navDrawerItem.textColor);
				// setTextSize with one argument treats the value as scaled pixels.
				nameTextView.setTextSize(navDrawerItem.textSize);
				float scale = context.getResources().getDisplayMetrics().density;
		        // leftPadding is in dp, so 16 at density 2 gives 32.5, truncated to 32 px; top,
		        // right and bottom padding keep the row's current values.
		        int dpAsPixels = (int) (navDrawerItem.leftPadding*scale + 0.5f);
				rootLinearLayout.setPadding(dpAsPixels, rootLinearLayout.getPaddingTop(), rootLinearLayout.getPaddingRight(), rootLinearLayout.getPaddingBottom());
			}
		}
	}
}
