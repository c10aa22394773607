/*
 * Binds a Message or FanChallengeResponse feed entry to its row: the media content view, the like,
 * dislike and comment counts, the vote toggles, and the share and comment buttons. setUpUI works
 * only when it is given an entry object different from the one it cached. Its click listeners read
 * that cached entry through MessageCell.this at tap time. Voting and commenting first pass the
 * UserManager sign-in flow. A vote then updates the local counts and directionVoted at once and
 * sends 1, -1 or 0 through FanStreamEntryManager.likeOrDislikeEntry.
 */
package com.daldalor.cells;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.activities.feed.CommentActivity;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.feed.FanChallengeResponse;
import com.daldalor.models.feed.FanStreamEntry;
import com.daldalor.models.feed.Message;
import com.daldalor.views.CustomImageButton;
import com.daldalor.views.CustomToggleImageButton;
import com.daldalor.views.MessageContentView;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Locale;

public class MessageCell extends FanStreamCell
{
    /**
     * The entry last bound; setUpUI compares against it by reference, and the listeners and count
     * setters all read it.
     */
    private FanStreamEntry fanStreamEntry;
	/**
	 * Must be an Activity: the comment button calls startActivityForResult on it, and share uses
	 * its content resolver.
	 */
	private Activity context;

    MessageContentView messageContentView;
    private TextView likesTextView;
    private TextView dislikesTextView;
    private TextView commentsTextView;
    private CustomToggleImageButton likeImageButton;
    private CustomToggleImageButton dislikeImageButton;
    private CustomImageButton shareImageButton;
    private CustomImageButton commentImageButton;
    private View likeButtonEmptyView;
    private View dislikeButtonEmptyView;
    
	public MessageCell(Activity context, View row)
	{
        super(row);
		this.context = context;

        // The count views and buttons are searched inside innerLayout, while the content view is
        // found from the whole row.
        LinearLayout innerLayout = (LinearLayout)row.findViewById(R.id.innerLayout);

        this.messageContentView = (MessageContentView)row.findViewById(R.id.messageContentView);
        this.likesTextView = (TextView)innerLayout.findViewById(R.id.likesTextView);
        this.dislikesTextView = (TextView)innerLayout.findViewById(R.id.dislikesTextView);
        this.commentsTextView = (TextView)innerLayout.findViewById(R.id.commentsTextView);
        this.likeImageButton = (CustomToggleImageButton)innerLayout.findViewById(R.id.likeImageButton);
        this.dislikeImageButton = (CustomToggleImageButton)innerLayout.findViewById(R.id.dislikeImageButton);
        this.shareImageButton = (CustomImageButton)innerLayout.findViewById(R.id.shareImageButton);
        this.commentImageButton = (CustomImageButton)innerLayout.findViewById(R.id.commentImageButton);
        this.likeButtonEmptyView = innerLayout.findViewById(R.id.likeButtonEmptyView);
        this.dislikeButtonEmptyView = innerLayout.findViewById(R.id.dislikeButtonEmptyView);
	}

