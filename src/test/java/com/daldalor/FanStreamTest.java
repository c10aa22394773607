/*
 * Tests the fan stream of event ev1: its list and filters, the friends and fan challenge banners,
 * pull to refresh, votes, sharing, trivia answers, notifications, the navigation drawer and
 * leaving the event. Views are driven by synthetic clicks and touch events, and the main looper is
 * run by hand. Assertions check the rows on screen and the state read back through the app's
 * clients and the FanStreamEntryManager singleton. The static helpers result, row, text and
 * photoAfterReuse are also used by EntryDetailTest.
 */
package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalor.activities.ThanksForComingActivity;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.feed.MessageDetailActivity;
import com.daldalor.activities.posting.CreatePostActivity;
import com.daldalor.activities.profile.ProfileActivity;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.NotificationsClient;
import com.daldalor.clients.PointsClient;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.models.Friend;
import com.daldalor.models.Notification;
import com.daldalor.models.Points;
import com.daldalor.models.feed.FanChallengeResponse;
import com.daldalor.models.feed.FanStreamEntry;
import com.daldalor.models.feed.TriviaChallenge;
import com.daldalor.models.intro.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The fan stream of the live event ev1, reached from the welcome screen.
 */
public class FanStreamTest extends AppTest {

    /** What a client call hands its listener. */
    static Object result(Consumer<BaseClient.ClientListener> call) {
        // A one-element array carries the value out, because an anonymous class may only capture
        // effectively final locals.
        Object[] result = new Object[1];
        call.accept(new BaseClient.ClientListener() {
            public void didExecuteWithResult(Object data) {
                result[0] = data;
            }

            public void didFail() {
                // A failure stores the string "failed", which ends the wait. Callers that cast the
                // result then throw a ClassCastException instead of hanging.
                result[0] = "failed";
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** The entry as the server now gives it to the signed-in user. */
    static FanStreamEntry onServer(String entryId) {
        // fetchEntry takes a single-result callback, so the listener's success method is passed in
        // as a method reference.
        return (FanStreamEntry) result(listener -> FanStreamEntryManager.getInstance().fetchEntry(entryId, listener::didExecuteWithResult));
    }

    /** The stream's row of the entry with this id, scrolled into view. */
    static View row(FanStreamActivity stream, String entryId) {
        ListView list = stream.findViewById(R.id.fanStreamListView);
        List<FanStreamEntry> entries = FanStreamEntryManager.getInstance().getEntries();
        // List position 0 is the header spacer, so position p shows entries.get(p - 1). For
        // example, the entry at index 2 of the manager's list sits at list position 3. An id that
        // is not in the list runs past the end and throws IndexOutOfBoundsException.
        int position = 1;
        while (!entries.get(position - 1).entryId.equals(entryId)) {
            position++;
        }
        // setSelection scrolls the row into view, and idling the looper lays it out. A ListView
        // holds children only for the visible rows, so the child index is offset by the first
        // visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Binds a list's row again, as a list reusing it does, once its photo has loaded and its fan's
     * photo is gone; answers the resource the row then shows.
     */
    static int photoAfterReuse(ListView list, int position, Runnable dropPhoto) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        ImageView photo = row.findViewById(R.id.profileImageView);
        // The wait lasts until the photo is no longer the default icon. This makes sure a real
        // photo was shown, so a default icon after the rebind cannot pass by accident.
        waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.com_facebook_profile_default_icon);
        dropPhoto.run();
        // Passing the existing row as the convert view is what a ListView does when it recycles a
        // row.
        list.getAdapter().getView(position, row, list);
        return shadowOf(photo.getDrawable()).getCreatedFromResId();
    }

    /** A finger's tap: the vote buttons toggle on the touch, not on the click. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up land at the same point inside the view, 50 ms apart. Idling for 500 ms then
        // runs the callbacks that the touch handling posted with a delay.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }

    /**
     * The option is an index in the action bar's navigation list. The count comes from the
     * manager's entries after the reload, so passing FanStreamEntry.class counts every entry.
     */
    private static int filter(FanStreamActivity stream, int option, Class<?> type) {
        stream.getActionBar().setSelectedNavigationItem(option);
        settle();
        int n = 0;
        for (FanStreamEntry entry : FanStreamEntryManager.getInstance().getEntries()) {
            n += type.isInstance(entry) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void streamShowsEntriesAndFiltersTriviaAndChallenges() {
        FanStreamActivity stream = openStream("ev1", false);
        ListView list = stream.findViewById(R.id.fanStreamListView);
        // Seven public entries of ev1, between the header and footer spacers.
        assertEquals(9, list.getCount());
        assertEquals("Anyone else stuck in the hot dog line?", text(row(stream, "en4"), R.id.contentTextView));

        // Trivia (option 2) leaves 2 entries, so the list shows 2 + 2 rows. Fan challenge
        // responses (option 3) leave 1, so 1 + 2. Option 0 brings back all 7.
        assertEquals(2, filter(stream, 2, TriviaChallenge.class));
        assertEquals(2 + 2, list.getCount());
        assertEquals(1, filter(stream, 3, FanChallengeResponse.class));
        assertEquals(1 + 2, list.getCount());
        assertEquals(7, filter(stream, 0, FanStreamEntry.class));
    }

    @Test
    public void friendsFilterAsksSignInThenShowsTheFriendsBanner() {
        FanStreamActivity stream = openStream("ev1", false);
        // Option 1 is the friends filter, and it first starts the sign-in screen that next(stream)
        // returns.
        stream.getActionBar().setSelectedNavigationItem(1);
        signIn(next(stream));
        // Robolectric's spinner reports the selection twice, so a second sign-in screen was asked for.
        shadowOf(stream).clearNextStartedActivities();

        // Only the friends-only post of u2, a friend of the signed-in u0.
        assertEquals(1, FanStreamEntryManager.getInstance().getEntries().size());
        View banner = stream.findViewById(R.id.dropDownBannerLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("You have 2 friends at the game", text(banner, R.id.bannerTextView));

        banner.findViewById(R.id.rootRelativeLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView friends = stream.findViewById(R.id.friendsListView);
        // The first friend in the list is u1, as the profile intent's data shows.
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        settle();
        Intent profile = shadowOf(stream).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The friend is passed to the profile as a string under "kUserData"; only the quoted id is
        // checked.
        assertTrue(profile.getStringExtra("kUserData").contains("\"u1\""));
    }

    @Test
    public void aReusedFriendRowDropsThePhotoOfTheFriendBefore() {
        FanStreamActivity stream = openStream("ev1", true);
        stream.getActionBar().setSelectedNavigationItem(1);
        settle();
        stream.findViewById(R.id.dropDownBannerLayout).findViewById(R.id.rootRelativeLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView friends = stream.findViewById(R.id.friendsListView);
        assertEquals(R.drawable.com_facebook_profile_default_icon,
                photoAfterReuse(friends, 0, () -> ((Friend) friends.getItemAtPosition(0)).profilePhoto = null));
    }

    /** Pulls the stream down until its spinner shows, and lets the reload run. */
    private static SwipeRefreshLayout pull(FanStreamActivity stream) throws Exception {
        SwipeRefreshLayout swipe = stream.findViewById(R.id.swipeRefreshLayout);
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The finger moves down in 20-pixel steps from y 60 to 1000, as a real drag would, so the
        // drag goes far enough to start a refresh.
        for (int y = 60; y <= 1000; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 50, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames, so the spinner's move-in animation is ended by hand.
        Field refreshListener = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        refreshListener.setAccessible(true);
        ((Animation.AnimationListener) refreshListener.get(swipe)).onAnimationEnd(null);
        settle();
        return swipe;
    }

    @Test
    public void pullToRefreshReloadsTheStream() throws Exception {
        FanStreamActivity stream = openStream("ev1", false);
        FanStreamEntry before = FanStreamEntryManager.getInstance().getEntries().get(0);
        // The spinner has stopped, and the first entry is a new object, which shows the entries
        // were fetched again.
        assertFalse(pull(stream).isRefreshing());
        assertNotSame(before, FanStreamEntryManager.getInstance().getEntries().get(0));

        // A failed reload stops the spinner too, and the stream keeps its entries.
        server.stop();
        // With the server stopped the reload fails, yet the spinner stops and the 9 rows stay.
        assertFalse(pull(stream).isRefreshing());
        assertEquals(9, ((ListView) stream.findViewById(R.id.fanStreamListView)).getCount());
    }

    @Test
    public void aStreamOpenedWithoutItsEventStillTakesAPostAndLeaves() throws Exception {
        atEvent("ev1");
        PostTest.signIn();
        // The stream is started with a bare intent and no extras. The event and the sign-in are
        // set up beforehand by atEvent and PostTest.signIn instead of openStream.
        FanStreamActivity stream = start(new Intent(RuntimeEnvironment.getApplication(), FanStreamActivity.class));
        assertFalse(pull(stream).isRefreshing());
        stream.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_post));
        assertEquals(CreatePostActivity.class.getName(), shadowOf(stream).getNextStartedActivity().getComponent().getClassName());

        stream.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stream.isFinishing());
    }

    @Test
    public void likeAndDislikeToggleTheCountsHereAndOnTheServer() {
        FanStreamActivity stream = openStream("ev1", true);
        // u3's post: no likes, one dislike; u0 has not voted.
        View cell = row(stream, "en4").findViewById(R.id.innerLayout);
        // The vote buttons are tapped with touch events, because they toggle on the touch, not on
        // the click.
        tap(cell.findViewById(R.id.likeImageButton));
        assertEquals("1 Like", text(cell, R.id.likesTextView));
        assertEquals(1, onServer("en4").votesFor);

        // A dislike takes the like back: one request, the counts move both ways.
        tap(cell.findViewById(R.id.dislikeImageButton));
        assertEquals("0 Likes", text(cell, R.id.likesTextView));
        assertEquals("2 Dislikes", text(cell, R.id.dislikesTextView));
        // The server records a dislike as directionVoted -1 and no vote as 0. The count moves from
        // 0 to 1 like and back, and from 1 to 2 dislikes and back to 1.
        assertEquals(-1, onServer("en4").directionVoted);
        assertEquals(0, onServer("en4").votesFor);

        // A second tap withdraws the dislike.
        tap(cell.findViewById(R.id.dislikeImageButton));
        assertEquals("1 Dislike", text(cell, R.id.dislikesTextView));
        assertEquals(0, onServer("en4").directionVoted);
        assertEquals(1, onServer("en4").votesAgainst);

        // No votes on one's own post.
        View own = row(stream, "en11").findViewById(R.id.innerLayout);
        // The vote buttons are hidden on u0's own post.
        assertEquals(View.GONE, own.findViewById(R.id.likeImageButton).getVisibility());
    }

    @Test
    public void shareFromTheRowSendsTheTextWhenTheImageIsNotStored() {
        FanStreamActivity stream = openStream("ev1", false);
        View row = row(stream, "en3");
        ImageView image = row.findViewById(R.id.contentImageView);
        waitFor(() -> image.getDrawable() != null);
        // The device's media store takes no copy of the image (no storage permission).
        shadowOf(stream.getContentResolver()).registerOutputStreamSupplier(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), () -> {
                    throw new SecurityException("storage");
                });
        row.findViewById(R.id.shareImageButton).performClick();
        Intent share = shadowOf(stream).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The view from section 114", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void answeringTriviaMarksItCountsAndScoresOnce() {
        FanStreamActivity stream = openStream("ev1", true);
        // "Did the Hawks win last season's opener?" Yes is right; one fan each way so far.
        View cell = row(stream, "en9");
        // Option one is the right answer. The correct count goes from 1 to 2, and the row shows
        // the 20 points won.
        cell.findViewById(R.id.optionOneLayout).performClick();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.optionOneCheck).getVisibility());
        assertEquals("2 Correct Answers", text(cell, R.id.correctAnswersTextView));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.pointsRelativeLayout).getVisibility());
        assertEquals("20", text(cell, R.id.pointsTextView));

        // Answered once: the other option does nothing more.
        cell.findViewById(R.id.optionTwoLayout).performClick();
        // The second option's check stays hidden after the first answer.
        assertEquals(View.GONE, cell.findViewById(R.id.optionTwoCheck).getVisibility());
        // The looper is settled before the server reads, so the answer request has finished.
        settle();
        TriviaChallenge answered = (TriviaChallenge) onServer("en9");
        assertEquals(answered.answers.get(0).id, answered.triviaAnswerChosen);
        // u0 has 20 trivia points at ev1 after the right answer. The wrong answer below leaves it
        // at 20.
        assertEquals(20, ((Points) result(listener -> new PointsClient(listener).fetchPoints("u0", "ev1"))).triviaPoints);

        // A wrong answer to the four-way question wins nothing.
        View other = row(stream, "en10");
        ViewGroup choices = other.findViewById(R.id.multipleChoiceLayout);
        // The first choice of the four-way question is a wrong one, so no points panel is shown
        // and the server's incorrect count reads 2.
        choices.getChildAt(0).findViewById(R.id.multipleChoiceLinearLayout).performClick();
        assertEquals(View.GONE, other.findViewById(R.id.pointsRelativeLayout).getVisibility());
        settle();
        assertEquals(2, ((TriviaChallenge) onServer("en10")).incorrectAnswerCount);
        assertEquals(20, ((Points) result(listener -> new PointsClient(listener).fetchPoints("u0", "ev1"))).triviaPoints);
    }

    @Test
    public void notificationTapMarksItReadAndOpensTheEntry() {
        FanStreamActivity stream = openStream("ev1", true);
        // u3 commented on u0's post before u0 came.
        stream.onOptionsItemSelected(new RoboMenuItem(R.id.action_notifications));
        // Idling one second lets the notification panel load and show its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView notifications = stream.findViewById(R.id.notificationListView);
        View unread = notifications.getChildAt(0);
        // An unread notification is drawn in black text.
        assertEquals(stream.getResources().getColor(R.color.black), ((TextView) unread.findViewById(R.id.messageTextView)).getCurrentTextColor());

        notifications.performItemClick(unread, 0, 0);
        settle();
        assertTrue(next(stream) instanceof MessageDetailActivity);
        // Tapping the notification sets the manager's entry to display to en11 before the detail
        // opens.
        assertEquals("en11", FanStreamEntryManager.getInstance().entryToDisplay.entryId);
        Event event = EventsManager.getInstance().currentEvent;
        Object read = result(listener -> new NotificationsClient(listener).getNotificationsAtEvent(event));
        // The server now gives the notification a readAt value.
        assertTrue(((ArrayList<Notification>) read).get(0).readAt != null);
    }

    @Test
    public void aReusedNotificationRowDropsThePhotoOfTheFanBefore() {
        FanStreamActivity stream = openStream("ev1", true);
        stream.onOptionsItemSelected(new RoboMenuItem(R.id.action_notifications));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView notifications = stream.findViewById(R.id.notificationListView);
        assertEquals(R.drawable.com_facebook_profile_default_icon, photoAfterReuse(notifications, 0,
                () -> ((Notification) notifications.getItemAtPosition(0)).fan.profilePhoto = null));
    }

    @Test
    public void aDrawerRowReusedFromASpacerShowsItsIconAndName() {
        FanStreamActivity stream = openStream("ev1", false);
        ListView drawer = stream.findViewById(R.id.navigationDrawerListView);
        // Row 1 is the top spacer, row 2 Fan Stream.
        View row = drawer.getAdapter().getView(2, drawer.getAdapter().getView(1, null, drawer), drawer);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iconImageView).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.nameTextView).getVisibility());
        assertEquals("Fan Stream", text(row, R.id.nameTextView));
    }

    @Test
    public void fanChallengeBannerOpensThePostPrefilledUntilAnswered() {
        FanStreamActivity stream = openStream("ev1", true);
        View banner = stream.findViewById(R.id.dropDownBannerLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("New Fan Challenge. Earn 50 pts", text(banner, R.id.bannerTextView));

        banner.findViewById(R.id.rootRelativeLayout).performClick();
        // Accepting the challenge opens CreatePostActivity with its hashtags already in the text.
        stream.findViewById(R.id.acceptButton).performClick();
        CreatePostActivity post = next(stream);
        assertEquals("#fanchallenge #bestsign ", text(post.getWindow().getDecorView(), R.id.commentEditText));

        // Once answered it is offered no more, and neither is the challenge that has ended.
        FanChallengeResponse response = new FanChallengeResponse();
        // The response carries the id of the manager's active challenge. The callback's success
        // flag is handed to result, so the test waits for the submission to finish.
        response.fanChallengeId = FanStreamEntryManager.getInstance().activeFanChallenge.id;
        response.content = "#fanchallenge #bestsign Here it is";
        Object sent = result(listener -> FanStreamEntryManager.getInstance().submitFanChallengeEntry(response,
                (success, error) -> listener.didExecuteWithResult(success)));
        assertEquals(true, sent);
        // After a refresh no challenge is active, neither the answered one nor the one that has
        // ended, so the banner is hidden.
        stream.onRefresh();
        settle();
        assertNull(FanStreamEntryManager.getInstance().activeFanChallenge);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void backAsksToLeaveTheEventThenSaysThanks() {
        FanStreamActivity stream = openStream("ev1", false);
        stream.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(stream.getString(R.string.leave_event_confirmation), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent thanks = shadowOf(stream).getNextStartedActivity();
        assertEquals(ThanksForComingActivity.class.getName(), thanks.getComponent().getClassName());
        // The thanks screen gets the event as a string under kEventData, and only the quoted id is
        // checked.
        assertTrue(thanks.getStringExtra(ThanksForComingActivity.kEventData).contains("\"ev1\""));
        assertTrue(stream.isFinishing());
    }
}
