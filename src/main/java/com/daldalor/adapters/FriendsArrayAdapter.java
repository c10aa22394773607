/*
 * Lists friends with a circular photo, a name and a point total, recycling rows through a
 * FriendCell holder kept in each row's tag. setDataList swaps the list that getCount and getView
 * read and leaves the superclass list unchanged. The logged-in user's photo comes from UserManager
 * and other photos load through Picasso. A missing URL cancels any pending load before the default
 * icon is shown, so a recycled row does not keep an old photo.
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
import com.daldalor.managers.UserManager;
import com.daldalor.models.Friend;
import com.daldalor.utilities.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FriendsArrayAdapter extends ArrayAdapter<Friend> {
	
	private Context context;
	private int layoutResourceId;
	private ArrayList<Friend> dataList;
	
	public FriendsArrayAdapter(Context context, int layoutResourceId, ArrayList<Friend> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.dataList = data;
	}
	
	/**
	 * getCount reads this field, not the list held by the superclass. Callers still need
	 * notifyDataSetChanged to redraw.
	 */
	public void setDataList(ArrayList<Friend> data) {
		this.dataList = data;
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		FriendCell cell;
		if(row == null) {
	        // Needs an Activity context; the cast fails for any other Context.
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row = inflater.inflate(layoutResourceId, parent, false);
	        cell = new FriendCell(row);
	        row.setTag(cell);
		}
		else
		{
			// A reused row already carries the FriendCell made when it was first inflated.
			cell = (FriendCell)row.getTag();
		}

		// Position is bounded by getCount, which reads this same dataList.
		Friend friend = dataList.get(position);
		if(friend != null) {
			cell.setUpUI(friend);
		}
		
		return row;
	}
	
	static class FriendCell {
		ImageView profileImageView;
		TextView nameTextView;
		TextView pointsTextView;
		
		public FriendCell(View row) {
			profileImageView = (ImageView)row.findViewById(R.id.profileImageView);
            nameTextView = (TextView)row.findViewById(R.id.nameTextView);
            pointsTextView = (TextView)row.findViewById(R.id.pointsTextView);
		}
		
		public void setUpUI(Friend friend) {
			if(friend.profilePhoto != null) {
                // Matching by id picks UserManager's copy of the current user's photo instead of
                // the friend's URL.
                if(UserManager.getInstance().isLoggedIn() && friend.id.equals(UserManager.getInstance().currentUser.id)) {
                    UserManager.getInstance().setProfilePhoto(MyApp.getContext(), profileImageView, true);
                }
                else {
                    Picasso.with(MyApp.getContext()).load(friend.profilePhoto).transform(new CircleTransform()).into(profileImageView);
                }
			}
			else {
				Picasso.with(MyApp.getContext()).cancelRequest(profileImageView);
				profileImageView.setImageResource(R.drawable.com_facebook_profile_default_icon);
			}
			nameTextView.setText(friend.name);
			// Points are written as a plain integer, so 250 shows "250 PTS".
			pointsTextView.setText(Integer.toString(friend.points) + " PTS");
		}
	}
}
