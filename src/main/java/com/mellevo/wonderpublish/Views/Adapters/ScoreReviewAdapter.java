/*
 * Shows a read-only review of quiz results with one row per Challenge. Each row shows a numbered
 * question, the user's answer coloured right or wrong against the correct answer, the correct
 * answer, and an explanation that can be expanded or collapsed. Row positions index both
 * challengeList and userAnswersArray, so the array must have at least as many entries as the list.
 * Both a Java null and the text "null" in any letter case mean no answer. Each bind also resets
 * label text, colour and toggle state, because holders are reused across rows.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.Challenge;
import com.mellevo.winners.R;

import java.util.List;

public class ScoreReviewAdapter extends RecyclerView.Adapter<ScoreReviewAdapter.ViewHolder> {

    private static final String TAG = "ScoreReviewAdapter";
    private List<Challenge> challengeList;
    private Challenge challenge;
    private Context mContext;
    private String[] userAnswersArray;

    public ScoreReviewAdapter(Context context, List<Challenge> challengeList, String[] userAnswersArray) {
        mContext = context;
        this.challengeList = challengeList;
        this.userAnswersArray = userAnswersArray;
    }

    @Override
    public int getItemCount() {
        return challengeList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Row content is filled only when the list has entries. The explanation toggle listener
        // below is attached in every case.
        if (challengeList != null && challengeList.size()>0){
            // This field is overwritten on every bind, so it only holds the most recently bound
            // row. The click listener reads the holder and does not use this field.
            challenge = challengeList.get(position);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Concatenating the Spanned result with a String turns it into plain text, so HTML
                // styling is dropped and only the rendered characters are kept.
                String questiontoParse = (position + 1) + ") " + Html.fromHtml(challenge.getQuestion(), Html.FROM_HTML_MODE_LEGACY);
                // Removes "$" with any following whitespace and the word after it. For example,
                // "2) Find $x now" becomes "2) Find  now".
                String questiontoSet = questiontoParse.replaceAll("\\$\\s*(\\w+)", "");
                holder.mQuestionName.setText(questiontoSet);
            } else {
                String questiontoParse = (position + 1) + ") " + Html.fromHtml(challenge.getQuestion());
                String questiontoSet = questiontoParse.replaceAll("\\$\\s*(\\w+)", "");
                holder.mQuestionName.setText(questiontoSet);
            }

            // A row counts as answered when the stored entry is neither null nor the text "null".
            if (userAnswersArray[position] != null && !userAnswersArray[position].equalsIgnoreCase("null")){
                holder.mUserSelection.setVisibility(View.VISIBLE);
                // Puts back the label text captured when the holder was created, in case this
                // holder earlier showed "Skipped" for another row.
                holder.mUserSelectionLabel.setText(holder.mUserSelectionLabelDefaultText);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // The answer is rendered from HTML to plain text and compared ignoring case.
                    // For example, a stored answer "<b>Paris</b>" renders as "Paris", so a user
                    // entry "paris" is coloured as right.
                    if (userAnswersArray[position].equalsIgnoreCase(Html.fromHtml(challenge.getAnswer(), Html.FROM_HTML_MODE_LEGACY).toString())){
                        holder.mUserSelectionLabel.setTextColor(ContextCompat.getColor(mContext, R.color.quiz_right_selection));
                    }else {
                        holder.mUserSelectionLabel.setTextColor(ContextCompat.getColor(mContext, R.color.quiz_wrong_selection));
                    }
                } else {
                    if (userAnswersArray[position].equalsIgnoreCase(Html.fromHtml(challenge.getAnswer()).toString())){
                        holder.mUserSelectionLabel.setTextColor(mContext.getResources().getColor(R.color.quiz_right_selection));
                    }else {
                        holder.mUserSelectionLabel.setTextColor(mContext.getResources().getColor(R.color.quiz_wrong_selection));
                    }
                }

                holder.mUserSelection.setText(userAnswersArray[position]);
            }else if (userAnswersArray[position] == null || userAnswersArray[position].equalsIgnoreCase("null")){
                holder.mUserSelectionLabel.setTextColor(mContext.getResources().getColor(R.color.quiz_wrong_selection));
                // An answered question restores the label's layout text in the branch above.
                holder.mUserSelectionLabel.setText("Skipped");
                holder.mUserSelection.setVisibility(View.GONE);
             }

            // A missing answer, or the text "null", blanks the field so the holder does not keep
            // text from an earlier row.
            if (challenge.getAnswer() != null && !challenge.getAnswer().equalsIgnoreCase("null")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.mAnswer.setText(Html.fromHtml(challenge.getAnswer(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.mAnswer.setText(Html.fromHtml(challenge.getAnswer()));
                }
            } else {
                holder.mAnswer.setText("");
            }
            // An explanation is shown only when it is non-null, not "null", and not empty.
            if (challenge.getExplanation() != null && !challenge.getExplanation().equalsIgnoreCase("null") && !challenge.getExplanation().equalsIgnoreCase("")){
                // Only the toggle is made visible here. Whether the explanation body is open stays
                // as this holder last had it.
                holder.mHideShowExplanation.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.mAnswerExplanation.setText(Html.fromHtml(challenge.getExplanation(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.mAnswerExplanation.setText(Html.fromHtml(challenge.getExplanation()));
                }

            }else {
                // Rows without an explanation collapse the body and put the toggle back to its
                // collapsed text and down arrow. A later row that reuses this holder then starts
                // collapsed.
                holder.answerExplanationLayout.setVisibility(View.GONE);
                holder.mHideShowExplanation.setVisibility(View.GONE);
                holder.mHideShowExplanation.setText("SHOW EXPLANATION");
                holder.mHideShowExplanation.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp), null);
            }

        }


        // A new listener replaces the earlier one on each bind. It reads the holder's current
        // visibility, so each row toggles only its own explanation.
        holder.mHideShowExplanation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.answerExplanationLayout.getVisibility()==View.VISIBLE){
                    holder.answerExplanationLayout.setVisibility(View.GONE);
                    holder.mHideShowExplanation.setText("SHOW EXPLANATION");
                    holder.mHideShowExplanation.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp), null);
                }else {
                    holder.answerExplanationLayout.setVisibility(View.VISIBLE);
                    holder.mHideShowExplanation.setText("HIDE EXPLANATION");
                    holder.mHideShowExplanation.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_up), null);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passing the parent with attach set to false gives the row the parent's layout params
        // while leaving the attaching to RecyclerView.
        final View quizSelectionView = LayoutInflater.from(mContext)
                .inflate(R.layout.score_review_list_item, parent, false);
        return new ViewHolder(quizSelectionView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mQuestionName;
        public TextView mAnswer;
        public TextView mAnswerExplanation;
        public RelativeLayout answerExplanationLayout;
        public TextView mHideShowExplanation;
        public TextView mUserSelection;
        public TextView mUserSelectionLabel;
        private CharSequence mUserSelectionLabelDefaultText;

        public ViewHolder(final View itemView) {
            super(itemView);
            mQuestionName = itemView.findViewById(R.id.reviewquestiontext);
            mAnswer = itemView.findViewById(R.id.reviewanswertext);
            mAnswerExplanation = itemView.findViewById(R.id.answerexplanationtext);
            answerExplanationLayout = itemView.findViewById(R.id.answerexplanationlayout);
            // The explanation body starts collapsed to match the toggle's "SHOW EXPLANATION"
            // state.
            answerExplanationLayout.setVisibility(View.GONE);
            mHideShowExplanation = itemView.findViewById(R.id.hideshowanswer);
            mUserSelection = itemView.findViewById(R.id.useranswertext);
            mUserSelectionLabel = itemView.findViewById(R.id.useranswerlabel);
            // Captures the label text from the layout before any bind changes it, so answered rows
            // can restore it after a "Skipped" row.
            mUserSelectionLabelDefaultText = mUserSelectionLabel.getText();
        }
    }
}
