/*
 * Shows a list of TeamURL entries as rows that display each entry's label. getView inflates the
 * row layout only when no recycled view is offered and keeps a TeamUrlCell, holding the row's text
 * view, as the row's tag. Recycled rows reuse that holder. setDataList swaps the list that
 * getCount and getView read.
 */
package com.daldalor.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.models.TeamURL;

import java.util.ArrayList;

public class TeamUrlArrayAdapter extends ArrayAdapter<TeamURL>
{
	private Context            context;
	private int                layoutResourceId;
	private ArrayList<TeamURL> dataList;
	
	public TeamUrlArrayAdapter(Context context, int resource, ArrayList<TeamURL> objects)
	{
		super(context, resource, objects);
		
		this.context = context;
		this.layoutResourceId = resource;
		this.dataList = objects;
	}
	
	public void setDataList(ArrayList<TeamURL> newDataList)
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
		TeamUrlCell teamCell = null;
		
		if (row == null)
		{
            // The constructor's context must be an Activity; any other Context makes this cast
            // throw.
            LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
            row = inflater.inflate(this.layoutResourceId, parent, false);
			
			teamCell = new TeamUrlCell(row);
			row.setTag(teamCell);
		}
		else
		{
			// The tag was set when this row was first inflated, so it is always a TeamUrlCell
			// here.
			teamCell = (TeamUrlCell)row.getTag();
		}

        TeamURL teamURL = this.dataList.get(position);
        
        // A null entry leaves a recycled row showing its previous label.
        if (teamURL != null)
        {
            teamCell.setUpUI(teamURL);
        }

		return row;
	}
	
	static class TeamUrlCell
	{
		TextView contentTextView;
		
		public TeamUrlCell(View row)
		{
			contentTextView = (TextView)row.findViewById(R.id.contentTextView);
		}
		
		public void setUpUI(TeamURL teamURL)
		{	
			contentTextView.setText(teamURL.label);
		}
	}
}
