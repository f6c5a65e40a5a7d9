/*
 * Shows a signed-in user's recorded answers for one quiz beside each question. Extras from the
 * intent give the book, resource and quiz ids and a label. getUserAttempt asks for the user's rank
 * on the quiz to learn the attempt id, getResult fetches that attempt, and showReview pairs each
 * parsed question with the text of the option the user chose. The two requests run in sequence.
 * Any step that finds nothing ends in showNoReview, which replaces the list with a message.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.assignments.TestRankFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderQuiz;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.ScoreReviewAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reviews the user's recorded attempt of a chapter quiz: each question with the answer the user
 * picked, the right answer and the explanation. The user's attempt of the quiz (resId) is found
 * through the rank request, then its questions and recorded answers are fetched by the attempt id.
 * Needs a signed-in user; without an attempt only a message is shown.
 */
public class ScoreReviewActivity extends BaseActivity {
    private static final String TAG = "ScoreReviewActivity";

    /**
     * Set once from the intent extras and may be null. activityType is used both in the title and
     * as the fallback quiz type; bookId and resId form the rank request.
     */
    private String activityType, bookId, resId, quizId;
    private RecyclerView reviewRecyclerView;
    private AVLoadingIndicatorView reviewLoader;
    private TextView noReviewTxt;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_score_review;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before init() because init() starts the request that uses them.
        activityType = getIntent().getStringExtra("activityType");
        bookId = getIntent().getStringExtra("bookId");
        resId = getIntent().getStringExtra("resId");
        quizId = getIntent().getStringExtra("quizId");
        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.scoreReviewToolbar);
        // A toolbar is attached only when no action bar is present yet; the title and up arrow
        // below go on whichever action bar exists.
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(activityType != null ? activityType + " - Score Review" : "Score Review");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        reviewRecyclerView = findViewById(R.id.scoreReviewRecyclerView);
        reviewRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        reviewLoader = findViewById(R.id.scoreReviewLoader);
        noReviewTxt = findViewById(R.id.noScoreReviewTxt);

        // A stored token of "nil" means signed out, so no request is made and only the login
        // message shows.
        if (PublishSharedPrefs.getInstance(this).getAccessToken().equalsIgnoreCase("nil")) {
            showNoReview("Log in to see your score review.");
        } else {
            getUserAttempt();
        }
    }

    /**
     * The rank request for this quiz names the user's recorded attempt (quizRecorderId).
     */
    private void getUserAttempt() {
        // The loader stays visible through both requests. Every path after this hides it:
        // showNoReview, either failure callback, or the end of showReview.
        reviewLoader.smoothToShow();
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        params.put("resId", resId);
        new TestRankFetcher().fetchUserTestRank(params, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                String quizRecorderId = response.optString("quizRecorderId");
                // optString gives "" for a missing key and "null" for a JSON null, so both checks
                // are needed to catch "no attempt".
                if (quizRecorderId.isEmpty() || quizRecorderId.equalsIgnoreCase("null")) {
                    showNoReview("You have not attempted this test yet.");
                    return;
                }
                String attemptResId = response.optString("resId");
                // The attempt's own resId wins. If the response has none, the intent's resId is
                // used instead; for example, "" falls back to the resId extra.
                getResult(quizRecorderId, attemptResId.isEmpty() ? resId : attemptResId);
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                reviewLoader.smoothToHide();
                customSnackBar.showError(statusCode);
            }
        });
    }

    /**
     * This second request starts only after the rank request names an attempt, so the loader is
     * still showing.
     */
    private void getResult(String quizRecorderId, String attemptResId) {
        new ChapterFetcher().fetchResult(quizRecorderId, attemptResId, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                showReview(response);
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                reviewLoader.smoothToHide();
                customSnackBar.showError(statusCode);
            }
        });
    }

    /**
     * The questions come as "results" (ps, op1.., ans1.., answerDescription) and the recorded
     * answers as quizRecorder.userAnswers ([{id, userOption}], the option number picked). Each
     * question gets the text of the option the user picked, or null when it was skipped.
     */
    private void showReview(JSONObject response) {
        // Quiz type fallback order: the response's resType, then the activityType extra, then
        // "Multiple Choice Questions".
        String quizType = response.optString("resType");
        if (quizType.isEmpty() || quizType.equalsIgnoreCase("null")) {
            quizType = activityType != null ? activityType : "Multiple Choice Questions";
        }
        WonderQuiz quiz = new WonderQuiz(quizId, quizType);
        BookResponseParser.parseQuizDetails(quiz, response);

        // Maps a question id to the option number the user picked. If an id appears twice, the
        // later entry overwrites the earlier.
        HashMap<String, String> pickedOptions = new HashMap<>();
        try {
            // Both values are read as text and parsed again. If either is missing or malformed,
            // the JSONException leaves the map empty and every question shows as skipped.
            JSONObject quizRecorder = new JSONObject(response.optString("quizRecorder"));
            JSONArray userAnswers = new JSONArray(quizRecorder.optString("userAnswers"));
            for (int i = 0; i < userAnswers.length(); i++) {
                JSONObject answer = userAnswers.optJSONObject(i);
                if (answer != null) {
                    pickedOptions.put(answer.optString("id"), answer.optString("userOption"));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Recorded answers could not be read", e);
        }

        JSONArray questions = BookResponseParser.getJSONArraySafe(response, "results");
        // Answers are paired by index: results[i] is taken to be challenge i. Extra results beyond
        // the challenge count are ignored, and challenges with no matching result keep a null
        // answer.
        int count = quiz.getChallenges().size();
        String[] userAnswersArray = new String[count];
        for (int i = 0; questions != null && i < count && i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            if (question == null) {
                continue;
            }
            String option = pickedOptions.get(question.optString("id"));
            if (option != null && !option.isEmpty() && !option.equalsIgnoreCase("null")) {
                // A picked option "2" looks up "op2" and stores that option's text. A missing opN
                // key gives null, the same as a skipped question.
                userAnswersArray[i] = question.optString("op" + option, null);
            }
        }

        reviewLoader.smoothToHide();
        // The loader is hidden before this check, so an empty quiz shows only the message.
        if (count == 0) {
            showNoReview("No questions to review.");
            return;
        }
        noReviewTxt.setVisibility(View.GONE);
        reviewRecyclerView.setAdapter(new ScoreReviewAdapter(this, quiz.getChallenges(), userAnswersArray));
    }

    private void showNoReview(String message) {
        reviewLoader.smoothToHide();
        noReviewTxt.setText(message);
        noReviewTxt.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
