/*
 * Shows a test's leaderboard and, for a signed-in user, their own rank, score and an answer review
 * rendered in a WebView. On create, init wires the views and picks a path from the stored access
 * token: signed-out users get the public rank list through getTestRank, and signed-in users get
 * their personal data through getUserTestRank. Both paths feed setupUI. For a signed-in user,
 * setupUI then prefetches the answer review through getUserResult, getResult and
 * prepareResultData. prepareResultData fills in the shared HTML template held in scoreHtmlStr and
 * loads it into the hidden WebView. The analysis button and the back handling then toggle that
 * WebView's visibility.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.parsing.QuizTemplateRepository;
import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.assignments.TestRankFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.ItemDividerDecoration;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.RankAdapter;
import com.mellevo.wonderpublish.callbacks.QuizJsInterface;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankActivity extends BaseActivity {
    Toolbar toolbar;
    /**
     * Holds the answer-review page; it stays hidden until the user asks for the analysis, and back
     * presses close it before leaving the activity.
     */
    private WebView scoreWebView;
    /**
     * HTML template built once in init and then rewritten in prepareResultData with this test's
     * answers; the WebView loads the rewritten text.
     */
    private String scoreHtmlStr;
    private final String TAG = getClass().getSimpleName();
    private QuizJsInterface jsInterface;
    private ResultInterface resultInterface;
    private CircleImageView userImageView;
    private TextView scoreTxt, attemptedTxt, rankTxt, rankLabel, noRankAvailableTxt;
    private RecyclerView rankRecyclerView;
    private AVLoadingIndicatorView rankLoader;
    /**
     * resId is filled from the rank response in setupUI and later sent to getResult; an empty
     * userId means no signed-in user, and several branches test for that.
     */
    private String resId, userId = "";
    private RankAdapter adapter;
    private RelativeLayout labelTxtLayout, userRankLayout;
    /**
     * Id of the user's recorded attempt, copied from the rank response and passed with resId when
     * fetching the detailed result.
     */
    private String quizRecorderId;
    /**
     * isResultPrepared becomes true once the review page has been loaded, so the analysis button
     * just reveals the WebView instead of fetching again.
     */
    private boolean isResultPrepared, istestSeriesBook;
    private FrameLayout showAnalysisFrameBtn;
    private Context mContext;
    private ImageView medalImg;
    private boolean isResultAvailable;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_rank;
    }

    @Override
    public void onBackPressed() {
        // While the review WebView is showing, back only hides it and the activity stays open; a
        // second press then leaves as usual.
        if (scoreWebView.getVisibility() == View.VISIBLE) {
            scoreWebView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        new BottomNavigation(mContext, this, (TabLayout) findViewById(R.id.bottom_navigation_tabLayout));
    }


    /**
     * Binds every view, configures the WebView and its two script bridges, prepares the HTML
     * template and finally starts one of the two rank requests; the views are bound only when an
     * action bar exists after the toolbar setup.
     */
    private void init() {
        mContext=RankActivity.this;
        if (getSupportActionBar() == null) {
            toolbar = findViewById(R.id.rankToolbar);
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Rank");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);

            ImageView cancelBtn = findViewById(R.id.cancelBtnImg);
            userRankLayout = findViewById(R.id.userRankLayout);
            labelTxtLayout = findViewById(R.id.labelTxtLayout);
            rankLoader = findViewById(R.id.rankLoader);
            userImageView = findViewById(R.id.userImageView);
            scoreTxt = findViewById(R.id.scoreTxt);
            attemptedTxt = findViewById(R.id.attemptedTxt);
            rankTxt = findViewById(R.id.rankTxt);
            noRankAvailableTxt = findViewById(R.id.noRankAvailableTxt);
            rankRecyclerView = findViewById(R.id.rankRecyclerView);
            rankRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            cancelBtn.setOnClickListener(v -> onBackPressed());

            ImageView shareBtn = findViewById(R.id.shareBtnImg);
            shareBtn.setVisibility(View.GONE);
            showAnalysisFrameBtn = findViewById(R.id.showAnalysisFrameBtn);
            rankLabel = findViewById(R.id.rankLabel);
            medalImg = findViewById(R.id.medalImg);
            scoreWebView = findViewById(R.id.scoreWebView);
            // Exposed to page scripts under the name "JSInterface"; ResultInterface below is
            // exposed separately as "ResultInterface".
            jsInterface = new QuizJsInterface(scoreWebView, this, "RankActivity");
            resultInterface = new ResultInterface() {
                @JavascriptInterface
                @Override
                public void backPressed() {

                    // Bridge methods are called by the WebView on a background thread, so the
                    // visibility change is posted to the UI thread.
                    RankActivity.this.runOnUiThread(() -> {
                        Log.d(TAG, "back pressed");

                        scoreWebView.setVisibility(View.GONE);
                    });

                }
            };
            WonderDataSource wonderDataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
            wonderDataSource.openDatabase();
            wonderDataSource.closeDatabase();
            scoreWebView.getSettings().setDomStorageEnabled(true);
            scoreWebView.getSettings().setAppCacheEnabled(true);
            scoreWebView.getSettings().setAllowFileAccess(true);
            scoreWebView.addJavascriptInterface(jsInterface, "JSInterface");
            File cacheDirectory = getCacheDir();
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdir();
            }
            scoreWebView.getSettings().setAppCachePath(cacheDirectory.getPath());
            // When online, normal caching rules apply; when offline, cached resources are used
            // even if stale, falling back to the network only when nothing is cached.
            if (new InternetConnectionChecker().isNetworkConnected(getBaseContext())) {
                scoreWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                scoreWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            }
            scoreWebView.getSettings().setJavaScriptEnabled(true);
            scoreWebView.addJavascriptInterface(resultInterface, "ResultInterface");
            // Returning true consumes the long press, so the WebView shows no selection or context
            // menu.
            scoreWebView.setOnLongClickListener(v -> true);
            String html = new QuizTemplateRepository().getPracticeTemplate();
            // Injects a style block just before the closing head tag, so wide tables become
            // horizontally scrollable blocks instead of overflowing the screen width.
            scoreHtmlStr = html.replaceAll("</head>", "<style>table {\n" +
                    "      display: block !important;\n" +
                    "      width: 100% !important;\n" +
                    "      max-width: 100% !important;\n" +
                    "      overflow-x: auto !important;\n" +
                    "      height: auto !important;\n" +
                    "      padding-bottom: 20px !important;\n" +
                    "    }  </style></head>");
            // In regex form the escaped quotes match plain quotes, so an opening math-tex span
            // wrapping a math/tex span is collapsed into a single math-tex opening tag.
            scoreHtmlStr = scoreHtmlStr.replaceAll("<span class=\\\"math-tex\\\"><span class=\\\"math/tex\\\">",
                    "<span class=\\\"math-tex\\\">");
            // The first tap fetches and shows the result when no prefetch has finished yet; later
            // taps only reveal the page already loaded.
            showAnalysisFrameBtn.setOnClickListener(v -> {
                if (!isResultPrepared) {
                    getUserResult(true);
                } else {
                    scoreWebView.setVisibility(View.VISIBLE);
                }
            });
            istestSeriesBook = getIntent().getBooleanExtra("testSeriesBook", false);
            shareBtn.setOnClickListener(v -> {
            });
            // The literal token "nil" marks a signed-out user; any other token counts as signed in
            // and selects the personal rank request.
            if (!PublishSharedPrefs.getInstance(this).getAccessToken().equalsIgnoreCase("nil")) {
                userId = PublishSharedPrefs.getInstance(this).getUserId();
                getUserTestRank();
            } else {
                userRankLayout.setVisibility(View.GONE);
                showAnalysisFrameBtn.setVisibility(View.GONE);
                shareBtn.setVisibility(View.GONE);
                getTestRank();
            }

        }
    }


    /**
     * Requests the public rank list for the book passed in the intent; test-series books also send
     * the resource id and a testSeriesBook flag.
     */
    private void getTestRank() {
        rankLoader.smoothToShow();
        TestRankFetcher testRankFetcher = new TestRankFetcher();
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", getIntent().getStringExtra("bookId"));
        if (istestSeriesBook) {
            params.put("testSeriesBook", "true");
            params.put("resId", getIntent().getStringExtra("resId"));
        }

        testRankFetcher.fetchTestRank(params, new ResultListener() {
            @Override
            public void onWSResultFailed(String result, int userInteractionCode) {
                customSnackBar.showError(userInteractionCode);
                rankLoader.smoothToHide();
            }

            @Override
            public void onWSResultSuccess(JSONObject jsonObject, int userInteractionCode) {
                // Any status other than "ok" is shown verbatim in the no-rank label instead of
                // building the list.
                if (jsonObject.optString("status").equalsIgnoreCase("ok")) {
                    setupUI(jsonObject);
                } else {
                    noRankAvailableTxt.setVisibility(View.VISIBLE);
                    noRankAvailableTxt.setText(jsonObject.optString("status"));
                    rankLoader.hide();
                }
            }
        });
    }

    /**
     * Same request shape as getTestRank, but through fetchUserTestRank, and its response carries
     * the user's own rank, score and attempt ids; the loader is not started here.
     */
    private void getUserTestRank() {
        TestRankFetcher userTestRankFetcher = new TestRankFetcher();
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", getIntent().getStringExtra("bookId"));
        if (istestSeriesBook) {
            params.put("testSeriesBook", "true");
            params.put("resId", getIntent().getStringExtra("resId"));
        }

        userTestRankFetcher.fetchUserTestRank(params, new ResultListener() {
            @Override
            public void onWSResultFailed(String result, int userInteractionCode) {
                customSnackBar.showError(userInteractionCode);
                rankLoader.smoothToHide();
            }

            @Override
            public void onWSResultSuccess(JSONObject jsonObject, int userInteractionCode) {
                if (jsonObject.optString("status").equalsIgnoreCase("ok")) {
                    setupUI(jsonObject);
                } else {
                    noRankAvailableTxt.setVisibility(View.VISIBLE);
                    noRankAvailableTxt.setText(jsonObject.optString("status"));
                    rankLoader.hide();
                }
            }
        });
    }


    /**
     * Fills the user's section when userId is set, starts the review prefetch with
     * getUserResult(false), then builds the rank list from testRanks and hides the loader.
     */
    private void setupUI(JSONObject jsonObject) {
        if (userId.isEmpty()) {
            userRankLayout.setVisibility(View.GONE);
            showAnalysisFrameBtn.setVisibility(View.GONE);
        } else {
            resId = jsonObject.optString("resId");
            quizRecorderId = jsonObject.optString("quizRecorderId");
            userRankLayout.setVisibility(View.VISIBLE);
            showAnalysisFrameBtn.setVisibility(View.VISIBLE);
            try {
                // userRank is parsed as a JSON array here; a non-empty array keeps the user
                // section visible. A value that is not array text throws JSONException, which is
                // only logged, leaving the section visible as set just above.
                if (jsonObject.has("userRank") && jsonObject.opt("userRank") != null && !jsonObject.optString("userRank").isEmpty() && !jsonObject.optString("userRank").equalsIgnoreCase("null") && new JSONArray(jsonObject.optString("userRank")).length() > 0) {
                    userRankLayout.setVisibility(View.VISIBLE);
                    showAnalysisFrameBtn.setVisibility(View.VISIBLE);
                } else {
                    userRankLayout.setVisibility(View.GONE);
                    showAnalysisFrameBtn.setVisibility(View.GONE);
                    // An empty or missing userRank means the user made no attempt; the indefinite
                    // snackbar's OK action dismisses it and closes the activity.
                    customSnackBar.showWithAction("You did not attempt this test.", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
                        customSnackBar.dismiss();
                        finish();
                    });
                }
            } catch (JSONException ex) {
                Log.e(TAG, "JSONException", ex);
            }

            // The same userRank text is shown as-is; a missing value or the literal "null"
            // displays "--".
            if (!(jsonObject.optString("userRank") == null || jsonObject.optString("userRank").isEmpty() || jsonObject.optString("userRank").equalsIgnoreCase("null"))) {
                rankTxt.setText(jsonObject.optString("userRank"));
            } else {
                rankTxt.setText("--");
            }
            // Show at most three decimal places of the score
            String strBefore, strAfter;
            // Digits are cut, not rounded: "87.45678" splits into "87" and "45678", the fraction
            // becomes ".456", and "87.456" is shown; "90" has no dot and stays "90".
            if (jsonObject.optString("userScore").contains(".")) {
                strBefore = String.format("%s", jsonObject.optString("userScore").split("\\.")[1]);
                strAfter = ".".concat(strBefore.substring(0, Math.min(strBefore.length(), 3)));
                strBefore = String.format("%s", jsonObject.optString("userScore").split("\\.")[0]);
            } else {
                strBefore = String.format("%s", jsonObject.optString("userScore"));
                strAfter = "";
            }
            scoreTxt.setText(String.format("%s%s", strBefore, strAfter));
            PublishSharedPrefs publishSharedPrefs = PublishSharedPrefs.getInstance(this);
            // Without a totalParticipants key, the label is made INVISIBLE, not GONE, so it still
            // holds its space in the layout.
            if (jsonObject.has("totalParticipants")) {
                attemptedTxt.setText("ATTEMPTED BY " + jsonObject.optString("totalParticipants") + " STUDENTS");
                attemptedTxt.setVisibility(View.VISIBLE);
            } else {
                attemptedTxt.setVisibility(View.INVISIBLE);
            }
            Glide.with(getApplicationContext()).load(publishSharedPrefs.getUserImage()).placeholder(R.drawable.book_cover_placeholder).into(userImageView);
            // Prefetches the review without showing it, so a later tap on the analysis button can
            // open it at once.
            getUserResult(false);
        }
        JSONArray rankArray = jsonObject.optJSONArray("testRanks");
        if (rankArray == null) {
            rankArray = new JSONArray();
        }
        // When the list is empty and totalParticipants is missing or the literal "null", an
        // explanatory message replaces the label text; when the list is empty but participants
        // exist, the label is shown with its existing text.
        if (rankArray.length() < 1 && (jsonObject.optString("totalParticipants") == null || jsonObject.optString("totalParticipants").isEmpty() || jsonObject.optString("totalParticipants").equalsIgnoreCase("null"))) {
            noRankAvailableTxt.setText("No participants for this test\nResults won't be declared");
            noRankAvailableTxt.setVisibility(View.VISIBLE);
        } else if (rankArray.length() < 1) {
            noRankAvailableTxt.setVisibility(View.VISIBLE);
        } else {
            // userId is passed to the adapter along with the rank array.
            adapter = new RankAdapter(this, jsonObject.optJSONArray("testRanks"), userId);
            rankRecyclerView.setAdapter(adapter);
            rankRecyclerView.addItemDecoration(new ItemDividerDecoration(this));
        }
        rankLoader.smoothToHide();
    }

    /**
     * Runs only for a signed-in user; the result arrives later through getResult's listener.
     * NullPointerException and SQLiteException raised while starting the request hide the loader.
     */
    private void getUserResult(boolean isViewReady) {
        rankLoader.smoothToShow();
        try {
            if (!userId.isEmpty()) {
                getResult(isViewReady);
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, "NullPointerException", npe);
            rankLoader.smoothToHide();
        } catch (SQLiteException se) {
            Log.e(TAG, "SQLiteException", se);
            rankLoader.smoothToHide();
        }
    }

    /**
     * Fetches the recorded attempt by quizRecorderId and resId and hands the response to
     * prepareResultData. isViewReady carries through to decide whether the page is shown as soon
     * as it loads.
     */
    private void getResult(boolean isViewReady) {
        new ChapterFetcher().fetchResult(quizRecorderId, resId, new ResultListener() {
            @Override
            public void onWSResultFailed(String result, int userInteractionCode) {
                customSnackBar.showError(userInteractionCode);
                rankLoader.smoothToHide();
            }

            @Override
            public void onWSResultSuccess(JSONObject jsonObject, int userInteractionCode) {
                prepareResultData(jsonObject, isViewReady);
            }
        });
    }

    /**
     * Turns the result response into a review page. It parses the stored user answers, swaps the
     * template's quiz start-up call for result-mode script calls filled with this attempt's data,
     * then loads the page. A JSONException leaves isResultPrepared false and hides the
     * loader.
     */
    private void prepareResultData(JSONObject jsonObject, boolean isViewReady) {
        try {
            JSONObject quizRecorder = new JSONObject(jsonObject.optString("quizRecorder"));
            JSONArray userAnswers = new JSONArray(quizRecorder.optString("userAnswers"));
            // The review uses two languages only when both language1 and language2 are present,
            // non-empty and not the literal "null".
            boolean useDiffLanguage = jsonObject.has("language1") && jsonObject.getString("language1") != null && !jsonObject.getString("language1").equalsIgnoreCase("null") && !jsonObject.getString("language1").equalsIgnoreCase("") && jsonObject.has("language2") && jsonObject.getString("language2") != null && !jsonObject.getString("language2").equalsIgnoreCase("null") && !jsonObject.getString("language2").equalsIgnoreCase("");
            // Undoes the JSON-style escaped slashes ("\/" becomes "/") in the template before
            // matching the script text below.
            scoreHtmlStr = scoreHtmlStr.replace("\\/", "/");
            // Replace the quiz start-up call with one that renders the recorded answers and score
            scoreHtmlStr = scoreHtmlStr.replace("createMCQ(jsonstring, isPassage, passage, cList, name,tempExamMst,tempExamDtl,tempTestSeries,"
                            + "useDiffLanguage,'app', activityType)", "setResultsMode(" + toScriptValue(userAnswers) + ",[]," + toScriptValue(jsonObject.optJSONObject("examMst")) + ","
                    + toScriptValue(jsonObject.optJSONArray("examDtl")) + ",true);\nscoreAndShowAnswersMCQ(false," + toScriptValue(jsonObject.optJSONArray("results")) + "," + jsonObject.optBoolean("isPassage") + ","
                    + jsonObject.optBoolean("isPassage") + ",'app'," + useDiffLanguage + ");");
            // The page is loaded from a string, not from the host, so relative image paths are
            // given the host prefix from EndpointRegistry.hostUrlB to become absolute.
            scoreHtmlStr = scoreHtmlStr.replaceAll("/funlearn/downloadEpubImage", EndpointRegistry.hostUrlB + "funlearn/downloadEpubImage");
            if (new InternetConnectionChecker().isNetworkConnected(getBaseContext())) {
                scoreWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                scoreWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            }
            scoreWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // sourceId is cut after its first ten characters when it is non-empty;
                    // returning true marks each console message as handled.
                    if (consoleMessage != null && consoleMessage.sourceId().length() > 0) {
                        Log.e(TAG, consoleMessage.message() + " -- From line " +
                                consoleMessage.lineNumber() + " of " +
                                consoleMessage.sourceId().substring(Math.min(10, consoleMessage.sourceId().length())));
                    } else if (consoleMessage != null) {
                        Log.e(TAG, consoleMessage.message() + " -- From line " + consoleMessage.lineNumber());
                    }
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // At full progress the loader is hidden, and when language2 has a usable value
                    // the page's showSecondLanguage function is called. evaluateJavascript is used
                    // from KitKat on, and a javascript: URL on older releases.
                    if (newProgress == 100) {
                        rankLoader.smoothToHide();
                        try {
                            if (jsonObject != null && jsonObject.has("language2") && jsonObject.getString("language2") != null && !jsonObject.getString("language2").equalsIgnoreCase("null") && !jsonObject.getString("language2").equalsIgnoreCase("")) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    scoreWebView.evaluateJavascript("showSecondLanguage();", null);
                                } else {
                                    scoreWebView.loadUrl("javascript:showSecondLanguage();");
                                }
                            }
                        } catch (JSONException je) {
                            Log.e(TAG, "JSONException" + je);
                        }
                    }
                }
            });
            // The page is loaded from the rewritten template string with UTF-8 text, and no real
            // URL stands behind it.
            scoreWebView.loadDataWithBaseURL("null", scoreHtmlStr, "text/html", "UTF-8", "about:blank");
            // With isViewReady false (the prefetch), the page loads hidden; isResultPrepared is
            // still set so the button later only reveals it.
            if (isViewReady) {
                scoreWebView.setVisibility(View.VISIBLE);
            }
            rankLoader.smoothToHide();
            isResultPrepared = true;
        } catch (NullPointerException npe) {
            Log.e(TAG, "NullPointerException", npe);
            rankLoader.smoothToHide();
        } catch (SQLiteException se) {
            Log.e(TAG, "SQLiteException", se);
            rankLoader.smoothToHide();
        } catch (JSONException je) {
            Log.e(TAG, "JSONException", je);
            rankLoader.smoothToHide();
        }
    }

    /**
     * Turns a JSON value into text for an inline script. It first unescapes "\/" to "/", then
     * rewrites "</" as "<\/" and "<!--" as "<\!--". The HTML parser therefore does not read a
     * closing tag or comment opener inside the data as the end of the script. A null value becomes
     * the text null.
     */
    private static String toScriptValue(Object value) {
        String json = String.valueOf(value).replace("\\/", "/");
        return json.replace("</", "<\\/").replace("<!--", "<\\!--");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow follows the same path as the back key, so an open review page
        // is closed first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Bridge exposed to page scripts as "ResultInterface"; only methods marked with
     * JavascriptInterface can be called from the page.
     */
    interface ResultInterface {
        @JavascriptInterface
        void backPressed();
    }
}
