/*
 * Connects a quiz page in a WebView with the app: methods marked @JavascriptInterface are called
 * by page script, and the submit methods are called by Java code. The page first reports an
 * attempt through sendToServer or an update method. That call stores the question data and counts
 * in static fields, and most of these methods then ask PracticeActivity for parameters. A later
 * submit call stamps an id and a time and builds a result JSON from those fields. It then either
 * saves the JSON to the local UpdateWithQuizAnswers table and starts SendPostRequest when online,
 * or posts a revision result through ChapterFetcher; because the fields are static, all instances
 * share the latest attempt.
 */
package com.mellevo.wonderpublish.callbacks;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.database.DatabaseHelper;
import com.android.wslibrary.listeners.ResultListener;
import com.facebook.FacebookSdk;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Views.Activity.PracticeActivity;
import com.mellevo.wonderpublish.Views.Activity.RankActivity;
import com.mellevo.wonderpublish.Views.Activity.VideoExplainationDialogActivity;
import com.mellevo.wonderpublish.Views.Fragment.AssignmentFragment;
import com.mellevo.wonderpublish.Views.SendPostRequest;
import com.mellevo.wonderpublish.Views.Utils;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor used decides what works: bridge methods that call practiceActivity need the
 * (WebView, PracticeActivity) constructor, while videoExplanationClicked can also launch from a
 * RankActivity.
 */
public class QuizJsInterface {

    WebView webView;
    private PracticeActivity practiceActivity;
    /**
     * Empty unless set by the RankActivity constructor; videoExplanationClicked compares it with
     * RankActivity, ignoring case.
     */
    private String sourceActivity = "";
    private RankActivity rankActivity;
    private boolean attempted;
    /**
     * Set by submitRevisionQuiz and called once ChapterFetcher reports the revision result as
     * sent.
     */
    private PracticeActivity.OnRevisionSuccess revisionSuccessListener;
    /**
     * When true, saveQuizDataIfEnabled still builds the result JSON but writes no row and starts
     * no sync; submitQuiz does not read this flag.
     */
    private  boolean skipDbSave ;

    /**
     * Leaves every reference field null and sourceActivity empty, so bridge methods that use
     * practiceActivity need another constructor.
     */
    public QuizJsInterface() {
    }

    /**
     * practiceActivity stays null here, so bridge methods that call it cannot be used through this
     * instance.
     */
    public QuizJsInterface(WebView webView, RankActivity rankActivity, String sourceActivity) {
        this.rankActivity = rankActivity;
        this.webView = webView;
        this.sourceActivity = sourceActivity;
    }

    InternetConnectionChecker internetChecker;
    /**
     * Latest reported attempt, shared by all instances: written by sendToServer and the update
     * methods, read by the submit methods. A submit reads whatever the last report left, because
     * nothing here clears these values.
     */
    static String queData;
    static int correctAnswers;
    static int wrongAnswers;
    static int skippedCount;
    static int noOfQuestions;
    static int timeTaken;
    /**
     * Only the seven-argument sendToServer and updateAssignmentToServer set score; other reports
     * leave the previous value, which is 0.0 before any score is set.
     */
    static float score;
    static String quizId;
    static String quizDateTime;
    /**
     * Holds the last JSON text built by insertQuizIntoDb, saveQuizDataIfEnabled or
     * postRevisionQuiz.
     */
    static String quizResultJson;

    public void setAttempted(boolean attempted) {
        this.attempted = attempted;
    }

    /**
     * sourceActivity stays empty here, so videoExplanationClicked always launches from
     * practiceActivity.
     */
    public QuizJsInterface(WebView webView, PracticeActivity practiceActivity) {
        this.practiceActivity = practiceActivity;
        this.webView = webView;
    }

    /**
     * Forwards the page's flag to PracticeActivity.quizSubmitted.
     */
    @JavascriptInterface
    public void quizAttempted(boolean attempted) {
        this.practiceActivity.quizSubmitted(attempted);
    }

    @JavascriptInterface
    public void backPressed() {
        // Bridge methods run on the WebView's background thread, so back handling is posted to
        // the UI thread.
        this.practiceActivity.runOnUiThread(this.practiceActivity::onBackPressed);
    }

