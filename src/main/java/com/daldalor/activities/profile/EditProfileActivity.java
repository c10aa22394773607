/*
 * Lets the user edit the current profile's name, email, location, photo and Facebook-link setting,
 * then sends the changes to the server. onCreate fills the form from UserManager's current user.
 * The change-photo text opens a dialog that starts a camera or gallery activity, and
 * onActivityResult puts the returned bitmap in the image view and sets newProfilePhoto. Save
 * checks the required fields, uploads the shown bitmap first when a new photo was chosen, and then
 * calls updateUserInformation, which closes the screen once UserManager reports back.
 */
package com.daldalor.activities.profile;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.daldalor.R;
import com.daldalor.activities.BaseActivity;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.ImageAndVideoClient;
import com.daldalor.managers.UserManager;
import com.daldalor.models.User;
import com.daldalor.utilities.BitmapUtils;
import com.daldalor.views.CustomEditText;
import com.daldalor.views.CustomTextView;
import com.daldalor.views.CustomToggleImageButton;

public class EditProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick; they only
     * need to differ from each other.
     */
    private static final int CAPTURE_IMAGE_CAMERA_REQUEST = 1001;
    private static final int CAPTURE_IMAGE_GALLERY_REQUEST = 2001;

    private ImageView profilePhotoImageView;
    private CustomEditText firstNameTextView;
    private CustomEditText lastNameTextView;
    private CustomEditText emailTextView;
    private CustomEditText locationTextView;
    private CustomTextView changePhotoTextView;
    private CustomTextView cancelTextView;
    private CustomTextView saveTextView;
    private CustomToggleImageButton facebookSliderImageButton;
    /**
     * MediaStore row created just before the camera is launched; the camera writes the photo
     * there, and onActivityResult reads it back from this URI.
     */
    private Uri newImageUri;
    /**
     * Set only when a camera or gallery image has been put in the view; while false, Save skips
     * the upload and the copied photo URL is kept.
     */
    private boolean newProfilePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        profilePhotoImageView = (ImageView) findViewById(R.id.profilePhotoImageView);
        firstNameTextView = (CustomEditText) findViewById(R.id.firstNameTextView);
        lastNameTextView = (CustomEditText) findViewById(R.id.lastNameTextView);
        emailTextView = (CustomEditText) findViewById(R.id.emailTextView);
        locationTextView = (CustomEditText) findViewById(R.id.locationTextView);
        changePhotoTextView = (CustomTextView) findViewById(R.id.changePhotoTextView);
        cancelTextView = (CustomTextView) findViewById(R.id.cancelTextView);
        saveTextView = (CustomTextView) findViewById(R.id.saveTextView);
        facebookSliderImageButton = (CustomToggleImageButton) findViewById(R.id.facebookSliderImageButton);

        UserManager.getInstance().setProfilePhoto(this, profilePhotoImageView, false);

        // Requires UserManager to hold a current user when this screen opens, since its fields are
        // read directly.
        User user = UserManager.getInstance().currentUser;
        firstNameTextView.setText(user.firstName);
        lastNameTextView.setText(user.lastName);
        emailTextView.setText(user.email);
        locationTextView.setText(user.location);

        changePhotoTextView.setOnClickListener(this);
        cancelTextView.setOnClickListener(this);
        saveTextView.setOnClickListener(this);

        // The toggle is flipped once only when the stored flag is set, so isToggledOn at save time
        // reflects the user's choice starting from the stored value.
        if (user.showFacebookLink) {
            facebookSliderImageButton.toggleImage();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return true;
    }

    /**
     * action_settings is consumed without doing anything; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Daldalor", "Reached EditProfileActivity onActivityResult");

        // A cancelled or failed result matches neither branch, so the old image and
        // newProfilePhoto stay as they were.
        if (requestCode == CAPTURE_IMAGE_CAMERA_REQUEST && resultCode == RESULT_OK) {
            // User took a photo with the camera
            if (newImageUri != null) {
                // The camera result intent is not read; the full-size photo is decoded from the
                // URI passed as EXTRA_OUTPUT.
                Bitmap cameraBitmap = BitmapUtils.getBitmapFromCameraURI(this, newImageUri,
                        getContentResolver());
                profilePhotoImageView.setImageBitmap(cameraBitmap);
                newProfilePhoto = true;
            }
        } else if (requestCode == CAPTURE_IMAGE_GALLERY_REQUEST && resultCode == RESULT_OK) {
            // User picked an image from the gallery
            Bitmap galleryImage = BitmapUtils.getBitmapFromGalleryData(data, this);

            profilePhotoImageView.setImageBitmap(galleryImage);
            newProfilePhoto = true;
        }
    }

    @Override
    public void onClick(View v) {
        Log.d("Daldalor", "Clicked on: " + v);
        // Routes the three clickable texts by view id; any other id is only logged.
        switch (v.getId()) {
            case R.id.changePhotoTextView:
                showImageChooserAlert();
                break;
            case R.id.cancelTextView:
                finish();
                break;
            case R.id.saveTextView:
                // Checked in order, so only the first empty field is reported; location may be
                // left empty.
                if (firstNameTextView.getText().toString().isEmpty()) {
                    showToast("Your first name cannot be empty");
                } else if (lastNameTextView.getText().toString().isEmpty()) {
                    showToast("Your last name cannot be empty");
                } else if (emailTextView.getText().toString().isEmpty()) {
                    showToast("Your email cannot be empty");
                } else {
                    // The instanceof check guards the cast below, and the bitmap uploaded is the
                    // one the view is showing, as decoded by BitmapUtils.
                    if (newProfilePhoto && this.profilePhotoImageView.getDrawable() instanceof BitmapDrawable) {
                        this.showProgressDialog("Uploading Profile Photo");

                        BitmapDrawable drawable = (BitmapDrawable) this.profilePhotoImageView.getDrawable();
                        Bitmap profileBitmap = drawable.getBitmap();

                        // Both callbacks end in updateUserInformation: with the URL returned by
                        // the upload on success, or with null on failure so the text changes are
                        // still saved with the old photo.
                        new ImageAndVideoClient(new BaseClient.ClientListener() {
                            @Override
                            public void didExecuteWithResult(Object result) {
                                Log.d("Daldalor", "Congratulations, you uploaded an image");
                                String url = (String) result;
                                EditProfileActivity.this.updateUserInformation(url);
                            }

                            @Override
                            public void didFail() {
                                Log.d("Daldalor", "Failed to upload image");
                                EditProfileActivity.this.updateUserInformation(null);
                            }
                        }).uploadImage(profileBitmap);
                    } else {
                        this.updateUserInformation(null);
                    }
                }
                break;
            default:
                Log.i("Daldalor", "Unknown: " + v.getId());
                break;
        }
    }

    /**
     * Builds the updated user from the form and hands it to UserManager; a null URL leaves the
     * copied photo value unchanged. The screen finishes whether or not the update succeeded, with
     * a toast only on failure.
     */
    private void updateUserInformation(String profilePhotoUrl) {
        // A copy, so currentUser takes the new values only from the server's answer to the update.
        User copyOfUser = new User(UserManager.getInstance().currentUser.toJSONObject());
        copyOfUser.firstName = firstNameTextView.getText().toString();
        copyOfUser.lastName = lastNameTextView.getText().toString();
        copyOfUser.email = emailTextView.getText().toString();
        copyOfUser.location = locationTextView.getText().toString();
        if (profilePhotoUrl != null) {
            copyOfUser.profilePhoto = profilePhotoUrl;
        }
        copyOfUser.showFacebookLink = facebookSliderImageButton.isToggledOn();

        this.showProgressDialog("Updating Profile");
        UserManager.getInstance().updateCurrentUserInformation(copyOfUser, new UserManager.UserUpdatedListener() {
            @Override
            public void didUpdate(boolean success) {
                EditProfileActivity.this.dismissProgressDialog();

                EditProfileActivity.this.finish();
                if (!success) {
                    EditProfileActivity.this.showToast("Profile could not be updated. Please try again later.");
                }
            }
        });
    }

    /**
     * The positive button opens the gallery and the negative one the camera; each cancels the
     * dialog before launching so it does not stay over the returning screen.
     */
    private void showImageChooserAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Upload an Image!").setCancelable(true)
                .setPositiveButton(
                        "Photo Gallery",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                dialog.cancel();
                                chooseImageFromPhotoGallery();
                            }
                        }
                )
                .setNegativeButton(
                        "Camera",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                dialog.cancel();
                                chooseImageFromCamera();
                            }
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Inserts an empty row into external images first, so the camera app has a URI to write the
     * full-size photo to; onActivityResult then reads it from newImageUri.
     */
    private void chooseImageFromCamera() {
        ContentValues values = new ContentValues();
        newImageUri = this.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, newImageUri);
        startActivityForResult(intent,
                CAPTURE_IMAGE_CAMERA_REQUEST);
    }

    /**
     * ACTION_PICK on external images returns the chosen item in the result intent, which
     * BitmapUtils.getBitmapFromGalleryData decodes.
     */
    private void chooseImageFromPhotoGallery() {
        //Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);


        startActivityForResult(galleryIntent,
                CAPTURE_IMAGE_GALLERY_REQUEST);
    }
}
