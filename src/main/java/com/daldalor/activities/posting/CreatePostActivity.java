/*
 * A compose screen that posts either a fan stream message or a response to the active fan
 * challenge. onCreate builds the views and reads its setup from the launching extras or restored
 * state; in challenge mode it prefills the text and hides the audience picker. An attachment comes
 * back through onActivityResult from the camera, the gallery or the in-app recorder and is shown
 * by setContentImageView. On send, createPost or createFanChallenge uploads any attachment through
 * ImageAndVideoClient, then a createEntry overload submits through FanStreamEntryManager. The
 * finished screen returns RESULT_OK with the chosen audience index.
 */
package com.daldalor.activities.posting;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.daldalor.R;
import com.daldalor.activities.BaseActivity;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.ImageAndVideoClient;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.feed.FanChallenge;
import com.daldalor.models.feed.FanChallengeResponse;
import com.daldalor.models.feed.Message;
import com.daldalor.models.intro.Event;
import com.daldalor.utilities.BitmapUtils;
import com.daldalor.views.CustomEditText;
import com.daldalor.views.CustomImageButton;
import com.daldalor.views.CustomTextView;

import java.io.File;
import java.util.ArrayList;

public class CreatePostActivity extends BaseActivity {

    /**
     * Not read by any code in this class.
     */
    public static final String kEventData = "kEventData";
    /**
     * Boolean extra that switches the screen into fan challenge mode for its whole life.
     */
    public static final String kFanChallenge = "kFanChallenge";
    /**
     * Int extra with the initial spinner index.
     */
    public static final String kSpinnerDefault = "kSpinnerDefault";
    /**
     * Result extra that carries selectedStreamScope back to the caller.
     */
    public static final String kSelectedFilterOption = "kSelectedFilterOption";

    /**
     * The three request codes let onActivityResult tell apart the camera, gallery and recorder
     * results.
     */
    private static final int CAPTURE_IMAGE_CAMERA_REQUEST = 1001;
    private static final int CAPTURE_IMAGE_GALLERY_REQUEST = 2001;
    private static final int CAPTURE_VIDEO_CAMERA_REQUEST = 3001;

    /**
     * Prefix written into the text box in challenge mode, followed by a space.
     */
    private static final String FAN_CHALLENGE_HASH_TAG = "#fanchallenge";

    private RelativeLayout toRelativeLayout;
    private Spinner spinner;
    private ImageView profileImageView;
    private CustomTextView nameTextView;
    private CustomEditText editText;
    private RelativeLayout photoRelativeLayout;
    private ImageView contentImageView;
    private CustomImageButton addPhotoImageButton;
    private CustomImageButton removePhotoImageButton;
    private CustomImageButton sendImageButton;
    /**
     * MediaStore entry that the camera app writes its photo into. It is created before the camera
     * starts and saved in onSaveInstanceState, because the result can arrive in a recreated
     * instance.
     */
    private Uri newImageUri;
    /**
     * Set once in onCreate; the send button reads it to choose between a message and a challenge
     * response.
     */
    private boolean fanChallenge;
    private Uri videoUri;
    /**
     * Non-null only while the attachment is a recorded video; createPost reads it to choose a
     * video upload over a photo upload.
     */
    private File videoFile;
    /**
     * Taken from EventsManager, and only when a bundle exists; createPost reads its id.
     */
    private Event event;

    /**
     * Spinner position recorded by createPost at send time. The challenge path never writes it, so
     * a challenge response returns 0.
     */
    private int selectedStreamScope;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        toRelativeLayout = (RelativeLayout) findViewById(R.id.toRelativeLayout);

