/*
 * Shows a user's profile as a two-sided card: the front fragment is added once the profile is
 * fetched, and a tap on it or a swipe on the back flips sides through the fragment back stack. The
 * user comes in as JSON under kUserData, and kTransparentBackground chooses between the app theme
 * with a grey background and a transparent look. showingBackOfCard and cardBackFragment track
 * which side is up and are kept in step by flipCard, onBackPressed and onAttachFragment, which
 * also rewires cards the system restores. onResume swaps in UserManager's current user when the
 * profile is the viewer's own, so edits show on return.
 */
package com.daldalor.activities.profile;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.daldalor.R;
import com.daldalor.activities.NavigationDrawerActivity;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.fragments.profile.CardBackFragment;
import com.daldalor.fragments.profile.CardFrontFragment;
import com.daldalor.managers.ProfileManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.User;
import com.daldalor.views.CustomClickTextView;

import org.json.JSONObject;

public class ProfileActivity extends NavigationDrawerActivity implements CardBackFragment.CardSwipeListener {

    /**
     * Intent extra keys: kUserData holds a User as JSON text, kTransparentBackground a boolean
     * that defaults to false.
     */
    public static final String kUserData = "kUserData";
    public static final String kTransparentBackground = "kTransparentBackground";

    private User user;
    private CardFrontFragment cardFrontFragment;
    private CardBackFragment cardBackFragment;
    /**
     * True while the back card is on the back stack; flipCard then pops it instead of adding
     * another.
     */
    private boolean showingBackOfCard;
    private boolean transparentBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are parsed first because setTheme in parseExtras must run before the layout is
        // inflated to take effect.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            parseExtras(extras);
        }

        setContentView(R.layout.activity_profile);
        // super.onCreate runs after parseExtras so the theme chosen there is already set
        super.onCreate(savedInstanceState);

        if (!transparentBackground) {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
            drawerLayout.setBackgroundColor(Color.parseColor("#CCCCCC"));
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // Passing a root attaches the title layout to a new RelativeLayout and returns that
            // root, which becomes the custom view searched below.
            View v = layoutInflater.inflate(R.layout.action_bar_title, new RelativeLayout(this));

            CustomClickTextView actionBarTitleView = (CustomClickTextView) v.findViewById(R.id.nameTextView);
            actionBarTitleView.setText(getString(R.string.title_action_bar_profile));
            actionBar.setCustomView(v);
        }

        // A missing or unparsable kUserData leaves user null, so the screen closes at once.
        if (user == null) {
            showToast("You must be logged in to view your profile.");
            finish();
        } else {
            this.showProgressDialog("Loading Profile");

            // The callback's user parameter shadows the field, which takes the fetched data in
            // place of the copy parsed from the extras.
            ProfileManager.getInstance().fetchFan(user.id, new ProfileManager.ProfileFetchedListener() {
                @Override
                public void didFetch(boolean success, User user) {
                    ProfileActivity.this.dismissProgressDialog();

                    if (!success) {
                        finish();
                        showToast("Could not retrieve profile. Please try again later.");
                    } else if (savedInstanceState == null) {
                        ProfileActivity.this.user = user;
                        cardFrontFragment = new CardFrontFragment();
                        cardFrontFragment.setUser(user);
                        getFragmentManager().beginTransaction()
                                .add(R.id.container, cardFrontFragment)
                                .commit();
                        cardFrontFragment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                flipCard();
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Cards the fragment manager restores with a recreated activity, e.g. after a rotation, get the
     * user and listeners again. A restored back side is the one showing.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The null checks skip cards this activity created itself, whose fields are set before
        // they attach.
        if (fragment instanceof CardFrontFragment && cardFrontFragment == null) {
            ((CardFrontFragment) fragment).setUser(user);
            ((CardFrontFragment) fragment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flipCard();
                }
            });
        } else if (fragment instanceof CardBackFragment && cardBackFragment == null) {
            showingBackOfCard = true;
            cardBackFragment = (CardBackFragment) fragment;
            cardBackFragment.setUser(user);
            cardBackFragment.setOnSwipeListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        boolean handled;
        // Opens the editor; changes made there reach this screen through onResume.
        if (id == R.id.action_edit_profile) {
            Intent intent = new Intent(this, EditProfileActivity.class);
            startActivity(intent);

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the user information if it has changed.
        if (UserManager.getInstance().isLoggedIn() && user.id.equals(UserManager.getInstance().currentUser.id)) {
            user = UserManager.getInstance().currentUser;
        }
        if (cardFrontFragment != null) {
            cardFrontFragment.setUser(user);
            cardFrontFragment.refreshUI();
        }
        if (cardBackFragment != null) {
            cardBackFragment.setUser(user);
            cardBackFragment.refreshUI();
        }
    }

    @Override
    public void onBackPressed() {
        // With the back showing, Back flips to the front by popping the stack rather than leaving;
        // otherwise the activity finishes.
        if (showingBackOfCard) {
            cardBackFragment = null;
            flipCard();
        } else {
            finish();
        }
    }

    /**
     * Flipping to the back replaces the container's card with a new back card under flip
     * animations and records it on the back stack; flipping to the front pops that entry, which
     * reverses the transaction and brings the front card back.
     */
    public void flipCard() {
        if (showingBackOfCard) {
            getFragmentManager().popBackStack();
            cardBackFragment = null;
            showingBackOfCard = false;
        } else {
            showingBackOfCard = true;
            cardBackFragment = new CardBackFragment();
            cardBackFragment.setUser(user);
            cardBackFragment.setOnSwipeListener(this);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.card_flip_right_in,  R.anim.card_flip_right_out,
                            R.anim.card_flip_left_in, R.anim.card_flip_left_out)
                    .replace(R.id.container, cardBackFragment)
                    .addToBackStack(null)
                    .commit();
        }

    }

    /**
     * A parse failure is only logged and leaves user null, which onCreate treats as not logged in.
     * The theme is set only for an opaque background; otherwise the activity keeps the theme it
     * already has.
     */
    private void parseExtras(Bundle extras) {
        // User Data
        String userData = extras.getString(kUserData, null);
        if (userData != null) {
            try {
                JSONObject json = new JSONObject(userData);
                user = new User(json);
            } catch (Exception e) {
                Log.w("Daldalor", e);
            }
        }

        transparentBackground = extras.getBoolean(kTransparentBackground, false);
        if (!transparentBackground) {
            setTheme(R.style.AppTheme);
        }
    }

    @Override
    protected void userDidLogout() {
        // CLEAR_TOP with SINGLE_TOP removes activities above an existing FanStreamActivity and
        // reuses that instance instead of stacking a new one.
        Intent intent = new Intent(this, FanStreamActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onCardSwiped() {
        // Only the back card has this listener, so a swipe always flips back to the front.
        flipCard();
    }
}
