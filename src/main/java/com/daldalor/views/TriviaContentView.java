/*
 * Displays a single trivia question as a compound view: how long ago it was posted, a points
 * badge, the question text, a comment count and the answer choices. setTriviaChallenge stores the
 * challenge and calls refreshUI. refreshUI uses a fixed two-option layout when there are exactly
 * two answers; otherwise it inflates one row per answer into a vertical list. Tapping an option
 * while the challenge is Active asks UserManager to sign the user in if needed. On success,
 * submitTriviaAnswer records the choice and tallies on the shared TriviaChallenge, redraws, and
 * then passes it to FanStreamEntryManager. Marking a chosen answer moves the challenge to
 * AnsweredCorrect or AnsweredIncorrect, after which taps are ignored.
 */
package com.daldalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.cells.FanStreamCell;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.feed.TriviaChallenge;
import com.daldalor.models.feed.TriviaChallengeAnswer;
import com.daldalor.utilities.CircleTransform;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TriviaContentView extends RelativeLayout {
    private Context context;
    private TextView timeTextView;
    /**
     * Optional callback; may be null. It is invoked whenever a refresh marks the chosen answer as
     * correct, so each redraw of an already correctly answered challenge calls it again.
     */
    public TriviaContentViewListener triviaContentViewListener;
    private RelativeLayout pointsRelativeLayout;
    private ImageView pointsImageView;
    private TextView pointsLabelTextView;
    private TextView pointsTextView;
    private TriviaChallenge triviaChallenge;
    private TextView contentTextView;
    private RelativeLayout twoChoiceOptionLayout;
    private LinearLayout multipleChoiceLayout;
    private RelativeLayout optionOneLayout;
    private RelativeLayout optionTwoLayout;
    private RelativeLayout detailLayout;
    private TextView commentsTextView;
    private ImageView optionOneButton;
    private ImageView optionTwoButton;
    private TextView optionOneTextView;
    private ImageView optionOneCheck;
    private TextView optionTwoTextView;
    private ImageView optionTwoCheck;
    private LayoutInflater inflater;
    private ArrayList<LinearLayout> multipleChoiceLinearLayouts;
    /**
     * Alpha applied to dim answers that are wrong or were not picked.
     */
    private float incorrectAnswerAlpha = 0.5f;
    /**
     * Read only inside init; only the (Context, boolean) constructor can set it, so the other
     * constructors always hide the detail layout.
     */
    private boolean isDetailLayoutEnabled;

    public interface TriviaContentViewListener  {
        void triviaAnsweredCorrectly();
    }

    public TriviaContentView(Context context) {
        super(context);
        init(context);
    }

    public TriviaContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TriviaContentView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TriviaContentView(Context context, boolean isDetailLayoutEnabled) {
        super(context);
        // Must be assigned before init(), because init reads it to decide the detail layout's
        // visibility.
        this.isDetailLayoutEnabled = isDetailLayoutEnabled;
        init(context);
    }

    private void init(Context myContext) {
        inflater = LayoutInflater.from(myContext);
        // With attachToRoot true, inflate returns this view itself, so each lookup below searches
        // the inflated children of this layout.
        final View view = inflater.inflate(R.layout.layout_trivia_content, this, true);

        context = myContext;

        timeTextView = (TextView) view.findViewById(R.id.timeTextView);
        pointsRelativeLayout = (RelativeLayout) view.findViewById(R.id.pointsRelativeLayout);
        pointsImageView = (ImageView) view.findViewById(R.id.pointsImageView);
        pointsLabelTextView = (TextView) view.findViewById(R.id.pointsLabelTextView);
        pointsTextView = (TextView) view.findViewById(R.id.pointsTextView);
        contentTextView = (TextView) view.findViewById(R.id.contentTextView);

        optionOneTextView = (TextView) view.findViewById(R.id.optionOneTextView);
        optionTwoTextView = (TextView) view.findViewById(R.id.optionTwoTextView);
        optionOneCheck = (ImageView) view.findViewById(R.id.optionOneCheck);
        optionTwoCheck = (ImageView) view.findViewById(R.id.optionTwoCheck);
        optionOneLayout = (RelativeLayout) view.findViewById(R.id.optionOneLayout);
        optionTwoLayout = (RelativeLayout) view.findViewById(R.id.optionTwoLayout);
        detailLayout = (RelativeLayout) view.findViewById(R.id.detailLayout);
        commentsTextView = (TextView) view.findViewById(R.id.commentsTextView);

        optionOneButton = (ImageView) view.findViewById(R.id.optionOneButton);
        optionTwoButton = (ImageView) view.findViewById(R.id.optionTwoButton);
        optionOneTextView = (TextView) view.findViewById(R.id.optionOneTextView);
        optionTwoTextView = (TextView) view.findViewById(R.id.optionTwoTextView);

        twoChoiceOptionLayout = (RelativeLayout) view.findViewById(R.id.twoChoiceOptionLayout);
        multipleChoiceLayout = (LinearLayout) view.findViewById(R.id.multipleChoiceLayout);

        // Detail visibility is decided once, at construction; refreshUI never changes it.
        if (isDetailLayoutEnabled) {
            detailLayout.setVisibility(VISIBLE);
        } else {
            detailLayout.setVisibility(GONE);
        }
    }

    /**
     * Passing null stores it, but refreshUI then leaves every view showing its previous content.
     */
    public void setTriviaChallenge(TriviaChallenge triviaChallenge) {
        this.triviaChallenge = triviaChallenge;
        refreshUI();
    }

    /**
     * Redraws everything from the current triviaChallenge, so it is safe to call repeatedly. Each
     * call reassigns the click listeners and, in the list mode, rebuilds the rows.
     */
    public void refreshUI() {
        if (triviaChallenge != null) {
            timeTextView.setText(FanStreamCell.getTimeString(triviaChallenge.dateCreated));
            // triviaAnswerChosen is dereferenced here, so it must be non-null; an empty string
            // means the user has not answered yet.
            if (!triviaChallenge.triviaAnswerChosen.isEmpty()) {
                // Finds the answer whose id equals the chosen id and stops at the first match. If
                // no id matches, the badge keeps whatever state an earlier refresh left it in.
                for (int i = 0; i < triviaChallenge.answers.size(); i++) {
                    if (triviaChallenge.triviaAnswerChosen.equals(triviaChallenge.answers.get(i).id)) {
                        if (triviaChallenge.answers.get(i).isCorrectAnswer) {
                            pointsRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
                            pointsImageView.setImageResource(R.drawable.icon_ribbon);
                            pointsLabelTextView.setTextColor(getResources().getColor(R.color.white));
                            pointsLabelTextView.setText(getResources().getString(R.string.points));
                            pointsTextView.setTextColor(getResources().getColor(R.color.white));
                            pointsTextView.setText(Integer.toString(triviaChallenge.pointsAvailable));
                        } else {
                            // A wrong answer hides the badge entirely, since no points were
                            // earned.
                            pointsRelativeLayout.setVisibility(RelativeLayout.GONE);
                        }

                        break;
                    }
                }
            } else {
                // Unanswered: a grey banner with the "earn" label advertises the points still
                // available.
                pointsRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
                pointsImageView.setImageResource(R.drawable.icon_banner_grey);
                pointsLabelTextView.setTextColor(getResources().getColor(R.color.blue));
                pointsLabelTextView.setText(getResources().getString(R.string.earn));
                pointsTextView.setTextColor(getResources().getColor(R.color.blue));
                pointsTextView.setText(Integer.toString(triviaChallenge.pointsAvailable));
            }

            contentTextView.setText(triviaChallenge.question);

            setCommentCount();

            // Only a count of exactly two uses the paired layout; 0, 1, 3 or more answers all go
            // to the list, and 0 answers yields an empty list.
            if (triviaChallenge.answers.size() == 2) {
                refreshTwoMultipleChoiceUI(triviaChallenge);
            } else {
                refreshThreeOrMoreMultipleChoiceUI(triviaChallenge);
            }
        }
    }

    /**
     * Shows the two-option layout and hides the list. This is only reached when answers.size() is
     * 2, so get(0) and get(1) below are in range.
     */
    private void refreshTwoMultipleChoiceUI(final TriviaChallenge triviaChallenge) {
        twoChoiceOptionLayout.setVisibility(RelativeLayout.VISIBLE);
        multipleChoiceLayout.setVisibility(LinearLayout.GONE);

        // Reset all views
        optionOneButton.setAlpha(1f);
        optionTwoButton.setAlpha(1f);
        optionOneTextView.setAlpha(1f);
        optionTwoTextView.setAlpha(1f);
        optionOneCheck.setVisibility(RelativeLayout.GONE);
        optionTwoCheck.setVisibility(RelativeLayout.GONE);

        final TriviaChallengeAnswer answer1 = triviaChallenge.answers.get(0);
        final TriviaChallengeAnswer answer2 = triviaChallenge.answers.get(1);

        optionOneTextView.setText(answer1.answer);
        optionTwoTextView.setText(answer2.answer);

        // If the chosen id matches neither answer (including the empty, unanswered case), both
        // options stay at full opacity with no mark.
        if (triviaChallenge.triviaAnswerChosen.equals(answer1.id)) {
            userChoseAnswerOneForTwoChoiceLayout();
        } else if (triviaChallenge.triviaAnswerChosen.equals(answer2.id)) {
            userChoseAnswerTwoForTwoChoiceLayout();
        }

        // Without a URL the button keeps whatever image it already had; it is not cleared.
        if (answer1.imageURL != null) {
            Picasso.with(this.context).load(answer1.imageURL).transform(new CircleTransform()).into(optionOneButton);
        }

        if (answer2.imageURL != null) {
            Picasso.with(this.context).load(answer2.imageURL).transform(new CircleTransform()).into(optionTwoButton);
        }

        // Replaces any earlier listener. The captured answer1 and triviaChallenge belong to this
        // refresh. Taps do nothing once the state has left Active.
        optionOneLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (triviaChallenge.triviaChallengeState == TriviaChallenge.TriviaChallengeState.Active) {
                    // The answer is submitted only after a successful sign-in. A failed or
                    // cancelled sign-in leaves the challenge unanswered and Active.
                    UserManager.getInstance().displayFacebookSignInIfNecessary(context, new UserManager.UserCreationListener() {
                        @Override
                        public void didLogin(boolean success) {
                            if (success) {
                                submitTriviaAnswer(answer1.id);
                            }
                        }
                    });
                }
            }
        });

        optionTwoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (triviaChallenge.triviaChallengeState == TriviaChallenge.TriviaChallengeState.Active) {
                    UserManager.getInstance().displayFacebookSignInIfNecessary(context, new UserManager.UserCreationListener() {
                        @Override
                        public void didLogin(boolean success) {
                            if (success) {
                                submitTriviaAnswer(answer2.id);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * For a correct answer, it puts a check on option one and dims option two. For a wrong answer,
     * it puts a cross on option one and dims option one itself; option two is not highlighted as
     * the correct answer.
     */
    private void userChoseAnswerOneForTwoChoiceLayout() {
        TriviaChallengeAnswer answer1 = triviaChallenge.answers.get(0);

        if (answer1.isCorrectAnswer) {
            optionOneCheck.setVisibility(RelativeLayout.VISIBLE);
            optionOneCheck.setImageResource(R.drawable.btn_check);

            optionTwoButton.setAlpha(incorrectAnswerAlpha);
            optionTwoTextView.setAlpha(incorrectAnswerAlpha);

            // Leaving Active makes the click handlers ignore later taps.
            triviaChallenge.triviaChallengeState = TriviaChallenge.TriviaChallengeState.AnsweredCorrect;

            if (triviaContentViewListener != null) {
                triviaContentViewListener.triviaAnsweredCorrectly();
            }
        } else {
            optionOneCheck.setVisibility(RelativeLayout.VISIBLE);
            optionOneCheck.setImageResource(R.drawable.btn_wrong);

            optionOneButton.setAlpha(incorrectAnswerAlpha);
            optionOneTextView.setAlpha(incorrectAnswerAlpha);

            triviaChallenge.triviaChallengeState = TriviaChallenge.TriviaChallengeState.AnsweredIncorrect;
        }
    }

    /**
     * Mirror of the option-one case, with the roles of the two options swapped.
     */
    private void userChoseAnswerTwoForTwoChoiceLayout() {
        TriviaChallengeAnswer answer2 = triviaChallenge.answers.get(1);

        if (answer2.isCorrectAnswer) {
            optionTwoCheck.setVisibility(RelativeLayout.VISIBLE);
            optionTwoCheck.setImageResource(R.drawable.btn_check);

            optionOneButton.setAlpha(incorrectAnswerAlpha);
            optionOneTextView.setAlpha(incorrectAnswerAlpha);

            triviaChallenge.triviaChallengeState = TriviaChallenge.TriviaChallengeState.AnsweredCorrect;

            if (triviaContentViewListener != null) {
                triviaContentViewListener.triviaAnsweredCorrectly();
            }
        } else {
            optionTwoCheck.setVisibility(RelativeLayout.VISIBLE);
            optionTwoCheck.setImageResource(R.drawable.btn_wrong);

            optionTwoButton.setAlpha(incorrectAnswerAlpha);
            optionTwoTextView.setAlpha(incorrectAnswerAlpha);

            triviaChallenge.triviaChallengeState = TriviaChallenge.TriviaChallengeState.AnsweredIncorrect;
        }
    }

    /**
     * Rebuilds every row on each refresh. removeAllViews keeps rows from piling up, and the new
     * list is filled in answer order, so index i in multipleChoiceLinearLayouts always corresponds
     * to answers.get(i).
     */
    private void refreshThreeOrMoreMultipleChoiceUI(final TriviaChallenge triviaChallenge) {
        twoChoiceOptionLayout.setVisibility(RelativeLayout.GONE);
        multipleChoiceLayout.setVisibility(LinearLayout.VISIBLE);

        multipleChoiceLayout.removeAllViews();

        multipleChoiceLinearLayouts = new ArrayList<>();

        for (TriviaChallengeAnswer answer : triviaChallenge.answers) {
            // Inflated with a null parent, then added below, so the cell is created detached and
            // attached by addView.
            View child = inflater.inflate(R.layout.cell_trivia_multiple_choice, null);

            multipleChoiceLayout.addView(child);

            LinearLayout multipleChoiceLinearLayout = (LinearLayout) child.findViewById(R.id.multipleChoiceLinearLayout);
            multipleChoiceLinearLayouts.add(multipleChoiceLinearLayout);

            TextView tvDesc = (TextView) child.findViewById(R.id.multipleChoiceTextView);
            tvDesc.setText(answer.answer);
            tvDesc.setAlpha(1f);

            // The remote image is loaded only for rows the user did not pick. The picked row's
            // image is replaced by a check or cross in userChoseAnswerForMultipleChoiceLayout.
            if (!triviaChallenge.triviaAnswerChosen.equals(answer.id)) {
                if (answer.imageURL != null) {
                    ImageView multipleChoiceImage = (ImageView) child.findViewById(R.id.multipleChoiceImageView);
                    multipleChoiceImage.setAlpha(1f);
                    Picasso.with(this.context).load(answer.imageURL).transform(new CircleTransform()).into(multipleChoiceImage);
                }
            }

            multipleChoiceLinearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (triviaChallenge.triviaChallengeState == TriviaChallenge.TriviaChallengeState.Active) {
                        UserManager.getInstance().displayFacebookSignInIfNecessary(context, new UserManager.UserCreationListener() {
                            @Override
                            public void didLogin(boolean success) {
                                if (success) {
                                    for (int i = 0; i < multipleChoiceLinearLayouts.size(); i++) {
                                        LinearLayout currentLinearLayout = multipleChoiceLinearLayouts.get(i);
                                        TriviaChallengeAnswer answer = triviaChallenge.answers.get(i);

                                        // view is the tapped row. findViewById returns a view
                                        // itself when its own id matches, so this yields that row.
                                        // Comparing by identity against each stored row recovers
                                        // its index: tapping the third row matches at i = 2 and
                                        // submits answers.get(2).id.
                                        LinearLayout multipleChoiceLinearLayout = (LinearLayout) view.findViewById(R.id.multipleChoiceLinearLayout);
                                        if (multipleChoiceLinearLayout == currentLinearLayout) {
                                            submitTriviaAnswer(answer.id);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }

        // Marks are applied only after all rows exist, because the marking step indexes
        // multipleChoiceLinearLayouts.
        if (triviaChallenge.triviaAnswerChosen != null && !triviaChallenge.triviaAnswerChosen.isEmpty()) {
            userChoseAnswerForMultipleChoiceLayout();
        }
    }

    /**
     * For each row: picked and correct gets a check; picked and wrong gets a dimmed text and a
     * cross. Unpicked wrong rows are dimmed in both text and image, and an unpicked correct row
     * stays at full opacity, which reveals the right answer. Example with answers A (correct), B
     * and C, where B was picked: B shows a cross with dimmed text, C is dimmed, and A stays
     * bright.
     */
    private void userChoseAnswerForMultipleChoiceLayout() {
        for (int i = 0; i < triviaChallenge.answers.size(); i++) {
            TriviaChallengeAnswer answer = triviaChallenge.answers.get(i);

            LinearLayout currentLinearLayout = multipleChoiceLinearLayouts.get(i);
            ImageView multipleChoiceImage = (ImageView) currentLinearLayout.findViewById(R.id.multipleChoiceImageView);

            // Debug log comparing the chosen id with each answer id in turn.
            Log.d("Daldalor","Trivia answer chosen: " + triviaChallenge.triviaAnswerChosen + " / " + answer.id);

            if (triviaChallenge.triviaAnswerChosen.equals(answer.id)) {
                if (answer.isCorrectAnswer) {
                    multipleChoiceImage.setImageResource(R.drawable.btn_check);
                    triviaChallenge.triviaChallengeState = TriviaChallenge.TriviaChallengeState.AnsweredCorrect;

                    if (triviaContentViewListener != null) {
                        triviaContentViewListener.triviaAnsweredCorrectly();
                    }
                } else {
                    TextView multipleChoiceText = (TextView) currentLinearLayout.findViewById(R.id.multipleChoiceTextView);
                    multipleChoiceText.setAlpha(incorrectAnswerAlpha);

                    multipleChoiceImage.setImageResource(R.drawable.btn_wrong);
                    triviaChallenge.triviaChallengeState = TriviaChallenge.TriviaChallengeState.AnsweredIncorrect;
                }
            } else {
                if (!answer.isCorrectAnswer) {
                    TextView multipleChoiceText = (TextView) currentLinearLayout.findViewById(R.id.multipleChoiceTextView);
                    multipleChoiceText.setAlpha(incorrectAnswerAlpha);

                    multipleChoiceImage.setAlpha(incorrectAnswerAlpha);
                }
            }
        }
    }

    /**
     * Records the choice locally and increments the correct or incorrect tally for the single
     * matching answer. refreshUI then redraws the marks and moves the state out of Active, so the
     * manager receives the challenge already in its answered state.
     */
    private void submitTriviaAnswer(String answerId) {
        triviaChallenge.triviaAnswerChosen = answerId;

        for (int i = 0; i < triviaChallenge.answers.size(); i++) {
            if (triviaChallenge.triviaAnswerChosen.equals(triviaChallenge.answers.get(i).id)) {
                if (triviaChallenge.answers.get(i).isCorrectAnswer) {
                    triviaChallenge.correctAnswerCount++;
                } else {
                    triviaChallenge.incorrectAnswerCount++;
                }
            }
        }

        refreshUI();

        FanStreamEntryManager.getInstance().submitTriviaAnswer(triviaChallenge, answerId);
    }

    /**
     * Adds direction to the count (for example +1 or -1) with no bounds check, then redraws only
     * the comment label. A challenge must already be set.
     */
    public void changeCommentCount(int direction) {
        triviaChallenge.commentCount += direction;
        setCommentCount();
    }

    private void setCommentCount() {
        // Locale.US grouping gives a fixed format regardless of device settings; for example, 1234
        // becomes "1,234". The singular string is used only when the count is exactly 1, the
        // number is substituted into that string, and the result is uppercased.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        String commentNumber = numberFormat.format(triviaChallenge.commentCount);
        commentsTextView.setText(context.getString(triviaChallenge.commentCount == 1 ? R.string.comment : R.string.comments, commentNumber).toUpperCase(Locale.US));
    }
}
