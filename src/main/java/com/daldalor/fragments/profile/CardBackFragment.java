/*
 * Shows the back of a user's profile card: photo, name, location, a verified-voice badge, an
 * optional Facebook link, and a points breakdown that switches between game and career totals.
 * onCreateView binds the views, registers this fragment as click and touch listener, then starts
 * two asynchronous points fetches (current event and career). Each fetch stores its result and
 * calls refreshUI, which is also called once right away so profile fields show before points
 * arrive. setUser must run before the view is created, and the tab field, shared by refreshUI and
 * onClick, makes a late fetch redraw the selected tab.
 */
package com.daldalor.fragments.profile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.PointsClient;
import com.daldalor.fragments.BaseFragment;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.Points;
import com.daldalor.models.User;
import com.squareup.picasso.Picasso;

public class CardBackFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Notified from onTouch when a touch travels further than MIN_DISTANCE horizontally; while
     * null, swipes are ignored.
     */
    private CardSwipeListener              cardSwipeListener;
    private User                           user;
    /**
     * Points for the current event; null until that fetch succeeds.
     */
    private Points                         gamePoints;
    /**
     * Points across all events, fetched without an event id; null until that fetch succeeds.
     */
    private Points                         careerPoints;
    /**
     * Selected points tab, starting on GAME; changed only by onClick and read by refreshUI so
     * later refreshes keep the user's choice.
     */
    private Tab                            tab                    = Tab.GAME;
    private TextView                       locationTextView;
    private LinearLayout                   verifiedVoiceLayout;
    private ImageView                      profilePhotoImageView;
    private TextView                       firstNameTextView;
    private TextView                       lastNameTextView;
    private TextView                       gamePtsTextView;
    private TextView                       careerPtsTextView;
    private TextView                       checkInPtsTextView;
    private TextView                       myPostsPointsTextView;
    private TextView                       fanTriviaPointsTextView;
    private TextView                       fanChallengePtsTextView;
    private TextView                       totalPtsTextView;
    private ImageView                      facebookImageButton;
    /**
     * x positions of the last ACTION_DOWN and ACTION_UP, compared in onTouch.
     */
    private float x1,x2;
    /**
     * Minimum horizontal travel, in getX units, for a touch to count as a swipe; the comparison is
     * strict, so 151 passes and 150 does not.
     */
    static final int MIN_DISTANCE = 150;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View v = inflater.inflate(R.layout.layout_profile_back, container, false);
        // The root view consumes every touch, because onTouch returns true, so it receives both
        // the down and the up of a gesture.
        v.setOnTouchListener(this);

        profilePhotoImageView = (ImageView) v.findViewById(R.id.profilePhotoImageView);
        firstNameTextView     = (TextView) v.findViewById(R.id.firstNameTextView);
        lastNameTextView      = (TextView) v.findViewById(R.id.lastNameTextView);
        gamePtsTextView       = (TextView) v.findViewById(R.id.gamePtsTextView);
        careerPtsTextView     = (TextView) v.findViewById(R.id.careerPtsTextView);
        locationTextView      = (TextView) v.findViewById(R.id.locationTextView);
        verifiedVoiceLayout   = (LinearLayout) v.findViewById(R.id.verifiedVoiceLayout);
        checkInPtsTextView    = (TextView) v.findViewById(R.id.checkInPtsTextView);
        myPostsPointsTextView = (TextView) v.findViewById(R.id.myPostsPointsTextView);
        fanTriviaPointsTextView = (TextView) v.findViewById(R.id.fanTriviaPointsTextView);
        fanChallengePtsTextView = (TextView) v.findViewById(R.id.fanChallengePtsTextView);
        totalPtsTextView        = (TextView) v.findViewById(R.id.totalPtsTextView);
        facebookImageButton   = (ImageView) v.findViewById(R.id.facebookImageButton);

        // Setup listeners
        gamePtsTextView.setOnClickListener(this);
        careerPtsTextView.setOnClickListener(this);
        facebookImageButton.setOnClickListener(this);

        // Get points
        PointsClient client = new PointsClient(new BaseClient.ClientListener() {
            @Override
            public void didExecuteWithResult(Object result) {
                // The callback can run after the immediate refreshUI below, so refreshing again
                // fills in the points when the game tab is selected.
                gamePoints = (Points) result;
                refreshUI();
                Log.d("Daldalor", "Retrieved game points");
            }

            @Override
            public void didFail() {
                Log.d("Daldalor", "Failed to retrieve points for profile");
            }
        });
        // Needs the user set through setUser and a current event in EventsManager before this view
        // is created.
        client.fetchPoints(user.id, EventsManager.getInstance().currentEvent.id);
        // A separate client lets both requests run independently; their completion order is not
        // fixed, and each callback writes only its own field.
        PointsClient clientCareer = new PointsClient(new BaseClient.ClientListener() {
            @Override
            public void didExecuteWithResult(Object result) {
                careerPoints = (Points) result;
                refreshUI();
                Log.d("Daldalor", "Retrieved career points");
            }

            @Override
            public void didFail() {
                Log.d("Daldalor", "Failed to retrieve points for profile");
            }
        });
        // No event id is passed here, which gives the career total.
        clientCareer.fetchPoints(user.id);

        // First draw of the profile fields; the points stay as laid out until one of the callbacks
        // above fires.
        refreshUI();
        return v;
    }

    public void setOnSwipeListener(CardSwipeListener cardSwipeListener) {
        this.cardSwipeListener = cardSwipeListener;
    }

    /**
     * Takes effect on the next onCreateView or refreshUI call.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Redraws every field from user and the stored points, so it can be called repeatedly, as each
     * fetch callback does; with no user it only logs a warning.
     */
    public void refreshUI() {
        if (user == null) {
            Log.w("Daldalor", "User is not loaded!");
        } else {
            // Set profile image
            if (UserManager.getInstance().isLoggedIn() && user.id.equals(UserManager.getInstance().currentUser.id)) {
                UserManager.getInstance().setProfilePhoto(getActivity(), profilePhotoImageView, false);
            } else {
                Picasso.with(getActivity()).load(user.profilePhoto).into(profilePhotoImageView);
            }

            // Set name
            firstNameTextView.setText(user.firstName);
            lastNameTextView.setText(user.lastName);

            // Set location
            locationTextView.setText(user.location);

            // Set verified voice
            if (user.verifiedVoiceTeamId != null && user.verifiedVoiceTeamId.equals(EventsManager.getInstance().currentEvent.homeTeam.id)) {
                verifiedVoiceLayout.setVisibility(View.VISIBLE);
            } else {
                verifiedVoiceLayout.setVisibility(View.INVISIBLE);
            }

            // Set facebook
            if (!user.showFacebookLink) {
                facebookImageButton.setVisibility(View.INVISIBLE);
            } else {
                facebookImageButton.setVisibility(View.VISIBLE);
            }

            // Highlights the selected tab with a white background and shows its points, matching
            // what onClick does on a tap.
            if (tab == Tab.GAME) {
                gamePtsTextView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                careerPtsTextView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                setPointsText(gamePoints);
            } else {
                gamePtsTextView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
                careerPtsTextView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
                setPointsText(careerPoints);
            }

        }
    }

    /**
     * Does nothing when points is null, so a tab whose fetch has not returned keeps whatever
     * numbers are already shown.
     */
    private void setPointsText(Points points) {
        if (points != null) {
            checkInPtsTextView.setText(Integer.toString(points.checkIns));
            // The my-posts figure comes from votesReceivedTotal() rather than a stored field.
            myPostsPointsTextView.setText(Integer.toString(points.votesReceivedTotal()));
            fanTriviaPointsTextView.setText(Integer.toString(points.triviaPoints));
            fanChallengePtsTextView.setText(Integer.toString(points.challengePoints));
            totalPtsTextView.setText(Integer.toString(points.totalPoints));
        }
    }

    @Override
    public void onClick(View view) {
        Log.d("Daldalor", "Clicked on: " + view);
        // One listener serves the two tab labels and the Facebook button, told apart by view id.
        switch (view.getId()) {
            case R.id.gamePtsTextView:
                gamePtsTextView.setBackgroundColor(getResources().getColor(R.color.white));
                careerPtsTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                setPointsText(gamePoints);
                // Stored so a later refreshUI, such as when career points arrive, redraws this tab
                // instead of the default.
                tab = Tab.GAME;
                break;

            case R.id.careerPtsTextView:
                gamePtsTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
                careerPtsTextView.setBackgroundColor(getResources().getColor(R.color.white));
                setPointsText(careerPoints);
                tab = Tab.CAREER;
                break;

            case R.id.facebookImageButton:
                // Open the profile in the Facebook app if installed, otherwise in the browser
                String facebookUrl = "https://www.facebook.com/" + user.facebookProfileId;
                try
                {
                    // getPackageInfo throws NameNotFoundException when the Facebook app is not
                    // installed, which sends control to the browser fallback below.
                    int versionCode = getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
                    if (versionCode >= 3002850) {
                        Uri uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + user.facebookProfileId)));
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Without the app, the plain web URL is opened by whatever handles
                    // ACTION_VIEW.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
                }
                break;
            default:
                Log.i("Daldalor", "Unknown: " + view.getId());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the down and up positions are compared; movement in between is not tracked.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                // Direction is ignored: x1=300, x2=100 and x1=100, x2=300 both give an absolute
                // value of 200, above 150, and fire the same callback.
                float deltaX = x2 - x1;
                if ( Math.abs(deltaX) > MIN_DISTANCE && cardSwipeListener != null ){
                    cardSwipeListener.onCardSwiped();
                }
                break;
            default:
                break;
        }
        // Returning true for every event keeps the gesture stream coming to this view so that
        // ACTION_UP arrives.
        return true;
    }

    /**
     * Which set of points the back of the card shows.
     */
    public enum Tab {
        GAME,
        CAREER
    }

    /**
     * Implemented by the container to react to a swipe on the card back.
     */
    public interface CardSwipeListener {
        void onCardSwiped();
    }
}
