/*
 * Shows one quiz in a WebView by filling a local HTML template with quiz JSON and settings through
 * string replacements. The quiz can be a practice set, a learn-mode answer review, a test series,
 * a test generator set, a revision MCQ, an assignment or a QA page. onCreate reads intent extras
 * into fields, several of them static, and sets the mode, title and practiceType; init then finds
 * the views, builds the JavaScript bridge and picks a data source. The source is test generator
 * data, a revision string, quiz JSON kept by BookContentActivity, JSON in the prefs, or a network
 * fetch in getQuiz. Each builder ends in processQuizWeb, which configures and loads the WebView.
 * After submission callJSInterface retitles the toolbar to "Result", and the menu, up and back
 * handlers branch on that title; onDestroy resets the static fields.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.AssignmentService;
import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderQuiz;
import com.android.wslibrary.parsing.QuizTemplateRepository;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.razorpay.R;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.wonderpublish.Utils.DeepLinkLoader;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.QuizListAdapter;
import com.mellevo.wonderpublish.Views.ServerResponseProcessingEngine;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.callbacks.QuizJsInterface;

import java.io.File;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements BottomNavigationInterface, so taps on the bottom tabs reach callExitPopup, which asks
 * before leaving an unfinished test.
 */
public class PracticeActivity extends BaseActivity implements BottomNavigation.BottomNavigationInterface {

    private static final String TAG = "PracticeActivity";

    /**
     * Created lazily by startStopDeepLinkLoader, so either branch there can run first.
     */
    private DeepLinkLoader deepLinkLoader;
    /**
     * Boxed flag that onCreate sets first from the "isFromDeepLink" extra, defaulting to false. It
     * is unboxed later in the page-load callback, getQuiz and the back handlers.
     */
    private Boolean isFromDeepLink;

    @Override
    protected int getLayoutResource() {
        return com.mellevo.winners.R.layout.activity_practice;
    }

    private BottomNavigation bottomNavigation;
    private Context mContext;
    /**
     * Static, so it is shared across instances; onDestroy clears it only while it still points at
     * this activity's own view, so a newer instance's reference survives.
     */
    static Toolbar mPracticeToolbar;
    /**
     * Public and static like the toolbar. It is shown while content loads or answers are
     * submitted, hidden when the page reaches full progress, and cleared in onDestroy only if it
     * is this activity's view.
     */
    public static AVLoadingIndicatorView practiceLoader;
    /**
     * Holds the first quiz JSON given to setupJsonData, or the one parsed in init. The builders
     * read passage, examMst, examDtl, testSeries and testEndDate from it, and the page-load
     * callback reads language2.
     */
    JSONObject jsonData;
    private JSONObject respDataObject;
    /**
     * Static; the value "QA" makes setupJsonData render the QA template instead of a quiz.
     */
    private static String quizType = "";
    private String[] userSelections;
    /**
     * Static; the default branch of onCreate stores the four-letter text "null", which processQuiz
     * treats as no book and answers with an error snackbar.
     */
    private static String bookId = "";
    /**
     * Used as a list index into the book's chapters in processQuiz, not as a database id; the
     * extra defaults to 0.
     */
    private int chapterid;
    String testResultDate;
    /**
     * Test generator inputs, filled in onCreate from the local database or from intent extras;
     * testGenPassage is set only when testGenIsPassage is "true".
     */
    private String testGenContext, testGenDataArray, testGenChaptersData, testGenUserName, testGenIsPassage, testGenPassage;
    private static String quizId = "";
    private String activityType;
    private String activityTypeText;
    private String practiceType;
    private long quizStartTime;
    private long quizEndTime;
    /**
     * resId and resType are sent with a revision submission; getQuiz also overwrites resId from
     * the extras before fetching.
     */
    private static String resId = "";
    private static String resType = "";
    /**
     * Submission timestamp in day/month/year time form, written by callJSInterface and passed to
     * every submit call on the bridge.
     */
    private static String quizDateTime = "";
    private String revisionMCQString;
    private static String pageContext;
    /**
     * mIsPassage stays null until a builder or processQuiz decides, so every check is "not null
     * and true". practiceSubmitStatus turns true only once the page finishes loading and gates the
     * submit menu item.
     */
    private Boolean mIsPassage, practiceSubmitStatus = false;
    private static String mPassageText;
    private QuizJsInterface jsInterface;
    private InternetConnectionChecker internetConnectionChecker;
    private FirebaseAnalytics mFirebaseAnalytics;
    private QuizTemplateRepository dataRepo;
    private QuizListAdapter quizListAdapter;
    private WonderPublishApplication application;
    boolean testSeriesPractice;
    /**
     * Static; picks the secondary model slot over the primary one when the quiz was opened from
     * the shop view.
     */
    private static boolean shopView;
    /**
     * Once true, back finishes without the exit dialog, and in result mode the activity returns
     * RESULT_OK.
     */
    private boolean isTestSubmitted;
    private WebView qaWebview;

