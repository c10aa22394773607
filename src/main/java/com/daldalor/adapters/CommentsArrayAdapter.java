/*
 * Binds comment entries to list rows using a view-holder. getView inflates the row layout once,
 * caches the four child views in a CommentCell stored as the row's tag, and on each later reuse
 * only rebinds data through setUpUI. The photo comes from UserManager when the commenter is the
 * logged-in user, and otherwise Picasso loads it and CircleTransform crops it. The row count comes
 * from the superclass, which holds the same list object as dataList.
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
import com.daldalor.models.feed.Comment;
import com.daldalor.utilities.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CommentsArrayAdapter extends ArrayAdapter<Comment> {
	
	private Context context;
	private int layoutResourceId;
	private ArrayList<Comment> dataList;
	
	public CommentsArrayAdapter(Context context, int layoutResourceId, ArrayList<Comment> data) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.dataList = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		CommentCell cell;
		if(row == null) {
	        // The cast requires the adapter to be built with an Activity context; any other
	        // Context throws ClassCastException on the first inflate.
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        // Passing parent with false gives the row its layout params without attaching it,
	        // since the list attaches rows itself.
	        row = inflater.inflate(layoutResourceId, parent, false);
	        cell = new CommentCell(row);
	        row.setTag(cell);
		}
		else
		{
			cell = (CommentCell)row.getTag();
		}
		
		Comment comment = dataList.get(position);
		// A null entry leaves a recycled row showing whatever it last displayed.
		if(comment != null) {
			cell.setUpUI(comment);
		}
		
		return row;
	}
	
	static class CommentCell {
		ImageView profileImageView;
		TextView nameTextView;
		TextView timeTextView;
		TextView contentTextView;
		
		public CommentCell(View row) {
			profileImageView = (ImageView)row.findViewById(R.id.profileImageView);
            nameTextView = (TextView)row.findViewById(R.id.nameTextView);
            timeTextView = (TextView)row.findViewById(R.id.timeTextView);
            contentTextView = (TextView)row.findViewById(R.id.contentTextView);
		}
		
		public void setUpUI(Comment comment) {
            // A fan without a photo URL gets the default icon, not a recycled row's photo.
            if(comment.fan.profilePhoto != null) {
                // For the commenter who is the current user, UserManager sets the photo instead of
                // the comment's URL.
                if(UserManager.getInstance().isLoggedIn() && comment.fan.id.equals(UserManager.getInstance().currentUser.id)) {
                    UserManager.getInstance().setProfilePhoto(MyApp.getContext(), profileImageView, true);
                }
                else {
                    Picasso.with(MyApp.getContext()).load(comment.fan.profilePhoto).transform(new CircleTransform()).into(profileImageView);
                }
            }
            else {
                Picasso.with(MyApp.getContext()).cancelRequest(profileImageView);
                profileImageView.setImageResource(R.drawable.com_facebook_profile_default_icon);
            }
            // First and last names are joined by one space, so "Ann" and "Lee" show as "Ann Lee".
            nameTextView.setText(comment.fan.firstName + " " + comment.fan.lastName);
			timeTextView.setText(FanStreamCell.getTimeString(comment.dateCreated));
			contentTextView.setText(comment.content);
		}
	}
}
