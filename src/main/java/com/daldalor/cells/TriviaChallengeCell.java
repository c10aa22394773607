/*
 * Binds a TriviaChallenge entry to its row: the question view, the correct-answer and comment
 * counts, and the share and comment buttons. The constructor registers the cell as the
 * TriviaContentView's listener. When an answer is reported correct, triviaAnsweredCorrectly
 * redraws the correct-answer count from whichever challenge is bound. Unlike MessageCell, setUpUI
 * rebinds everything and reattaches both listeners on every call, even for the same entry.
 */
package com.daldalor.cells;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.activities.feed.CommentActivity;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.feed.FanStreamEntry;
import com.daldalor.models.feed.TriviaChallenge;
import com.daldalor.views.CustomImageButton;
import com.daldalor.views.TriviaContentView;

import java.text.NumberFormat;
import java.util.Locale;

public class TriviaChallengeCell extends FanStreamCell implements TriviaContentView.TriviaContentViewListener
{
    /**
     * The challenge last bound; share, the count setters and the answer callback read it at the
     * moment they run.
     */
    private TriviaChallenge triviaChallenge;
	private Activity context;

    private TriviaContentView triviaContentView;
    private TextView correctAnswersTextView;
    private TextView commentsTextView;
    private CustomImageButton shareImageButton;
    private CustomImageButton commentImageButton;
    
	public TriviaChallengeCell(Activity context, View row)
	{
        super(row);
		this.context = context;

        this.triviaContentView = (TriviaContentView)row.findViewById(R.id.triviaContentView);
        this.correctAnswersTextView = (TextView)row.findViewById(R.id.correctAnswersTextView);
        this.commentsTextView = (TextView)row.findViewById(R.id.triviaCommentsTextView);
        this.shareImageButton = (CustomImageButton)row.findViewById(R.id.shareImageButton);
        this.commentImageButton = (CustomImageButton)row.findViewById(R.id.commentImageButton);

        // Registered once per cell; later binds change only the challenge that the callback reads.
        this.triviaContentView.triviaContentViewListener = this;
	}

    @Override
    public void setUpUI(final FanStreamEntry fanStreamEntry)
    {
        // Callers must pass a non-null TriviaChallenge: another type makes the cast throw, and the
        // count setters dereference it.
        this.triviaChallenge = (TriviaChallenge)fanStreamEntry;
        this.triviaContentView.setTriviaChallenge(this.triviaChallenge);

        this.setCorrectAnswersCount();
        this.setCommentCount();

        this.shareImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Shares text only, the challenge's question, with no image attached.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Daldalor");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, TriviaChallengeCell.this.triviaChallenge.question);

                view.getContext().startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });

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
                            // Uses the captured parameter; it is the same object as the field,
                            // because the listeners are reattached on every bind.
                            FanStreamEntryManager.getInstance().entryToDisplay = fanStreamEntry;
                            // open comments activity
                            Intent intent = new Intent(view.getContext(), CommentActivity.class);
                            // SEND_COMMENT_RESULT sends the result to the hosting Activity, not to
                            // this cell.
                            TriviaChallengeCell.this.context.startActivityForResult(intent, CommentActivity.SEND_COMMENT_RESULT);
                        }
                    }
                });
            }
        });
    }

    /**
     * Formats with US grouping, so 2500 shows "2,500" with the plural string; only exactly 1 uses
     * the singular.
     */
    private void setCorrectAnswersCount()
    {
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        String correctAnswerCount = formatter.format(this.triviaChallenge.correctAnswerCount);
        this.correctAnswersTextView.setText(this.context.getString(this.triviaChallenge.correctAnswerCount == 1 ? R.string.correct_answer : R.string.correct_answers, correctAnswerCount));
    }

    private void setCommentCount()
    {
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        String commentNumber = formatter.format(this.triviaChallenge.commentCount);
        this.commentsTextView.setText(this.context.getString(this.triviaChallenge.commentCount == 1 ? R.string.comment : R.string.comments, commentNumber));

        // Only the weight changes here; unlike MessageCell, the text color is left as it is.
        if (this.triviaChallenge.commentCount > 0)
        {
            this.commentsTextView.setTypeface(this.commentsTextView.getTypeface(), Typeface.BOLD);
        }
        else
        {
            // Deriving a NORMAL face clears any bold left by an earlier bind that had comments.
            this.commentsTextView.setTypeface(Typeface.create(this.commentsTextView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        }
    }

    /**
     * Only redraws the count from correctAnswerCount; the number itself is not changed here.
     */
    @Override
    public void triviaAnsweredCorrectly()
    {
        this.setCorrectAnswersCount();
    }
}
