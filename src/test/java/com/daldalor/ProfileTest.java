/*
 * Robolectric tests drive the profile card and its edit screen against a local HTTP API, reading
 * results both from the views and from the API through SignInTest.api. The shared profile() helper
 * opens the event stream, taps the drawer row, signs in and builds a ProfileActivity from the
 * intent the stream started, so each test begins on a signed-in fan's front card. flip() and
 * touch() work the card's two faces, and text() reads a TextView by id. The edit tests reach
 * EditProfileActivity through the options menu, feed it a photo through shadowed activity results
 * and a shadowed content resolver, and then check what the save wrote or what a cancel left alone.
 */
package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.profile.EditProfileActivity;
import com.daldalor.activities.profile.ProfileActivity;
import com.daldalor.managers.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The profile card, front and back, and editing the profile.
 */
public class ProfileTest extends AppTest {

    /** Taps Profile in the drawer, signs in, and opens the card it asked for. */
    static ActivityController<ProfileActivity> profile() {
        // Drawer row 4 is Profile, and it asks for sign-in first, so the helper signs in before a
        // profile can open.
        FanStreamActivity stream = openStream("ev1", false);
        SignInTest.drawerItem(stream, 4);
        SignInTest.signIn(stream);
        // Once sign-in is done the stream starts the profile, and that intent is replayed through
        // a controller so that tests can pause, resume and recreate the card.
        ActivityController<ProfileActivity> profile =
                Robolectric.buildActivity(ProfileActivity.class, SignInTest.started(stream)).setup();
        // Returning only after the first-name view exists lets callers read the front card
        // straight away.
        waitFor(() -> profile.get().findViewById(R.id.firstNameTextView) != null);
        return profile;
    }

