/*
 * Tests the detail screen that a tap on a stream row opens: its comment list, writing a comment,
 * and sharing. openDetail taps a row in the FanStreamActivity and takes the detail activity it
 * starts. comment() goes through the detail's comment menu action, through SignInActivity when
 * that screen comes first, and then through CommentActivity, whose result it hands back to the
 * detail. onServer reads the comments back through CommentsClient, so each test can check the
 * screen and the server side by side. The row, text, result and photoAfterReuse helpers are shared
 * with FanStreamTest.
 */
package com.daldalor;

import static com.daldalor.FanStreamTest.photoAfterReuse;
import static com.daldalor.FanStreamTest.result;
import static com.daldalor.FanStreamTest.row;
import static com.daldalor.FanStreamTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.daldalor.activities.SignInActivity;
import com.daldalor.activities.feed.BaseDetailActivity;
import com.daldalor.activities.feed.CommentActivity;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.feed.MessageDetailActivity;
import com.daldalor.activities.feed.TriviaDetailActivity;
import com.daldalor.clients.CommentsClient;
import com.daldalor.models.feed.Comment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * An entry's detail screen, opened from the stream: its comments, a new comment, sharing.
 */
public class EntryDetailTest extends AppTest {

    /**
     * The type parameter lets each caller bind the detail to the class it expects,
     * MessageDetailActivity or TriviaDetailActivity. If the stream starts a different class, the
     * assignment fails with a ClassCastException. The method returns only after the comments list
     * has an adapter, so the assertions that follow see loaded comments.
     */
    private static <T extends BaseDetailActivity> T openDetail(FanStreamActivity stream, String entryId) {
        View row = row(stream, entryId);
        ListView list = stream.findViewById(R.id.fanStreamListView);
        // getPositionForView turns the row view back into its list position, so the click reaches
        // the list's item click listener with the position a real tap would give.
        list.performItemClick(row, list.getPositionForView(row), 0);
        T detail = next(stream);
        ListView comments = detail.findViewById(R.id.commentsListView);
        waitFor(() -> comments.getAdapter() != null);
        return detail;
    }

    /** Writes a comment from the detail screen's menu (signing in if asked) and hands the result back. */
    private static CommentActivity comment(BaseDetailActivity detail, String content) {
        // The menu item is faked with RoboMenuItem, so only its id reaches onOptionsItemSelected.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_comment));
        Intent request = shadowOf(detail).getNextStartedActivity();
        // When the user is not signed in, the first intent the detail starts is for
        // SignInActivity. After signing in, the comment intent is read again, because the kept
        // request must be the one for CommentActivity.
        if (request.getComponent().getClassName().equals(SignInActivity.class.getName())) {
            signIn(start(request));
            request = shadowOf(detail).getNextStartedActivity();
        }
        CommentActivity screen = start(request);
        ((EditText) screen.findViewById(R.id.commentEditText)).setText(content);
        screen.findViewById(R.id.sendImageButton).performClick();
        // The screen sends its comment and then finishes. Waiting for isFinishing makes sure its
        // result code and intent are set before they are read.
        waitFor(screen::isFinishing);
        // The screen's result goes back to the detail by hand, matched to the request intent.
        // Without this step the detail's list and comment count would not change.
        shadowOf(detail).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The screen is returned so that a caller can inspect its result code, as the
        // empty-comment test does.
        return screen;
    }

    private static List<Comment> onServer(String entryId) {
        // The cast is unchecked. If the fetch fails, result hands back the string "failed", and
        // the cast to List then throws. The tests read index 0 as the newest comment.
        return (List<Comment>) result(listener -> new CommentsClient(listener).fetchComments(entryId));
    }

    private static String firstComment(BaseDetailActivity detail) {
        ListView comments = detail.findViewById(R.id.commentsListView);
        // Index 1 holds the newest comment, as the newest-first assertions below show; item 0 is
        // not read as a comment.
        return ((Comment) comments.getItemAtPosition(1)).content;
    }

    @Test
    public void messageDetailListsCommentsNewestFirstAndTakesANewOne() {
        FanStreamActivity stream = openStream("ev1", true);
        // u1's welcome post, with one comment from u2.
        MessageDetailActivity detail = openDetail(stream, "en2");
        View header = detail.findViewById(R.id.postDetailLayout);
        assertEquals("Welcome to Harbor Stadium! Hawks take the field in 10.", text(detail.getWindow().getDecorView(), R.id.contentTextView));
        assertEquals("Let's go Hawks!", firstComment(detail));

        // After the comment, the list shows it first and the header count goes from 1 to 2. On the
        // server it becomes index 0, ahead of the older comment.
        comment(detail, "Loud in here already");
        assertEquals("Loud in here already", firstComment(detail));
        // The header spells the count in capitals ("2 COMMENTS"), while the stream row uses "2
        // Comments".
        assertEquals("2 COMMENTS", text(header, R.id.commentsTextView));
        assertEquals("Loud in here already", onServer("en2").get(0).content);
        assertEquals("Let's go Hawks!", onServer("en2").get(1).content);

        // Back in the stream, the entry counts it too.
        detail.finish();
        // The stream is resumed by hand once the detail has finished, so that its row is bound
        // again with the new count.
        stream.onResume();
        settle();
        assertEquals("2 Comments", text(row(stream, "en2").findViewById(R.id.innerLayout), R.id.commentsTextView));
    }

