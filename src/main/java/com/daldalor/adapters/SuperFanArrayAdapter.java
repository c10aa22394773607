/*
 * Shows a list of SuperFan entries as rows, each with a rank, name, points and a circular profile
 * photo. getView inflates the row layout only when the list offers no recycled view. It wraps the
 * new row's child views in a SuperFanCell kept as the row's tag, and on reuse takes that holder
 * back from the tag, so findViewById runs once per row. setDataList swaps the list that getCount
 * and getView read.
 */
package com.daldalor.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.models.SuperFan;
import com.daldalor.utilities.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SuperFanArrayAdapter extends ArrayAdapter<SuperFan>
{
	private Context         context;
	private int             layoutResourceId;
	private ArrayList<SuperFan> dataList;
	
	public SuperFanArrayAdapter(Context context, int resource, ArrayList<SuperFan> objects)
	{
		super(context, resource, objects);
		
		this.context = context;
		this.layoutResourceId = resource;
		this.dataList = objects;
	}
	
	public void setDataList(ArrayList<SuperFan> newDataList)
	{
		this.dataList = newDataList;
	}
	
	@Override
	public int getCount()
	{
		return this.dataList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		SuperFanCell superFanCell = null;
		
		if (row == null)
		{
            // The context given to the constructor must be an Activity, or this cast throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
            row = inflater.inflate(this.layoutResourceId, parent, false);
			
			superFanCell = new SuperFanCell(row);
			row.setTag(superFanCell);
		}
		else
		{
			// A recycled row always carries the SuperFanCell attached when it was first inflated.
			superFanCell = (SuperFanCell)row.getTag();
		}

        SuperFan superFan = this.dataList.get(position);
        
        // A null entry skips setUpUI, so a recycled row keeps the text and image it showed before.
        if (superFan != null)
        {
            superFanCell.setUpUI(superFan, this.context, position);
        }

		return row;
	}
	
	static class SuperFanCell
	{
		TextView fanRankTextView;
		TextView fanNameTextView;
		TextView xpTextView;
		ImageView fanImageView;
		
		public SuperFanCell(View row)
		{
			fanRankTextView = (TextView)row.findViewById(R.id.fanRankTextView);
			fanNameTextView = (TextView)row.findViewById(R.id.fanNameTextView);
			xpTextView = (TextView)row.findViewById(R.id.xpTextView);
			fanImageView = (ImageView)row.findViewById(R.id.fanImageView);
		}
		
		public void setUpUI(SuperFan superFan, Context context, int position)
		{	
			// Ranks start at 4: position 0 shows "4" and position 2 shows "6".
			fanRankTextView.setText(Integer.toString(position + 4));
			fanNameTextView.setText(superFan.name);
			xpTextView.setText(superFan.points + " XP");
			
			// Picasso shows the placeholder until the photo loads, then crops it to a circle; a
			// new into() on a reused ImageView replaces its earlier request.
			Picasso.with(MyApp.getContext())
			.load(superFan.profilePhoto)
			.placeholder(R.drawable.com_facebook_profile_default_icon)
			.transform(new CircleTransform())
			.into(fanImageView);
		}
	}
}