        spinner = (Spinner) findViewById(R.id.spinner);
        // The order matters: createPost maps index 0 to "everyone" and index 1 to "friends", and
        // kSpinnerDefault is clamped to these two.
        ArrayList<String> spinnerOptions = new ArrayList<>();
        spinnerOptions.add("All Fans");
        spinnerOptions.add("Friends Only");
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
                (this, R.layout.spinner_dropdown_picker_create_post, spinnerOptions);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_create_post);
        spinner.setAdapter(spinnerArrayAdapter);

        profileImageView = (ImageView) findViewById(R.id.profileImageView);
        setProfilePicture();

        nameTextView = (CustomTextView) findViewById(R.id.nameTextView);
        setProfileName();

        editText = (CustomEditText) findViewById(R.id.commentEditText);
        photoRelativeLayout = (RelativeLayout) findViewById(R.id.photoRelativeLayout);
        contentImageView = (ImageView) findViewById(R.id.contentImageView);
        addPhotoImageButton = (CustomImageButton) findViewById(R.id.addPhotoImageButton);
        removePhotoImageButton = (CustomImageButton) findViewById(R.id.removePhotoImageButton);
        sendImageButton = (CustomImageButton) findViewById(R.id.sendImageButton);

        // On recreation, savedInstanceState holds the launching intent's extras copied in
        // onSaveInstanceState, so both sources carry the same keys, and the camera photo's Uri. If
        // neither exists, event, fanChallenge and the spinner default keep their initial values.
        Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            event = EventsManager.getInstance().currentEvent;
            newImageUri = bundle.getParcelable("newImageUri");
            int selectedSpinnerItem = bundle.getInt(kSpinnerDefault, 0);
            // Only values above 1 are reset; for example, a default of 2 becomes 0, "All Fans".
            if (selectedSpinnerItem > 1) {
                selectedSpinnerItem = 0;
            }
            spinner.setSelection(selectedSpinnerItem);

            fanChallenge = bundle.getBoolean(kFanChallenge, false);
            if (fanChallenge) {
                // With no identifier the text is "#fanchallenge ", 14 characters, so the cursor
                // lands at 14, after the trailing space, ready for typing.
                String content = FAN_CHALLENGE_HASH_TAG + " ";
                FanChallenge activeFanChallenge = FanStreamEntryManager.getInstance().activeFanChallenge;
                if (activeFanChallenge.challengeIdentifier != null) {
                    content += activeFanChallenge.challengeIdentifier + " ";
                }
                editText.setText(content);
                editText.setSelection(content.length());
                // A challenge response has no audience choice, so the To row is hidden and the
                // spinner is forced to index 0.
                toRelativeLayout.setVisibility(View.GONE);
                spinner.setSelection(0);
            }
        }

        addPhotoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageChooserAlert();
            }
        });

        removePhotoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the attachment and clears any recorded video as well.
                setContentImageView(null);
            }
        });

        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Daldalor", "Post is: " + editText.getText());
                if (fanChallenge) {
                    createFanChallenge();
                } else {
                    createPost();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The launching extras are saved, and the Uri the camera writes into. The current spinner
        // choice, typed text and attachment are not, so a restored screen reapplies kSpinnerDefault
        // and the fan challenge prefill.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            outState.putAll(bundle);
        }
        // A null Uri is stored when no photo was taken, so getParcelable returns null on restore.
        outState.putParcelable("newImageUri", newImageUri);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Daldalor", "Reached CreatePostActivity onActivityResult");
        // The camera writes the photo to newImageUri, so the data intent is not read here; the
        // null check covers a result with no Uri prepared.
        if (requestCode == CAPTURE_IMAGE_CAMERA_REQUEST && resultCode == RESULT_OK) {
            if (newImageUri != null) {
                Bitmap bitmap = BitmapUtils.getBitmapFromCameraURI(this, newImageUri, getContentResolver());
                setContentImageView(bitmap);
                Log.d("Daldalor", "Size: " + bitmap.getByteCount());
                Log.d("Daldalor", "Width: " + bitmap.getWidth() + " / Height: " + bitmap.getHeight());
            }
        } else if (requestCode == CAPTURE_IMAGE_GALLERY_REQUEST && resultCode == RESULT_OK) {
            // The gallery returns the picked image in the data intent.
            Bitmap bitmap = BitmapUtils.getBitmapFromGalleryData(data, this);
            setContentImageView(bitmap);
        } else if (requestCode == CAPTURE_VIDEO_CAMERA_REQUEST && resultCode == RESULT_OK) {
            // The recorder returns a thumbnail path in "imagePath" and the video path in
            // "videoPath" as extras.
            videoUri = data.getData();
            try {
                Bundle videoBundle = data.getExtras();
                if (videoBundle != null) {
                    String imagePath = videoBundle.getString("imagePath");
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

                    setContentImageView(bitmap);

                    String videoPath = videoBundle.getString("videoPath");
                    if (videoPath != null) {
                        videoFile = new File(videoPath);
                        Log.d("Daldalor", "Video length is " + videoFile.length());
                    } else {
                        Log.w("Daldalor", "Video path is null");
                    }
                }
            } catch (Exception e) {
                Log.w("Daldalor", e);
            }
        }
    }

    /**
     * The visibility of photoRelativeLayout is the only "has attachment" flag. createPost and
     * createFanChallenge read it to decide whether to upload and whether an empty text is allowed.
     * A new picture, or none, drops a recorded video; the video result sets it again afterwards.
     */
    private void setContentImageView(Bitmap bitmap) {
        videoFile = null;
        if (bitmap == null) {
            photoRelativeLayout.setVisibility(View.GONE);
        } else {
            photoRelativeLayout.setVisibility(View.VISIBLE);
            contentImageView.setImageBitmap(bitmap);
        }
    }

    private void setProfileName() {
        // Falls back to a fixed label when no user is logged in.
        if (UserManager.getInstance().isLoggedIn()) {
            nameTextView.setText(UserManager.getInstance().currentUser.firstName + " " + UserManager.getInstance().currentUser.lastName);
        } else {
            nameTextView.setText("Unknown User");
        }
    }

    private void setProfilePicture() {
        // The true flag is passed through to UserManager as is.
        UserManager.getInstance().setProfilePhoto(this, profileImageView, true);
    }

    private void createPost() {
        String content = editText.getText().toString();
        // A post is rejected only when the text is empty and there is no attachment; whitespace
        // counts as content, so " " (length 1) is accepted.
        if (content.length() <= 0 && photoRelativeLayout.getVisibility() != View.VISIBLE) {
            showToast("Your post cannot be empty");
        } else {
            final Message message = new Message();
            message.eventId = event.id;
            message.teamId = UserManager.getInstance().teamSelectedByUser.id;
            message.streamableType = "Message";
            message.content = content;

            // Any position other than 0 or 1 leaves streamScope unset.
            selectedStreamScope = spinner.getSelectedItemPosition();
            if (selectedStreamScope == 0) {
                message.streamScope = "everyone";
            } else if (selectedStreamScope == 1) {
                message.streamScope = "friends";
            }

            if (photoRelativeLayout.getVisibility() == View.VISIBLE) {
                // The cast relies on setContentImageView having put the image in with
                // setImageBitmap, which yields a BitmapDrawable.
                BitmapDrawable drawable = (BitmapDrawable) contentImageView.getDrawable();
                final Bitmap bitmap = drawable.getBitmap();
                if (videoFile == null) {
                    showProgressDialog("Uploading Photo");
                    uploadImage(message, bitmap);
                } else {
                    showProgressDialog("Uploading Video");
                    // Both uploads start at once on separate clients and share the same message.
                    // Only the video callback calls createEntry; the thumbnail callback just
                    // writes imageUrl into the message.
                    uploadVideoThumbnail(message, bitmap);
                    uploadVideo(message, videoFile);
                }
            } else {
                createEntry(message);
            }
        }
    }

    /**
     * Success and failure both go on to createEntry; after a failure the message is posted without
     * an imageUrl.
     */
    private void uploadImage(final Message message, Bitmap bitmap) {
        new ImageAndVideoClient(new BaseClient.ClientListener() {
            @Override
            public void didExecuteWithResult(Object result) {
                Log.d("Daldalor", "Congratulations, you uploaded an image");
                String url = (String) result;
                message.imageUrl = url;
                createEntry(message);
            }

            @Override
            public void didFail() {
                Log.d("Daldalor", "Failed to upload image");
                showToast("Failed to upload image");
                createEntry(message);
            }
        }).uploadImage(bitmap);
    }

    /**
     * As with the photo, a failed upload still posts the message, only without a videoUrl.
     */
    private void uploadVideo(final Message message, File videoFile) {
        new ImageAndVideoClient(new BaseClient.ClientListener() {
            @Override
            public void didExecuteWithResult(Object result) {
                Log.d("Daldalor", "Congratulations, you uploaded a video");
                String url = (String) result;
                message.videoUrl = url;
                createEntry(message);
            }

            @Override
            public void didFail() {
                Log.d("Daldalor", "Failed to upload video");
                showToast("Failed to upload video");
                createEntry(message);
            }
        }).uploadVideo(videoFile);
    }

    /**
     * Sets imageUrl on the shared message and nothing more; submission waits on the video upload's
     * callback.
     */
    private void uploadVideoThumbnail(final Message message, Bitmap bitmap) {
        new ImageAndVideoClient(new BaseClient.ClientListener() {
            @Override
            public void didExecuteWithResult(Object result) {
                Log.d("Daldalor", "Congratulations, you uploaded the video thumbnail");
                String url = (String) result;
                message.imageUrl = url;
            }

            @Override
            public void didFail() {
                Log.d("Daldalor", "Failed to upload video thumbnail");
                showToast("Failed to upload video thumbnail");
            }
        }).uploadImage(bitmap);
    }

    private void createEntry(Message message) {
        // Replaces the upload message shown by the caller's progress dialog.
        showProgressDialog("Creating post");
        // When the entry was not created, the screen stays open with the post, so it can be sent
        // again.
        FanStreamEntryManager.getInstance().createEntry(message, new FanStreamEntryManager.EntryCreatedListener() {
            @Override
            public void didCreateEntry(boolean created, String error) {
                dismissProgressDialog();
                if (created) {
                    finishCreatePostActivity();
                } else {
                    showToast("Could not create post. Please try again later.");
                }
            }
        });
    }

    /**
     * videoFile is not read here, so a recorded video attachment is sent only as its thumbnail
     * image.
     */
    private void createFanChallenge() {
        String content = editText.getText().toString();
        if (content.length() <= 0 && photoRelativeLayout.getVisibility() != View.VISIBLE) {
            showToast("Your fan challenge post cannot be empty");
        } else {
            final FanChallengeResponse fanChallengeResponse = new FanChallengeResponse();
            // The challenge id is read from the manager at send time, not saved when the screen
            // opened.
            fanChallengeResponse.fanChallengeId = FanStreamEntryManager.getInstance().activeFanChallenge.id;
            fanChallengeResponse.content = content;

            if (photoRelativeLayout.getVisibility() == View.VISIBLE) {
                showProgressDialog("Uploading Photo");
                BitmapDrawable drawable = (BitmapDrawable) contentImageView.getDrawable();
                final Bitmap bitmap = drawable.getBitmap();
                new ImageAndVideoClient(new BaseClient.ClientListener() {
                    @Override
                    public void didExecuteWithResult(Object result) {
                        Log.d("Daldalor", "Congratulations, you uploaded an image");
                        String url = (String) result;
                        fanChallengeResponse.imageUrl = url;
                        createEntry(fanChallengeResponse);
                    }

                    @Override
                    public void didFail() {
                        Log.d("Daldalor", "Failed to upload image");
                        showToast("Failed to upload image");
                        createEntry(fanChallengeResponse);
                    }
                }).uploadImage(bitmap);
            } else {
                createEntry(fanChallengeResponse);
            }
        }
    }

    /**
     * Overload for challenge responses; it submits through submitFanChallengeEntry instead of
     * createEntry.
     */
    private void createEntry(FanChallengeResponse fanChallengeResponse) {
        showProgressDialog("Creating post");
        FanStreamEntryManager.getInstance().submitFanChallengeEntry(fanChallengeResponse, new FanStreamEntryManager.EntryCreatedListener() {
            @Override
            public void didCreateEntry(boolean created, String error) {
                dismissProgressDialog();
                // Only this exact error text gets its own toast and finishes the screen. Any other
                // failure keeps the screen open with the post, as for a message.
                if (error != null && error.equals("Fan Challenge already accepted")) {
                    showToast("You've already completed this fan challenge");
                    finishCreatePostActivity();
                } else if (created) {
                    finishCreatePostActivity();
                } else {
                    showToast("Could not create post. Please try again later.");
                }
            }
        });
    }

    private void finishCreatePostActivity() {
        Intent returnIntent = new Intent();
        // For a challenge response this is still 0, because only createPost records the spinner
        // position.
        returnIntent.putExtra(kSelectedFilterOption, selectedStreamScope);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void showImageChooserAlert() {
        // The item indices 0 to 2 match the branches in onClick below.
        final CharSequence[] items = {"Take Photo", "Photo From Gallery", "Take Video"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Upload Type");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // The chooser is closed before the next screen starts, so it is not left showing
                // on return.
                dialog.cancel();

                if (item == 0) {
                    takePhoto();
                } else if (item == 1) {
                    chooseImageFromPhotoGallery();
                } else if (item == 2) {
                    takeVideo();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void takePhoto() {
        // An empty MediaStore insert gives a Uri for the camera to write the full-size photo to;
        // onActivityResult later reads the photo back from the same Uri.
        ContentValues values = new ContentValues();
        newImageUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, newImageUri);
        startActivityForResult(intent, CAPTURE_IMAGE_CAMERA_REQUEST);
    }

    private void chooseImageFromPhotoGallery() {
        // ACTION_PICK on the external images collection returns the chosen image's Uri in the
        // result intent.
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, CAPTURE_IMAGE_GALLERY_REQUEST);
    }

    private void takeVideo() {
        // Recording happens in the app's own RecordVideoActivity, whose result extras are read in
        // onActivityResult.
        Intent intent = new Intent(this, RecordVideoActivity.class);
        startActivityForResult(intent, CAPTURE_VIDEO_CAMERA_REQUEST);
    }
}