    @Test
    public void aCommentInAnyScriptReachesTheServerAsWritten() {
        FanStreamActivity stream = openStream("ev1", true);
        MessageDetailActivity detail = openDetail(stream, "en2");
        // Accented and CJK characters must come back from the server exactly equal, which shows no
        // character was lost or escaped along the way.
        comment(detail, "Łukasz: 加油!");
        assertEquals("Łukasz: 加油!", onServer("en2").get(0).content);
    }

    @Test
    public void aReusedCommentRowDropsThePhotoOfTheFanBefore() {
        FanStreamActivity stream = openStream("ev1", false);
        MessageDetailActivity detail = openDetail(stream, "en2");
        ListView comments = detail.findViewById(R.id.commentsListView);
        // photoAfterReuse waits for the fan's real photo, clears the photo field and binds the
        // same row view again. The default icon then proves that the adapter resets the image
        // rather than keeping the earlier fan's picture.
        assertEquals(R.drawable.com_facebook_profile_default_icon,
                photoAfterReuse(comments, 1, () -> ((Comment) comments.getItemAtPosition(1)).fan.profilePhoto = null));
    }

    @Test
    public void triviaDetailShowsTheQuestionAndTakesACommentAfterSignIn() {
        FanStreamActivity stream = openStream("ev1", false);
        // The stream is opened with false here, and the sign-in screen comes up inside comment().
        TriviaDetailActivity detail = openDetail(stream, "en10");
        View header = detail.getWindow().getDecorView();
        assertEquals("How many championships have the Rockets won?", text(header, R.id.contentTextView));
        // The count reads "0 COMMENTS" here and "1 COMMENT" after the comment, so one takes the
        // singular.
        assertEquals("0 COMMENTS", text(header, R.id.commentsTextView));

        comment(detail, "Two, I think");
        assertEquals("Two, I think", firstComment(detail));
        assertEquals("1 COMMENT", text(header, R.id.commentsTextView));
        assertEquals("Two, I think", onServer("en10").get(0).content);
    }

    @Test
    public void shareSendsTheTextAndTheImageThroughTheChooser() {
        FanStreamActivity stream = openStream("ev1", false);
        // u2's photo post.
        MessageDetailActivity detail = openDetail(stream, "en3");
        ImageView image = detail.findViewById(R.id.contentImageView);
        // The share copies the loaded image, so the test waits for the drawable first.
        waitFor(() -> image.getDrawable() != null);
        // The device's media store takes the shared copy of the image.
        ShadowContentResolver media = shadowOf(detail.getContentResolver());
        // With the next insert id set to 0, the first image inserted gets the URI ending "/1", as
        // the assertion below confirms. Its bytes go to the stream registered on the next line.
        media.setNextDatabaseIdForInserts(0);
        media.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The view from section 114", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // A store that refuses the next copy (no storage permission) leaves the text to share.
        media.registerOutputStreamSupplier(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), () -> {
            throw new SecurityException("no storage permission");
        });
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The view from section 114", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        detail.finish();
        // A trivia entry shares its question as the text.
        TriviaDetailActivity trivia = openDetail(stream, "en9");
        trivia.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        share = shadowOf(trivia).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Did the Hawks win last season's opener?", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTurnedScreenKeepsTheEntryAndTakesAComment() {
        FanStreamActivity stream = openStream("ev1", true);
        View row = row(stream, "en2");
        ListView list = stream.findViewById(R.id.fanStreamListView);
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The detail is built from the stream's started intent instead of through next(), so that
        // recreate() can be chained. This destroys and rebuilds the activity the way a screen
        // rotation does, and the rebuilt screen must still show the entry's comments and accept a
        // new one.
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                shadowOf(stream).getNextStartedActivity()).setup().recreate().get();
        waitFor(() -> ((ListView) detail.findViewById(R.id.commentsListView)).getAdapter() != null);
        assertEquals("Let's go Hawks!", firstComment(detail));

        comment(detail, "Still loud");
        assertEquals("Still loud", firstComment(detail));
        assertEquals("Still loud", onServer("en2").get(0).content);
    }

    @Test
    public void anEmptyCommentIsRefusedAndNothingChanges() {
        FanStreamActivity stream = openStream("ev1", true);
        MessageDetailActivity detail = openDetail(stream, "en2");
        // An empty comment ends CommentActivity with RESULT_CANCELED and a toast. comment() still
        // delivers that result to the detail, and the list, the header and the server all stay at
        // one comment.
        CommentActivity screen = comment(detail, "");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("Failed to create comment. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals("Let's go Hawks!", firstComment(detail));
        assertEquals("1 COMMENT", text(detail.findViewById(R.id.postDetailLayout), R.id.commentsTextView));
        assertEquals(1, onServer("en2").size());
    }
}
