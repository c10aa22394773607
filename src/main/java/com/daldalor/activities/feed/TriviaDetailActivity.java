/*
 * Shows one trivia challenge above its comments. onCreate sets this layout, lets the base class
 * set itself up, builds a tappable custom title for the action bar, and then adds a
 * TriviaContentView as the list header, filled from the inherited entry. The share action sends
 * the question text. A comment that CommentActivity returns is parsed from JSON and put at the top
 * of the inherited comments list. The header view's count and refreshUI follow the list. A tap on
 * the title acts as Back.
 */
package com.daldalor.activities.feed;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.models.feed.Comment;
import com.daldalor.models.feed.TriviaChallenge;
import com.daldalor.views.CustomClickTextView;
import com.daldalor.views.TriviaContentView;

import org.json.JSONObject;

/**
 * Detail screen for a trivia question, with its comments below it. The twin of
 * MessageDetailActivity; the question comes from FanStreamEntryManager.entryToDisplay.
 */
public class TriviaDetailActivity extends BaseDetailActivity implements CustomClickTextView.ClickListener {

    private TriviaContentView triviaContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep this before super.onCreate, so that the base class's onCreate already runs against
        // this layout; commentsListView is used further down.
        setContentView(R.layout.activity_fan_stream_detail);
        super.onCreate(savedInstanceState);

        // action bar configuration
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, and then the custom title is
        // skipped.
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflator = LayoutInflater.from(this);
            // With a non-null root and no attach flag, inflate attaches the title layout to the
            // throwaway RelativeLayout and returns that root, so v is the wrapper and findViewById
            // searches inside it.
            View v = inflator.inflate(R.layout.action_bar_title, new RelativeLayout(this));
            CustomClickTextView actionBarTitleView = (CustomClickTextView) v.findViewById(R.id.nameTextView);
            actionBarTitleView.setText(getString(R.string.title_action_bar_detail));
            actionBarTitleView.willDisplayDepressedColor = true;
            // A tap on the title reaches onClick at the end of this class, which goes back.
            actionBarTitleView.setClickListener(this);
            actionBar.setCustomView(v);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        triviaContentView = new TriviaContentView(this, true);
        // The question is added as a list header so it scrolls together with the comments.
        commentsListView.addHeaderView(triviaContentView);
        // The cast throws ClassCastException if entry holds another kind of stream entry.
        triviaContentView.setTriviaChallenge((TriviaChallenge) entry);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fan_stream_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Only the question text is shared, as in the stream's trivia cell.
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("*/*");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Daldalor");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, ((TriviaChallenge) entry).question);

            // The chooser is started from the activity MyApp reports as current, not through this
            // activity.
            MyApp.getInstance().getCurrentActivity().startActivity(Intent.createChooser(sharingIntent, "Share via"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new comment is put first in the list and the shown count goes up by 1.
        if (requestCode == CommentActivity.SEND_COMMENT_RESULT && resultCode == RESULT_OK) {
            try {
                // A null data Intent, a missing extra or bad JSON all throw here and are only
                // logged. The list and the count stay as they were.
                Comment comment = new Comment(new JSONObject(data.getStringExtra("kComment")));
                comments.add(0, comment);

                adapter.notifyDataSetChanged();
                // This runs only after the comment has been parsed and added, so the header's
                // count keeps in step with the rows.
                triviaContentView.changeCommentCount(1);
            } catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
    }

    @Override
    protected void refreshUI() {
        super.refreshUI();
        triviaContentView.refreshUI();
    }

    @Override
    public void onClick() {
        // Treats the title tap exactly like the system Back key.
        onBackPressed();
    }
}