    /**
     * The id must name a TextView in the activity: a missing view throws NullPointerException and
     * a view of another type throws ClassCastException.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends a single-pointer event at (x, 5) with zero times and no meta state. The tests pair a
     * DOWN with an UP: moving from 10 to 300 turns the back of the card over, and a move of zero
     * toggles the Facebook slider.
     */
    static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
    }

    /** Taps the front to flip the card. */
    static void flip(ProfileActivity profile) {
        // The back face's total-points view appearing marks the end of the flip, so callers can
        // read back-face fields right after.
        profile.findViewById(R.id.fragmentRootLayout).performClick();
        waitFor(() -> profile.findViewById(R.id.totalPtsTextView) != null);
    }

    @Test
    public void theCardFlipsToGameAndCareerPointsAndBack() {
        ProfileActivity profile = profile().get();
        assertEquals("Sam", text(profile, R.id.firstNameTextView));
        assertEquals("Carter", text(profile, R.id.lastNameTextView));
        // Waiting until the API counts 10 check-in points makes sure the sign-in's check-in has
        // landed before the back face's numbers are read.
        waitFor(() -> SignInTest.checkInPoints() == 10);

        // This game: the check-in and one post. Career: last week's check-in and post as well.
        flip(profile);
        assertEquals("Harbor City", text(profile, R.id.locationTextView));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.facebookImageButton).getVisibility());
        // The Facebook button starts a view intent whose data string is the fan's Facebook page,
        // and started() returns that intent.
        profile.findViewById(R.id.facebookImageButton).performClick();
        assertEquals("https://www.facebook.com/100000000000000", SignInTest.started(profile).getDataString());
        // Game figures are 15 in total, 10 of them from the check-in, so the post adds 5. Career
        // figures double to 30 and 20. Switching back to game is asserted at once, without
        // waitFor.
        waitFor(() -> text(profile, R.id.totalPtsTextView).equals("15"));
        assertEquals("10", text(profile, R.id.checkInPtsTextView));
        profile.findViewById(R.id.careerPtsTextView).performClick();
        waitFor(() -> text(profile, R.id.totalPtsTextView).equals("30"));
        assertEquals("20", text(profile, R.id.checkInPtsTextView));
        profile.findViewById(R.id.gamePtsTextView).performClick();
        assertEquals("15", text(profile, R.id.totalPtsTextView));

        // On the back face, back turns the card over instead of closing the activity, which the
        // false isFinishing() confirms.
        profile.onBackPressed();
        waitFor(() -> profile.findViewById(R.id.totalPtsTextView) == null);
        assertFalse(profile.isFinishing());
        flip(profile);
        View back = profile.findViewById(R.id.totalPtsTextView);
        // Climbs from the total-points label to the container's direct child, the whole back face,
        // so the swipe is sent to the face rather than to one label.
        while (back.getParent() != profile.findViewById(R.id.container)) {
            back = (View) back.getParent();
        }
        // A drag from x 10 to x 300 turns the card to its front and leaves the activity open.
        touch(back, MotionEvent.ACTION_DOWN, 10);
        touch(back, MotionEvent.ACTION_UP, 300);
        waitFor(() -> profile.findViewById(R.id.totalPtsTextView) == null);
        assertFalse(profile.isFinishing());
    }

    @Test
    public void anotherFansCardKeepsTheFetchedFanAndFlipsAfterARotation() {
        openStream("ev1", true);
        // The stream's copy of the fan, from before a change of name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(ProfileActivity.kUserData, "{\"id\":\"u1\",\"first_name\":\"Jordy\",\"last_name\":\"Lee\"}");
        // The card is built from an intent that carries a JSON fan under
        // ProfileActivity.kUserData, the same extra the stream and the leaderboard pass.
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        waitFor(() -> profile.get().findViewById(R.id.firstNameTextView) != null);
        // After a pause and a resume the card shows Jordan, the API's name for u1, not the Jordy
        // in the intent, so the fetched fan replaces the copy that was passed in.
        profile.pause().resume();
        assertEquals("Jordan", text(profile.get(), R.id.firstNameTextView));

        // Rotated on the front, then on the back: the card still flips, and back turns it over.
        profile.recreate();
        flip(profile.get());
        // Recreating while the back face shows must keep the flip, because back still has to turn
        // the card over rather than finish the activity.
        profile.recreate();
        profile.get().onBackPressed();
        waitFor(() -> profile.get().findViewById(R.id.totalPtsTextView) == null);
        assertFalse(profile.get().isFinishing());
        // A last flip proves the front still answers taps after two recreations.
        flip(profile.get());
    }

    @Test
    public void editingSavesTheFieldsPhotoAndFacebookToggle() throws Exception {
        ActivityController<ProfileActivity> profile = profile();
        // The edit menu item starts EditProfileActivity, and next() yields the edit screen that
        // the card started.
        profile.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_profile));
        EditProfileActivity edit = next(profile.get());
        // The form is filled from the signed-in account, the same email and city the card shows.
        assertEquals("sam.carter@example.com", text(edit, R.id.emailTextView));
        assertEquals("Harbor City", text(edit, R.id.locationTextView));
        ((TextView) edit.findViewById(R.id.lastNameTextView)).setText("Carter-Lee");
        ((TextView) edit.findViewById(R.id.locationTextView)).setText("Summit");
        View toggle = edit.findViewById(R.id.facebookSliderImageButton);
        // A DOWN and UP at the same x toggles the Facebook slider. The save later stores
        // show_facebook_profile as false, and the first test found the button visible, so the
        // toggle turns it off.
        touch(toggle, MotionEvent.ACTION_DOWN, 5);
        touch(toggle, MotionEvent.ACTION_UP, 5);

        // A photo picked from the gallery.
        edit.findViewById(R.id.changePhotoTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dialog button's click, so the pick intent has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The content URI becomes readable through the shadow resolver, which returns a fresh
        // stream of a 16 by 16 PNG each time it is opened.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png()));
        // Returning RESULT_OK with the URI as data plays the gallery handing back the chosen
        // image.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // Waiting on isFinishing lets the save reach the API before the test reads it back.
        edit.findViewById(R.id.saveTextView).performClick();
        waitFor(edit::isFinishing);
        JSONObject saved = SignInTest.api("fans/u0");
        assertEquals("Carter-Lee", saved.getString("last_name"));
        assertEquals("Summit", saved.getString("city"));
        assertFalse(saved.getBoolean("show_facebook_profile"));
        String key = saved.getString("profile_photo").replaceAll(".*/", "");
        assertTrue(key.startsWith("AndroidPhoto"));
        assertTrue(new File(System.getProperty("java.io.tmpdir"), "s3/daldalor-media/" + key).isFile());

        // Back on the card, which shows the new values.
        profile.pause().resume();
        // After the resume the card shows the saved last name without any wait.
        assertEquals("Carter-Lee", text(profile.get(), R.id.lastNameTextView));
        flip(profile.get());
        assertEquals("Summit", text(profile.get(), R.id.locationTextView));
        // With the toggle off, the card hides the Facebook button as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, profile.get().findViewById(R.id.facebookImageButton).getVisibility());
    }

    @Test
    public void cancelKeepsTheProfileAndAFailedSaveSaysSo() {
        ProfileActivity profile = profile().get();
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_profile));
        EditProfileActivity edit = next(profile);

        // A photo taken with the camera, then cancelled.
        edit.findViewById(R.id.changePhotoTextView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the negative button's click, which starts the camera intent read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The camera intent names its output file in EXTRA_OUTPUT. The PNG is registered under
        // that URI and RESULT_OK comes back with no data, so the edit screen has to read the image
        // from the URI it chose.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png()));
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView shown = (ImageView) edit.findViewById(R.id.profilePhotoImageView);
        // A bitmap width of 16 shows that the registered PNG was decoded and put into the photo
        // view.
        assertEquals(16, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        ((TextView) edit.findViewById(R.id.locationTextView)).setText("Summit");
        // Cancel finishes the screen at once, and neither the in-memory user nor the API's city
        // becomes Summit.
        edit.findViewById(R.id.cancelTextView).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Harbor City", UserManager.getInstance().currentUser.location);
        assertEquals("Harbor City", SignInTest.api("fans/u0").optString("city"));

        // With the server stopped, the save request fails; the edit screen still finishes and
        // shows the failure toast checked below.
        server.stop();
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_profile));
        EditProfileActivity failing = next(profile);
        failing.findViewById(R.id.saveTextView).performClick();
        waitFor(failing::isFinishing);
        assertEquals("Profile could not be updated. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Encodes a blank 16 by 16 ARGB bitmap as PNG; the quality of 100 has no effect because PNG is
     * lossless. The bytes feed the content-resolver suppliers so that the photo paths decode a
     * real image.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
