/*
 * Lets the user write a comment on the entry held in FanStreamEntryManager.entryToDisplay and
 * posts it through CommentsClient. On success it returns the created comment as JSON plus the
 * entry id with RESULT_OK. On failure it shows a toast and finishes without setting a result, so
 * the caller receives RESULT_CANCELED. It needs entryToDisplay to still be set by the detail
 * screen that started it.
 */
package com.daldalor.activities.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.daldalor.R;
import com.daldalor.activities.BaseActivity;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.CommentsClient;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.feed.Comment;
import com.daldalor.models.feed.FanStreamEntry;
import com.daldalor.views.CustomEditText;
import com.daldalor.views.CustomImageButton;
import com.daldalor.views.CustomTextView;

public class CommentActivity extends BaseActivity {
    /**
     * Used by BaseDetailActivity as the request code when it starts this screen for a result.
     */
    public static final int SEND_COMMENT_RESULT = 1;
    public static final String kComment = "kComment";
    public static final String kEntryId = "kEntryId";
    private ImageView profileImageView;
    private CustomTextView nameTextView;
    private CustomEditText editText;
    private CustomImageButton sendImageButton;
    private FanStreamEntry entry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        profileImageView = (ImageView) findViewById(R.id.profileImageView);
        UserManager.getInstance().setProfilePhoto(this, profileImageView, true);
        nameTextView = (CustomTextView) findViewById(R.id.nameTextView);
        setProfileName();
        entry = FanStreamEntryManager.getInstance().entryToDisplay;

        editText = (CustomEditText) findViewById(R.id.commentEditText);
        sendImageButton = (CustomImageButton) findViewById(R.id.sendImageButton);
        // Each tap shows a progress dialog and posts the current text of the edit field for the
        // entry.
        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Daldalor", "Comment is: " + editText.getText());
                showProgressDialog("Uploading comment");
                new CommentsClient(new BaseClient.ClientListener() {
                    @Override
                    public void didExecuteWithResult(Object result) {
                        dismissProgressDialog();
                        Comment comment = (Comment)result;
                        Intent intent = new Intent();
                        // The comment travels back as a JSON string under kComment, and the entry
                        // id under kEntryId, so the caller can tell which entry it belongs to.
                        intent.putExtra(kComment, comment.toJSONObject().toString());
                        intent.putExtra(kEntryId, entry.entryId);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void didFail() {
                        dismissProgressDialog();
                        showToast("Failed to create comment. Please try again later.");
                        finish();
                    }
                }).createComment(entry.entryId, editText.getText().toString());
            }
        });
    }

    /**
     * Shows the current user's first and last name joined by a space, or "Unknown User" when
     * nobody is logged in.
     */
    void setProfileName() {
        if (UserManager.getInstance().isLoggedIn()) {
            nameTextView.setText(UserManager.getInstance().currentUser.firstName + " " + UserManager.getInstance().currentUser.lastName);
        } else {
            nameTextView.setText("Unknown User");
        }
    }
}
