/*
 * Shows the learn list of challenges for one quiz in one chapter of a book held in the
 * application's in-memory library. onCreate reads the book, chapter and quiz ids from the intent,
 * and init sets up the views and calls processQuiz. If the quiz already has challenges they are
 * shown at once. Otherwise getQuiz starts the content pull service, and processQuiz runs again
 * when a successful "getQuiz" local broadcast arrives. The receiver is registered only between
 * onResume and onPause, so results arriving while the screen is paused are not handled here.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderQuiz;
import com.android.wslibrary.models.Challenge;
import com.android.wslibrary.models.BookListResult;
import com.google.android.material.snackbar.Snackbar;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;
import com.mellevo.wonderpublish.Views.Adapters.ChapterLearnAdapter;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.Views.WonderPublishBroadcastReceiver;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.mellevo.wonderpublish.services.WonderContentPullService;

import java.util.List;

public class LearnActivity extends AppCompatActivity implements WonderPublishBroadcastReceiver.updateActivityMethods {
    private final static String TAG = "LearnActivity";
    private RecyclerView mLearnListRecyclerView;

    /**
     * Held per instance, like bookId, quizId, shopView and mLayoutManager, and set by this
     * instance's onCreate and init.
     */
    private AVLoadingIndicatorView learnLoader;

    private WonderPublishBroadcastReceiver mReceiver;
    private String activityType;
    /**
     * The literal string "null" marks a missing book; processQuiz checks for it as well as for a
     * real null.
     */
    private String bookId = "";
    private int chapterid;
    private String quizId = "";
    private TextView passageText;
    private TextView directionText;
    private Boolean shopView;
    private RecyclerView.LayoutManager mLayoutManager;
    private WonderPublishApplication application;
    private CustomSnackBar customSnackBar;
    private boolean quizFetched = false;

    private void init(){
        // Built with this activity so its callbacks reach handleStatus and handleStatusIntent;
        // registration happens in onResume.
        mReceiver = new WonderPublishBroadcastReceiver(this);
        application = WonderPublishApplication.getInstance();
        Toolbar toolbar = findViewById(R.id.learntoolbar);
        mLearnListRecyclerView = findViewById(R.id.learnlist);
        learnLoader = findViewById(R.id.learnloader);
        passageText = findViewById(R.id.passagetext);
        directionText = findViewById(R.id.directiontext);
        mLayoutManager = new LinearLayoutManager(this);
        mLearnListRecyclerView.setHasFixedSize(true);
        mLearnListRecyclerView.setFocusable(false);
        // If installing the toolbar still leaves no action bar, init returns before processQuiz
        // and nothing is loaded.
        if(getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            if(getSupportActionBar() == null){
                return;
            }
            getSupportActionBar().setTitle(activityType);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
        }
        processQuiz();
    }

    private void processQuiz(){
        BookListResult library;
        // shopView selects the secondary library slot, otherwise the primary one; the book is then
        // looked up in that slot's model.
        if (shopView) {
            library = application.getModelForSlot(WonderPublishApplication.secondarySlot);
        } else {
            library = application.getModelForSlot(WonderPublishApplication.primarySlot);
        }
        // Both a real null and the literal "null" set by onCreate when no activityType was given
        // lead to the error message.
        if(bookId!=null&&!bookId.equalsIgnoreCase("null")) {
            final WonderBook book = library.getBookById(bookId);
            Log.d(TAG, "book id: " + bookId);
            Log.d(TAG, "book: " + book);
            Log.d(TAG, "library: " + library);
            // chapterid is used as a position in the book's chapter list and defaults to 0 when
            // the intent has no chapterId.
            final WonderQuiz quiz = book.getChapters().get(chapterid).getQuiz(quizId);
            if (quiz.getChallenges().size()>0) {
                List<Challenge> thisChallengeList;
                // The passage is shown only when passageValid is positive and the text is
                // non-empty; its HTML is reduced to plain text, using the flagged fromHtml on API
                // 24 and later.
                if(quiz.getPassageValid()>0 && !quiz.getPassageText().equalsIgnoreCase("")){
                    passageText.setVisibility(View.VISIBLE);
                    directionText.setVisibility(View.VISIBLE);
                    String ptext;
                    if (Build.VERSION.SDK_INT >= 24) {
                        ptext = Html.fromHtml(quiz.getPassageText(), Html.FROM_HTML_MODE_LEGACY).toString();
                    } else {
                        ptext = Html.fromHtml(quiz.getPassageText()).toString();
                    }
                    passageText.setText(ptext);
                }else{
                    passageText.setVisibility(View.GONE);
                    directionText.setVisibility(View.GONE);
                }
                thisChallengeList = quiz.getChallenges();
                mLearnListRecyclerView.setLayoutManager(mLayoutManager);
                ChapterLearnAdapter adapter = new ChapterLearnAdapter(this, thisChallengeList);
                mLearnListRecyclerView.setAdapter(adapter);
                learnLoader.hide();
                customSnackBar.showWithAction("Loading questions & answers might take some time...", "OK",
                        Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());

            } else {
                // No challenges yet, so they are fetched from the server; a successful "getQuiz"
                // broadcast then calls processQuiz again.
                if (quizFetched) {
                    learnLoader.hide();
                } else {
                    getQuiz();
                }
            }
        }else{
            customSnackBar.showWithAction("There was error while getting activities from server", "OK",
                    Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
        }
    }

    private void registerBCastReceiver() {
        // Only broadcasts with the action "getQuiz" and the default category reach the receiver.
        IntentFilter filter = new IntentFilter("getQuiz");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                filter);
    }

    private void unregisterBCastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    public void getQuiz() {
        learnLoader.show();
        // Started from the application context with the "quiz" opcode, the current quizId and
        // updateDatabase set.
        Intent intent = new Intent(getApplicationContext(), WonderContentPullService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("opcode", "quiz");
        intent.putExtra("quizId", quizId);
        intent.putExtra("updateDatabase", true);
        getApplicationContext().startService(intent);
    }

    @Override
    public void handleStatus(String broadcastName, Integer statusCode) {
        // "getQuiz" contains no regex metacharacters, so matches works as an exact comparison
        // here.
        if(broadcastName.matches("getQuiz")){
            // On failure the loader is hidden and an error toast is shown; on success the quiz is
            // read again from the library.
            if(!Utils.checkResultSuccess(statusCode)){
                Utils.showErrorToast(this, statusCode);
                learnLoader.hide();
            } else{
                quizFetched = true;
                processQuiz();
            }
        } else {
            customSnackBar.showWithAction("Something went wrong, unable to read the data from server!", "OK",
                    Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
        }
    }

    @Override
    public void handleStatusIntent(Intent intent) {
        // Only intents whose action is not "getQuiz" produce the toast.
        if (!intent.getAction().equals("getQuiz")) {
            Toast toast = Toast.makeText(this, "Something went wrong.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn);
        customSnackBar = new CustomSnackBar(this, findViewById( android.R.id.content ));

        // The presence of activityType decides whether the ids are read at all; without it the
        // title is just "Learn" and bookId becomes "null".
        if(getIntent().getStringExtra("activityType") != null){
            activityType = getIntent().getStringExtra("activityType") + " - Learn";
            bookId = getIntent().getStringExtra("bookId");
            chapterid = getIntent().getIntExtra("chapterId", 0);
            quizId = getIntent().getStringExtra("quizId");
        } else {
            activityType = "Learn";
            bookId="null";
        }

        // Read outside the branch so it applies in both cases; processQuiz uses it to pick the
        // library slot.
        shopView = getIntent().getBooleanExtra("shopview", false);
        WonderPublishApplication.analyticsEnabled = true;
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so broadcasts are handled only while the
        // activity is resumed.
        unregisterBCastReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerBCastReceiver();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning false means this callback performs no navigation; the home button is handled
        // in onOptionsItemSelected.
        return false;
    }
}