    /**
     * The WebView bridge picks among the sendToServer overloads by argument count. This
     * six-argument form stores the attempt without a score, so the score from an earlier report is
     * kept, and then asks PracticeActivity for quiz parameters.
     */
    @JavascriptInterface
    public void sendToServer(String queData, int correctAnswers, int wrongAnswers, int skippedCount, int noOfQuestions, int timeTaken) {
        QuizJsInterface.queData = queData;
        QuizJsInterface.correctAnswers = correctAnswers;
        QuizJsInterface.wrongAnswers = wrongAnswers;
        QuizJsInterface.skippedCount = skippedCount;
        QuizJsInterface.noOfQuestions = noOfQuestions;
        QuizJsInterface.timeTaken = timeTaken;
        new PracticeActivity();
        internetChecker = new InternetConnectionChecker();
        practiceActivity.requestQuizParams();

    }

    /**
     * Same as the six-argument form, but it also stores score, which insertQuizIntoDb and
     * saveQuizDataIfEnabled write into the result JSON.
     */
    @JavascriptInterface
    public void sendToServer(String queData, int correctAnswers, int wrongAnswers, int skippedCount, int noOfQuestions, int timeTaken, float score) {
        QuizJsInterface.queData = queData;
        QuizJsInterface.correctAnswers = correctAnswers;
        QuizJsInterface.wrongAnswers = wrongAnswers;
        QuizJsInterface.skippedCount = skippedCount;
        QuizJsInterface.noOfQuestions = noOfQuestions;
        QuizJsInterface.timeTaken = timeTaken;
        QuizJsInterface.score = score;
        internetChecker = new InternetConnectionChecker();
        practiceActivity.requestQuizParams();

    }
    /**
     * Stores the revision attempt's counts and question data, leaving the stored score unchanged,
     * then asks PracticeActivity for revision quiz parameters; submitRevisionQuiz later reads
     * these values.
     */
    @JavascriptInterface
    public void updateRevisionMCQToServer(String queData, int correctAnswers, int wrongAnswers, int skippedCount, int noOfQuestions, int timeTaken, int scr) {
        QuizJsInterface.queData = queData;
        QuizJsInterface.correctAnswers = correctAnswers;
        QuizJsInterface.wrongAnswers = wrongAnswers;
        QuizJsInterface.skippedCount = skippedCount;
        QuizJsInterface.noOfQuestions = noOfQuestions;
        QuizJsInterface.timeTaken = timeTaken;
        internetChecker = new InternetConnectionChecker();
        practiceActivity.requestRevisionQuizParams();

    }

    /**
     * Stores the attempt for a later submit call but starts no request itself.
     */
    @JavascriptInterface
    public void updateQAToServer(String queData, int correctAnswers, int wrongAnswers, int skippedCount, int noOfQuestions, int timeTaken) {
        QuizJsInterface.queData = queData;
        QuizJsInterface.correctAnswers = correctAnswers;
        QuizJsInterface.wrongAnswers = wrongAnswers;
        QuizJsInterface.skippedCount = skippedCount;
        QuizJsInterface.noOfQuestions = noOfQuestions;
        QuizJsInterface.timeTaken = timeTaken;
        internetChecker = new InternetConnectionChecker();

    }

    /**
     * Stores the attempt with its score and sets AssignmentFragment.isAssignmentSubmitted to true
     * before asking PracticeActivity for assignment parameters.
     */
    @JavascriptInterface
    public void updateAssignmentToServer(String queData, int correctAnswers, int wrongAnswers, int skippedCount, int noOfQuestions, int timeTaken, float scr) {
        QuizJsInterface.queData = queData;
        QuizJsInterface.correctAnswers = correctAnswers;
        QuizJsInterface.wrongAnswers = wrongAnswers;
        QuizJsInterface.skippedCount = skippedCount;
        QuizJsInterface.noOfQuestions = noOfQuestions;
        QuizJsInterface.timeTaken = timeTaken;
        QuizJsInterface.score = scr;
        AssignmentFragment.isAssignmentSubmitted = true;
        internetChecker = new InternetConnectionChecker();
        practiceActivity.requestAssignmentParams();

    }


