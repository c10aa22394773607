/*
 * Shows one fan stream entry, either a Message or a FanChallengeResponse, as a card with the
 * author's name and photo, its age, text, an image or a video that starts silent, vote and comment
 * counts, and a corner badge. setEntry binds an entry and calls refreshUI, which fills the views,
 * sets reloadVideo to say whether the bound video changed, and then calls
 * handleVideoAndImageLoading. Playback runs through callbacks on this view: playVideo registers it
 * as the TextureView listener, onSurfaceTextureAvailable builds a MediaPlayer and prepares it
 * asynchronously, and onPrepared starts playback and installs the tap-to-toggle-sound handler.
 * Like and dislike taps go through sign-in first, then change the bound entry's counts and vote
 * direction and report the vote to FanStreamEntryManager.
 */
package com.daldalor.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.activities.profile.ProfileActivity;
import com.daldalor.cells.FanStreamCell;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.User;
import com.daldalor.models.feed.FanChallengeResponse;
import com.daldalor.models.feed.FanStreamEntry;
import com.daldalor.models.feed.Message;
import com.daldalor.utilities.CircleTransform;
import com.daldalor.utilities.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * The view receives its own surface and player callbacks, and it can be rebound to another entry
 * through setEntry, so the video fields carry over from one entry to the next.
 */
