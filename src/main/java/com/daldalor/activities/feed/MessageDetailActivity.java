/*
 * Shows one fan-stream entry with its comments, placing a MessageContentView for the entry as the
 * header of the inherited comments list. The entry, comments list and adapter are inherited from
 * BaseDetailActivity, and refreshUI redraws this header along with the base content. The action
 * bar has a tappable title that goes back like the up button, plus share and comment actions. A
 * comment returned from CommentActivity is put at the top of the list without fetching again.
 */
package com.daldalor.activities.feed;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.models.feed.Comment;
import com.daldalor.models.feed.FanChallengeResponse;
import com.daldalor.models.feed.Message;
import com.daldalor.views.CustomClickTextView;
import com.daldalor.views.MessageContentView;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class MessageDetailActivity extends BaseDetailActivity implements CustomClickTextView.ClickListener {

    private MessageContentView messageContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fan_stream_detail);
        super.onCreate(savedInstanceState);

        // action bar configuration
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflator = LayoutInflater.from(this);
            View v = inflator.inflate(R.layout.action_bar_title, new RelativeLayout(this));
            // Tapping this title calls this activity's onClick, which goes back; it is drawn with
            // a pressed color when willDisplayDepressedColor is true.
            CustomClickTextView actionBarTitleView = (CustomClickTextView) v.findViewById(R.id.nameTextView);
            actionBarTitleView.setText(getString(R.string.title_action_bar_detail));
            actionBarTitleView.willDisplayDepressedColor = true;
            actionBarTitleView.setClickListener(this);
            actionBar.setCustomView(v);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The entry view is the comments list's header, so it scrolls with the comments; entry is
        // an inherited field.
        messageContentView = new MessageContentView(this, true);
        commentsListView.addHeaderView(messageContentView);
        messageContentView.setEntry(entry);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fan_stream_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // get up home
            onBackPressed();

            handled = true;

        } else if (id == R.id.action_share) {

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            // Any type is allowed because the share may carry text alone or text plus an image.
            sharingIntent.setType("*/*");

            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Daldalor");
            // Only messages and fan-challenge responses supply text; any other entry shares an
            // empty string.
            String text = "";
            if (entry instanceof Message) {
                Message message = (Message) entry;
                text = message.content;
            } else if (entry instanceof FanChallengeResponse) {
                FanChallengeResponse fanChallengeResponse = (FanChallengeResponse) entry;
                text = fanChallengeResponse.content;
            }
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            BitmapDrawable drawable = (BitmapDrawable) messageContentView.contentImageView.getDrawable();
            // The image is attached only when it is loaded and visible; insertImage writes the
            // bitmap to the shared media store and returns the content URI string that is shared,
            // or null when the store refuses it, and then only the text is shared.
            if (drawable != null && messageContentView.contentImageView.getVisibility() == View.VISIBLE) {
                Bitmap bitmap = drawable.getBitmap();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Title", null);
                if (path != null) {
                    Uri screenshotUri = Uri.parse(path);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                }
            }

            // The chooser is started from the current activity that the application object
            // reports.
            MyApp.getInstance().getCurrentActivity().startActivity(Intent.createChooser(sharingIntent, "Share via"));

            handled = true;

        } else if (id == R.id.action_comment) {
            addComment();
            handled = true;

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Video playback starts again each time the screen returns to the foreground.
        messageContentView.playVideo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A SEND_COMMENT_RESULT result carries the new comment as JSON. It is put first in the list
        // and the shown count goes up by 1; if parsing fails, this is logged and nothing changes.
        if (requestCode == CommentActivity.SEND_COMMENT_RESULT && resultCode == RESULT_OK) {

            String result = data.getStringExtra("kComment");

            try {
                JSONObject json = new JSONObject(result);
                Comment comment = new Comment(json);
                comments.add(0, comment);

                adapter.notifyDataSetChanged();
                // The header's shown count is raised by 1 to match the comment just added.
                messageContentView.changeCommentCount(1);

            } catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
    }

    @Override
    protected void refreshUI() {
        super.refreshUI();
        messageContentView.refreshUI();
        // After the base refresh, the header redraws the entry and shows its image in full.
        messageContentView.showFullImage();
    }

    @Override
    public void onClick() {
        // Tap handler for the action-bar title; it goes back the same way the up button does.
        onBackPressed();
    }
}
