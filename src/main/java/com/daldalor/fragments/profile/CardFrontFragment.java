/*
 * Shows the front of a user's profile card: a background that switches to the verified-voice
 * graphic when the user is verified for the current event's home team, the profile photo and the
 * name. setUser and setOnClickListener must be called before onCreateView, which binds the views,
 * attaches the stored click listener to the root layout and draws once through refreshUI.
 */
package com.daldalor.fragments.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.fragments.BaseFragment;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.User;
import com.squareup.picasso.Picasso;

public class CardFrontFragment extends BaseFragment {
    private static final String              LOG_TAG                = "CardFrontFragment";

    /**
     * Set through setUser; while it is null, refreshUI only logs a warning.
     */
    private User                           user;
    /**
     * Read once in onCreateView, so setting it after the view exists does not reach that view.
     */
    private View.OnClickListener           onClickListener;
    private RelativeLayout                 fragmentRootLayout;
    private ImageView                      profileCardImageView;
    private ImageView                      profilePhotoImageView;
    private TextView                       firstNameTextView;
    private TextView                       lastNameTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View v = inflater.inflate(R.layout.layout_profile_front, container, false);
        fragmentRootLayout    = (RelativeLayout) v.findViewById(R.id.fragmentRootLayout);
        profileCardImageView  = (ImageView) v.findViewById(R.id.profileCardImageView);
        profilePhotoImageView = (ImageView) v.findViewById(R.id.profilePhotoImageView);
        firstNameTextView     = (TextView) v.findViewById(R.id.firstNameTextView);
        lastNameTextView      = (TextView) v.findViewById(R.id.lastNameTextView);

        // The whole card is the tap target; a null listener leaves the root without click
        // handling.
        fragmentRootLayout.setOnClickListener(onClickListener);

        refreshUI();
        return v;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Redraws from the current user and can be called again after setUser to update an existing
     * view.
     */
    public void refreshUI() {
        if (user == null) {
            Log.w("Daldalor", "User is not loaded!");
        } else {

            // Check voice team
            if (user.verifiedVoiceTeamId != null && user.verifiedVoiceTeamId.equals(EventsManager.getInstance().currentEvent.homeTeam.id)) {
                profileCardImageView.setImageResource(R.drawable.graphic_profilecard_verifiedvoice);
            } else {
                profileCardImageView.setImageResource(R.drawable.graphic_profilecard);
            }

            // Set profile image
            if (UserManager.getInstance().isLoggedIn() && user.id.equals(UserManager.getInstance().currentUser.id)) {
                UserManager.getInstance().setProfilePhoto(getActivity(), profilePhotoImageView, false);
            } else {
                Picasso.with(getActivity()).load(user.profilePhoto).into(profilePhotoImageView);
            }

            // Set name
            firstNameTextView.setText(user.firstName);
            lastNameTextView.setText(user.lastName);

        }
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.onClickListener = clickListener;
    }
}
