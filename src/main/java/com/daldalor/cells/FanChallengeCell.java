/*
 * Binds a fan challenge response entry to its feed row. The constructor looks up the row's child
 * views once. setUpUI casts the entry to FanChallengeResponse and attaches the share and comment
 * click listeners, replacing any that an earlier bind set. The comment button first goes through
 * the UserManager sign-in flow. Only after a successful login does it store the entry in
 * FanStreamEntryManager and open CommentActivity.
 */
package com.daldalor.cells;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.activities.feed.CommentActivity;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.feed.FanChallengeResponse;
import com.daldalor.models.feed.FanStreamEntry;
import com.daldalor.views.CustomImageButton;

public class FanChallengeCell extends FanStreamCell
{
    private Activity context;

    ImageView profileImageView;
    TextView titleTextView;
    TextView timeTextView;
    TextView pointsTextView;
    TextView contentTextView;
    TextView optionOneTextView;
    TextView optionTwoTextView;
    ImageView contentImageView;
    TextView photosTakenTextView;
    TextView commentsTextView;
    CustomImageButton shareImageButton;
    CustomImageButton commentImageButton;

    public FanChallengeCell(Activity context, View row)
    {
        super(row);
        this.context = context;

        this.profileImageView = (ImageView)row.findViewById(R.id.profileImageView);
        this.titleTextView = (TextView)row.findViewById(R.id.titleTextView);
        this.timeTextView = (TextView)row.findViewById(R.id.distanceTextView);
        this.pointsTextView = (TextView)row.findViewById(R.id.pointsTextView);
        this.contentTextView = (TextView)row.findViewById(R.id.contentTextView);
        this.optionOneTextView = (TextView)row.findViewById(R.id.optionOneTextView);
        this.optionTwoTextView = (TextView)row.findViewById(R.id.optionTwoTextView);
        this.contentImageView = (ImageView)row.findViewById(R.id.contentImageView);
        this.photosTakenTextView = (TextView)row.findViewById(R.id.photosTakenTextView);
        this.commentsTextView = (TextView)row.findViewById(R.id.commentsTextView);
        this.shareImageButton = (CustomImageButton)row.findViewById(R.id.shareImageButton);
        this.commentImageButton = (CustomImageButton)row.findViewById(R.id.commentImageButton);
    }

    @Override
    public void setUpUI(FanStreamEntry fanStreamEntry)
    {
        // Callers must pass a FanChallengeResponse; any other FanStreamEntry makes this cast throw
        // ClassCastException.
        final FanChallengeResponse fanChallengeResponse = (FanChallengeResponse)fanStreamEntry;

        this.shareImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });

        this.commentImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // The sign-in prompt appears only when needed; didLogin reports whether the user
                // ended up logged in, and false leaves the tap with no effect.
                UserManager.getInstance().displayFacebookSignInIfNecessary(view.getContext(), new UserManager.UserCreationListener()
                {
                    @Override
                    public void didLogin(boolean success)
                    {
                        if (success)
                        {
                            // The entry goes through the manager's shared field rather than the
                            // intent, so it is set before the activity starts; the captured final
                            // local holds the entry of this bind.
                            FanStreamEntryManager.getInstance().entryToDisplay = fanChallengeResponse;
                            // open comments activity
                            Intent intent = new Intent(view.getContext(), CommentActivity.class);
                            // Started with plain startActivity from the view's context, so no
                            // result returns to the host, unlike MessageCell and
                            // TriviaChallengeCell, which use startActivityForResult.
                            view.getContext().startActivity(intent);
                        }
                    }
                });
            }
        });

    }
}
