/*
 * Exercises posting from the fan stream end to end against the local server. `openStream` puts the
 * user at live event ev1, signs in and builds the stream activity into the shared `stream`
 * controller, so every test calls it first. `compose` taps create post and starts the compose
 * screen from the queued intent. `send` taps send, hands the compose result back to the stream and
 * waits for the new message to show. Server-side checks bypass the app and read the event's
 * entries over HTTP with the signed-in user's session token, and media checks compare stored files
 * with what the media URLs serve.
 */
package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.daldalor.activities.SignInActivity;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.posting.CreatePostActivity;
import com.daldalor.activities.posting.RecordVideoActivity;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.ImageAndVideoClient;
import com.daldalor.managers.UserManager;
import com.daldalor.models.feed.Message;
import com.daldalor.models.intro.Event;
import com.nispok.snackbar.SnackbarManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Posting to the fan stream: text to everyone or friends, a photo from the camera or the gallery,
 * a video, uploads through the credentials call and the S3 stand-in, and fan challenge responses.
 */
public class PostTest extends AppTest {
    /**
     * Holds the stream's controller so `send` and the challenge test can pause and resume it; it
     * stays null until `openStream` runs.
     */
    private ActivityController<FanStreamActivity> stream;

    /** Signs in on the sign-in screen, which also checks in at the current event. */
    static void signIn() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The click handler is called with a null view, which it must not need.
        signIn.facebookSignInButtonClicked(null);
        waitFor(signIn::isFinishing);
    }

    static Intent streamIntent(Event event) {
        // The event travels as its JSON text under `kEventData`, the same extra the Welcome screen
        // is started with.
        return new Intent(RuntimeEnvironment.getApplication(), FanStreamActivity.class)
                .putExtra("kEventData", event.toJSONObject().toString());
    }

    /** Signs in at the live event ev1 and opens its stream, as Welcome leaves the user. */
    private void openStream() {
        // Being at the event comes before signing in, so the sign-in's check-in finds ev1.
        Event event = atEvent("ev1");
        signIn();
        stream = Robolectric.buildActivity(FanStreamActivity.class, streamIntent(event)).setup();
    }

    /** Taps create post in the stream and returns the compose screen. */
    private CreatePostActivity compose() {
        stream.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_create_post));
        // Peeking leaves the intent queued, so `send` can pop it with `getNextStartedActivity` and
        // pair it with the compose result.
        return start(shadowOf(stream.get()).peekNextStartedActivity());
    }

    /** Taps send, hands the result back to the stream as the system would and waits for it to show the post. */
    private Message send(CreatePostActivity post) {
        post.findViewById(R.id.sendImageButton).performClick();
        waitFor(post::isFinishing);
        // The result must be matched to the intent that started the compose screen, or the stream
        // cannot tell which request it answers.
        shadowOf(stream.get()).receiveResult(shadowOf(stream.get()).getNextStartedActivity(),
                shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        // Pausing and resuming runs the stream's resume path, as coming back from the compose
        // screen would.
        stream.pause().resume();
        ListView list = stream.get().findViewById(R.id.fanStreamListView);
        // Position 0 is the list's header.
        waitFor(() -> list.getCount() > 1 && isNew(list.getItemAtPosition(1)));
        return (Message) list.getItemAtPosition(1);
    }

    /** A message the signed-in user posted in the last minute (the seed's are older). */
    private static boolean isNew(Object entry) {
        // The sender must be the current user and the post under 60000 ms old; a message created
        // 30 s ago passes, while a seeded one by the same user fails on age.
        return entry instanceof Message && ((Message) entry).fan.id.equals(UserManager.getInstance().currentUser.id)
                && ((Message) entry).dateCreated.getTime() > System.currentTimeMillis() - 60000;
    }

    /** Picks an item of the add-photo dialog and, given data, answers the screen it starts with it. */
    private Intent attach(CreatePostActivity post, int item, Intent data) {
        post.findViewById(R.id.addPhotoImageButton).performClick();
        // Item 0 starts the camera, 1 the gallery and 2 video recording, as the tests below use
        // them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent started = shadowOf(post).getNextStartedActivity();
        // With no data the started screen is left unanswered, so the caller can deliver its result
        // later, as the camera and video tests do.
        if (data != null) {
            shadowOf(post).receiveResult(started, Activity.RESULT_OK, data);
        }
        return started;
    }

    /** A PNG the gallery or the camera hands back. */
    private static InputStream png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A 64 by 48 image, all black since no pixel is set, encoded as PNG in memory.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            // Wrapping the checked exception lets this method serve as the resolver's stream
            // supplier, which cannot throw one.
            throw new AssertionError(e);
        }
    }

    /** Gives the gallery one photo and picks it. */
    private void attachFromGallery(CreatePostActivity post) {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Registering a supplier lets the compose screen open this content Uri through its
        // resolver as if the gallery held the photo.
        shadowOf(post.getContentResolver()).registerInputStreamSupplier(photo, PostTest::png);
        attach(post, 1, new Intent().setData(photo));
    }

    /** The event's entries as the server lists them to the signed-in user. */
    private static JSONArray serverEntries(String query) throws Exception {
        // The query is appended as it stands, for example `?filter=stream_scope::friends`, and the
        // entries are read from the response's `data` array.
        return new JSONObject(get("http://127.0.0.1:18080/api/v1/events/ev1/entries" + query)).getJSONArray("data");
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The same session token the app uses, so the server lists entries as the signed-in user
        // sees them.
        connection.setRequestProperty("Authorization", "Token token=" + UserManager.getInstance().currentUser.sessionToken);
        try (InputStream in = connection.getInputStream()) {
            // ISO-8859-1 maps each byte to one character, so binary bodies compare byte for byte
            // with files read the same way.
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void textPostShowsInStreamAndServer() throws Exception {
        openStream();
        CreatePostActivity post = compose();
        ((EditText) post.findViewById(R.id.commentEditText)).setText("Hello from section 101");
        Message shown = send(post);
        assertEquals("Hello from section 101", shown.content);
        // The test expects the server to list the newest entry first.
        JSONObject listed = serverEntries("").getJSONObject(0);
        assertEquals(shown.entryId, listed.getString("id"));
        assertEquals("everyone", listed.getString("stream_scope"));
    }

    @Test
    public void friendsPostStaysAmongFriends() throws Exception {
        openStream();
        // Selecting Friends Only in the action bar's navigation sets the stream's filter before
        // composing.
        stream.get().getActionBar().setSelectedNavigationItem(FanStreamActivity.FilterOption.FriendsOnly.getValue());
        CreatePostActivity post = compose();
        // The stream's Friends Only filter preselects Friends Only.
        assertEquals(1, ((Spinner) post.findViewById(R.id.spinner)).getSelectedItemPosition());
        ((EditText) post.findViewById(R.id.commentEditText)).setText("Friends, meet at gate B");
        Message shown = send(post);
        assertEquals("friends", shown.streamScope);
        // Sending a post leaves the stream's filter where it was.
        assertEquals(1, stream.get().getActionBar().getSelectedNavigationIndex());
        assertEquals(shown.entryId, serverEntries("?filter=stream_scope::friends").getJSONObject(0).getString("id"));
        // The unfiltered list leaves out the friends-only post.
        assertFalse(serverEntries("").toString().contains("gate B"));
    }

    @Test
    public void postWithNoTextAndNoMediaIsRefused() {
        openStream();
        CreatePostActivity post = compose();
        attachFromGallery(post);
        // Removing the photo leaves neither text nor media, which send must refuse.
        post.findViewById(R.id.removePhotoImageButton).performClick();
        post.findViewById(R.id.sendImageButton).performClick();
        assertEquals("Your post cannot be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
    }

    @Test
    public void galleryPhotoIsUploadedAndPosted() throws Exception {
        openStream();
        CreatePostActivity post = compose();
        // A recorded video first, then a photo from the gallery in its place.
        File clip = Files.createTempFile("clip", ".mp4").toFile();
        Files.write(clip.toPath(), "a short clip".getBytes("ISO-8859-1"));
        // The video goes in through item 2 with both paths pointing at the clip, so the screen has
        // a video and its preview.
        attach(post, 2, new Intent().putExtra("videoPath", clip.getPath()).putExtra("imagePath", clip.getPath()));
        attachFromGallery(post);
        assertEquals(View.VISIBLE, post.findViewById(R.id.photoRelativeLayout).getVisibility());
        Message shown = send(post);
        // Picking the gallery photo dropped the earlier video, so only an image is sent.
        assertEquals(null, shown.videoUrl);
        assertTrue(shown.imageUrl, shown.imageUrl.startsWith("http://127.0.0.1:18080/s3/daldalor-media/AndroidPhoto"));
        assertEquals(shown.imageUrl, serverEntries("").getJSONObject(0).getJSONObject("message").getString("image_url"));
        // The file is looked up where the media store writes under `java.io.tmpdir`, at
        // `s3/daldalor-media/` and the URL's last segment.
        File stored = new File(System.getProperty("java.io.tmpdir"), "s3/daldalor-media/" + Uri.parse(shown.imageUrl).getLastPathSegment());
        // What the URL serves must equal the stored bytes.
        assertEquals(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1"), get(shown.imageUrl));
    }

    @Test
    public void cameraPhotoIsPosted() throws Exception {
        openStream();
        stream.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_create_post));
        // A controller rather than `start` is kept so the screen can be recreated below.
        ActivityController<CreatePostActivity> compose = Robolectric.buildActivity(CreatePostActivity.class,
                shadowOf(stream.get()).peekNextStartedActivity()).setup();
        // No data is given, so the camera result stays pending across the recreation.
        Intent camera = attach(compose.get(), 0, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen is recreated while the camera app is open.
        CreatePostActivity post = compose.recreate().get();
        // The output Uri is read from the camera intent, so the photo is served where the camera
        // was told to write it.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(post.getContentResolver()).registerInputStreamSupplier(output, PostTest::png);
        // The camera answers with null data; the photo lives at the output Uri.
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        ((EditText) post.findViewById(R.id.commentEditText)).setText("My seat");
        Message shown = send(post);
        assertEquals("My seat", shown.content);
        assertTrue(serverEntries("").getJSONObject(0).getJSONObject("message").has("image_url"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordedVideoIsUploadedAndPosted() throws Exception {
        openStream();
        CreatePostActivity post = compose();
        // The intent for the recording screen is kept to start `RecordVideoActivity` once the
        // media scanner is in place.
        Intent recordIntent = attach(post, 2, null);
        // Android asks the device's media scanner for a Uri of the file handed to the camera app;
        // this one answers with the file's own Uri, so the camera app writes the file itself.
        ContentProvider scanner = new ContentProvider() {
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle out = new Bundle();
                // The path passed as `arg` comes back as a file Uri, so the file handed to the
                // camera is the one the test writes.
                out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
                return out;
            }

            // Returning true marks the provider as started.
            public boolean onCreate() {
                return true;
            }

            // The remaining operations are not used by this flow and return nothing.
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Attaching gives the provider the MediaStore authority before it is registered under that
        // same authority.
        scanner.attachInfo(post, info);
        // Registering routes MediaStore calls from the resolver to this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
        ActivityController<RecordVideoActivity> record = Robolectric.buildActivity(RecordVideoActivity.class, recordIntent).setup();
        Intent camera = shadowOf(record.get()).getNextStartedActivity();
        // The recording screen hands off to the camera with a video capture intent.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The camera app records into the given file, and the retriever finds a first frame in it.
        String videoPath = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        Files.write(new File(videoPath).toPath(), "a short clip".getBytes("ISO-8859-1"));
        // The frame at time 0 lets the app build a preview image from the clip.
        ShadowMediaMetadataRetriever.addFrame(videoPath, 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The camera answers with null data because the clip is already in the output file.
        shadowOf(record.get()).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(record.get().isFinishing());
        // The recording screen's result is forwarded to the compose screen as the system would.
        shadowOf(post).receiveResult(recordIntent, shadowOf(record.get()).getResultCode(), shadowOf(record.get()).getResultIntent());
        assertEquals(View.VISIBLE, post.findViewById(R.id.photoRelativeLayout).getVisibility());

        Message shown = send(post);
        // The video is stored under its recorded file name.
        assertEquals("http://127.0.0.1:18080/s3/daldalor-media/" + new File(videoPath).getName(), shown.videoUrl);
        assertEquals(shown.videoUrl, serverEntries("").getJSONObject(0).getJSONObject("message").getString("video_url"));
        // The post carries an image as well as the video.
        assertTrue(serverEntries("").getJSONObject(0).getJSONObject("message").has("image_url"));
        // The served clip matches the bytes the camera wrote.
        assertEquals("a short clip", get(shown.videoUrl));
    }

    @Test
    public void failedUploadStillPostsTheText() throws Exception {
        openStream();
        CreatePostActivity post = compose();
        attachFromGallery(post);
        ((EditText) post.findViewById(R.id.commentEditText)).setText("Look at this");
        // The S3 store can't be written: a file stands where its folder would be.
        String tmp = System.getProperty("java.io.tmpdir");
        File blocked = Files.createTempDirectory("blocked").toFile();
        new File(blocked, "s3").createNewFile();
        // The test relies on the store resolving its folder from `java.io.tmpdir` when it writes,
        // so this path now ends at a plain file named `s3`.
        System.setProperty("java.io.tmpdir", blocked.getPath());
        try {
            Message shown = send(post);
            assertEquals("Look at this", shown.content);
            assertEquals(null, shown.imageUrl);
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
            // The file goes before the directory, which can only be deleted once empty.
            new File(blocked, "s3").delete();
            blocked.delete();
        }
        // The failed upload is reported, and the text goes out without media.
        assertEquals("Failed to upload image", ShadowToast.getTextOfLatestToast());
        assertFalse(serverEntries("").getJSONObject(0).getJSONObject("message").has("image_url"));
    }

    @Test
    public void postTheServerMissesStaysToBeSentAgain() {
        openStream();
        CreatePostActivity post = compose();
        ((EditText) post.findViewById(R.id.commentEditText)).setText("Anyone at gate C?");
        // With the server down, both the entry and any upload fail.
        server.stop();
        post.findViewById(R.id.sendImageButton).performClick();
        waitFor(() -> "Could not create post. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // The compose screen stays open with its text, so the post can be sent again.
        assertFalse(post.isFinishing());
        assertEquals("Anyone at gate C?", ((EditText) post.findViewById(R.id.commentEditText)).getText().toString());

        // A photo that can't be uploaded either ends there too, not on a hanging upload.
        attachFromGallery(post);
        post.findViewById(R.id.sendImageButton).performClick();
        // The upload failure is shown first; the post error is the latest toast only once the post
        // attempt has also failed.
        waitFor(() -> ShadowToast.showedToast("Failed to upload image"));
        waitFor(() -> "Could not create post. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.isFinishing());
    }

    @Test
    public void twoUploadsOnOneClientEachSendTheirOwnMedia() throws Exception {
        openStream();
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), "a clip".getBytes("ISO-8859-1"));
        List<Object> urls = new ArrayList<>();
        // The listener appends each result in arrival order, with null for a failure.
        ImageAndVideoClient client = new ImageAndVideoClient(new BaseClient.ClientListener() {
            public void didExecuteWithResult(Object result) {
                urls.add(result);
            }

            public void didFail() {
                urls.add(null);
            }
        });
        client.uploadImage(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        client.uploadVideo(video);
        // Both calls run on one client, so the wait ends only when each has answered.
        waitFor(() -> urls.size() == 2);
        // The first result is the image URL and the second the video URL; each upload must send
        // its own media.
        assertTrue(urls.toString(), urls.get(0).toString().contains("/AndroidPhoto"));
        assertTrue(urls.toString(), urls.get(1).toString().endsWith("/clip.mp4"));
    }

    @Test
    public void fanChallengeResponseEarnsPointsOnce() {
        openStream();
        View banner = stream.get().findViewById(R.id.dropDownBannerLayout);
        // The banner appears once the stream has a fan challenge to offer.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        banner.findViewById(R.id.rootRelativeLayout).performClick();
        stream.get().findViewById(R.id.acceptButton).performClick();
        // Accepting starts the compose screen for the challenge.
        Intent challenge = shadowOf(stream.get()).getNextStartedActivity();
        CreatePostActivity first = start(challenge);
        // Two compose screens from one intent respond to the same challenge twice.
        CreatePostActivity second = start(challenge);
        EditText text = first.findViewById(R.id.commentEditText);
        // The challenge prefills its hashtags with a trailing space, so appended text starts as a
        // new word.
        assertEquals("#fanchallenge #bestsign ", text.getText().toString());
        text.append("GO HAWKS");
        first.findViewById(R.id.sendImageButton).performClick();
        waitFor(first::isFinishing);
        second.findViewById(R.id.sendImageButton).performClick();
        // The second response still finishes, but the server refuses it as a repeat.
        waitFor(second::isFinishing);
        assertEquals("You've already completed this fan challenge", ShadowToast.getTextOfLatestToast());

        // Resuming the stream shows the points earned, once for the one accepted response.
        stream.pause().resume();
        waitFor(() -> SnackbarManager.getCurrentSnackbar() != null
                && "You earned 50 points.".equals(SnackbarManager.getCurrentSnackbar().getText().toString()));
    }
}