    /**
     * Not exposed to the page; it expects a report call first, since the result JSON is built from
     * the static fields rather than from arguments.
     */
    public void submitQuiz(String quizId, String dateTime) {
        QuizJsInterface.quizId = quizId;
        if (dateTime == null || dateTime.isEmpty()) {
            // no time given: take the current UTC time
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();
            // Instant.now() prints ISO text in UTC with milliseconds and a trailing Z. That text
            // is parsed in UTC and reprinted as dd/MM/yyyy HH:mm:ss, so a time of 14:05:09.123Z
            // becomes 14:05:09 on the same UTC day.
            DateTime dt = formatter.parseDateTime(Instant.now().toString());
            formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
            QuizJsInterface.quizDateTime = formatter.print(dt);
        } else {
            QuizJsInterface.quizDateTime = dateTime;
        }
        Log.d("JSInterface", "quiz id: " + quizId);
        Log.d("JSInterface", "quiz date/time: " + QuizJsInterface.quizDateTime);
        insertQuizIntoDb(quizId, timeTaken, noOfQuestions, correctAnswers, wrongAnswers, skippedCount);
    }
    /**
     * Uses the same id and time handling as submitQuiz, but saves through saveQuizDataIfEnabled,
     * which honours skipDbSave and accepts an empty id.
     */
    public void submitQuizIfEnabled(String quizId, String dateTime) {
        QuizJsInterface.quizId = quizId;
        if (dateTime == null || dateTime.isEmpty()) {
            // no time given: take the current UTC time
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();
            DateTime dt = formatter.parseDateTime(Instant.now().toString());
            formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
            QuizJsInterface.quizDateTime = formatter.print(dt);
        } else {
            QuizJsInterface.quizDateTime = dateTime;
        }
        Log.d("JSInterface", "quiz id: " + quizId);
        Log.d("JSInterface", "quiz date/time: " + QuizJsInterface.quizDateTime);
        saveQuizDataIfEnabled(quizId, timeTaken, noOfQuestions, correctAnswers, wrongAnswers, skippedCount);
    }
    /**
     * Stamps the id and time as submitQuiz does, then posts the attempt to the server through
     * ChapterFetcher instead of writing it to the local table.
     */
    public void submitRevisionQuiz(String id, String resId, String quizType, String dateTime,PracticeActivity.OnRevisionSuccess listener) {
        this.quizId = id;
        if (dateTime == null || dateTime.isEmpty()) {
            // no time given: take the current UTC time
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();
            DateTime dt = formatter.parseDateTime(Instant.now().toString());
            formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
            QuizJsInterface.quizDateTime = formatter.print(dt);
        } else {
            QuizJsInterface.quizDateTime = dateTime;
        }
        // The listener must be stored before postRevisionQuiz runs, because that method's success
        // callback reads this field.
        revisionSuccessListener = listener;
        Log.d("JSInterface", "quiz id: " + quizId);
        Log.d("JSInterface", "quiz date/time: " + QuizJsInterface.quizDateTime);
        postRevisionQuiz(quizId,resId,quizType,  timeTaken, noOfQuestions, correctAnswers, wrongAnswers, skippedCount);
    }
    /**
     * Call this before submitQuizIfEnabled for it to take effect.
     */
    public void setSkipDbSave(boolean skipDb){
        this.skipDbSave=skipDb;
    }

    /**
     * Both loader methods call the same showLoader, so the page may use either name.
     */
    @JavascriptInterface
    public void showSubmitLoader() {
        this.practiceActivity.showLoader();
    }

    @JavascriptInterface
    public void showLoader() {
        this.practiceActivity.showLoader();
    }