public class MessageContentView extends RelativeLayout implements
        TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    /**
     * Kept so click handlers, image loads, resource strings and the profile launch can reach it
     * after construction.
     */
    private Context context;

    private ImageView profileImageView;
    private ImageView topRightIcon;
    private TextView nameTextView;
    private TextView timeTextView;
    private RelativeLayout pointsRelativeLayout;
    private TextView pointsTextView;
    private TextView contentTextView;
    private RelativeLayout imageAndVideoRelativeLayout;
    public ImageView contentImageView;
    private RelativeLayout videoRelativeLayout;
    private TextureView videoView;
    private TextView muteTextView;
    private ProgressBar loadingSpinner;
    public ImageView videoPreviewImageView;
    private View horizontalLineView;
    private TextView commentsTextView;
    private LinearLayout likeDislikeLinearLayout;
    private CustomToggleImageButton likeImageButton;
    private CustomToggleImageButton dislikeImageButton;
    private TextView likesTextView;
    private TextView dislikesTextView;
    /**
     * Created together with surface in onSurfaceTextureAvailable and released with it when the
     * video changes; null means no player is live, which muteVideo checks.
     */
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private LinearLayout detailLayout;
    private RelativeLayout profileRelativeLayout;
    /**
     * Only the boolean constructor sets this; the two attribute-set constructors leave it false,
     * so their detail layout is hidden.
     */
    private boolean isDetailLayoutEnabled;

    /**
     * Set by refreshUI: false only when the new entry's video URL is non-null and equal to the
     * bound one. It gates teardown, preview reset, TextureView replacement and playVideo.
     */
    private boolean reloadVideo;

    /**
     * URL of the bound video, or null when the entry has none; onSurfaceTextureAvailable reads it
     * as the data source.
     */
    private String videoUrl;
    /**
     * Read by onPrepared to pick the starting volume, written by muteVideo, and reset to true for
     * each new video.
     */
    private boolean isMuted = true;

    /**
     * The click handlers change this object's vote fields directly, so any other holder of the
     * same entry sees the new counts.
     */
    private FanStreamEntry entry;

    public MessageContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MessageContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MessageContentView(Context context, boolean detailLayoutEnabled) {
        super(context);
        // Must be assigned before init, because init reads it to show or hide the detail layout.
        this.isDetailLayoutEnabled = detailLayoutEnabled;
        init(context);
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this
     * RelativeLayout, then caches every child reference the other methods use.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_message_content, this,
                true);

        this.context = context;

        profileImageView = (ImageView) view.findViewById(R.id.profileImageView);
        topRightIcon = (ImageView) view.findViewById(R.id.topRightIcon);
        nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        timeTextView = (TextView) view.findViewById(R.id.timeTextView);
        detailLayout = (LinearLayout) view.findViewById(R.id.postDetailLayout);
        profileRelativeLayout =  (RelativeLayout) view.findViewById(R.id.profileRelativeLayout);
        pointsRelativeLayout = (RelativeLayout) view.findViewById(R.id.pointsRelativeLayout);
        pointsTextView = (TextView) view.findViewById(R.id.pointsTextView);
        contentTextView = (TextView) view.findViewById(R.id.contentTextView);
        imageAndVideoRelativeLayout = (RelativeLayout) view
                .findViewById(R.id.imageAndVideoRelativeLayout);
        contentImageView = (ImageView) view.findViewById(R.id.contentImageView);
        videoPreviewImageView = (ImageView) view
                .findViewById(R.id.videoPreviewImageView);
        videoRelativeLayout = (RelativeLayout) view
                .findViewById(R.id.videoRelativeLayout);
        videoView = (TextureView) view.findViewById(R.id.videoView);
        muteTextView = (TextView) view.findViewById(R.id.muteTextView);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);
        horizontalLineView = view.findViewById(R.id.horizontalLineView);
        commentsTextView = (TextView) view.findViewById(R.id.commentsTextView);
        likeImageButton = (CustomToggleImageButton) view
                .findViewById(R.id.likeImageButton);
        dislikeImageButton = (CustomToggleImageButton) view
                .findViewById(R.id.dislikeImageButton);
        likesTextView = (CustomTextView) view.findViewById(R.id.likesTextView);
        dislikesTextView = (CustomTextView) view
                .findViewById(R.id.dislikesTextView);
        likeDislikeLinearLayout = (LinearLayout) view
                .findViewById(R.id.likeDislikeLinearLayout);

        // Sets the image height to the screen width, giving a square slot: on a 1080 px wide
        // screen the image is 1080 px tall.
        int pixels = Utils.getScreenWidth(context);
        contentImageView.getLayoutParams().height = pixels;
        contentImageView.requestLayout();

        if (isDetailLayoutEnabled) {
            detailLayout.setVisibility(View.VISIBLE);
        } else {
            detailLayout.setVisibility(View.GONE);
        }

        // getFan is called at click time, so the profile opened is that of whichever entry is
        // bound when tapped; the author is passed as a JSON string under "kUserData".
        profileRelativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("kUserData", getFan().toJSONObject().toString());
                intent.putExtra("kTransparentBackground", true);
                context.startActivity(intent);
            }
        });

        // Work happens only once sign-in reports success. The branch depends on isToggledOn() at
        // that moment: on records a like with direction 1, off clears the vote with direction 0.
        // Example: votesFor 10 and votesAgainst 3 with dislike on; a tap that leaves like on turns
        // dislike off, makes votesAgainst 2 and votesFor 11, and sets directionVoted to 1.
        likeImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                UserManager.getInstance().displayFacebookSignInIfNecessary(view.getContext(), new UserManager.UserCreationListener() {
                    @Override
                    public void didLogin(boolean success) {
                        if (success) {
                            // Clears an existing dislike first so the card never shows both votes;
                            // only the local count changes here, and the call below sends the new
                            // direction.
                            if (dislikeImageButton.isToggledOn()) {
                                dislikeImageButton.toggleImage();
                                dislikesTextView.setTextColor(Color.BLACK);
                                entry.votesAgainst--;
                                setDislikeCount();
                            }

                            if (likeImageButton.isToggledOn()) {
                                FanStreamEntryManager.getInstance().likeOrDislikeEntry(entry, 1);
                                likesTextView.setTextColor(Color.WHITE);
                                entry.votesFor++;
                                entry.directionVoted = 1;
                            } else {
                                FanStreamEntryManager.getInstance().likeOrDislikeEntry(entry, 0);
                                likesTextView.setTextColor(Color.BLACK);
                                entry.votesFor--;
                                entry.directionVoted = 0;
                            }
                            setLikeCount();
                        }
                    }
                });
            }
        });

        // Mirrors the like handler with direction -1: an active like is removed first, then the
        // dislike is recorded or cleared based on the button's toggle state.
        dislikeImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                UserManager.getInstance().displayFacebookSignInIfNecessary(view.getContext(), new UserManager.UserCreationListener() {
                    @Override
                    public void didLogin(boolean success) {
                        if (success) {
                            if (likeImageButton.isToggledOn()) {
                                likeImageButton.toggleImage();
                                likesTextView.setTextColor(Color.BLACK);
                                entry.votesFor--;
                                setLikeCount();
                            }

                            if (dislikeImageButton.isToggledOn()) {
                                FanStreamEntryManager.getInstance().likeOrDislikeEntry(entry, -1);
                                dislikesTextView.setTextColor(Color.WHITE);
                                entry.votesAgainst++;
                                entry.directionVoted = -1;
                            } else {
                                FanStreamEntryManager.getInstance().likeOrDislikeEntry(entry, 0);
                                dislikesTextView.setTextColor(Color.BLACK);
                                entry.votesAgainst--;
                                entry.directionVoted = 0;
                            }
                            setDislikeCount();
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebinds only when nothing is bound or the entryId differs; passing a newer copy with the
     * same id does not refresh, so callers must use refreshUI for that. The argument must be
     * non-null, since its entryId is read.
     */
    public void setEntry(FanStreamEntry entry) {
        if (this.entry == null || (!entry.entryId.equals(this.entry.entryId))) {
            this.entry = entry;
            refreshUI();
        }
    }

    /**
     * Does nothing until an entry is bound. The video URL must be updated before
     * handleVideoAndImageLoading, which decides teardown and playback from reloadVideo and
     * videoUrl.
     */
    public void refreshUI() {
        if (this.entry != null) {
            nameTextView.setText(getFan().firstName + " " + getFan().lastName);
            loadProfileImage();
            timeTextView.setText(FanStreamCell.getTimeString(this.entry.dateCreated));
            // Only messages carry a points value here; whether it is visible is decided later in
            // showAppropriateTopRightIcon.
            if (entry instanceof Message) {
                pointsTextView.setText(Integer.toString(entry.pointsEarned));
            }

            String content = "";
            String imageUrl = null;
            if (entry instanceof Message) {
                content = ((Message) entry).content;
                imageUrl = ((Message) entry).imageUrl;
                String newVideoUrl = ((Message) entry).videoUrl;
                // A null new URL always counts as a change, so an old player is released even when
                // the new entry has no video. Example: bound URL X and a new entry with X gives
                // false and playback continues; a new entry with Y or null gives true.
                if (newVideoUrl != null && newVideoUrl.equals(videoUrl)) {
                    reloadVideo = false;
                } else {
                    reloadVideo = true;
                }
                videoUrl = newVideoUrl;
            } else if (entry instanceof FanChallengeResponse) {
                content = ((FanChallengeResponse) entry).content;
                imageUrl = ((FanChallengeResponse) entry).imageUrl;
                String newVideoUrl = ((FanChallengeResponse) entry).videoUrl;
                if (newVideoUrl != null && newVideoUrl.equals(videoUrl)) {
                    reloadVideo = false;
                } else {
                    reloadVideo = true;
                }
                videoUrl = newVideoUrl;
            }

            contentTextView.setText(content);

            handleVideoAndImageLoading(imageUrl);

            setLikeCount();
            setDislikeCount();
            setCommentCount();

            // Voting is hidden when the signed-in user wrote the entry; otherwise the buttons are
            // synced to directionVoted, where 1 marks like, -1 dislike and 0 neither.
            if ((entry instanceof Message
                    && UserManager.getInstance().isLoggedIn()
                    && ((Message) entry).fan.id.equals(UserManager.getInstance().currentUser.id))
                    || (entry instanceof FanChallengeResponse
                    && UserManager.getInstance().isLoggedIn()
                    && ((FanChallengeResponse) entry).fan.id
                    .equals(UserManager.getInstance().currentUser.id))) {
                likeDislikeLinearLayout.setVisibility(View.GONE);
            } else {
                likeDislikeLinearLayout.setVisibility(View.VISIBLE);
                likeImageButton.toggleImage(entry.directionVoted == 1);
                dislikeImageButton.toggleImage(entry.directionVoted == -1);
            }
            showAppropriateTopRightIcon();
        }
    }

    /**
     * Switches the image to fit wholly inside the square slot instead of the scale type from the
     * layout.
     */
    public void showFullImage() {
        contentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Returns null for any entry type other than the two handled, and the callers dereference the
     * result.
     */
    private User getFan() {
        User user = null;
        if (entry instanceof Message) {
            user = ((Message) entry).fan;
        } else if (entry instanceof FanChallengeResponse) {
            user = ((FanChallengeResponse) entry).fan;
        }
        return user;
    }

    /**
     * Adds the value as given, for example 1 after a comment is posted or -1 after one is removed,
     * then redraws the label.
     */
    public void changeCommentCount(int direction) {
        entry.commentCount += direction;
        setCommentCount();
    }

    /**
     * The signed-in user's own photo is set through UserManager; other authors' photos load with
     * Picasso and are cropped to a circle. When profilePhoto is null the image view is left as it
     * was.
     */
    private void loadProfileImage() {
        if (getFan().profilePhoto != null) {
            if (UserManager.getInstance().isLoggedIn() && getFan().id.equals(UserManager.getInstance().currentUser.id)) {
                UserManager.getInstance().setProfilePhoto(context, profileImageView, true);
            } else {
                Picasso.with(context).load(getFan().profilePhoto).transform(new CircleTransform()).into(profileImageView);
            }
        }
    }

    /**
     * Shows either the video region or the content image, never both. The horizontal line shows
     * only when there is no video and no image, is hidden under an image, and in the video branch
     * keeps its previous state.
     */
    private void handleVideoAndImageLoading(String imageUrl) {
        // When another video or none is bound, detaches the previous player's prepared callback
        // and tap handler and releases it with its surface. Without this, a late prepare of the
        // old video would start playback and rebind the tap handler in this reused view, and the
        // old video would play on unseen. The same video keeps its player, label and tap handler.
        if (mediaPlayer != null && reloadVideo) {
            Log.d("Daldalor", "Setting on prepared listener to null for " + videoUrl);
            mediaPlayer.setOnPreparedListener(null);
            videoRelativeLayout.setOnClickListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
            // Safe to dereference here because surface and mediaPlayer are created in the same
            // callback.
            surface.release();
        }
        if (videoUrl != null) {
            videoRelativeLayout.setVisibility(View.VISIBLE);
            videoRelativeLayout.setClickable(true);
            if (reloadVideo) {
                loadingSpinner.setVisibility(View.VISIBLE);
                videoPreviewImageView.setVisibility(View.VISIBLE);
                muteTextView.setVisibility(View.GONE);
                Picasso.with(context).load(imageUrl).into(videoPreviewImageView);
                // Every new video starts silent, whatever the previous entry's mute state was.
                isMuted = true;
                muteTextView.setText(getResources().getString(R.string.tap_for_sound));
            }
            // A non-null surface means a previous TextureView has been used, so a fresh one
            // replaces it. It is inserted at index 0 so it is drawn first, behind the preview
            // image, spinner and mute label.
            if (surface != null && reloadVideo) {
                Log.d("Daldalor", "Replacing videoView for " + videoUrl);
                videoRelativeLayout.removeView(videoView);
                videoView = new TextureView(context);
                videoView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                videoRelativeLayout.addView(videoView, 0);
            }
            // Runs after any replacement so the listener is registered on the TextureView now in
            // the layout.
            if (reloadVideo) {
                playVideo();
            }

            contentImageView.setVisibility(View.GONE);
        } else {
            videoRelativeLayout.setVisibility(View.GONE);
            videoRelativeLayout.setClickable(false);
            if (imageUrl != null) {
                Picasso.with(context).load(imageUrl).into(contentImageView);
                contentImageView.setVisibility(View.VISIBLE);

                horizontalLineView.setVisibility(View.GONE);
            } else {
                contentImageView.setVisibility(View.GONE);

                horizontalLineView.setVisibility(View.VISIBLE);
            }
        }
        // Collapses the whole media container when the entry has neither a video nor an image.
        if (videoUrl == null && imageUrl == null) {
            imageAndVideoRelativeLayout.setVisibility(View.GONE);
        } else {
            imageAndVideoRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The US number format groups thousands with commas, for example 12345 becomes "12,345".
     */
    private void setLikeCount() {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        String likeNumber = nf.format(entry.votesFor);
        likesTextView.setText(likeNumber);
    }

    private void setDislikeCount() {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        String dislikeNumber = nf.format(entry.votesAgainst);
        dislikesTextView.setText(dislikeNumber);
    }

    /**
     * The singular string is chosen only for exactly 1, and the plural for anything else including
     * 0; the formatted number is placed into the string and the result is uppercased with the US
     * locale.
     */
    private void setCommentCount() {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        String commentNumber = nf.format(entry.commentCount);
        commentsTextView.setText(context.getString(entry.commentCount == 1 ? R.string.comment: R.string.comments, commentNumber).toUpperCase(Locale.US));
    }

    /**
     * Messages whose author's verifiedVoiceTeamId equals the current event's home team id get the
     * verified badge in place of points; this reads EventsManager's currentEvent, so an event must
     * be set.
     */
    private void showAppropriateTopRightIcon() {
        if (entry instanceof Message) {
            if (getFan().verifiedVoiceTeamId != null && getFan().verifiedVoiceTeamId.equals(EventsManager.getInstance().currentEvent.homeTeam.id)) {
                pointsRelativeLayout.setVisibility(View.GONE);
                topRightIcon.setVisibility(View.VISIBLE);
                topRightIcon.setImageResource(R.drawable.icon_verified_voice);
            } else {
                // As evaluated, the points badge is hidden when pointsEarned is 0 or less and
                // shown otherwise; for example 5 shows the "5" set in refreshUI.
                if (!UserManager.getInstance().isLoggedIn() && UserManager.getInstance().isLoggedIn() && !((Message) entry).fan.id.equals(UserManager.getInstance().currentUser.id) || entry.pointsEarned <= 0) {
                    pointsRelativeLayout.setVisibility(View.GONE);
                } else {
                    pointsRelativeLayout.setVisibility(View.VISIBLE);
                }
                topRightIcon.setVisibility(View.GONE);
            }
        } else if (entry instanceof FanChallengeResponse) {
            // Challenge responses always show the challenge icon and never the points badge.
            pointsRelativeLayout.setVisibility(View.GONE);
            topRightIcon.setVisibility(View.VISIBLE);
            topRightIcon.setImageResource(R.drawable.icon_fan_challenge);
        }
    }


    /**
     * If the texture already exists, the callback is invoked directly, because the listener fires
     * only when a texture becomes available; otherwise playback waits for that callback.
     */
    public void playVideo() {
        Log.d("Daldalor", "Playing video " + videoUrl);
        videoView.setSurfaceTextureListener(this);
        if (videoView.isAvailable()) {
            onSurfaceTextureAvailable(videoView.getSurfaceTexture(),
                    videoView.getWidth(), videoView.getHeight());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                          int width, int height) {
        Log.d("Daldalor", "Surface texture available for " + videoUrl);
        // Kept in a field so the teardown in handleVideoAndImageLoading can release it with the
        // player.
        surface = new Surface(surfaceTexture);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setSurface(surface);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(videoUrl);
            // prepareAsync returns at once; onPrepared or onError runs later, and the spinner and
            // preview stay visible until then.
            mediaPlayer.prepareAsync();
            Log.d("Daldalor", "Setting on prepared listener for " + videoUrl);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("Daldalor", "Media player error for " + videoUrl + ". Error is " + what + " / " + extra);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        MediaPlayer player = mp;
        Log.d("Daldalor", "Media player prepared for " + videoUrl);
        try {
            if (player.isPlaying()) {
                player.stop();
                player.release();
                player = new MediaPlayer();
            }

            // Applies 0 or 1 to both channels from isMuted, so a new video starts silent unless
            // muteVideo has turned sound on since.
            float volume;

            if (isMuted) {
                volume = 0;
            } else {
                volume = 1;
            }

            player.setVolume(volume, volume);
            player.start();
            // Looping is off, but onCompletion restarts the player, so the video still repeats.
            player.setLooping(false);
            player.setOnCompletionListener(this);
            loadingSpinner.setVisibility(View.GONE);
            videoPreviewImageView.setVisibility(View.GONE);
            muteTextView.setVisibility(View.VISIBLE);
            // The tap handler is attached only after preparation, so taps before playback do
            // nothing. desiredMute is captured at tap time, so two taps within 300 ms both aim at
            // the same state and sound toggles once.
            videoRelativeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean desiredMute = !isMuted;
                    // The listener is a public field and may be unset, in which case taps only
                    // toggle sound.
                    if (videoWasTappedListener != null) {
                        videoWasTappedListener.videoWasTapped();
                    }
                    // Toggle the sound a little after the tap has been reported
                    Handler handler = new Handler();
                    // Click callbacks run on the main thread, so this Handler posts the toggle
                    // back to the main thread 300 ms later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            muteVideo(desiredMute);
                        }
                    }, 300);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling start on a completed player plays it again from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.start();
    }

    /**
     * Does nothing when no player is live, leaving isMuted and the label unchanged; otherwise the
     * label names the opposite action, "tap to mute" while sound is on.
     */
    public void muteVideo(boolean mute) {
        if (mediaPlayer != null) {
            if (mute) {
                mediaPlayer.setVolume(0, 0);
                muteTextView.setText(getResources().getString(R.string.tap_for_sound));
            } else {
                mediaPlayer.setVolume(1, 1);
                muteTextView.setText(getResources().getString(R.string.tap_to_mute));
            }

            isMuted = mute;
        }
    }

    /**
     * Lets the owner react to a tap on the video before the sound toggle runs.
     */
    public interface VideoWasTappedListener {
        void videoWasTapped();
    }

    /**
     * Assigned by the owner; when null, a tap only toggles sound.
     */
    public VideoWasTappedListener videoWasTappedListener;
}
