/*
 * Shows the intro screen for an event that arrives as JSON in the launching intent, checks a
 * logged-in user in to it, and preloads the event's fan stream entries while the user picks the
 * home or away team. parseExtras builds the Event, stores it as the current event and starts the
 * entry fetch. The team buttons and didFetchEntries each set a flag, and whichever of the two
 * happens second calls slideOutUI. When the top panel finishes sliding out, the activity starts
 * FanStreamActivity with the fetch result and the event JSON, finishes itself, and finishes any
 * MapActivity held in mapActivityToClose.
 */
package com.daldalor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.intro.MapActivity;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.PointsClient;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.intro.Event;
import com.daldalor.utilities.BitmapUtils;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity implements FanStreamEntryManager.EntriesFetchedListener {
    /**
     * Static reference to a MapActivity that should close once this screen hands off to the fan
     * stream; the top panel's slide-out end callback finishes it and sets this back to null.
     */
    public static MapActivity mapActivityToClose;

    /**
     * Intent extra key for the event JSON. parseExtras reads it first, and the same key carries
     * the event on to FanStreamActivity.
     */
    public static final String kEventData = "kEventData";
    private static final int TEAM_LOGO_SIZE_DP = 128;

    /**
     * The four animations are loaded with the application context when the instance is built,
     * before onCreate runs. Their listeners are attached later, in slideInUI and slideOutUI.
     */
    private final Animation slideUpFromOffScreenAnimation = AnimationUtils.loadAnimation(
            MyApp.getContext(), R.anim.slide_up_from_off_screen);
    private final Animation slideDownFromOffScreenAnimation = AnimationUtils.loadAnimation(
            MyApp.getContext(), R.anim.slide_down_from_off_screen);
    private final Animation slideUpToOffScreenAnimation = AnimationUtils.loadAnimation(
            MyApp.getContext(), R.anim.slide_up_to_off_screen);
    private final Animation slideDownToOffScreenAnimation = AnimationUtils.loadAnimation(
            MyApp.getContext(), R.anim.slide_down_to_off_screen);
    private ImageView stadiumImageView;
    private Event event;
    private TextView stadiumTextView;
    private TextView homeTeamTextView;
    private TextView awayTeamTextView;
    private ImageView homeTeamImageView;
    private ImageView awayTeamImageView;
    /**
     * Copied from didFetchEntries and passed to FanStreamActivity as kRetrievedDataSuccessfully.
     */
    private boolean successfulLoadOfFanStreamData;
    /**
     * Set by either team button so that a fetch finishing later knows to continue to the fan
     * stream.
     */
    private boolean userChoseTeam;
    /**
     * Set when the fetch callback arrives, whether it succeeded or not; the team buttons check it
     * to decide between leaving now and waiting.
     */
    private boolean finishedLoadingEntries;
    private RelativeLayout homeTeamRelativeLayout;
    private RelativeLayout awayTeamRelativeLayout;
    private boolean isAnimating;
    private RelativeLayout topRelativeLayout;
    private RelativeLayout bottomRelativeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // The event is assigned only inside parseExtras, and the view setup below reads its
        // location and team fields.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            parseExtras(extras);
        }

        stadiumImageView = (ImageView) findViewById(R.id.stadiumImageView);
        topRelativeLayout
                = (RelativeLayout) findViewById(R.id.orderPayRelaxLayout);
        bottomRelativeLayout = (RelativeLayout) findViewById(R.id.bottomRelativeLayout);

        homeTeamRelativeLayout = (RelativeLayout) findViewById(R.id.homeTeamRelativeLayout);
        awayTeamRelativeLayout = (RelativeLayout) findViewById(R.id.awayTeamRelativeLayout);

        stadiumTextView = (TextView) findViewById(R.id.stadiumTextView);
        homeTeamTextView = (TextView) findViewById(R.id.homeTeamTextView);
        awayTeamTextView = (TextView) findViewById(R.id.awayTeamTextView);

        homeTeamImageView = (ImageView) findViewById(R.id.homeTeamImageView);
        awayTeamImageView = (ImageView) findViewById(R.id.awayTeamImageView);

        stadiumTextView.setText(event.location.name);
        homeTeamTextView.setText(event.homeTeam.name);
        awayTeamTextView.setText(event.awayTeam.name);

        // Both logos are resized to the same square: TEAM_LOGO_SIZE_DP converted to pixels.
        int logoImageSize = BitmapUtils.dpToPx(this, TEAM_LOGO_SIZE_DP);
        Picasso.with(this).load(event.location.entryImageUrl).into(stadiumImageView);

        // An empty logo URL is skipped because Picasso rejects an empty path; the image view then
        // keeps whatever the layout gives it.
        if (!event.homeTeam.logo.isEmpty()) {
            Picasso
                    .with(this)
                    .load(event.homeTeam.logo)
                    .resize(logoImageSize, logoImageSize)
                    .into(homeTeamImageView);
        }

        if (!event.awayTeam.logo.isEmpty()) {
            Picasso
                    .with(this)
                    .load(event.awayTeam.logo)
                    .resize(logoImageSize, logoImageSize)
                    .into(awayTeamImageView);
        }

        /* C H E C K   I N */
        if (UserManager.getInstance().isLoggedIn()) {
            // The check-in runs only for logged-in users, and its outcome is only logged. It uses
            // EventsManager's current event, which parseExtras set to this same event.
            new PointsClient(new BaseClient.ClientListener() {
                @Override
                public void didExecuteWithResult(Object result) {
                    Log.d("Daldalor", "Checked in to event");
                }

                @Override
                public void didFail() {
                    Log.d("Daldalor", "Failed to check in to event");
                }
            }).checkIn(EventsManager.getInstance().currentEvent.id);
        }

        slideInUI();
    }

    /**
     * Records the home team as the user's choice. If the entries have already arrived it leaves at
     * once; otherwise it shows a dialog and didFetchEntries finishes the transition.
     */
    public void homeTeamButtonClicked(View v) {
        userChoseTeam = true;
        UserManager.getInstance().teamSelectedByUser = event.homeTeam;
        if (finishedLoadingEntries) {
            slideOutUI();
        } else {
            showProgressDialog("Loading stadium");
        }
    }

    /**
     * Mirror of homeTeamButtonClicked for the away team.
     */
    public void awayTeamButtonClicked(View v) {
        Log.i("Daldalor","Away team clicked");
        userChoseTeam = true;
        UserManager.getInstance().teamSelectedByUser = event.awayTeam;
        if (finishedLoadingEntries) {
            slideOutUI();
        } else {
            showProgressDialog("Loading stadium");
        }
    }

    /**
     * Makes both panels visible and slides them in from opposite edges. The listeners only toggle
     * isAnimating.
     */
    private void slideInUI() {
        slideUpFromOffScreenAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
            }
        });

        slideDownFromOffScreenAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
            }
        });

        // Visibility is set before starting the animation so the panel is drawn while it slides
        // in.
        bottomRelativeLayout.setVisibility(View.VISIBLE);
        bottomRelativeLayout.startAnimation(slideUpFromOffScreenAnimation);

        topRelativeLayout.setVisibility(View.VISIBLE);
        topRelativeLayout.startAnimation(slideDownFromOffScreenAnimation);
    }

    /**
     * Runs both exit animations at the same time. The bottom listener only hides its panel, while
     * the top listener also performs the hand-off, so leaving the screen depends on the top
     * animation's end callback firing.
     */
    private void slideOutUI() {
        slideDownToOffScreenAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden so the panel stays off screen after the animation is over.
                bottomRelativeLayout.setVisibility(View.GONE);

                isAnimating = false;
            }
        });

        slideUpToOffScreenAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topRelativeLayout.setVisibility(View.GONE);

                isAnimating = false;

                Intent intent = new Intent(getApplicationContext(), FanStreamActivity.class);
                intent.putExtra("kRetrievedDataSuccessfully", successfulLoadOfFanStreamData);
                // The event goes back out as a JSON string because the intent carries it as a
                // string extra.
                intent.putExtra(kEventData, event.toJSONObject().toString());

                startActivity(intent);
                // finish comes after startActivity, so the next screen is already queued when this
                // one closes.
                finish();

                if (WelcomeActivity.mapActivityToClose != null) {
                    WelcomeActivity.mapActivityToClose.finish();
                    WelcomeActivity.mapActivityToClose = null;
                }
            }
        });

        bottomRelativeLayout.startAnimation(slideDownToOffScreenAnimation);
        topRelativeLayout.startAnimation(slideUpToOffScreenAnimation);
    }

    /**
     * Prefers the kEventData extra and falls back to kGeofenceEvent. A parse failure is logged and
     * leaves event null. In both branches the fetch starts only once an Event has been built: in
     * the first branch because it sits inside the try, and in the second because of the null
     * check.
     */
    private void parseExtras(Bundle extras) {
        String eventData = extras.getString(kEventData, null);
        if (eventData != null) {
            JSONObject jsonEvent;
            try {
                jsonEvent = new JSONObject(eventData);
                event = new Event(jsonEvent);
                EventsManager.getInstance().currentEvent = event;

                fetchEventInfo(event);
            } catch (Exception e) {
                Log.w("Daldalor", e);
            }
        } else {
            String eventString = extras.getString("kGeofenceEvent", null);

            if (eventString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(eventString);

                    event = new Event(jsonObject);
                    EventsManager.getInstance().currentEvent = event;
                } catch (Exception e) {
                    Log.w("Daldalor", e);
                }

                if (event != null) {
                    fetchEventInfo(event);
                }
            }
        }
    }

    /**
     * Fetches all posts, not a filtered set, with this activity as the listener, so the result
     * arrives in didFetchEntries.
     */
    private void fetchEventInfo(Event event) {
        FanStreamEntryManager.getInstance().fetchEntriesForEvent(event, FanStreamActivity.FilterOption.AllPosts, this);
    }

    /**
     * Sets both flags even when success is false, so a failed fetch still lets the user continue,
     * with kRetrievedDataSuccessfully set to false. If a team was already chosen, it closes the
     * waiting dialog and slides out.
     */
    @Override
    public void didFetchEntries(boolean success) {
        finishedLoadingEntries = true;
        successfulLoadOfFanStreamData = success;
        if (userChoseTeam) {
            dismissProgressDialog();
            slideOutUI();
        }
    }

}
