package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.time.ServerTimeManager;
import com.google.android.material.snackbar.Snackbar;
import com.mellevo.winners.R;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The instructions of a scheduled test (a quiz with examMst: noOfQuestions, totalMarks, totalTime)
 * and its start button. Callers hand the quiz JSON over either as the "jsonData" string extra or,
 * with "jsonData" true, through PublishSharedPrefs.setQuizInstructionJson. The test starts only
 * inside its window on the server clock (testStartDate to testEndDate, when the quiz has them);
 * it then opens in PracticeActivity, which takes over this screen's caller, so the caller's
 * request (321) gets PracticeActivity's result.
 */
public class TestInstructionActivity extends BaseActivity {
    private static final String TAG = "TestInstructionActivity";

    private JSONObject quizJson;
    private String bookId, chapterName, quizId, testResultDate;
    private int chapterId;
    private boolean shopView, isReAttempt, isFromDeepLink;
    private Button startTestBtn;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_test_instruction;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Object jsonData = intent.getExtras() != null ? intent.getExtras().get("jsonData") : null;
        if (jsonData instanceof String) {
            try {
                quizJson = new JSONObject((String) jsonData);
            } catch (JSONException e) {
                Log.e(TAG, "Quiz JSON could not be read", e);
                quizJson = new JSONObject();
            }
        } else {
            quizJson = PublishSharedPrefs.getInstance(this).getQuizInstructionJson();
        }
        bookId = intent.getStringExtra("bookId");
        chapterName = intent.getStringExtra("chapterName");
        quizId = intent.getStringExtra("quizId");
        testResultDate = intent.getStringExtra("testResultDate");
        shopView = intent.getBooleanExtra("shopView", false);
        isReAttempt = intent.getBooleanExtra("isReAttempt", false);
        isFromDeepLink = intent.getBooleanExtra("isFromDeepLink", false);
        // Sent as an int by the book screen and as a string by the shop lists.
        Object chapter = intent.getExtras() != null ? intent.getExtras().get("chapterId") : null;
        if (chapter instanceof Integer) {
            chapterId = (Integer) chapter;
        } else if (chapter instanceof String) {
            try {
                chapterId = Integer.parseInt((String) chapter);
            } catch (NumberFormatException e) {
                chapterId = 0;
            }
        }
        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.instructionToolbar);
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Test Instructions");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView testNameTxt = findViewById(R.id.instructionTestNameTxt);
        TextView questionsTxt = findViewById(R.id.instructionQuestionsTxt);
        TextView marksTxt = findViewById(R.id.instructionMarksTxt);
        TextView timeTxt = findViewById(R.id.instructionTimeTxt);
        TextView scheduleTxt = findViewById(R.id.instructionScheduleTxt);
        startTestBtn = findViewById(R.id.startTestBtn);

        testNameTxt.setText(chapterName != null ? chapterName : "");
        JSONObject examMst = quizJson.optJSONObject("examMst");
        if (examMst != null) {
            questionsTxt.setText("Questions: " + examMst.optString("noOfQuestions"));
            marksTxt.setText("Total marks: " + examMst.optString("totalMarks"));
            timeTxt.setText("Time: " + examMst.optString("totalTime") + " minutes");
        }
        String start = quizJson.optString("testStartDate");
        String end = quizJson.optString("testEndDate");
        if (hasDate(start) && hasDate(end)) {
            scheduleTxt.setText("Starts: " + start.replace("T", " ").replace("Z", "")
                    + "\nEnds: " + end.replace("T", " ").replace("Z", ""));
            scheduleTxt.setVisibility(View.VISIBLE);
        } else {
            scheduleTxt.setVisibility(View.GONE);
        }

        startTestBtn.setOnClickListener(v -> startTest());
    }

    /**
     * Opens the test when the server clock is inside its window; before the start or after the end
     * only a message is shown.
     */
    private void startTest() {
        String start = quizJson.optString("testStartDate");
        String end = quizJson.optString("testEndDate");
        if (hasDate(start)) {
            LocalDateTime serverTime = ServerTimeManager.getInstance().getServerTime();
            if (serverTime.isBefore(stringToDate(start))) {
                customSnackBar.showWithAction("Test has not started yet", "OK", Snackbar.LENGTH_INDEFINITE,
                        () -> customSnackBar.dismiss());
                return;
            }
            if (hasDate(end) && serverTime.isAfter(stringToDate(end))) {
                customSnackBar.showWithAction("Test has expired", "OK", Snackbar.LENGTH_INDEFINITE,
                        () -> customSnackBar.dismiss());
                return;
            }
        }
        Intent intent = new Intent(this, PracticeActivity.class);
        intent.putExtra("activityType", chapterName != null ? chapterName : "Test");
        intent.putExtra("bookId", bookId);
        intent.putExtra("chapterid", chapterId);
        intent.putExtra("quizId", quizId);
        intent.putExtra("shopview", shopView);
        intent.putExtra("isReAttempt", isReAttempt);
        intent.putExtra("pageContext", "testSeries");
        intent.putExtra("isFromDeepLink", isFromDeepLink);
        if (testResultDate != null) {
            intent.putExtra("testResultDate", testResultDate);
        }
        // PracticeActivity reads the quiz JSON from this static field.
        BookContentActivity.quizJsonData = quizJson.toString();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && getCallingActivity() == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The caller's request code stays with the test, so its result reaches the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    private static boolean hasDate(String date) {
        return date != null && !date.isEmpty() && !date.equalsIgnoreCase("null");
    }

    /**
     * Test dates come as "2020-05-01T10:30:00Z" (with ':' sent as '#' by some answers) or as
     * "Fri May 01 10:30:00 UTC 2020".
     */
    private LocalDateTime stringToDate(String date) {
        String value = date.replace("#", ":");
        try {
            return LocalDateTime.parse(value, DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy").withLocale(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return LocalDateTime.parse(value, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        }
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
