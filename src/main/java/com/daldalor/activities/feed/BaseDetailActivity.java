/*
 * Abstract base for screens that show one fan stream entry together with its comments. onCreate
 * takes the entry from FanStreamEntryManager.entryToDisplay and looks up commentsListView. Then
 * onResume calls refreshUI, which fetches the comments the first time and only redraws them after
 * that. The options menu handles up navigation, sharing and adding a comment. Adding a comment
 * goes through sign-in and then starts CommentActivity, which reads the same shared entry.
 */
package com.daldalor.activities.feed;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.activities.BaseActivity;
import com.daldalor.adapters.CommentsArrayAdapter;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.CommentsClient;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.feed.Comment;
import com.daldalor.models.feed.FanStreamEntry;

import java.util.ArrayList;

public abstract class BaseDetailActivity extends BaseActivity {

    protected FanStreamEntry entry;
    protected ArrayList<Comment> comments;
    protected CommentsArrayAdapter adapter;
    protected ListView commentsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is found only if the subclass set a content view containing commentsListView
        // before calling this onCreate.
        commentsListView = (ListView) findViewById(R.id.commentsListView);
        entry = FanStreamEntryManager.getInstance().entryToDisplay;
    }

    @Override
    protected void onDestroy() {
        // Clears the shared entry once the screen is left. CommentActivity, started from here, reads
        // the same field, so it stays set while this screen is below it or is recreated.
        if (isFinishing()) {
            FanStreamEntryManager.getInstance().entryToDisplay = null;
        }

        super.onDestroy();
    }

    /**
     * Each branch marks the item as handled. Any other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else if (id == R.id.action_share) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Daldalor");

            // The share chooser is started from the activity MyApp reports as current rather than
            // from this one.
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

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        refreshUI();
    }

    /**
     * Asks for sign-in only if it is needed, and opens the comment editor only when login
     * succeeds. The result comes back to onActivityResult under the request code
     * SEND_COMMENT_RESULT.
     */
    protected void addComment() {
        UserManager.getInstance().displayFacebookSignInIfNecessary(this, new UserManager.UserCreationListener() {
            @Override
            public void didLogin(boolean success) {
                if (success) {
                    Intent intent = new Intent(BaseDetailActivity.this, CommentActivity.class);
                    startActivityForResult(intent, CommentActivity.SEND_COMMENT_RESULT);
                }
            }
        });
    }

    /**
     * Does nothing without an entry. A null adapter means the comments have never been loaded.
     * Because a failed fetch still installs an empty adapter, later calls only redraw and never
     * fetch again.
     */
    protected void refreshUI() {
        if (entry != null) {
            if (adapter == null) {
                showProgressDialog("Loading");
                new CommentsClient(new BaseClient.ClientListener() {
                    @Override
                    public void didExecuteWithResult(Object result) {
                        dismissProgressDialog();
                        // The client result is cast without a check, so it must be a list of
                        // Comment for the adapter to work.
                        comments = (ArrayList)result;
                        adapter = new CommentsArrayAdapter(BaseDetailActivity.this, R.layout.cell_comment, comments);
                        commentsListView.setAdapter(adapter);
                        Log.d("Daldalor", "Inserting comments into list");
                    }

                    @Override
                    public void didFail() {
                        dismissProgressDialog();
                        showToast("Failed to retrieve comments. Please try again later.");
                        Log.d("Daldalor", "Failed to retrieve comments for Fan Stream Detail Activity");
                        adapter = new CommentsArrayAdapter(BaseDetailActivity.this, R.layout.cell_comment, new ArrayList());
                        commentsListView.setAdapter(adapter);
                    }
                }).fetchComments(entry.entryId);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