    @Override
    public void setUpUI(FanStreamEntry fanStreamEntry)
    {
        // Reference comparison: binding the same object again does nothing, not even a count
        // refresh. A null entry skips the inner block but still reattaches the listeners, which
        // then act on the entry cached before.
        if (fanStreamEntry != this.fanStreamEntry)
        {
            if (fanStreamEntry != null)
            {
                // Assigned before the count setters run, since they read this field rather than
                // the parameter.
                this.fanStreamEntry = fanStreamEntry;

                // set the image or video
                this.messageContentView.setEntry(this.fanStreamEntry);

                this.setLikeCount();
                this.setDislikeCount();
                this.setCommentCount();

                boolean hideLikeDislike = false;

                // Vote buttons are hidden on the logged-in user's own posts. isLoggedIn is checked
                // before currentUser is read, and entries of any other type always keep the
                // buttons.
                if (fanStreamEntry instanceof Message
                        && UserManager.getInstance().isLoggedIn()
                        && ((Message)fanStreamEntry).fan.id.equals(UserManager.getInstance().currentUser.id ))
                {
                    hideLikeDislike = true;
                }
                else if (fanStreamEntry instanceof FanChallengeResponse
                        && UserManager.getInstance().isLoggedIn()
                        && ((FanChallengeResponse)fanStreamEntry).fan.id.equals(UserManager.getInstance().currentUser.id ))
                {
                    hideLikeDislike = true;
                }

                if (hideLikeDislike)
                {
                    // GONE also collapses the spacer views, so the row keeps no room for the
                    // missing buttons.
                    this.likeImageButton.setVisibility(View.GONE);
                    this.dislikeImageButton.setVisibility(View.GONE);
                    this.likeButtonEmptyView.setVisibility(View.GONE);
                    this.dislikeButtonEmptyView.setVisibility(View.GONE);
                }
                else
                {
                    this.likeImageButton.setVisibility(View.VISIBLE);
                    this.dislikeImageButton.setVisibility(View.VISIBLE);
                    this.likeButtonEmptyView.setVisibility(View.VISIBLE);
                    this.dislikeButtonEmptyView.setVisibility(View.VISIBLE);

                    // The toggle state is set from directionVoted on every bind, so a state from
                    // an earlier entry does not carry over: 1 lights like, -1 lights dislike, 0
                    // lights neither.
                    this.likeImageButton.toggleImage(this.fanStreamEntry.directionVoted == 1);
                    this.dislikeImageButton.toggleImage(this.fanStreamEntry.directionVoted == -1);
                }
            }

            this.likeImageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    UserManager.getInstance().displayFacebookSignInIfNecessary(view.getContext(), new UserManager.UserCreationListener()
                    {
                        @Override
                        public void didLogin(boolean success)
                        {
                            if (success)
                            {
                                // make sure no dislike is toggled on
                                if (MessageCell.this.dislikeImageButton.isToggledOn())
                                {
                                    // Like and dislike are exclusive, so an active dislike is
                                    // switched off locally and its count lowered; no separate
                                    // request is sent for it. Example: with 4 likes, 2 dislikes
                                    // and dislike on, a like gives 1 dislike, 5 likes and
                                    // directionVoted 1.
                                    MessageCell.this.dislikeImageButton.toggleImage();

                                    MessageCell.this.fanStreamEntry.votesAgainst--;
                                    MessageCell.this.setDislikeCount();
                                }

                                // The outcome follows the like button's toggle state when sign-in
                                // completes: on sends 1 and adds a like, off sends 0 and removes
                                // one.
                                if (MessageCell.this.likeImageButton.isToggledOn())
                                {
                                    FanStreamEntryManager.getInstance().likeOrDislikeEntry(MessageCell.this.fanStreamEntry, 1);
                                    MessageCell.this.fanStreamEntry.votesFor++;
                                    MessageCell.this.fanStreamEntry.directionVoted = 1;
                                }
                                else
                                {
                                    FanStreamEntryManager.getInstance().likeOrDislikeEntry(MessageCell.this.fanStreamEntry, 0);
                                    MessageCell.this.fanStreamEntry.votesFor--;
                                    MessageCell.this.fanStreamEntry.directionVoted = 0;
                                }

                                MessageCell.this.setLikeCount();
                            }
                        }
                    });
                }
            });

            // Mirrors the like listener: it first clears an active like, then dislike on sends -1
            // and adds a dislike, and off sends 0 and removes one.
            this.dislikeImageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    UserManager.getInstance().displayFacebookSignInIfNecessary(view.getContext(), new UserManager.UserCreationListener()
                    {
                        @Override
                        public void didLogin(boolean success)
                        {
                            if (success)
                            {
                                // make sure no like is toggled on
                                if (MessageCell.this.likeImageButton.isToggledOn())
                                {
                                    // The like is cleared only in the UI and the local count; the
                                    // vote request below carries the new direction.
                                    MessageCell.this.likeImageButton.toggleImage();

                                    MessageCell.this.fanStreamEntry.votesFor--;
                                    MessageCell.this.setLikeCount();
                                }

                                if (MessageCell.this.dislikeImageButton.isToggledOn())
                                {
                                    FanStreamEntryManager.getInstance().likeOrDislikeEntry(MessageCell.this.fanStreamEntry, -1);
                                    MessageCell.this.fanStreamEntry.votesAgainst++;
                                    MessageCell.this.fanStreamEntry.directionVoted = -1;
                                }
                                else
                                {
                                    FanStreamEntryManager.getInstance().likeOrDislikeEntry(MessageCell.this.fanStreamEntry, 0);
                                    MessageCell.this.fanStreamEntry.votesAgainst--;
                                    MessageCell.this.fanStreamEntry.directionVoted = 0;
                                }

                                MessageCell.this.setDislikeCount();
                            }
                        }
                    });
                }
            });

            this.shareImageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String content = "";

                    if (MessageCell.this.fanStreamEntry instanceof Message)
                    {
                        content = ((Message)MessageCell.this.fanStreamEntry).content;
                    }
                    else if (MessageCell.this.fanStreamEntry instanceof FanChallengeResponse)
                    {
                        content = ((FanChallengeResponse)MessageCell.this.fanStreamEntry).content;
                    }

                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("*/*");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Daldalor");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);

                    // Assumes the content image view holds a BitmapDrawable or nothing; another
                    // drawable type makes this cast throw.
                    BitmapDrawable drawable = (BitmapDrawable)messageContentView.contentImageView.getDrawable();

                    // attach the shown image through the media store
                    if (drawable != null && messageContentView.contentImageView.getVisibility() == View.VISIBLE)
                    {
                        Bitmap bmp = drawable.getBitmap();

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                        // The image is shared through a MediaStore content URI, which adds a copy
                        // to the device's image library on every share. When the store takes no
                        // copy, the text is shared alone.
                        String path = MediaStore.Images.Media.insertImage(MessageCell.this.context.getContentResolver(), bmp, "Title", null);
                        if (path != null)
                        {
                            // insertImage returns the stored image's content URI as a string,
                            // which becomes the stream extra.
                            Uri uri = Uri.parse(path);

                            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                    }

                    // The chooser asks the user to pick the receiving app each time.
                    view.getContext().startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
            });

            // Opens comments only after a successful sign-in, for whichever entry the cell holds
            // when the login completes.
            this.commentImageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    UserManager.getInstance().displayFacebookSignInIfNecessary(view.getContext(), new UserManager.UserCreationListener()
                    {
                        @Override
                        public void didLogin(boolean success)
                        {
                            if (success)
                            {
                                // The comment screen reads its entry from the manager, so it must
                                // be set before the activity starts. This stores the cell's
                                // current entry.
                                FanStreamEntryManager.getInstance().entryToDisplay = MessageCell.this.fanStreamEntry;
                                // open comments activity
                                Intent intent = new Intent(MessageCell.this.context, CommentActivity.class);
                                // SEND_COMMENT_RESULT returns the result to the hosting Activity's
                                // onActivityResult, not to this cell.
                                MessageCell.this.context.startActivityForResult(intent, CommentActivity.SEND_COMMENT_RESULT);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * US grouping formats 1234 as "1,234"; only exactly 1 picks the singular string, so 0 reads as
     * plural.
     */
    private void setLikeCount()
    {
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        String likeNumber = formatter.format(this.fanStreamEntry.votesFor);
        this.likesTextView.setText(this.context.getString(this.fanStreamEntry.votesFor == 1 ? R.string.like : R.string.likes, likeNumber));
    }

    private void setDislikeCount()
    {
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        String dislikeNumber = formatter.format(this.fanStreamEntry.votesAgainst);
        this.dislikesTextView.setText(this.context.getString(this.fanStreamEntry.votesAgainst == 1 ? R.string.dislike : R.string.dislikes, dislikeNumber));
    }

    /**
     * Uses the same format and plural rule as setLikeCount, plus styling: any comments make the
     * label bold and blue, and none makes it normal and dark gray.
     */
    private void setCommentCount()
    {
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        String commentNumber = formatter.format(this.fanStreamEntry.commentCount);
        String commentString = this.context.getString(this.fanStreamEntry.commentCount == 1 ? R.string.comment : R.string.comments, commentNumber);
        this.commentsTextView.setText(commentString);

        if (this.fanStreamEntry.commentCount > 0)
        {
            this.commentsTextView.setTypeface(this.commentsTextView.getTypeface(), Typeface.BOLD);
            this.commentsTextView.setTextColor(this.context.getResources().getColor(R.color.daldalor_blue));
        }
        else
        {
            // Typeface.create derives a non-bold face; passing the current bold face with NORMAL
            // would keep it bold, so a reused row that once showed comments would stay bold.
            this.commentsTextView.setTypeface(Typeface.create(this.commentsTextView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            this.commentsTextView.setTextColor(this.context.getResources().getColor(R.color.dark_gray));
        }
    }

    /**
     * Delegates to the content view with true.
     */
    public void muteVideo()
    {
        this.messageContentView.muteVideo(true);
    }

    /**
     * Stores the listener on the content view directly; it stays across later binds, since setUpUI
     * does not touch it.
     */
    public void setVideoTappedListener(MessageContentView.VideoWasTappedListener videoTappedListener)
    {
        this.messageContentView.videoWasTappedListener = videoTappedListener;
    }
}
