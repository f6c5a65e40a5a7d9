/*
 * Binds a list of Challenge items into cards that each show a passage with a numbered question, an
 * answer and a collapsible explanation. For each part, onBindViewHolder picks one of two views.
 * When the question text contains "math-tex", the content is wrapped by getOfflineKatexConfig into
 * an HTML page that renders math with KaTeX from the app's assets, and that page is loaded into a
 * WebView prepared by configureWebView. Otherwise the HTML is converted with Html.fromHtml into a
 * TextView. The other view of each pair is hidden, and the explanation starts collapsed on every
 * bind behind a toggle button.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.Challenge;
import com.mellevo.winners.R;

import java.util.List;

public class ChapterLearnAdapter extends RecyclerView.Adapter<ChapterLearnAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Item of the row bound most recently; onBindViewHolder overwrites it on each call and reads
     * it only within that call, so between binds it holds whatever position was bound last.
     */
    private Challenge challenge;
    private String[] answersArray;
    /**
     * Supplies both the row count and the item for each position; the adapter keeps the caller's
     * list by reference rather than a copy of it.
     */
    private List<Challenge> challengeList;

    private static final String TAG = "LearnAdapter";

    public ChapterLearnAdapter(Context mContext, List<Challenge> challengeList) {
        this.mContext = mContext;
        this.challengeList = challengeList;
    }

    /**
     * Prepares a WebView for KaTeX output. JavaScript must stay enabled because the page built by
     * getOfflineKatexConfig runs renderMathInElement; without it the formulas would stay
     * unrendered. Zoom and its controls are turned off so the card keeps a fixed scale.
     */
    private void configureWebView(WebView mWebView) {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setClickable(false);
        // Returning true consumes the long press, so the WebView starts no text selection or
        // context menu of its own.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mWebView.getSettings().setLoadsImagesAutomatically(true);
    }

    /**
     * Wraps HTML content in a full page that loads KaTeX's stylesheet, core script and auto-render
     * script from the app's assets, then calls renderMathInElement on the body to typeset the TeX
     * inside it. The content replaces the "{formula}" placeholder as is, with no escaping.
     * mViewType is compared case-insensitively and must be non-null. "question" gives 16px text
     * with 12px padding, and any other value gives 14px with 15px; the pages are otherwise the
     * same. Null content is logged and yields an empty string.
     */
    private String getOfflineKatexConfig(String mStringToBeRendered, String mViewType) {
        String mTag = "katex response: ";
        if (mViewType.equalsIgnoreCase("question")) {
            if (mStringToBeRendered != null) {
                String mRenderData = "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "    <head>\n" +
                        "        <meta charset=\"UTF-8\">\n" +
                        "        <title>Auto-render test</title>\n" +
                        "        <link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/katex/katex.min.css\">\n" +
                        "        <script type=\"text/javascript\" src=\"file:///android_asset/katex/katex.min.js\"></script>\n" +
                        "        <script type=\"text/javascript\" src=\"file:///android_asset/katex/contrib/auto-render.min.js\"></script>\n" +
                        " <style type='text/css'>body" + " {font-size:16px;" + "color:#444444;padding:12px } </style>" +
                        "    </head>\n" +
                        "    <body>\n" +
                        "        {formula}\n" +
                        "        <script>\n" +
                        "          renderMathInElement(\n" +
                        "              document.body\n" +
                        "          );\n" +
                        "        </script>\n" +
                        "    </body>\n" +
                        "</html>";
                mRenderData = mRenderData.replace("{formula}", mStringToBeRendered);
                Log.d(TAG, mTag + mRenderData);
                return mRenderData;
            } else {
                Log.e(TAG, "Content To Be Rendered: null");
                return "";
            }
        } else {
            if (mStringToBeRendered != null) {
                String mRenderData = "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "    <head>\n" +
                        "        <meta charset=\"UTF-8\">\n" +
                        "        <title>Auto-render test</title>\n" +
                        "        <link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/katex/katex.min.css\">\n" +
                        "        <script type=\"text/javascript\" src=\"file:///android_asset/katex/katex.min.js\"></script>\n" +
                        "        <script type=\"text/javascript\" src=\"file:///android_asset/katex/contrib/auto-render.min.js\"></script>\n" +
                        " <style type='text/css'>body" + " {font-size:14px;" + "color:#444444;padding:15px } </style>" +
                        "    </head>\n" +
                        "    <body>\n" +
                        "        {formula}\n" +
                        "        <script>\n" +
                        "          renderMathInElement(\n" +
                        "              document.body\n" +
                        "          );\n" +
                        "        </script>\n" +
                        "    </body>\n" +
                        "</html>";
                mRenderData = mRenderData.replace("{formula}", mStringToBeRendered);
                Log.d(TAG, mTag + mRenderData);
                return mRenderData;
            } else {
                Log.e(TAG, "Content To Be Rendered: null");
                return "";
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes straight from challengeList, so that list must be non-null whenever
        // RecyclerView asks for it.
        return challengeList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        if (challengeList != null && challengeList.size() > 0) {
            challenge = challengeList.get(i);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Only the question text decides the mode; the answer and explanation below repeat
                // this same test on the question, not on their own content.
                if (challenge.getQuestion().contains("math-tex")) {
                    configureWebView(holder.mQuesionNameWeb);
                    // The view in use is made visible and the other hidden, so a recycled holder
                    // shows the right one for each item.
                    holder.mQuesionNameWeb.setVisibility(View.VISIBLE);
                    holder.mQuestionName.setVisibility(View.GONE);
                    String mQuestionContent = "";
                    // A passage that is null or the literal text "null" in any case counts as
                    // absent, so the content is just the numbered question.
                    if (challenge.getPassage() != null && !challenge.getPassage().equalsIgnoreCase("null")) {
                        mQuestionContent = challenge.getPassage();
                    }
                    // Numbering is one-based: position 0 puts "1) " before the question. In HTML
                    // the newline is plain whitespace, so on its own it does not break the line
                    // between passage and question.
                    mQuestionContent = mQuestionContent + "\n" + (i+1) + ") " + challenge.getQuestion();
                    String responseString = getOfflineKatexConfig(mQuestionContent, "question");
                    holder.mQuesionNameWeb.loadDataWithBaseURL("null", responseString, "text/html", "UTF-8", "about:blank");
                } else {
                    holder.mQuesionNameWeb.setVisibility(View.GONE);
                    holder.mQuestionName.setVisibility(View.VISIBLE);
                    String courseName = "";
                    if (challenge.getPassage() != null && !challenge.getPassage().equalsIgnoreCase("null")) {
                        // Concatenating the Spanned result with a String keeps only its
                        // characters, so the passage loses its styling in the TextView. Two line
                        // breaks separate it from the question.
                        courseName = Html.fromHtml(challenge.getPassage(), Html.FROM_HTML_MODE_LEGACY) + "\n\n";
                    }
                    // The replaceAll applies only to the numbered question, not to the passage
                    // before it. It deletes every "$" together with any following spaces and the
                    // word after it, so "x = $ abc + 1" becomes "x =  + 1".
                    courseName = courseName + (((i + 1) + ") ") + Html.fromHtml(challenge.getQuestion(), Html.FROM_HTML_MODE_LEGACY)).replaceAll("\\$\\s*(\\w+)", "");
                    holder.mQuestionName.setText(courseName.toString());
                }
            } else {
                if (challenge.getQuestion().contains("math-tex")) {
                    configureWebView(holder.mQuesionNameWeb);
                    holder.mQuesionNameWeb.setVisibility(View.VISIBLE);
                    holder.mQuestionName.setVisibility(View.GONE);
                    String mQuestionContent = "";
                    if (challenge.getPassage() != null && !challenge.getPassage().equalsIgnoreCase("null")) {
                        mQuestionContent = challenge.getPassage();
                    }
                    mQuestionContent = mQuestionContent + "\n" + (i+1) + ") " + challenge.getQuestion();
                    String responseString = getOfflineKatexConfig(mQuestionContent, "question");
                    holder.mQuesionNameWeb.loadDataWithBaseURL("null", responseString, "text/html", "UTF-8", "about:blank");
                } else {
                    holder.mQuesionNameWeb.setVisibility(View.GONE);
                    holder.mQuestionName.setVisibility(View.VISIBLE);
                    String courseName = "";
                    if (challenge.getPassage() != null && !challenge.getPassage().equalsIgnoreCase("null")) {
                        courseName = Html.fromHtml(challenge.getPassage()) + "\n\n";
                    }
                    courseName = courseName + (((i + 1) + ") ") + Html.fromHtml(challenge.getQuestion())).replaceAll("\\$\\s*(\\w+)", "");
                    holder.mQuestionName.setText(courseName.toString());
                }
            }

            // If the answer is null or "null", both answer views are hidden.
            if (challenge.getAnswer() != null && !challenge.getAnswer().equalsIgnoreCase("null")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (challenge.getQuestion().contains("math-tex")) {
                        configureWebView(holder.mAnswerWeb);
                        holder.mAnswerWeb.setVisibility(View.VISIBLE);
                        holder.mAnswer.setVisibility(View.GONE);
                        // The answer page uses the non-question style: 14px text with 15px
                        // padding, smaller than the question's.
                        String responseString = getOfflineKatexConfig(challenge.getAnswer(), "answer");
                        holder.mAnswerWeb.loadDataWithBaseURL("null", responseString, "text/html", "UTF-8", "about:blank");
                    } else {
                        holder.mAnswerWeb.setVisibility(View.GONE);
                        holder.mAnswer.setVisibility(View.VISIBLE);
                        // Unlike the question, the answer gets no "$word" stripping, and
                        // converting it to String drops the spans from its markup.
                        String answer = Html.fromHtml(challenge.getAnswer(), Html.FROM_HTML_MODE_LEGACY).toString();
                        holder.mAnswer.setText(answer.toString());
                    }
                } else {
                    if (challenge.getQuestion().contains("math-tex")) {
                        configureWebView(holder.mAnswerWeb);
                        holder.mAnswerWeb.setVisibility(View.VISIBLE);
                        holder.mAnswer.setVisibility(View.GONE);
                        String responseString = getOfflineKatexConfig(challenge.getAnswer(), "answer");
                        holder.mAnswerWeb.loadDataWithBaseURL("null", responseString, "text/html", "UTF-8", "about:blank");
                    } else {
                        holder.mAnswerWeb.setVisibility(View.GONE);
                        holder.mAnswer.setVisibility(View.VISIBLE);
                        String answer = Html.fromHtml(challenge.getAnswer()).toString();
                        holder.mAnswer.setText(answer.toString());
                    }
                }
            } else {
                holder.mAnswer.setVisibility(View.GONE);
                holder.mAnswerWeb.setVisibility(View.GONE);
            }
            // Unlike the answer, an empty explanation counts as absent here, along with null and
            // "null" in any case.
            if (challenge.getExplanation() != null && !challenge.getExplanation().equalsIgnoreCase("null") && !challenge.getExplanation().equalsIgnoreCase("")) {
                holder.mHideShowExplanation.setVisibility(View.VISIBLE);
                // Collapsing the layout and resetting the toggle on every bind keeps a recycled
                // holder from carrying an expanded state over to another item. An item scrolled
                // away and back also shows collapsed again.
                holder.answerExplanationLayout.setVisibility(View.GONE);
                holder.mHideShowExplanation.setText("SHOW EXPLANATION");
                holder.mHideShowExplanation.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp), null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (challenge.getQuestion().contains("math-tex")) {
                        configureWebView(holder.mAnswerExplanationWeb);
                        holder.mAnswerExplanationWeb.setVisibility(View.VISIBLE);
                        holder.mAnswerExplanation.setVisibility(View.GONE);
                        String responseString = getOfflineKatexConfig(challenge.getExplanation(), "answer");
                        holder.mAnswerExplanationWeb.loadDataWithBaseURL("null", responseString, "text/html", "UTF-8", "about:blank");
                    } else {
                        holder.mAnswerExplanationWeb.setVisibility(View.GONE);
                        holder.mAnswerExplanation.setVisibility(View.VISIBLE);
                        // Kept as CharSequence, so spans such as bold from the HTML stay in the
                        // TextView, unlike the question and answer texts, which are flattened to
                        // String.
                        CharSequence answerExplanation = Html.fromHtml(challenge.getExplanation(), Html.FROM_HTML_MODE_LEGACY);
                        holder.mAnswerExplanation.setText(answerExplanation);
                    }
                } else {
                    if (challenge.getQuestion().contains("math-tex")) {
                        configureWebView(holder.mAnswerExplanationWeb);
                        holder.mAnswerExplanationWeb.setVisibility(View.VISIBLE);
                        holder.mAnswerExplanation.setVisibility(View.GONE);
                        String responseString = getOfflineKatexConfig(challenge.getExplanation(), "answer");
                        holder.mAnswerExplanationWeb.loadDataWithBaseURL("null", responseString, "text/html", "UTF-8", "about:blank");
                    } else {
                        holder.mAnswerExplanationWeb.setVisibility(View.GONE);
                        holder.mAnswerExplanation.setVisibility(View.VISIBLE);
                        CharSequence answerExplanation = Html.fromHtml(challenge.getExplanation());
                        holder.mAnswerExplanation.setText(answerExplanation);
                    }
                }
            } else {
                // The explanation layout is hidden when there is no explanation. In the other
                // branch it is collapsed and the toggle reset to its "SHOW" state.
                holder.answerExplanationLayout.setVisibility(View.GONE);
                holder.mHideShowExplanation.setVisibility(View.GONE);
            }
        }

        // A new listener replaces the old one on each bind and refers only to this holder's views.
        // It decides by the layout's current visibility. If the layout is visible, the tap
        // collapses it and shows "SHOW EXPLANATION" with a down arrow. Otherwise it expands the
        // layout and shows "HIDE EXPLANATION" with an up arrow.
        holder.mHideShowExplanation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.answerExplanationLayout.getVisibility() == View.VISIBLE) {
                    holder.mHideShowExplanation.setText("SHOW EXPLANATION");
                    holder.mHideShowExplanation.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp), null);
                    holder.answerExplanationLayout.setVisibility(View.GONE);
                } else {
                    holder.answerExplanationLayout.setVisibility(View.VISIBLE);
                    holder.mHideShowExplanation.setText("HIDE EXPLANATION");
                    holder.mHideShowExplanation.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_up), null);
                }

            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup group, final int i) {
        // Inflating with the parent but attachToRoot false lets the row take its layout parameters
        // from the RecyclerView while leaving the attaching to RecyclerView itself.
        View listItem = LayoutInflater.from(mContext).inflate(R.layout.learn_list_item, group, false);
        ViewHolder viewHolder = new ViewHolder(listItem);
        return viewHolder;
    }

    /**
     * Holds a text view and a web view for each of question, answer and explanation;
     * onBindViewHolder shows one of each pair and hides the other.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mQuestionName, mAnswerExplanation, mAnswer, mHideShowExplanation;
        public WebView mQuesionNameWeb, mAnswerExplanationWeb, mAnswerWeb;
        public RelativeLayout answerExplanationLayout;

        public ViewHolder(final View listItem) {
            super(listItem);
            mQuestionName = listItem.findViewById(R.id.learnquestiontext);
            mAnswer = listItem.findViewById(R.id.learnanswertext);
            mAnswerExplanation = listItem.findViewById(R.id.answerexplanationtext);
            answerExplanationLayout = listItem.findViewById(R.id.answerexplanationlayout);
            // The explanation starts collapsed as soon as the holder is created, before any bind.
            answerExplanationLayout.setVisibility(View.GONE);
            mHideShowExplanation = listItem.findViewById(R.id.hideshowanswer);
            mQuesionNameWeb = listItem.findViewById(R.id.learnquestionweb);
            mAnswerExplanationWeb = listItem.findViewById(R.id.answerexplanationweb);
            mAnswerWeb = listItem.findViewById(R.id.learnanswerweb);
        }
    }
}
