/*
 * Lists the user's friends from UserManager and opens a friend's profile when a row is tapped. A
 * tap looks up the friend by position and fetches the profile through ProfileManager. On success
 * it starts ProfileActivity with the user data and a transparent-background flag. Like
 * FanChallengeLayout, this view either inflates its own layout or wraps a view the caller
 * inflated, and then binds the list and its item listener.
 */
package com.daldalor.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.daldalor.R;
import com.daldalor.activities.profile.ProfileActivity;
import com.daldalor.adapters.FriendsArrayAdapter;
import com.daldalor.managers.ProfileManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.Friend;
import com.daldalor.models.User;

import java.util.ArrayList;

public class FriendsLayout extends RelativeLayout implements AdapterView.OnItemClickListener
{
    private Context context;
    private ListView listView;
    private ImageView acceptButton;
    private FriendsArrayAdapter adapter;

    public FriendsLayout(Context context) {
        super(context);
        init(context, null);
    }

    public FriendsLayout(Context context, View inflatedView)
    {
        super(context);
        init(context, inflatedView);
    }

    public FriendsLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, null);
    }

    public FriendsLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, null);
    }

    private void init(Context context, View inflatedView)
    {
        if (inflatedView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.layout_friends, this, true);
        }
        else
        {
            this.addView(inflatedView);
        }

        this.context = context;

        listView = (ListView)findViewById(R.id.friendsListView);
        acceptButton = (ImageView)findViewById(R.id.acceptButton);
        listView.setOnItemClickListener(this);

        // onItemClick later indexes this same UserManager list by row position, so the rows and
        // this list must stay in the same order.
        ArrayList<Friend> friendsList = UserManager.getInstance().friends;

        if (adapter == null)
        {
            // With an empty friends list no adapter is set, and the list view shows no rows.
            if (friendsList.size() != 0)
            {
                adapter = new FriendsArrayAdapter(context, R.layout.cell_friend, friendsList);
                listView.setAdapter(adapter);
            }
        }
        else
        {
            adapter.setDataList(friendsList);
            adapter.notifyDataSetChanged();
        }
    }

    //region Listeners

    @Override
    public void onItemClick(AdapterView parentListView, View childView, int position, long id) {
        Log.i("Daldalor", "We clicked on an item with position: " + position);
        if (childView.getParent() == listView)
        {
            Friend friend = UserManager.getInstance().friends.get(position);
            // The result arrives through the callback. Nothing happens on failure, and the
            // activity is started from the context captured at construction.
            ProfileManager.getInstance().fetchFan(friend.id, new ProfileManager.ProfileFetchedListener() {
                @Override
                public void didFetch(boolean success, User userProfile) {
                    if (success)
                    {
                        Intent profileIntent = new Intent(context, ProfileActivity.class);
                        // The profile is passed as a JSON string under kUserData, and
                        // kTransparentBackground is set to true.
                        profileIntent.putExtra("kUserData", userProfile.toJSONObject().toString());
                        profileIntent.putExtra("kTransparentBackground", true);
                        context.startActivity(profileIntent);
                    }
                }
            });
        }
    }

    //endregion
}
