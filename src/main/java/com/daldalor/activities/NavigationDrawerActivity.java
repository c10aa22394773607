/*
 * Base for screens with a side drawer. onCreate wires the drawer list, its header and a fixed set
 * of menu entries, and the header is refreshed from UserManager on each resume and whenever the
 * home button toggles the drawer. Subclasses must call setContentView with a layout holding
 * drawerLayout and navigationDrawerListView before calling super.onCreate. Clicks go through
 * onItemClick to drawerOnItemClick, which subtracts the header row and starts the matching screen,
 * with Profile and Super Fan passed through a Facebook sign-in step. The login state seen at pause
 * is compared on resume, so subclasses get userDidLogout when a sign-out happened while they were
 * paused.
 */
package com.daldalor.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.daldalor.R;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.ordering.BeerMeActivity;
import com.daldalor.activities.profile.ProfileActivity;
import com.daldalor.adapters.NavDrawerArrayAdapter;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.NavDrawerItem;
import com.daldalor.models.User;
import com.daldalor.views.CustomTextView;

import java.util.ArrayList;

/**
 * Base class for Activities that show the navigation drawer
 */
public abstract class NavigationDrawerActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    // Member Variables, View elements
    private ActionBarDrawerToggle drawerToggle;
    protected ListView drawerListView;
    protected DrawerLayout drawerLayout;
    protected View drawerSignInHeader;

    // Member Variables, Other

    private ArrayList<NavDrawerItem> navBarOptions;
    /**
     * Login state captured in onPause. It is false before the first pause, so the first resume
     * never reports a logout.
     */
    private boolean wasLoggedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set ActionBar options
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Wire up navigation drawer elements
        drawerListView = (ListView) findViewById(R.id.navigationDrawerListView);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        // The header takes list position 0, which is why every drawer position is shifted by one
        // before it indexes navBarOptions.
        drawerSignInHeader = getLayoutInflater().inflate(R.layout.cell_nav_drawer_header, new RelativeLayout(this));
        drawerListView.addHeaderView(drawerSignInHeader);
        drawerListView.setOnItemClickListener(this);

        // Add options to the side bar
        navBarOptions = new ArrayList<NavDrawerItem>();
        // Order fixes the index each click maps to. With the header at position 0, position 1 is
        // EMPTY_VIEW1 at index 0, position 2 is Fan Stream at index 1, and so on up to position 8
        // for More at index 7. The EMPTY_VIEW entries have no icon or title and have no case in
        // the switch below.
        navBarOptions.add(new NavDrawerItem(NavDrawerItem.NavType.EMPTY_VIEW1, 0, "", NavDrawerItem.CellType.UPPER_LIST));
        navBarOptions.add(new NavDrawerItem(NavDrawerItem.NavType.FAN_STREAM, R.drawable.icon_bleacher, "Fan Stream", NavDrawerItem.CellType.UPPER_LIST));
        navBarOptions.add(new NavDrawerItem(NavDrawerItem.NavType.SUPER_FAN, R.drawable.icon_award, "Super Fan", NavDrawerItem.CellType.UPPER_LIST));
        navBarOptions.add(new NavDrawerItem(NavDrawerItem.NavType.PROFILE, R.drawable.icon_profile, "Profile", NavDrawerItem.CellType.UPPER_LIST));

        navBarOptions.add(new NavDrawerItem(NavDrawerItem.NavType.BEER_ME, R.drawable.beer_me_icon, "Beer Me", NavDrawerItem.CellType.UPPER_LIST));
        navBarOptions.add(new NavDrawerItem(NavDrawerItem.NavType.EMPTY_VIEW2, 0, "", NavDrawerItem.CellType.UPPER_LIST));
        navBarOptions.add(new NavDrawerItem(NavDrawerItem.NavType.EMPTY_VIEW3, 0, "", NavDrawerItem.CellType.LOWER_LIST));
        navBarOptions.add(new NavDrawerItem(NavDrawerItem.NavType.SETTINGS, R.drawable.icon_settings, "More", NavDrawerItem.CellType.LOWER_LIST));

        NavDrawerArrayAdapter drawerArrayAdapter = new NavDrawerArrayAdapter(this,
                R.layout.cell_nav_drawer, navBarOptions);

        // Opening and closing the drawer both invalidate the options menu so it is rebuilt for the
        // new state. The two string resources are the open and close descriptions the toggle
        // requires.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.btn_nav, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerListView.setAdapter(drawerArrayAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only when the tap was the drawer's home button. The header is then
        // refreshed so the drawer shows the current login state, name and photo as it opens.
        if (drawerToggle.onOptionsItemSelected(item)) {
            setSideBarHeaderImage();
            setProfileName();
            setProfilePicture();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setSideBarHeaderImage();
        setProfileName();
        setProfilePicture();
        // A sign-out in another activity (More) is handed on to this screen.
        if (wasLoggedIn && !UserManager.getInstance().isLoggedIn()) {
            userDidLogout();
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wasLoggedIn = UserManager.getInstance().isLoggedIn();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update its drawer indicator after a configuration change
        // such as rotation.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void setSideBarHeaderImage() {
        ImageView stadiumImageView = (ImageView) drawerSignInHeader.findViewById(R.id.stadiumImageView);
        // A logged-in user sees the bleacher graphic in the header, and anyone else sees the
        // stadium graphic.
        if (UserManager.getInstance().isLoggedIn()) {
            stadiumImageView.setImageResource(R.drawable.graphic_bleacher);
        } else {
            stadiumImageView.setImageResource(R.drawable.graphic_stadium);
        }
    }

    private void setProfileName() {
        CustomTextView nameTextView = (CustomTextView) drawerSignInHeader.findViewById(R.id.nameTextView);
        if (UserManager.getInstance().isLoggedIn()) {
            // Reads currentUser only on the logged-in branch and joins the first and last names
            // with a single space.
            nameTextView.setText(UserManager.getInstance().currentUser.firstName + " " + UserManager.getInstance().currentUser.lastName);
        } else {
            nameTextView.setText("Sign In");
        }
    }

    private void setProfilePicture() {
        ImageView profileImageView = (ImageView) drawerSignInHeader.findViewById(R.id.profileImageView);
        UserManager.getInstance().setProfilePhoto(this, profileImageView, true);
    }

    // To be overridden
    protected void userDidLogout() {}

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long l) {
        Log.i("Daldalor", "We clicked on an item with view: " + view);

        // The parent is the drawer list only for rows of that list, so clicks reported from any
        // other list using this listener are ignored here.
        if (view.getParent() == drawerListView) {
            drawerOnItemClick(position);
        }
    }

    protected void drawerOnItemClick(int position) {
        Log.i("Daldalor", "We clicked on a side bar item with position: " + position);

        // The minus 1 accounts for the header row
        int index = this.indexForPosition(position);

        // Index -1 means position 0, the header row. Its target depends on login: the Sign In
        // screen when logged out, otherwise the profile path.
        if (index == -1) {
            if (!UserManager.getInstance().isLoggedIn()) {
                // The header item was pressed, while user is not logged in, so go to the Sign In screen
                Intent intent = new Intent(this, SignInActivity.class);
                startActivity(intent);
            } else {
                // The header item was pressed, so go to the Profile screen
                startProfileScreen();
            }

        } else if (index >= 0 && index < navBarOptions.size()) {
            // The drawer closes for every listed entry before any screen starts, including the
            // empty spacer rows, which match no case and so do nothing else.
            NavDrawerItem navDrawerItem = navBarOptions.get(index);
            drawerLayout.closeDrawer(drawerListView);
            switch (navDrawerItem.navType) {
                case FAN_STREAM:
                    Log.d("Daldalor", "Fan Stream launching");
                    Intent intent = new Intent(this, FanStreamActivity.class);
                    // With CLEAR_TOP and SINGLE_TOP, an existing Fan Stream comes back to the
                    // front with the activities above it finished, instead of a second copy being
                    // stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case SUPER_FAN:
                    // Super Fan starts from inside the callback given to
                    // displayFacebookSignInIfNecessary, so the launch waits for that sign-in step
                    // to report back.
                    UserManager.getInstance().displayFacebookSignInIfNecessary(this, new UserManager.UserCreationListener() {
                        @Override
                        public void didLogin(boolean successful) {
                            Log.d("Daldalor", "Super Fan launching");
                            Intent intent = new Intent(NavigationDrawerActivity.this, SuperFanActivity.class);
                            startActivity(intent);
                        }
                    });

                    break;
                case PROFILE:
                    startProfileScreen();
                    break;
                case BEER_ME:
                    // Reads hasStore from currentEvent, so an event must be selected when this
                    // entry is tapped. Without a store, a Toast is shown and nothing is started.
                    if (EventsManager.getInstance().currentEvent.hasStore) {
                        Log.d("Daldalor", "Beer Me launching");
                        Intent beerMeIntent = new Intent(this, BeerMeActivity.class);
                        beerMeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(beerMeIntent);
                    } else {
                        showToast("Beer Me is not available for this event");
                    }
                    break;
                case SETTINGS:
                    Log.d("Daldalor", "More launching");
                    Intent moreIntent = new Intent(this, MoreActivity.class);
                    // More is started with no flags, so it opens on top of the current screen.
                    startActivity(moreIntent);
                    break;
            }
        }
    }

    private int indexForPosition(int position) {
        // For example, position 3 gives index 2, the Super Fan entry, and position 0, the header,
        // gives -1.
        return position - 1;
    }

    private void startProfileScreen() {
        UserManager.UserCreationListener listener = new UserManager.UserCreationListener() {
            @Override
            public void didLogin(boolean success) {
                Log.d("Daldalor", "Profile launching");
                Intent intent = new Intent(NavigationDrawerActivity.this, ProfileActivity.class);
                // Uses the same flags as Fan Stream, so an existing Profile screen is reused. The
                // user is passed as a JSON string under kUserData only when currentUser is
                // non-null.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                User currentUser = UserManager.getInstance().currentUser;
                if (currentUser != null) {
                    intent.putExtra("kUserData", currentUser.toJSONObject().toString());
                }
                startActivity(intent);
            }
        };

        // The profile screen opens only through this callback, after the sign-in step has reported
        // back.
        UserManager.getInstance().displayFacebookSignInIfNecessary(this, listener);
    }
}