    /**
     * Switches the screen into result mode. Title priority is activityTypeText, then the test
     * generator, then plain "Result"; for example activityTypeText "Chapter 3" gives "Result -
     * Chapter 3". The word "Result" in the title is what onCreateOptionsMenu, onSupportNavigateUp
     * and onBackPressed test later, so the title text must keep it.
     */
    private void callJSInterface() {
        String toolbar;
        if (activityTypeText != null) {
            toolbar = "Result - " + activityTypeText;
        } else if (testGenContext != null && testGenContext.equalsIgnoreCase("testGen")) {
            toolbar = "Result - " + "Test Generator";
        } else {
            toolbar = "Result";
        }
        // Builds the current time as text: Instant.toString yields an ISO UTC string with
        // milliseconds and a trailing Z, which the UTC parser reads back into a UTC DateTime. The
        // second pattern reprints it as dd/MM/yyyy HH:mm:ss in that same UTC zone.
        Instant instant = Instant.now();
        String str = instant.toString();
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();
        DateTime dateTime = format.parseDateTime(str);
        format = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
        quizDateTime = format.print(dateTime);
        // With no WebView yet, init runs first to find the views and load content before
        // retitling; otherwise only the action bar changes. Test generator results keep the clear
        // icon and the rest use the back arrow.
        if (qaWebview == null) {
            init();
            if (testGenContext != null && testGenContext.equalsIgnoreCase("testGen")) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(toolbar);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
                    // Rebuilds the options menu so that onCreateOptionsMenu sees the new "Result"
                    // title and hides the submit item.
                    invalidateOptionsMenu();
                }
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
                    (this).invalidateOptionsMenu();
                }
            }
        } else {
            if (testGenContext != null && testGenContext.equalsIgnoreCase("testGen")) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
                    invalidateOptionsMenu();
                }
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(toolbar);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
                    invalidateOptionsMenu();
                }
            }
        }
        // Marked submitted so a later back press finishes directly instead of asking for
        // confirmation.
        isTestSubmitted = true;
        practiceLoader.smoothToHide();
        try {
            // Clears the callback field inside BottomNavigation so it no longer refers back to
            // this activity; any exception is only printed.
            if (bottomNavigation != null)
                bottomNavigation.bottomNavigationInterface = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds views and creates helpers, then chooses exactly one content source in a fixed order:
     * test generator data, then a revision string, then BookContentActivity.quizJsonData, then
     * JSON from the prefs when the "jsonData" extra is true, and otherwise a network fetch.
     */
    private void init() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        dataRepo = new QuizTemplateRepository();
        application = WonderPublishApplication.getInstance();

        mPracticeToolbar = findViewById(com.mellevo.winners.R.id.practicetoolbar);
        qaWebview = findViewById(com.mellevo.winners.R.id.qawebview);
        practiceLoader = findViewById(com.mellevo.winners.R.id.qaloader);
        internetConnectionChecker = new InternetConnectionChecker();

        // The bridge must exist before any builder runs, because configureWebView registers it on
        // the WebView under the name the template scripts use.
        jsInterface = new QuizJsInterface(qaWebview, this);

        // The "isReAttempt" extra, default false, is passed to the bridge as its
        // skip-database-save setting.
        jsInterface.setSkipDbSave(getIntent().getBooleanExtra("isReAttempt", false));

        // The toolbar is installed only when no action bar exists yet. Learn mode gets a back
        // arrow and other modes a clear icon; if the action bar is still null after installing,
        // init returns early and loads no content.
        if (pageContext != null && pageContext.equalsIgnoreCase("learn")) {
            if (getSupportActionBar() == null) {
                setSupportActionBar(mPracticeToolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(activityType);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
                } else
                    return;
            }
        } else {
            if (getSupportActionBar() == null) {
                setSupportActionBar(mPracticeToolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(activityType);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_clear_material);
                } else
                    return;
            }
        }
        // Practice, MCQ and assignment modes hide the toolbar; in practice only Learn mode keeps
        // it visible. practiceType must be non-null here.
        if (practiceType.contains("Practice") || practiceType.contains("MCQ") || practiceType.contains("assignments")) {
            mPracticeToolbar.setVisibility(View.GONE);
        }

        // A test generator payload arrives as JSON text and is parsed into an array before
        // building; a parse failure is only logged and leaves the WebView empty.
        if (testGenContext != null && testGenContext.equalsIgnoreCase("testGen")) {
            try {
                JSONArray dataArray = new JSONArray(testGenDataArray);
                processTestSeriesWeb(dataArray, testGenChaptersData, testGenUserName);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        } else if (pageContext != null && pageContext.equalsIgnoreCase("revision")) {
            // A null or empty revision string loads nothing, and the loader is left as it was.
            if (revisionMCQString != null && !revisionMCQString.isEmpty()) {
                processRevisionWeb(revisionMCQString, WonderPublishApplication.getInstance().getPreferences().getUserName());
            }
        } else if (BookContentActivity.quizJsonData != null) {
            try {
                // Assigning jsonData before setupJsonData means setupJsonData's only-when-null
                // assignment keeps this same object.
                jsonData = new JSONObject(BookContentActivity.quizJsonData);
                setupJsonData(jsonData);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        } else if (getIntent().getBooleanExtra("jsonData", false)) {
            // a deep-linked quiz comes with its JSON kept in the prefs
            setupJsonData(PublishSharedPrefs.getInstance(this).getQuizInstructionJson());
        } else {
            getQuiz();
        }
    }

    /**
     * Stores the passage state for an assignment. optString yields the text "null" for a JSON null
     * value, and that case is turned into an empty passage.
     */
    private void processAssignmentQuiz(boolean isPassage, String passage) {
        mIsPassage = isPassage;
        mPassageText = passage;
        if(mPassageText.equalsIgnoreCase("null"))
            mPassageText = "";
    }

    /**
     * Builds the assignment page from the practice template. The result array is written in as a
     * JavaScript array literal, the user name is escaped inside single quotes, and activityType is
     * set to 'assignments'. The passage fields are stored but not written into this page.
     */
    private void processAssignmentWeb(JSONArray jsonQuiz, String userName, JSONObject jsonResponse) {
        processAssignmentQuiz(jsonResponse.optBoolean("isPassage"), jsonResponse.optString("passage") == null ? "" : jsonResponse.optString("passage"));
        String assignmentTemplate = dataRepo.getPracticeTemplate();
        String webData = assignmentTemplate.replace("var jsonstring='';", "var jsonstring="+jsonQuiz.toString()+";")
                .replace("var cList='';", "var cList='';")
                .replace("var name='';", "var name='"+escapeJsString(userName)+"';")
                .replace("\\/", "/")
                .replaceAll("/funlearn/downloadEpubImage", EndpointRegistry.hostUrlB+"funlearn/downloadEpubImage")
                .replace("var activityType=''", "var activityType='assignments'");

        // Injects a style before every closing head tag, so wide tables become block elements that
        // scroll sideways instead of stretching the narrow view.
        webData = webData.replaceAll("</head>", "<style>table {\n" +
                "      display: block !important;\n" +
                "      width: 100% !important;\n" +
                "      max-width: 100% !important;\n" +
                "      overflow-x: auto !important;\n" +
                "      height: auto !important;\n" +
                "      padding-bottom: 20px !important;\n" +
                "    }  </style></head>");

        processQuizWeb(webData);
    }

    private void processQAWeb(JSONArray jsonQuiz, String chaptersList, String name) {
        // This condition never holds, so the test series path below is always taken
        if (pageContext == null && pageContext != null) {
            if(jsonQuiz != null)
                processQuiz();
            String quizTemplate = dataRepo.getPracticeTemplate();
            //For populating chapter list in practice set quiz url appended chaptersList data
            String webData;
            if (chaptersList!= null && !chaptersList.equalsIgnoreCase("")) {
                //Insert chaptersList in practice set quiz web templates
                webData = quizTemplate.replace("var jsonstring='';", "var jsonstring="+jsonQuiz.toString()+";")
                        .replace("var cList='';", "var cList="+chaptersList+";")
                        .replace("var name='';", "var name='"+escapeJsString(name)+"';")
                ;
            } else {
                webData = quizTemplate.replace("var jsonstring='';", "var jsonstring="+jsonQuiz.toString()+";")
                        .replace("var cList='';", "var cList='';")
                        .replace("var name='';", "var name='"+escapeJsString(name)+"';")
                ;
            }
            webData = webData.replace("\\/", "/")
                    .replaceAll("/funlearn/downloadEpubImage", EndpointRegistry.hostUrlB+"funlearn/downloadEpubImage");

            if (mIsPassage != null && mIsPassage) {
                mPassageText = mPassageText.replaceAll("\\n", "<br>");
                mPassageText = mPassageText.replaceAll("\\r", "<br>");
                webData = webData.replace("var isPassage=false;", "var isPassage=true;")
                        .replace("var passage='';", "var passage='"+escapeJsString(mPassageText)+"';");
            }
            if (pageContext != null && pageContext.equalsIgnoreCase("learn")) {
                webData = webData.replace("createMCQ(jsonstring, isPassage, passage, cList, name,tempExamMst,tempExamDtl,tempTestSeries,useDiffLanguage,'app', activityType)","scoreAndShowAnswersMCQ(true,jsonstring,isPassage,passage,'app')");
            }
            webData = webData.replace("var activityType=''", "var activityType='Practice'");
            webData = webData.replaceAll("</head>", "<style>table {\n" +
                    "      display: block !important;\n" +
                    "      width: 100% !important;\n" +
                    "      max-width: 100% !important;\n" +
                    "      overflow-x: auto !important;\n" +
                    "      height: auto !important;\n" +
                    "      padding-bottom: 20px !important;\n" +
                    "    }  </style></head>");
            processQuizWeb(webData);
            return;
        }
        // jsonQuiz, chaptersList and name are passed through unchanged.
        processTestSeriesWeb(jsonQuiz, chaptersList, name);
    }

    /**
     * Looks up the quiz in the cached book model to learn whether it has a passage; shop view
     * reads the secondary slot. chapterid is a list index into the chapters. If the quiz is not
     * found, mIsPassage and mPassageText keep their earlier values.
     */
    private void processQuiz() {
        BookListResult model = null;
        if (shopView) {
            model = application.getModelForSlot(WonderPublishApplication.secondarySlot);
        } else {
            model = application.getModelForSlot(WonderPublishApplication.primarySlot);
        }
        // Both a null id and the text "null" count as missing. The snackbar waits for the user's
        // OK and the method returns before touching the model.
        if(bookId == null || bookId.equalsIgnoreCase("null")){
            customSnackBar.showWithAction("There was error while getting activities from server",
                    "OK", -2, () -> {
                        customSnackBar.dismiss();
                    });
            return;
        }
        WonderBookChapter chapter = model.getBookById(bookId).getChapters().get(chapterid);
        WonderQuiz quiz = chapter.getQuiz(quizId);
        if(quiz != null){
            // A passage counts only when getPassageValid is non-null and above zero; for example 1
            // loads the passage text, while 0 or null clears it.
            if (quiz.getPassageValid() != null && quiz.getPassageValid() > 0) {
                mIsPassage = true;
                mPassageText = quiz.getPassageText();
            } else {
                mIsPassage = false;
                mPassageText = "";
            }
        }
    }

    /**
     * Every load reconfigures the WebView before handing over the HTML. The base URL is the text
     * "null" and the history URL is about:blank.
     */
    private void processQuizWeb(String html) {
        configureWebView(qaWebview);
        qaWebview.loadDataWithBaseURL("null", html, "text/html", "UTF-8", "about:blank");
    }

    /**
     * Escapes text for use inside a single-quoted JavaScript string in the template. For example
     * O'Neil becomes O\'Neil, a newline becomes backslash-n, and "</" becomes "<\/" so embedded
     * text cannot close the script block. Double quotes stay as they are because every value goes
     * between single quotes. A null value returns the four letters null, which the caller places
     * inside quotes.
     */
    private static String escapeJsString(String value) {
        if (value == null)
            return "null";
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // U+2028 and U+2029 end a JavaScript string literal in older engines, so they are
                // written as escapes.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                // A slash is escaped only right after '<'; for example "a/b" stays unchanged while
                // "</b>" becomes "<\/b>".
                case '/': sb.append(i > 0 && value.charAt(i - 1) == '<' ? "\\/" : "/"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes a quiz string as code only when its first value parses as a JSON array or object,
     * re-serialising that value. For example "[1,2]" gives [1,2], a bare word or number gives '',
     * and malformed text is logged and gives ''. In each '' case the template keeps its empty
     * default.
     */
    private static String jsonLiteral(String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONArray || value instanceof JSONObject)
                return value.toString();
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return "''";
    }

    /**
     * Builds the revision MCQ page. Unlike the other builders, the quiz text goes through
     * jsonLiteral instead of being inserted raw, and activityType is set to 'MCQ'.
     */
    private void processRevisionWeb(String jsonQuiz, String userName) {
        String quizTemplate = dataRepo.getPracticeTemplate();
        String webData = quizTemplate.replace("var jsonstring='';", "var jsonstring="+jsonLiteral(jsonQuiz)+";")
                .replace("var cList='';", "var cList='';")
                .replace("var name='';", "var name='"+escapeJsString(userName)+"';")
                .replace("\\/", "/")
                .replaceAll("/funlearn/downloadEpubImage", EndpointRegistry.hostUrlB+"funlearn/downloadEpubImage");
        // Passage newlines become HTML breaks before escaping; for example a newline between two
        // lines of text gives "first<br>second". Carriage returns are treated the same way.
        if (mIsPassage != null && mIsPassage) {
            mPassageText = mPassageText.replaceAll("\\n", "<br>");
            mPassageText = mPassageText.replaceAll("\\r", "<br>");
            webData = webData.replace("var isPassage=false;", "var isPassage=true;")
                    .replace("var passage='';", "var passage='"+escapeJsString(mPassageText)+"';");
        }

        webData = webData.replace("var activityType=''", "var activityType='MCQ'");
        webData = webData.replaceAll("</head>", "<style>table {\n" +
                "      display: block !important;\n" +
                "      width: 100% !important;\n" +
                "      max-width: 100% !important;\n" +
                "      overflow-x: auto !important;\n" +
                "      height: auto !important;\n" +
                "      padding-bottom: 20px !important;\n" +
                "    }  </style></head>");
        processQuizWeb(webData);
    }

    /**
     * Builds a test generator page from raw strings. jsonQuiz and chaptersList are inserted as
     * code unchanged, so each must already be valid JavaScript literal text.
     */
    private void processTestGenWeb(String jsonQuiz, String chaptersList, String userName) {
        String quizTemplate = dataRepo.getPracticeTemplate();

        String webData = quizTemplate.replace("var jsonstring='';", "var jsonstring= " + jsonQuiz + ";")
                .replace("var cList='';", "var cList= " + chaptersList + ";")
                .replace("var name='';", "var name='" + escapeJsString(userName) + "';")
                .replace("\\/", "/")
                .replaceAll("/funlearn/downloadEpubImage", EndpointRegistry.hostUrlB + "funlearn/downloadEpubImage");
        // The passage is used only when the flag text equals "true", ignoring case, and its line
        // breaks become HTML breaks.
        if (testGenIsPassage != null && testGenIsPassage.equalsIgnoreCase("true")) {
            testGenPassage = testGenPassage.replaceAll("\\n", "<br>");
            testGenPassage = testGenPassage.replaceAll("\\r", "<br>");
            webData = webData.replace("var isPassage=false;", "var isPassage=true;")
                    .replace("var passage='';", "var passage='" + escapeJsString(testGenPassage) + "';");
        }

        webData = webData.replace("var activityType=''", "var activityType='Practice'");
        webData = webData.replaceAll("</head>", "<style>table {\n" +
                "      display: block !important;\n" +
                "      width: 100% !important;\n" +
                "      max-width: 100% !important;\n" +
                "      overflow-x: auto !important;\n" +
                "      height: auto !important;\n" +
                "      padding-bottom: 20px !important;\n" +
                "    }  </style></head>");
        processQuizWeb(webData);
    }

    /**
     * Main quiz builder. It first settles the passage state, then fills the quiz array, chapter
     * list, user name, language flag, exam data, test series value, image host, passage, activity
     * type and dates into the template. Learn mode swaps the start call for an answer review.
     */
    private void processTestSeriesWeb(JSONArray jsonQuiz, String chaptersList, String name) {
        // A test series practice run, or any test generator or testSeries context, reads the
        // passage from jsonData's "isPassage" text. Other contexts with a quiz array look the
        // passage up in the book model through processQuiz. When jsonData has no "isPassage" key
        // the earlier passage state stays.
        if (testSeriesPractice) {
            if (jsonData != null && jsonData.has("isPassage")) {
                if (jsonData.optString("isPassage") != null && !jsonData.optString("isPassage").isEmpty() && jsonData.optString("isPassage").equalsIgnoreCase("true")) {
                    mIsPassage = true;
                    mPassageText = jsonData.optString("passage");
                } else {
                    mIsPassage = false;
                    mPassageText = "";
                }
            }
        } else {
            if ((testGenContext == null || !testGenContext.equalsIgnoreCase("testGen")) && jsonQuiz != null && pageContext != null && !pageContext.equalsIgnoreCase("testSeries")) {
                processQuiz();
            } else {
                if (jsonData != null && jsonData.has("isPassage")) {
                    if (jsonData.optString("isPassage") != null && !jsonData.optString("isPassage").isEmpty() && jsonData.optString("isPassage").equalsIgnoreCase("true")) {
                        mIsPassage = true;
                        mPassageText = jsonData.optString("passage");
                    } else {
                        mIsPassage = false;
                        mPassageText = "";
                    }
                }
            }
        }

        String quizTemplate = dataRepo.getPracticeTemplate();

        // A non-empty chapter list is written in raw as a JavaScript value, so it must be JSON
        // array text; an empty one keeps ''. jsonQuiz must be non-null because its toString is
        // called here.
        String webData;
        //For populating chapter list in practice set quiz url appended chaptersList data
        if (chaptersList != null && !chaptersList.equalsIgnoreCase("")) {
            //Insert chaptersList in practice set quiz web templates
            webData = quizTemplate.replace("var jsonstring='';", "var jsonstring=" + jsonQuiz.toString() + ";")
                    .replace("var cList='';", "var cList=" + chaptersList + ";")
                    .replace("var name='';", "var name='" + escapeJsString(name) + "';");
        } else {
            webData = quizTemplate.replace("var jsonstring='';", "var jsonstring=" + jsonQuiz.toString() + ";")
                    .replace("var cList='';", "var cList='';")
                    .replace("var name='';", "var name='" + escapeJsString(name) + "';");
        }

        // The "language" extra switches the page to its second-language mode; the slash unescaping
        // runs either way.
        if (getIntent().getBooleanExtra("language", false))
            webData = webData.replace("\\/", "/").replace("var useDiffLanguage=false", "var useDiffLanguage=true");
        else
            webData = webData.replace("\\/", "/");


        if (jsonData != null) {
            String result;
            // examMst is used only when present and not the text "null". It is written in as an
            // object literal, so the template receives the object itself rather than a string.
            if(jsonData.has("examMst") && jsonData.optString("examMst") != null && !jsonData.optString("examMst").isEmpty() && !jsonData.optString("examMst").equalsIgnoreCase("null")) {
                result = jsonData.optJSONObject("examMst").toString();
                if (result != null && !result.equalsIgnoreCase("")) {
                    webData = webData.replace("var tempExamMst='';", "var tempExamMst=" + result + ";");
                }
            }

            // examDtl is written in only as a non-empty array; an empty array keeps the template's
            // '' default.
            if (jsonData.optJSONArray("examDtl") != null && !jsonData.optString("examDtl").equalsIgnoreCase("null") && jsonData.optJSONArray("examDtl").length() > 0){
                result = jsonData.optJSONArray("examDtl").toString();
                if (result != null && !result.equalsIgnoreCase("")) {
                    webData = webData.replace("var tempExamDtl='';", "var tempExamDtl=" + result + ";");
                }
            }

            // A practice run over a test series tells the bridge the test is not attempted and
            // writes 'false'. Otherwise the bridge is told it is attempted and the raw testSeries
            // text is escaped into quotes.
            if(jsonData.optString("testSeries") != null && !jsonData.optString("testSeries").isEmpty() && !jsonData.optString("testSeries").equalsIgnoreCase("null")) {
                result = jsonData.optString("testSeries");
                if (result != null && !result.equalsIgnoreCase("")) {
                    if(testSeriesPractice){
                        jsInterface.setAttempted(false);
                    } else {
                        jsInterface.setAttempted(true);
                    }
                    if(testSeriesPractice){
                        webData = webData.replace("var tempTestSeries='';", "var tempTestSeries='false';");
                    }else{
                        webData = webData.replace("var tempTestSeries='';", "var tempTestSeries='" + escapeJsString(result) + "';");
                    }
                }
            }
        }

        webData = webData.replaceAll("/funlearn/downloadEpubImage", EndpointRegistry.hostUrlB + "funlearn/downloadEpubImage");

        // Unlike the other builders, passage line breaks here are removed rather than turned into
        // breaks; for example "a" newline "b" becomes "ab".
        if (mIsPassage != null && mIsPassage) {
            mPassageText = mPassageText.replaceAll("\\n", "");
            mPassageText = mPassageText.replaceAll("\\r", "");
            webData = webData.replace("var isPassage=false;", "var isPassage=true;")
                    .replace("var passage='';", "var passage='" + escapeJsString(mPassageText) + "';");
        }
        webData = webData.replace("var activityType=''", "var activityType='Practice'");
        if (pageContext != null && pageContext.equalsIgnoreCase("learn")) {
            // Learn mode replaces the template's createMCQ start call with scoreAndShowAnswersMCQ,
            // so the page opens as a scored answer review instead of a fresh attempt. The search
            // text must match the template exactly or nothing is replaced.
            webData = webData.replace("createMCQ(jsonstring, isPassage, passage, cList, name,tempExamMst,tempExamDtl,tempTestSeries,useDiffLanguage,'app', activityType)", "scoreAndShowAnswersMCQ(true,jsonstring,isPassage,passage,'app')");
        } else if (pageContext != null && pageContext.equalsIgnoreCase("testSeries")) {

            // In a test series the result date wins over the end date. An ISO value such as
            // yyyy-MM-ddTHH:mm:ssZ is shown as "yyyy-MM-dd HH:mm:ss", while a value without Z is
            // passed through escaped.
            if(testResultDate != null && !testResultDate.isEmpty() && !testResultDate.equalsIgnoreCase("null")){
                if(testResultDate.contains("Z")){
                    webData = webData.replace("var testResultDate=''", "var testResultDate='" + escapeJsString(testResultDate.replace("T", " ").replace("Z", "")) + "'");
                }else{
                    webData = webData.replace("var testResultDate=''", "var testResultDate='" + escapeJsString(testResultDate) + "'");
                }
            } else if (pageContext != null && pageContext.equalsIgnoreCase("testSeries") && jsonData.optString("testEndDate") != null && !jsonData.optString("testEndDate").isEmpty() && !jsonData.optString("testEndDate").equalsIgnoreCase("null")) {
                webData = webData.replace("var testEndDate=''", "var testEndDate='" + escapeJsString(jsonData.optString("testEndDate").replace("T", " ").replace("Z", "")) + "'");
            }
        }
        // The inner opening tag of a nested math span is dropped, written with plain quotes (the
        // passage text) or with the escaped quotes of the quiz JSON.
        webData = webData.replaceAll("<span class=\\\"math-tex\\\"><span class=\\\"math/tex\\\">","<span class=\\\"math-tex\\\">");
        webData = webData.replace("<span class=\\\"math-tex\\\"><span class=\\\"math/tex\\\">","<span class=\\\"math-tex\\\">");
        processQuizWeb(webData);
    }

    /**
     * Renders a QA page from its own template. The JSON object's string form becomes the argument
     * of displayQA, after which the slash unescaping, image host and table style steps match the
     * quiz builders.
     */
    public void processqaWeb(JSONObject jsonQA) {
        String qaTemplate = dataRepo.getQaTemplate();
        String webData = qaTemplate.replace("displayQA(data1);", "displayQA("+jsonQA+");")
                .replace("\\/", "/")
                .replaceAll("/funlearn/downloadEpubImage", EndpointRegistry.hostUrlB+"funlearn/downloadEpubImage");
        webData = webData.replaceAll("</head>", "<style>table {\n" +
                "      display: block !important;\n" +
                "      width: 100% !important;\n" +
                "      max-width: 100% !important;\n" +
                "      overflow-x: auto !important;\n" +
                "      height: auto !important;\n" +
                "      padding-bottom: 20px !important;\n" +
                "    }  </style></head>");
        processQuizWeb(webData);
    }

    /**
     * Prepares the WebView before each load: JavaScript on, zoom off, the bridge registered,
     * storage and cache set, and a chrome client that logs console output and completes the page
     * setup once loading is done.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(final WebView webView) {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Consuming every long press stops the WebView from starting text selection or its context
        // menu.
        webView.setOnLongClickListener(v -> true);

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Remote inspection of page content is turned on only for debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The template scripts reach the bridge through the global name "JSInterface", so this
        // name must match them.
        webView.addJavascriptInterface(jsInterface, "JSInterface");

        webView.getSettings().setDomStorageEnabled(true); // Some methods of Web Storage(such as localStorage) won't work if this value is false
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // The cache folder is created if absent and used as the app cache path.
        final File cacheDir = this.getCacheDir();
        if (!cacheDir.exists()) cacheDir.mkdir();

        webView.getSettings().setAppCachePath(cacheDir.getPath());

        InternetConnectionChecker internetConnectionChecker = new InternetConnectionChecker();
        // Network state is checked once, at configure time. Online uses normal caching, while
        // offline prefers cached copies and goes to the network only on a miss.
        if (internetConnectionChecker.isNetworkConnected(getBaseContext())) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Console messages are logged at error level. For a non-empty source id only the
                // part after its first ten characters is shown, and returning true marks each
                // message as handled.
                if( cm != null && cm.sourceId().length() > 0)
                    Log.e(TAG, (cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId().substring(Math.min(10, cm.sourceId().length()))));
                else if (cm != null)
                    Log.e(TAG, cm.message() + " -- From line " + cm.lineNumber());
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Full progress ends loading: both loaders are hidden, the submit action is
                // unlocked through practiceSubmitStatus, and the page's second-language display
                // runs when jsonData has a non-empty language2 other than "null".
                if (progress == 100) {
                    runOnUiThread(() -> {
                        practiceLoader.smoothToHide();

                    });
                    if (isFromDeepLink) {
                        startStopDeepLinkLoader(false);
                    }
                    practiceSubmitStatus = true;
                    try {
                        if(jsonData != null && jsonData.has("language2") && jsonData.getString("language2") != null && !jsonData.getString("language2").equalsIgnoreCase("null") && !jsonData.getString("language2").equalsIgnoreCase("")) {
                            // evaluateJavascript is used where the platform has it, and otherwise
                            // a javascript: URL runs the same call.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                qaWebview.evaluateJavascript("showSecondLanguage();", null);
                            } else {
                                qaWebview.loadUrl("javascript:showSecondLanguage();");
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException", e);
                    }
                }
            }
        });
    }

    /**
     * Shows the deep link loader when selector is true and hides it otherwise, creating it on
     * first use in either branch.
     */
    private void startStopDeepLinkLoader(boolean selector) {
        if (selector) {
            if (deepLinkLoader == null) {
                deepLinkLoader = new DeepLinkLoader(this);
            }
            deepLinkLoader.showLoader("deepLink");
        } else {
            if (deepLinkLoader == null) {
                deepLinkLoader = new DeepLinkLoader(this);
            }
            deepLinkLoader.hideLoader();
        }
    }

    /**
     * Reads the launching intent and picks a mode by which extra is present, in the order
     * activityType, testGen, revision, assignmentType, then a plain default. It then builds the
     * content through init and the bottom navigation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;


        isFromDeepLink = getIntent().getBooleanExtra("isFromDeepLink", false);

        // onCreate first shows the deep link loader through startStopDeepLinkLoader and then shows
        // it again with "Processing..." as its text.
        if (isFromDeepLink) {
            startStopDeepLinkLoader(true);
            deepLinkLoader.showLoader("Processing...");
        }


        if (getIntent().getStringExtra("activityType") != null) {
            activityTypeText = getIntent().getStringExtra("activityType");
            bookId = getIntent().getStringExtra("bookId");
            chapterid = getIntent().getIntExtra("chapterid", 0);
            quizId = getIntent().getStringExtra("quizId");
            pageContext = getIntent().getStringExtra("pageContext");
            testSeriesPractice = getIntent().getBooleanExtra("testSeriesPractice", false);
            shopView = getIntent().getBooleanExtra("shopview", false);
            // For example activityTypeText "Unit 2" with pageContext "learn" gives the title
            // "Learn - Unit 2" and practiceType "Learn"; any other context gives "Practice - Unit
            // 2". A quizType extra forces the "Learn - " title but leaves practiceType as it was.
            if (pageContext != null && pageContext.equalsIgnoreCase("learn")) {
                activityType = "Learn - " + activityTypeText;
                practiceType = "Learn";
            } else {
                activityType = "Practice - " + activityTypeText;
                practiceType = "Practice";
            }
            if (getIntent().getStringExtra("quizType") != null) {
                quizType = getIntent().getStringExtra("quizType");
                activityType = "Learn - " + activityTypeText;
            }
        } else if (getIntent().getStringExtra("testGen") != null) {
            // Test generator data is read from the local database list by fixed positions: 0
            // passage, 1 passage flag, 2 context, 3 question data, 4 chapters, 5 user name. Any
            // exception, such as a shorter list, falls back to the same values from intent extras.
            WonderDataSource wonderDataSource = new WonderDataSource(this, "WonderLibraryUserDB");
            ArrayList<String> testData = wonderDataSource.takePracticeQuestionData();
            try {
                testGenContext = testData.get(2);
                testGenDataArray = testData.get(3);
                testGenChaptersData = testData.get(4);
                testGenUserName = testData.get(5);
                testGenIsPassage =  testData.get(1);
                if (testGenIsPassage.equalsIgnoreCase("true"))
                    testGenPassage = testData.get(0);
            } catch (Exception e) {
                testGenContext = getIntent().getStringExtra("testGen");
                testGenDataArray = getIntent().getStringExtra("testGenData");
                testGenChaptersData = getIntent().getStringExtra("testGenChaptersData");
                testGenUserName = getIntent().getStringExtra("userName");
                testGenIsPassage =  getIntent().getStringExtra("testGenIsPassage");
                if (testGenIsPassage.equalsIgnoreCase("true"))
                    testGenPassage = getIntent().getStringExtra("testGenPassage");
            }

            activityType = "Practice - " + "Test Generator";
            practiceType = "Practice";
        } else if (getIntent().getStringExtra("revision") != null) {
            // Revision mode sets pageContext itself, so init takes the revision branch.
            activityType = "MCQ";
            practiceType = "MCQ";
            pageContext = "revision";
            revisionMCQString = getIntent().getStringExtra("revision");
            quizId = getIntent().getStringExtra("quizId");
            resId = getIntent().getStringExtra("resId");
            resType = getIntent().getStringExtra("resType");
        } else if (getIntent().getStringExtra("assignmentType") != null) {
            activityTypeText = getIntent().getStringExtra("assignmentType");
            quizId = getIntent().getStringExtra("quizId");
            pageContext = getIntent().getStringExtra("pageContext");
            // For assignments practiceType comes from the "assignments" extra, not from a literal.
            practiceType = getIntent().getStringExtra("assignments");
            shopView = getIntent().getBooleanExtra("shopview", false);

            activityType = "Practice - " + activityTypeText;
        } else {
            activityType = "Practice";
            practiceType = "Practice";
            // The text "null" is stored rather than a null reference, so processQuiz reports the
            // missing book instead of failing on the lookup.
            bookId = "null";
        }

        // The date is normalised only after init returns, so content built synchronously inside
        // init sees the raw extra.
        testResultDate = getIntent().getStringExtra("testResultDate");
        // Sets the application-wide static analyticsEnabled flag to true.
        WonderPublishApplication.analyticsEnabled = true;
        init();
        try {
            // The bottom navigation is attached after the content; a failure only prints its stack
            // trace and leaves the screen without tab handling.
            bottomNavigation = new BottomNavigation(mContext, this, (TabLayout) findViewById(com.mellevo.winners.R.id.bottom_navigation_tabLayout),this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Result dates arrive with '#' in place of ':' and may carry "UTC"; for example "10#30#00
        // UTC" becomes "10:30:00 " with a trailing space.
        if (testResultDate != null && !testResultDate.isEmpty()) {
            testResultDate = testResultDate.replace("#", ":").replace("UTC", "");
            if (testResultDate.contains("Z")) {
                testResultDate.replace("#", ":").replace("T", " ").replace("Z", "");
            }
        }
    }


    /**
     * Inflates the practice menu in every mode, but hides the submit item when the title contains
     * "Result" or "Learn", so only an attempt in progress can be submitted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getSupportActionBar() != null && getSupportActionBar().getTitle().toString().contains("Result")) {
            getMenuInflater().inflate(com.mellevo.winners.R.menu.practice_menu, menu);
            MenuItem item = menu.findItem(com.mellevo.winners.R.id.action_submit);
            item.setVisible(false);
            return super.onCreateOptionsMenu(menu);
        } else if (getSupportActionBar() != null && getSupportActionBar().getTitle().toString().contains("Learn")) {
            getMenuInflater().inflate(com.mellevo.winners.R.menu.practice_menu, menu);
            MenuItem item = menu.findItem(com.mellevo.winners.R.id.action_submit);
            item.setVisible(false);

            return super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(com.mellevo.winners.R.menu.practice_menu, menu);
            return super.onCreateOptionsMenu(menu);
        }
    }


    /**
     * Only "Result" and "Learn" titles go back from here; with an action bar present the method
     * always returns false, and without one it returns true.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (getSupportActionBar() != null) {
            if (getSupportActionBar().getTitle().toString().contains("Result")) {
                onBackPressed();
            } else if (getSupportActionBar().getTitle().toString().contains("Learn")) {
                onBackPressed();
            }
            return false;
        }

        return true;
    }

    /**
     * Resets the static quiz state so a later instance does not inherit this quiz's ids, context
     * or passage. The shared toolbar and loader are cleared only if they are this activity's own
     * views.
     */
    @Override
    protected void onDestroy() {
        pageContext = null;
        mPassageText = null;
        bookId = "";
        quizId = "";
        resId = "";
        resType = "";
        quizType = "";
        quizDateTime = "";
        if (mPracticeToolbar != null && mPracticeToolbar == findViewById(com.mellevo.winners.R.id.practicetoolbar))
            mPracticeToolbar = null;
        if (practiceLoader != null && practiceLoader == findViewById(com.mellevo.winners.R.id.qaloader))
            practiceLoader = null;
        super.onDestroy();
    }

    /**
     * Back depends on the title. A "Result" screen finishes, returning RESULT_OK after a
     * submission and reopening the book details page for deep links; "Learn" uses default back.
     * Any other title asks before leaving an unsubmitted attempt and otherwise finishes. Without
     * an action bar back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (getSupportActionBar() != null) {
            if (getSupportActionBar().getTitle().toString().contains("Result")) {
                if (isTestSubmitted){
                    setResult(RESULT_OK);
                }
                if (isFromDeepLink) {
                    Intent shopBookDetails = new Intent(this, ShopBookDetailsActivity.class);
                    shopBookDetails.putExtra("bookId", bookId);
                    shopBookDetails.putExtra("deepLinked", true);
                    startActivity(shopBookDetails);

                }
                finish();
            } else if (getSupportActionBar().getTitle().toString().contains("Learn")) {
                super.onBackPressed();
            } else {
                if (!isTestSubmitted){
                    showCloseDialog();
                }else {
                    finish();
                }
            }
        }
    }

    /**
     * Confirms leaving an attempt in progress; EXIT finishes, first opening the book details page
     * when the quiz came from a deep link, and NO only closes the dialog.
     */
    private void showCloseDialog() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    if (isFromDeepLink) {

                        Intent shopBookDetails = new Intent(PracticeActivity.this, ShopBookDetailsActivity.class);
                        shopBookDetails.putExtra("bookId", bookId);
                        shopBookDetails.putExtra("deepLinked", true);
                        startActivity(shopBookDetails);

                    }
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    dialog.dismiss();
                    break;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(PracticeActivity.this);
        builder.setTitle("Exit Test?");
        builder.setMessage("You will loose all your progress in current session if you exit.").setPositiveButton("EXIT", dialogClickListener)
                .setNegativeButton("NO", dialogClickListener).show();
    }

    /**
     * Confirms submission. SUBMIT shows the loader, logs a Book_Practice_Submit analytics event
     * with the book, chapter and quiz ids and the shop flag, then switches to result mode through
     * callJSInterface.
     */
    private void showSubmitDialog() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    practiceLoader.smoothToShow();

                    final Bundle params = new Bundle();
                    params.putString("book_id", "BookId: " + bookId);
                    params.putString("chapter_id", "ChapterId: " + chapterid);
                    params.putString("quiz_id", "QuizId: " + quizId);
                    if(shopView)
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "From_Shop: " + "true");
                    else
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "From_Shop: " + "false");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_practice_submit");
                    mFirebaseAnalytics.logEvent("Book_Practice_Submit", params);


                    callJSInterface();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    dialog.dismiss();
                    break;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(PracticeActivity.this);
        builder.setTitle("Submit Practice?");
        builder.setMessage("All your unattempted questions will be marked skipped.")
                .setPositiveButton("SUBMIT", dialogClickListener)
                .setNegativeButton("NO", dialogClickListener).show();
    }

    /**
     * The home button is routed to onBackPressed. A submit tap is consumed even before the page
     * has loaded, but the dialog appears only once practiceSubmitStatus is true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == com.mellevo.winners.R.id.action_submit) {
            if (practiceSubmitStatus) {
                showSubmitDialog();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Bottom tab exit after confirmation. Position 0 opens the home screen, 1 opens it with
     * "navigate_to_my_courses", 2 opens live videos and 3 downloaded videos; any other position
     * only finishes. The activity finishes after any choice.
     */
    @Override
    public void callExitPopup(int position) {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    if(position == 0) {
                        Intent intent = new Intent(mContext, WAHomeScreenActivity.class);
                        startActivity(intent);
                    } else if(position ==  1){
                        Intent i=new Intent(mContext, WAHomeScreenActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("context", "navigate_to_my_courses");
                        startActivity(i);
                    } else if(position ==  2){
                        Intent i=new Intent(mContext, LiveVideosActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }else if(position ==  3){
                        Intent i=new Intent(mContext, DownloadVideoActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    finish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    dialog.dismiss();
                    break;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit Test?");
        builder.setMessage("You will loose all your progress in current session if you exit.").setPositiveButton("EXIT", dialogClickListener)
                .setNegativeButton("NO", dialogClickListener).show();
    }



    /**
     * Routes fetched quiz JSON to a builder. The first object is kept in jsonData, and a copy made
     * by re-parsing its text is checked for chaptersList. Without chapters, quizType "QA" renders
     * the QA page and anything else the quiz page with an empty chapter list; the user name falls
     * back to "user".
     */
    private void setupJsonData(final JSONObject jsonObject) {
        try {
            if (this.jsonData == null)
                this.jsonData = jsonObject;
            JSONObject json = new JSONObject(jsonObject.toString());
            JSONArray chapters = ServerResponseProcessingEngine.getJsonArray(json, "chaptersList");
            if (chapters == null) {
                if(!quizType.isEmpty() && quizType.equalsIgnoreCase("QA")) {
                    processqaWeb(jsonObject);
                }else {
                    if (application.getPreferences().getUserName() != null) {
                        processQAWeb(ServerResponseProcessingEngine.getJsonArray(jsonObject, "results"), "", application.getPreferences().getUserName());
                    } else {
                        processQAWeb(ServerResponseProcessingEngine.getJsonArray(jsonObject, "results"), "", "user");
                    }
                }
            } else {
                if (application.getPreferences().getUserName() != null) {
                    processQAWeb(ServerResponseProcessingEngine.getJsonArray(jsonObject, "results"),
                            ServerResponseProcessingEngine.getJsonArray(new JSONObject(jsonObject.toString()), "chaptersList").toString(),
                            application.getPreferences().getUserName());
                } else {
                    processQAWeb(ServerResponseProcessingEngine.getJsonArray(jsonObject, "results"),
                            ServerResponseProcessingEngine.getJsonArray(new JSONObject(jsonObject.toString()), "chaptersList").toString(),
                            "user");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (NullPointerException e1) {
            customSnackBar.showWithAction("There was problem while getting data.\nPlease try again",
                    "OK", -2, () -> {
                        customSnackBar.dismiss();
                    });
        }
    }

    /**
     * Fetches quiz content over the network and feeds it to a builder. A deep-linked launch keeps
     * its own loader instead of showing practiceLoader. Assignments use AssignmentService; every
     * other context uses ChapterFetcher with the cached book model.
     */
    public void getQuiz() {
        if(!isFromDeepLink){
            practiceLoader.show();
        }

        if (pageContext != null && pageContext.equalsIgnoreCase("assignments")) {
            AssignmentService assignmentService = new AssignmentService();
            assignmentService.fetchTestAssignments(quizId, getIntent().getStringExtra("resId"), new ResultListener() {
                @Override
                public void onWSResultFailed(String result, int code) {
                    // A failed assignment fetch shows an error toast for the code and closes the
                    // screen.
                    Utils.showErrorToast(PracticeActivity.this, code);
                    finish();
                }

                @Override
                public void onWSResultSuccess(JSONObject result, int cacheState) {
                    if (application.getPreferences().getUserName() != null) {
                        processAssignmentWeb(ServerResponseProcessingEngine.getJsonArray(result, "results"), application.getPreferences().getUserName(), result);
                    } else {
                        processAssignmentWeb(ServerResponseProcessingEngine.getJsonArray(result, "results"), "user", result);
                    }
                }
            });
        } else {
            ChapterFetcher fetcher = new ChapterFetcher();
            BookListResult model = null;
            if (shopView) {
                model = application.getModelForSlot(WonderPublishApplication.secondarySlot);
            } else {
                model = application.getModelForSlot(WonderPublishApplication.primarySlot);
            }
            // The quiz is fetched by the "resId" extra when present, else by "quizId", and the
            // value is also stored in the static resId.
            if (getIntent().getStringExtra("resId") != null)
                resId = getIntent().getStringExtra("resId");
            else
                resId = getIntent().getStringExtra("quizId");
            fetcher.fetchQuiz(model, resId, Boolean.TRUE, shopView, new ResultListener() {
                @Override
                public void onWSResultFailed(String result, int code) {
                    // After a failed quiz fetch the error toast is shown and back handling runs
                    // only while the activity is still alive.
                    Utils.showErrorToast(PracticeActivity.this, code);
                    if (!isDestroyed())
                        onBackPressed();
                }

                @Override
                public void onWSResultSuccess(JSONObject result, int cacheState) {
                    setupJsonData(result);
                }
            });
        }
    }

    /**
     * Callback passed with a revision submission; its one method takes no arguments.
     */
    public interface OnRevisionSuccess{
        public void onRevisionSuccess();
    }

    /**
     * Public and posted to the UI thread, so callers on other threads can show the loader and the
     * "Submitting your answers" snackbar.
     */
    public void showLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                practiceLoader.smoothToShow();
                customSnackBar.show("Submitting your answers. Please wait.", -1);
            }
        });


    }

    /**
     * Marks the test submitted at once, then on the UI thread enters result mode before asking the
     * bridge to submit. The order matters because callJSInterface writes the quizDateTime sent
     * with the submission; any exception hides the loader and is logged.
     */
    public void requestQuizParams() {
        isTestSubmitted = true;
        runOnUiThread(() -> {
            try {
                practiceLoader.smoothToShow();
                callJSInterface();
                jsInterface.submitQuizIfEnabled(quizId, quizDateTime);
            } catch (Exception e) {
                practiceLoader.smoothToHide();
                Log.e(TAG, "callJsInterface", e);
            }
        });
    }

    /**
     * Submits an assignment on the UI thread with the current quizId and whatever quizDateTime was
     * last written, which starts as an empty string.
     */
    public void requestAssignmentParams() {
        runOnUiThread(() -> {

            practiceLoader.smoothToHide();

            jsInterface.submitQuiz(quizId, quizDateTime);
        });
    }

    /**
     * Finishes a revision attempt on the UI thread: it marks the test submitted, detaches the
     * bottom navigation callback, hides the loader and submits with the quiz, resource id,
     * resource type and timestamp. The success callback does nothing.
     */
    public void requestRevisionQuizParams() {
        runOnUiThread(() -> {
            isTestSubmitted = true;
            try {
                if (bottomNavigation != null)
                    bottomNavigation.bottomNavigationInterface = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            practiceLoader.smoothToHide();
            jsInterface.submitRevisionQuiz(quizId, resId, resType, quizDateTime, new OnRevisionSuccess() {
                @Override
                public void onRevisionSuccess() {
                }
            });
        });
    }

    /**
     * Records the current quizId as a seen resource in the library database.
     */
    public void quizSubmitted(boolean value) {
        Mellevo mellevo = Mellevo.getInstance();
        mellevo.getLibraryDb().addSeenResource(quizId);
    }
}
