/*
 * Shows an event's fan stream as a filterable list, with a side drawer of notifications and a
 * banner for the active fan challenge or for friends. Entries live in the FanStreamEntryManager
 * singleton: reloadFanStream asks it to fetch the event's entries for the current filter, and
 * refreshListView then reads its list into the adapter. Detail screens read the clicked entry from
 * that same singleton's entryToDisplay. The event arrives as JSON in the launching intent, and
 * without it no fetch is ever started. The action-bar dropdown sets filterOptionSelected and
 * reloads, while a Handler polls the fan challenge every 30 seconds from onResume until onPause.
 */
package com.daldalor.activities.feed;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.daldalor.R;
import com.daldalor.activities.NavigationDrawerActivity;
import com.daldalor.activities.ThanksForComingActivity;
import com.daldalor.activities.posting.CreatePostActivity;
import com.daldalor.adapters.FanStreamArrayAdapter;
import com.daldalor.adapters.NotificationsArrayAdapter;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.FriendsClient;
import com.daldalor.clients.MarkNotificationReadClient;
import com.daldalor.clients.NotificationsClient;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.Notification;
import com.daldalor.models.feed.FanStreamEntry;
import com.daldalor.models.feed.Message;
import com.daldalor.models.feed.TriviaChallenge;
import com.daldalor.models.intro.Event;
import com.daldalor.views.DropDownBannerLayout;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class FanStreamActivity extends NavigationDrawerActivity implements ActionBar.OnNavigationListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Delay between fan-challenge polls in milliseconds: 30 * 1000 = 30000, so 30 seconds.
     */
    private static int REFRESH_FAN_CHALLENGE_INTERVAL = 30 * 1000;
    /**
     * Intent extra key for a boolean read in onCreate: when true, the manager's current entries
     * are shown at once; when false or absent, the empty state is shown instead.
     */
    public static final String kRetrievedDataSuccessfully = "kRetrievedDataSuccessfully";
    /**
     * Intent extra key for the event as a JSON string; onCreate parses it, and the same key passes
     * it on to CreatePostActivity and ThanksForComingActivity.
     */
    public static final String kEventData = "kEventData";
    /**
     * Request code for CreatePostActivity, whose result carries the filter index to select.
     */
    private static int CREATE_POST_RESULT = 5000;
    
    private SwipeRefreshLayout swipeLayout;
    private ListView fanStreamListView;
    private ListView notificationListView;
    private RelativeLayout noActivityYetRelativeLayout;
    private DropDownBannerLayout dropDownBannerLayout;
    /**
     * Points at the list returned by the manager's getEntries; it stays null until refreshListView
     * first runs.
     */
    private ArrayList<FanStreamEntry> fanStreamEntries;
    /**
     * Backs the notification drawer; loadNotifications clears and refills this same list, so an
     * adapter built on it keeps seeing the current contents.
     */
    private ArrayList<Notification> notifications = new ArrayList<Notification>();
    private FanStreamArrayAdapter adapter;
    private NotificationsArrayAdapter notificationsAdapter;
    private ActionBar actionBar;
    private MenuItem notificationsMenuItem;
    /**
     * Filters offered in the action-bar dropdown; each index equals the dropdown position of the
     * matching label added in onCreate.
     */
    public static enum FilterOption {
        AllPosts(0),
        FriendsOnly(1),
        TriviaOnly(2),
        FanChallengeOnly(3);

        private final int index;

        private FilterOption(int index) {
            this.index = index;
        }

        public int getValue() {
            return this.index;
        }

        /**
         * Linear search by index; any value outside 0 to 3 returns null.
         */
        public static FilterOption getEnumForValue(int val) {
            for (FilterOption filterOption : values()) {
                if (filterOption.getValue() == val) {
                    return filterOption;
                }
            }
            return null;
        }
    }

    /**
     * Written only by onNavigationItemSelected; it is passed to the entry fetch and to
     * CreatePostActivity, and decides which banner loadFanChallenge and loadFriends may show.
     */
    private FilterOption filterOptionSelected;

    /**
     * Parsed from the kEventData extra; it stays null when the extra is missing or does not parse,
     * and then reloadFanStream and loadFanChallenge do nothing.
     */
    private Event event;
    private Handler fanChallengeRefreshHandler;
    /**
     * When true, the next onPrepareOptionsMenu with the drawer closed selects All Posts once; it
     * starts true and userDidLogout sets it again.
     */
    private boolean shouldResetFilter = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fan_stream);
        super.onCreate(savedInstanceState);
        dropDownBannerLayout = (DropDownBannerLayout) findViewById(R.id.dropDownBannerLayout);
        // The banner stays hidden until a fan-challenge or friends load decides to show it.
        dropDownBannerLayout.setVisibility(View.GONE);


        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Set the OnRefreshListener on the SwipeRefreshLayout
        swipeLayout.setOnRefreshListener(this);

        //get views
        fanStreamListView = (ListView) findViewById(R.id.fanStreamListView);
        notificationListView = (ListView) findViewById(R.id.notificationListView);

        noActivityYetRelativeLayout = (RelativeLayout) findViewById(R.id.noActivityYetRelativeLayout);

        notificationListView.setOnItemClickListener(this);

        // A blank 10-pixel header and footer pad the list; the header shifts every entry's list
        // position up by 1, which indexForPosition undoes.
        View bannerHeader = new View(this);
        AbsListView.LayoutParams layoutParamsHeader = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 10);
        bannerHeader.setLayoutParams(layoutParamsHeader);
        fanStreamListView.addHeaderView(bannerHeader);

        View bannerFooter = new View(this);
        AbsListView.LayoutParams layoutParamsFooter = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 10);
        bannerFooter.setLayoutParams(layoutParamsFooter);
        fanStreamListView.addFooterView(bannerFooter);

        fanStreamListView.setOnItemClickListener(this);

        // get event data, if available
        Bundle extras = getIntent().getExtras();
        // Without extras, or when kRetrievedDataSuccessfully is false or absent, the empty-state
        // layout replaces the list.
        if (extras != null) {
            boolean success = extras.getBoolean(kRetrievedDataSuccessfully, false);
            if (success) {
                refreshListView();
            } else {
                noActivityYetRelativeLayout.setVisibility(View.VISIBLE);
                fanStreamListView.setVisibility(View.GONE);
            }
            String eventData = extras.getString(kEventData, null);
            if (eventData != null) {
                // A parse failure is only logged, which leaves event null.
                try {
                    JSONObject jsonEvent = new JSONObject(eventData);
                    event = new Event(jsonEvent);
                } catch (Exception e) {
                    Log.w("Daldalor", e);
                }
            }

        } else {
            noActivityYetRelativeLayout.setVisibility(View.VISIBLE);
            fanStreamListView.setVisibility(View.GONE);
        }


        // Set up the dropdown list navigation in the action bar.
        ArrayList<String> spinnerOptions = new ArrayList<String>();
        spinnerOptions.add("All Posts");
        spinnerOptions.add("Friends Only");
        spinnerOptions.add("Trivia Only");
        spinnerOptions.add("Fan Challenges Only");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this,
                R.layout.spinner_dropdown_picker,
                spinnerOptions);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

        actionBar = getActionBar();

        // List navigation puts the dropdown in place of the title, and this activity gets each
        // selection through onNavigationItemSelected.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(spinnerArrayAdapter, this);
            actionBar.setSelectedNavigationItem(0);
        }

        loadFanChallenge();

        // The Handler is first used in onResume, which runs after onCreate, so it exists before
        // any poll is posted.
        fanChallengeRefreshHandler = new Handler();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fan_stream, menu);
        // Kept so later notification loads can change the bell icon;
        // updateNotificationButtonDrawable relies on this being set.
        notificationsMenuItem = menu.findItem(R.id.action_notifications);
        updateNotificationButtonDrawable();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_create_post) {
            // Creating a post needs a signed-in user: the sign-in prompt is shown first if needed,
            // and the post screen opens only after a successful login, with the event and the
            // current filter index as kSpinnerDefault.
            UserManager.getInstance().displayFacebookSignInIfNecessary(this, new UserManager.UserCreationListener() {
                @Override
                public void didLogin(boolean success) {
                    if (success) {
                        Intent intent = new Intent(FanStreamActivity.this, CreatePostActivity.class);
                        if (event != null) {
                            intent.putExtra(kEventData, event.toJSONObject().toString());
                        }
                        intent.putExtra("kSpinnerDefault", filterOptionSelected.getValue());
                        startActivityForResult(intent, CREATE_POST_RESULT);
                    }
                }
            });

        } else if (id == R.id.action_notifications) {
            // The notification list is itself a drawer inside drawerLayout, so the bell toggles it
            // open or shut.
            if (drawerLayout.isDrawerOpen(notificationListView)) {
                drawerLayout.closeDrawer(notificationListView);
            } else {
                drawerLayout.openDrawer(notificationListView);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the navigation drawer is open, every menu item is hidden and the dropdown gives
        // way to a custom title view; once it closes, list navigation returns with an empty custom
        // view.
        boolean drawerIsOpen = drawerLayout.isDrawerOpen(drawerListView);
        setMenuItemsVisible(menu, !drawerIsOpen);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (drawerIsOpen) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                LayoutInflater inflator = LayoutInflater.from(this);
                View v = inflator.inflate(R.layout.action_bar_title, new RelativeLayout(this));
                actionBar.setCustomView(v);
            } else {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                actionBar.setCustomView(new View(this));

                // The flag is cleared before selecting, so the reset to All Posts happens once per
                // logout or first show, not on every menu preparation.
                if (shouldResetFilter) {
                    shouldResetFilter = false;
                    actionBar.setSelectedNavigationItem(0);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies one visibility to every item in the menu, with no exceptions.
     */
    private void setMenuItemsVisible(Menu menu, boolean isVisible) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(isVisible);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the entry a detail screen was given when it was opened from this screen.
        FanStreamEntryManager.getInstance().entryToDisplay = null;

        // Keep the stream as is while the friends drop down is expanded
        if (!(dropDownBannerLayout.expandableViewShown && dropDownBannerLayout.type == DropDownBannerLayout.Type.Friends)) {
            // reloadFanStream calls resetDropDown, so reloading here would collapse an expanded
            // friends list.
            reloadFanStream();
        }


        // Starts the poll; the runnable posts itself again each time, and onPause removes it, so
        // polling stops while the screen is paused.
        fanChallengeRefreshHandler.postDelayed(refreshFanChallengeRunnable, REFRESH_FAN_CHALLENGE_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        fanChallengeRefreshHandler.removeCallbacks(refreshFanChallengeRunnable);
        if (adapter != null) {
            // Videos in stream cells are muted when the screen leaves the foreground; the adapter
            // is null if no entries were ever shown.
            adapter.muteAllVideos();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the stream needs confirmation; a yes opens ThanksForComingActivity for this
        // screen's event, when it has one, and finishes this screen.
        String message = getResources().getString(R.string.leave_event_confirmation);
        showYesNoAlert(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the positive button leaves; any other answer keeps the stream open.
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    if (event != null) {
                        Intent intent = new Intent(getApplicationContext(), ThanksForComingActivity.class);
                        intent.putExtra("kEventData", event.toJSONObject().toString());
                        startActivity(intent);
                    }

                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A SEND_COMMENT_RESULT result carries kEntryId; the matching entry's comment count is
        // bumped locally instead of refetching the stream, and only the first match is updated.
        if (requestCode == CommentActivity.SEND_COMMENT_RESULT && resultCode == RESULT_OK) {

            // Entries are matched by entryId; fanStreamEntries and adapter must already be set
            // when this result arrives.
            String entryId = data.getStringExtra("kEntryId");
            for (int i = 0; i < fanStreamEntries.size(); i++) {
                FanStreamEntry entry = fanStreamEntries.get(i);
                if (entry.entryId.equals(entryId)) {
                    entry.commentCount++;
                    Log.d("Comments", "Entry / " + entry.commentCount);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }

        } else if (requestCode == CREATE_POST_RESULT && resultCode == RESULT_OK) {
            // persist the filter option
            int selectedFilterOption = data.getIntExtra("kSelectedFilterOption", 0);
            actionBar.setSelectedNavigationItem(selectedFilterOption);
        }
    }

    /**
     * Fetches the event's entries for the current filter, then reloads the fan challenge, friends
     * when that filter is chosen, and notifications; with a null event it does nothing. The
     * progress dialog and the swipe spinner both end in the fetch callback whether or not it
     * succeeded, and a failure keeps the old list on screen.
     */
    public void reloadFanStream() {

        if (event != null) {

            dropDownBannerLayout.resetDropDown();
            showProgressDialog("Loading");
            FanStreamEntryManager.getInstance().fetchEntriesForEvent(event, filterOptionSelected, new FanStreamEntryManager.EntriesFetchedListener() {
                @Override
                public void didFetchEntries(boolean success) {
                    dismissProgressDialog();

                    if (success) {
                        refreshListView();
                    }
                    swipeLayout.setRefreshing(false);
                }
            });

            // If the user earned points for their recent fan challenge, show it here.
            if (FanStreamEntryManager.getInstance().pointsRecentlyEarnedForFanChallenge > 0) {
                SnackbarManager.show(
                        Snackbar.with(this)
                                .text("You earned " + FanStreamEntryManager.getInstance().pointsRecentlyEarnedForFanChallenge + " points.")
                                .color(getResources().getColor(R.color.snack_bar_blue))
                                .textColor(Color.WHITE)
                );
                // Reset to 0 so the same points are announced only once.
                FanStreamEntryManager.getInstance().pointsRecentlyEarnedForFanChallenge = 0;
            }

            loadFanChallenge();

            // load friends
            if (filterOptionSelected == FilterOption.FriendsOnly) {
                loadFriends();
            }

            // load notifications
            loadNotifications();
        }
    }

    /**
     * Reads the manager's current list and shows the empty state when it has 0 entries; the
     * adapter is created on the first call, and later calls hand it the new list and notify it.
     */
    private void refreshListView() {
        fanStreamEntries = FanStreamEntryManager.getInstance().getEntries();

        if (fanStreamEntries.size() == 0) {
            noActivityYetRelativeLayout.setVisibility(View.VISIBLE);
            fanStreamListView.setVisibility(View.GONE);
        } else {
            noActivityYetRelativeLayout.setVisibility(View.GONE);
            fanStreamListView.setVisibility(View.VISIBLE);
        }

        if (adapter == null) {
            adapter = new FanStreamArrayAdapter(this, R.layout.cell_message, fanStreamEntries);
            fanStreamListView.setAdapter(adapter);
        } else {
            adapter.setDataList(fanStreamEntries);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The bell turns active when any notification has a null readAt; with no notifications loaded
     * it stays inactive.
     */
    private void updateNotificationButtonDrawable() {
        boolean hasUnreadNotifications = false;
        for (Notification n : notifications) {
            if (n.readAt == null) {
                hasUnreadNotifications = true;
            }
        }
        if (hasUnreadNotifications) {
            notificationsMenuItem.setIcon(getResources().getDrawable(R.drawable.icon_bell_active));
        } else {
            notificationsMenuItem.setIcon(getResources().getDrawable(R.drawable.icon_bell_inactive));
        }
    }

    /**
     * Skipped for signed-out users, and fetched for EventsManager's currentEvent rather than this
     * screen's event. The result replaces the list contents in place; the adapter is only created
     * on the first non-empty result, so an empty drawer keeps no adapter until notifications
     * arrive.
     */
    private void loadNotifications() {
        if (!UserManager.getInstance().isLoggedIn()) {
            return;
        }

        BaseClient.ClientListener listener = new BaseClient.ClientListener() {

            @Override
            public void didExecuteWithResult(Object result) {
                notifications.clear();
                notifications.addAll((ArrayList<Notification>) result);
                Log.d("Daldalor", "Received " + notifications.size() + " notifications");

                updateNotificationButtonDrawable();

                if (notificationsAdapter == null) {
                    if (notifications.size() != 0) {
                        notificationsAdapter = new NotificationsArrayAdapter(FanStreamActivity.this, R.layout.cell_notification, notifications);
                        notificationListView.setAdapter(notificationsAdapter);
                    }
                } else {
                    notificationsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void didFail() {
                dismissProgressDialog();
            }
        };

        NotificationsClient client = new NotificationsClient(listener);
        client.getNotificationsAtEvent(EventsManager.getInstance().currentEvent);
    }

    private void loadFanChallenge() {
        // Without an event there is no fan challenge to fetch.
        if (event == null) {
            return;
        }

        FanStreamEntryManager.getInstance().fetchFanChallengesForEvent(event, new FanStreamEntryManager.EntriesFetchedListener() {
            @Override
            public void didFetchEntries(boolean success) {

                // The banner shows the fan challenge only while one is active and the filter is
                // All Posts or Fan Challenges Only; a failed fetch leaves the banner as it was.
                if (success) {
                    if (FanStreamEntryManager.getInstance().activeFanChallenge != null &&
                            (filterOptionSelected == FilterOption.AllPosts ||
                                    filterOptionSelected == FilterOption.FanChallengeOnly)) {

                        dropDownBannerLayout.setVisibility(View.VISIBLE);
                        dropDownBannerLayout.setType(DropDownBannerLayout.Type.FanChallenge);

                    } else {
                        dropDownBannerLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Skipped for signed-out users. The friends result itself is not read here; its arrival shows
     * the friends banner only if FriendsOnly is still selected, since the filter can change while
     * the request runs.
     */
    private void loadFriends() {

        if (!UserManager.getInstance().isLoggedIn()) {
            return;
        }

        BaseClient.ClientListener friendsListener = new BaseClient.ClientListener() {

            @Override
            public void didExecuteWithResult(Object result) {

                if (filterOptionSelected == FilterOption.FriendsOnly) {
                    dropDownBannerLayout.setVisibility(View.VISIBLE);
                    dropDownBannerLayout.setType(DropDownBannerLayout.Type.Friends);

                } else {
                    dropDownBannerLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void didFail() {
                dismissProgressDialog();
            }
        };

        FriendsClient client = new FriendsClient(friendsListener);

        client.getFriendsAtEvent(EventsManager.getInstance().currentEvent);
    }

    /**
     * Marks the filter for a reset to All Posts the next time the menu is prepared with the drawer
     * closed.
     */
    @Override
    protected void userDidLogout() {
        shouldResetFilter = true;
    }

    @Override
    public boolean onNavigationItemSelected(final int itemPosition, long itemId) {

        // itemPosition is the dropdown position, which equals the FilterOption index; Friends Only
        // first needs a login, and a failed login selects All Posts in the dropdown.
        filterOptionSelected = FilterOption.getEnumForValue(itemPosition);
        if (filterOptionSelected == FilterOption.FriendsOnly) {
            UserManager.getInstance().displayFacebookSignInIfNecessary(this, new UserManager.UserCreationListener() {
                @Override
                public void didLogin(boolean success) {
                    if (success) {
                        reloadFanStream();
                    } else {
                        actionBar.setSelectedNavigationItem(0);
                    }
                }
            });

        } else {
            reloadFanStream();
        }

        return true;
    }

    /**
     * Reloads the fan challenge and schedules itself again 30 seconds later, forming the poll that
     * onResume starts and onPause stops.
     */
    private final Runnable refreshFanChallengeRunnable = new Runnable(){
        public void run(){
            Log.d("Daldalor", "Refreshing fan challenges");
            loadFanChallenge();
            fanChallengeRefreshHandler.postDelayed(this, REFRESH_FAN_CHALLENGE_INTERVAL);
        }
    };

    @Override
    public void onRefresh() {
        reloadFanStream();
        // Without an event nothing is fetched, so nothing else stops the spinner.
        if (event == null) {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // The superclass sees the click first; then the view's parent list decides whether the
        // notification handler or the stream handler runs.
        super.onItemClick(parent, view, position, id);

        Log.i("Daldalor", "We clicked on an item with position: " + position);

        if (view.getParent() == notificationListView) {
            notificationOnItemClick(position);
        } else if (view.getParent() == fanStreamListView) {
            fanStreamOnItemClick(position);
        }
    }

    private void notificationOnItemClick(int position) {

        // Positions outside the notification list are ignored.
        if (position < 0 || position >= notifications.size()) {
            return;
        }

        final Notification notification = notifications.get(position);

        // The read mark is sent to the server; its returned readAt is copied onto the local
        // notification so the bell and drawer redraw as read.
        BaseClient.ClientListener listener = new BaseClient.ClientListener() {

            @Override
            public void didExecuteWithResult(Object result) {
                Notification readNotification = (Notification) result;
                notification.readAt = readNotification.readAt;
                updateNotificationButtonDrawable();
                notificationsAdapter.notifyDataSetChanged();
            }

            @Override
            public void didFail() {
                dismissProgressDialog();
            }
        };

        MarkNotificationReadClient client = new MarkNotificationReadClient(listener);
        client.markNotificationRead(notification);

        // Comment notifications also fetch their entry and open it in MessageDetailActivity
        // through entryToDisplay; other types are only marked read.
        if (notification.type == Notification.Type.COMMENT) {
            FanStreamEntryManager.getInstance().fetchEntry(notification.entryId, new FanStreamEntryManager.EntryFetchedListener() {

                @Override
                public void didFetchEntry(FanStreamEntry entry) {
                    FanStreamEntryManager.getInstance().entryToDisplay = entry;
                    Intent intent = new Intent(FanStreamActivity.this, MessageDetailActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    private void fanStreamOnItemClick(int position) {

        // Example: the first entry sits at list position 1, after the header, so index 0; the
        // header gives -1 and the footer gives the list size, and the check below ignores both.
        int index = indexForPosition(position);

        if (index < 0 || index >= fanStreamEntries.size()) {
            return;
        }

        FanStreamEntry fanStreamEntry = fanStreamEntries.get(index);
        // Detail screens read the entry from the manager's entryToDisplay, not from the intent.
        FanStreamEntryManager.getInstance().entryToDisplay = fanStreamEntry;

        // Trivia challenges open TriviaDetailActivity; messages and every other entry type open
        // MessageDetailActivity.
        if (fanStreamEntry instanceof Message) {
            Intent intent = new Intent(this, MessageDetailActivity.class);
            startActivity(intent);

        } else if (fanStreamEntry instanceof TriviaChallenge) {
            Intent intent = new Intent(this, TriviaDetailActivity.class);
            startActivity(intent);

        } else {
            Intent intent = new Intent(this, MessageDetailActivity.class);
            startActivity(intent);

        }
    }

    private int indexForPosition(int position) {
        // We have a list header, so need to -1 to access array
        return (position - 1);
    }
}