    /**
     * Opens VideoExplainationDialogActivity for the clicked explanation, passing resLink, a watch
     * URL built from it, and the start and end times as extras.
     */
    @JavascriptInterface
    public void videoExplanationClicked(String resLink, String startTime, String endTime) {
        try {
            Intent intent;
            // RankActivity launches only when this instance was built with it and sourceActivity
            // says RankActivity, ignoring case; otherwise practiceActivity launches the same
            // intent.
            if (rankActivity != null && !sourceActivity.isEmpty() && sourceActivity.equalsIgnoreCase("RankActivity")) {
                intent = new Intent(rankActivity, VideoExplainationDialogActivity.class);
                intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + resLink);
                intent.putExtra("shopView", false);
                intent.putExtra("intent", "videos");
                intent.putExtra("resLink", resLink);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rankActivity.startActivity(intent);
            } else {
                intent = new Intent(practiceActivity, VideoExplainationDialogActivity.class);
                intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + resLink);
                intent.putExtra("shopView", false);
                intent.putExtra("intent", "videos");
                intent.putExtra("resLink", resLink);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                practiceActivity.startActivity(intent);
            }
        } catch (Exception e) {
            // Any exception while building or starting the intent is caught and dropped, so the
            // page gets no error back.
            e.getMessage();
        }
    }

    /**
     * Builds the result JSON from the static attempt, writes one row keyed by quizId to
     * UpdateWithQuizAnswers, then tries to sync. id must be a decimal integer, because the
     * NumberFormatException from Integer.parseInt is not caught by the JSONException handler.
     * testgenid and quizId carry the same parsed value.
     */
    private void insertQuizIntoDb(String id, int timeTaken, int noOfQuestions, int correctAnswers, int wrongAnswers, int skippedCount) {

        String tId = id;
        String tTaken = String.valueOf(timeTaken);
        String qCount = String.valueOf(noOfQuestions);
        String cAnswers = String.valueOf(correctAnswers);
        String wAnswers = String.valueOf(wrongAnswers);
        String skipped = String.valueOf(skippedCount);

        JSONObject quizData = new JSONObject();
        try {
            quizData.put("testgenid", Integer.parseInt(id));
            quizData.put("quizId", Integer.parseInt(id));
            quizData.put("timeTaken", Integer.parseInt(tTaken));
            quizData.put("noOfQuestions", Integer.parseInt(qCount));
            quizData.put("correctAnswers", Integer.parseInt(cAnswers));
            quizData.put("wrongAnswers", Integer.parseInt(wAnswers));
            quizData.put("score", score);
            quizData.put("skipped", Integer.parseInt(skipped));
            quizData.put("takenAt", QuizJsInterface.quizDateTime);
            // queData must be JSON array text. Invalid text raises JSONException, which is logged,
            // and the row is still written with whatever quizResultJson already held, or the text
            // null if nothing has been built yet.
            JSONArray jsonArray = new JSONArray(queData);
            quizData.put("queData", jsonArray);
            // serialized without backslashes
            quizResultJson = String.valueOf(quizData).replaceAll("\\\\", "");
        } catch (JSONException e) {
            Log.e("JSInterface", "JSONException", e);
        }
        DatabaseHelper dbHelper = new DatabaseHelper(FacebookSdk.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("quizId", tId);
        contentValues.put("quizData", String.valueOf(quizResultJson));
        // insert returns the new row id, or -1 when the insert fails; the id is only logged.
        long rowId = db.insert("UpdateWithQuizAnswers", null, contentValues);
        Log.d("JSInterface", "added to db: " + rowId);
        db.close();
        syncPendingRequests(tId);
    }
    /**
     * Variant of insertQuizIntoDb used by submitQuizIfEnabled. quizId is added only for a
     * non-null, non-empty id and no testgenid is added, so an attempt without an id still yields
     * JSON.
     */
    private void saveQuizDataIfEnabled(String id, int timeTaken, int noOfQuestions, int correctAnswers, int wrongAnswers, int skippedCount) {

        String tId = id;
        String tTaken = String.valueOf(timeTaken);
        String qCount = String.valueOf(noOfQuestions);
        String cAnswers = String.valueOf(correctAnswers);
        String wAnswers = String.valueOf(wrongAnswers);
        String skipped = String.valueOf(skippedCount);

        JSONObject quizData = new JSONObject();
        try {
            if(id!=null&&!id.equalsIgnoreCase(""))
            quizData.put("quizId", Integer.parseInt(id));
            quizData.put("timeTaken", Integer.parseInt(tTaken));
            quizData.put("noOfQuestions", Integer.parseInt(qCount));
            quizData.put("correctAnswers", Integer.parseInt(cAnswers));
            quizData.put("wrongAnswers", Integer.parseInt(wAnswers));
            quizData.put("skipped", Integer.parseInt(skipped));
            quizData.put("takenAt", QuizJsInterface.quizDateTime);
            quizData.put("score", score);
            JSONArray jsonArray = new JSONArray(queData);
            quizData.put("queData", jsonArray);
            // The regex matches one literal backslash, so every backslash is removed. For example,
            // org.json writes a slash inside a string as \/, so a value serialized as a\/b is
            // stored as a/b.
            quizResultJson = String.valueOf(quizData).replaceAll("\\\\", "");
        } catch (JSONException e) {
            Log.e("JSInterface", "addDataToDB :", e);
        }
        if(!skipDbSave){
        DatabaseHelper dbHelper = new DatabaseHelper(FacebookSdk.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("quizId", tId);
        contentValues.put("quizData", String.valueOf(quizResultJson));
        long rowId = db.insert("UpdateWithQuizAnswers", null, contentValues);
        Log.d("JSInterface", "added to db: " + rowId);
        db.close();
        syncPendingRequests(tId);
        }
    }

    /**
     * Builds the revision result with resId and quizType but no score, and sends the JSONObject
     * itself rather than quizResultJson through ChapterFetcher.submitRevisionQuiz. id must be a
     * decimal integer, as in insertQuizIntoDb.
     */
    private void postRevisionQuiz(String id, String resId, String quizType, int timeTaken, int noOfQuestions, int correctAnswers, int wrongAnswers, int skippedCount) {

        String tId = id;
        String tTaken = String.valueOf(timeTaken);
        String qCount = String.valueOf(noOfQuestions);
        String cAnswers = String.valueOf(correctAnswers);
        String wAnswers = String.valueOf(wrongAnswers);
        String skipped = String.valueOf(skippedCount);

        JSONObject quizData = new JSONObject();
        try {
            quizData.put("quizId", Integer.parseInt(id));
            quizData.put("timeTaken", Integer.parseInt(tTaken));
            quizData.put("noOfQuestions", Integer.parseInt(qCount));
            quizData.put("correctAnswers", Integer.parseInt(cAnswers));
            quizData.put("wrongAnswers", Integer.parseInt(wAnswers));
            quizData.put("skipped", Integer.parseInt(skipped));
            quizData.put("takenAt", QuizJsInterface.quizDateTime);
            JSONArray jsonArray = new JSONArray(queData);
            quizData.put("queData", jsonArray);
            quizData.put("resId", resId);
            quizData.put("quizType", quizType);
            quizResultJson = String.valueOf(quizData).replaceAll("\\\\", "");
        } catch (JSONException e) {
            Log.e("JSInterface", "JSONException", e);
        }
        ChapterFetcher chapterFetcher = new ChapterFetcher();
        chapterFetcher.submitRevisionQuiz(quizData, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                revisionSuccessListener.onRevisionSuccess();
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                // The toast text is chosen from the response code; revisionSuccessListener is not
                // called on failure.
                Utils.showErrorToast(FacebookSdk.getApplicationContext(), responseCode);

            }
        });
    }

    /**
     * Starts SendPostRequest only when the network is connected; when offline, nothing is sent
     * from here and the written row stays in the table. Returns tId unchanged.
     */
    private String syncPendingRequests(String tId) {
        InternetConnectionChecker internetChecker = new InternetConnectionChecker();
        if (internetChecker.isNetworkConnected(FacebookSdk.getApplicationContext())) {
            new SendPostRequest(FacebookSdk.getApplicationContext()).execute();
        }
        return tId;
    }

    /**
     * This three-argument overload passes its values straight to ChapterFetcher.sendQuizResult
     * without touching the stored attempt.
     */
    @JavascriptInterface
    public void sendToServer(String resId, String quizType, String quizDateTime) {
        ChapterFetcher chapterFetcher = new ChapterFetcher();
        chapterFetcher.sendQuizResult(resId, quizType, quizDateTime);
    }

}
