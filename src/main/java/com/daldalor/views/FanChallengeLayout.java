/*
 * Shows the active fan challenge's points and text with an accept button. Accepting removes this
 * panel from its parent and asks UserManager to handle sign-in if needed. On success it opens
 * CreatePostActivity for the current event with the fan challenge flag set. The content either
 * comes from inflating the layout into this view or from a view the caller inflated, and in both
 * cases the child views are then found by id. Construction reads FanStreamEntryManager's active
 * challenge, so one must exist before this view is built.
 */
package com.daldalor.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.activities.posting.CreatePostActivity;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;

public class FanChallengeLayout extends RelativeLayout
{
    private Context context;
    private TextView pointsTextView;
    private TextView challengeTextView;
    private ImageView acceptButton;

    public FanChallengeLayout(Context context) {
        super(context);
        init(context, null);
    }

    public FanChallengeLayout(Context context, View inflatedView)
    {
        super(context);
        init(context, inflatedView);
    }

    public FanChallengeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, null);
    }

    public FanChallengeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, null);
    }

    private void init(Context context, View inflatedView)
    {
        if (inflatedView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.layout_fan_challenge, this, true);
        }
        else
        {
            // The caller's view is added as a single child, so the ids below sit one level deeper
            // than with direct inflation; findViewById searches the whole subtree either way.
            this.addView(inflatedView);
        }

        this.context = context;

        pointsTextView = (TextView)findViewById(R.id.pointsTextView);
        challengeTextView = (TextView)findViewById(R.id.challengeTextView);
        acceptButton = (ImageView)findViewById(R.id.acceptButton);

        // Points are converted to a string because setText with an int would be treated as a
        // string resource id.
        pointsTextView.setText(Integer.toString(FanStreamEntryManager.getInstance().activeFanChallenge.points));
        challengeTextView.setText(FanStreamEntryManager.getInstance().activeFanChallenge.challenge);

        acceptButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view) {
                ViewGroup parent = (ViewGroup)getParent();
                // The panel removes itself before sign-in starts, so a failed login leaves it
                // closed.
                parent.removeView(FanChallengeLayout.this);

                UserManager.getInstance().displayFacebookSignInIfNecessary(getContext(), new UserManager.UserCreationListener()
                {
                    @Override
                    public void didLogin(boolean success) {
                        if (success)
                        {
                            Intent intent = new Intent(getContext(), CreatePostActivity.class);
                            // The current event is passed as a JSON string under kEventData,
                            // together with a true kFanChallenge flag.
                            intent.putExtra("kEventData", EventsManager.getInstance().currentEvent.toJSONObject().toString());
                            intent.putExtra("kFanChallenge", true);
                            getContext().startActivity(intent);
                        }
                    }
                });

            }
        });
    }
}
