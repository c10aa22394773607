/*
 * Lists notifications with the sender's photo, the message and its age, recycling rows through a
 * NotificationCell holder kept in the row tag. The cell keeps the adapter's context to resolve
 * colours. Unread notifications, those with no readAt value, use black text, and read ones use
 * light gray. The photo comes from UserManager for the logged-in user and from Picasso with a
 * circle crop for others. A missing URL shows the default icon.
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
import com.daldalor.cells.FanStreamCell;
import com.daldalor.managers.UserManager;
import com.daldalor.models.Notification;
import com.daldalor.utilities.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NotificationsArrayAdapter extends ArrayAdapter<Notification> {
	
	private Context context;
	private int layoutResourceId;
	private ArrayList<Notification> dataList;
	
	public NotificationsArrayAdapter(Context context, int layoutResourceId, ArrayList<Notification> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.dataList = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		NotificationCell cell;
		if(row == null) {
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row = inflater.inflate(layoutResourceId, parent, false);
	        // The same context is handed to the cell so it can look up colour resources.
	        cell = new NotificationCell(context, row);
	        row.setTag(cell);
		}
		else
		{
			cell = (NotificationCell)row.getTag();
		}
		
		Notification notification = dataList.get(position);
		if(notification != null) {
			cell.setUpUI(notification);
		}
		
		return row;
	}
	
	static class NotificationCell {
		Context context;
		ImageView profileImageView;
		TextView messageTextView;
		TextView timeTextView;
		
		public NotificationCell(Context context, View row) {
			this.context = context;
			profileImageView = (ImageView)row.findViewById(R.id.profileImageView);
            messageTextView = (TextView)row.findViewById(R.id.messageTextView);
            timeTextView = (TextView)row.findViewById(R.id.timeTextView);
		}
		
		public void setUpUI(Notification notification) {
			if(notification.fan.profilePhoto != null) {
                // Compared by id so that UserManager sets the logged-in user's own photo.
                if(UserManager.getInstance().isLoggedIn() && notification.fan.id.equals(UserManager.getInstance().currentUser.id)) {
                    UserManager.getInstance().setProfilePhoto(MyApp.getContext(), profileImageView, true);
                }
                else {
                    Picasso.with(MyApp.getContext()).load(notification.fan.profilePhoto).transform(new CircleTransform()).into(profileImageView);
                }
			}
			else {
				// Cancelling first stops an earlier Picasso load for this recycled row from
				// overwriting the default icon.
				Picasso.with(MyApp.getContext()).cancelRequest(profileImageView);
				profileImageView.setImageResource(R.drawable.com_facebook_profile_default_icon);
			}
			messageTextView.setText(notification.message);
			// Age text comes from FanStreamCell's shared time formatter.
			timeTextView.setText(FanStreamCell.getTimeString(notification.createdAt));
			
			// Both text colours are set in each branch so a recycled row never keeps the previous
			// notification's read state.
			if(notification.readAt == null) {
				messageTextView.setTextColor(context.getResources().getColor(R.color.black));
				timeTextView.setTextColor(context.getResources().getColor(R.color.black));
			}
			else {
				messageTextView.setTextColor(context.getResources().getColor(R.color.light_gray));
				timeTextView.setTextColor(context.getResources().getColor(R.color.light_gray));
			}
		}
	}
}
