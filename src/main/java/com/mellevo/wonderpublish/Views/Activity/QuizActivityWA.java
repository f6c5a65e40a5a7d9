/*
 * Shows a paged list of quiz resources and opens a chosen quiz in PracticeActivity. On start, init
 * refreshes cached resources into resourcesList through IndependentResHelper, then getQuizList
 * asks ResourceFetcher for a page of ten items from a start index. PrepareQuizList parses the
 * returned "data" array into IndependentResModel items off the main thread, and its onPostExecute
 * either rebuilds the adapter or appends to the shared resourcesList. Scrolling near the end
 * requests the next page, using the current list size as the start index. Tapping a row fetches
 * the quiz through ChapterFetcher, saves it, and hands its JSON to PracticeActivity.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.assignments.ResourceFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.IndependentResModel;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.IndependentResHelper;
import com.mellevo.wonderpublish.Utils.RecyclerItemClickListener;
import com.mellevo.wonderpublish.Utils.EndlessScrollListener;
import com.mellevo.wonderpublish.Views.Adapters.IndependentResAdapter;
import com.mellevo.wonderpublish.WonderPublishApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizActivityWA extends BaseActivity {

    private String TAG = QuizActivityWA.class.getName();

    /**
     * Sent to PracticeActivity as the "activityType" extra.
     */
    private static final String ACTIVITY_TYPE = "Multiple Choice Questions";
    /**
     * Page type passed to ResourceFetcher on every list request.
     */
    private static final String PAGE_TYPE = "quiz";
    /**
     * Page size for each request. The first request asks for ten items from index 0, and the next
     * scroll load starts at the list size, for example 10.
     */
    private static final int LOAD_RESOURCES_COUNT = 10;
    /**
     * Marks a fresh load: a response for this start index replaces the list instead of appending
     * to it.
     */
    private static final int INITIAL_INDEX = 0;

    private Toolbar mToolbar;

    private RecyclerView recyclerView;
    private TextView comingSoonTxt;
    private AVLoadingIndicatorView resourceLoader;
    private RelativeLayout resourceUpdateView;

    /**
     * Created in initRecycler but attached to the RecyclerView only in displayNotesList, so paging
     * begins only after a first non-empty page has been shown.
     */
    private EndlessScrollListener scrollListener;

    /**
     * Shared by the adapter, the click listener and the scroll listener. Tap positions index
     * straight into it, so it must only change together with adapter notifications.
     */
    private List<IndependentResModel> resourcesList;

    private IndependentResAdapter independentResAdapter;
    private IndependentResHelper indHelper;


    /**
     * Id of the refresh menu item; it is handled in the same switch as android.R.id.home.
     */
    private static final int REFRESH_ITEM_ID = 101;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_quiz_wa;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps exactly one refresh item each time the menu is built.
        menu.clear();
        menu.add(0, REFRESH_ITEM_ID, 0, "").setIcon(R.drawable.ic_web_resource_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case REFRESH_ITEM_ID:
                // Reloads from index 0 after refreshing the cache, so the response replaces the
                // shown list rather than adding to it.
                indHelper.refreshCachedResources(resourcesList);
                if (independentResAdapter != null) {
                    independentResAdapter.notifyDataSetChanged();
                }
                getQuizList();
                customSnackBar.show("Refreshing quizzes...", BaseTransientBottomBar.LENGTH_SHORT);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        recyclerView = findViewById(R.id.quizRecyclerViewWA);
        comingSoonTxt = findViewById(R.id.comingSoonTxt);
        resourceLoader = findViewById(R.id.resourceLoader);
        resourceUpdateView = findViewById(R.id.resourceUpdateView);
        resourcesList = new ArrayList<>();

        indHelper = new IndependentResHelper(this, "dataUpdated_IndependentRes_quiz");

        setUpActionBar();

        // Order matters: cached entries go into resourcesList before the recycler is set up and
        // before the network request starts.
        indHelper.refreshCachedResources(resourcesList);
        initRecycler();
        getQuizList();
    }


    private void setUpActionBar() {
        mToolbar = findViewById(R.id.quizToolbarWA);

        if(getSupportActionBar() == null){
            setSupportActionBar(mToolbar);
            if(getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Quiz of the day");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
            }
        }
    }

    private void initRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The tapped position is used directly as an index into resourcesList, and a tap always
        // starts a first attempt (false).
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
            checkAndStartPractice(resourcesList.get(position), false);
        }));

        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // No paging while the list is empty. Otherwise the start index is the current
                // size, so with 20 items shown the request starts at 20.
                if (!resourcesList.isEmpty()) {
                    getQuizList(resourcesList.size());
                }
            }
        };
    }

    /**
     * isReAttempt picks the model for the secondary slot, otherwise the model for the primary
     * slot. The loader stays visible until either callback hides it.
     */
    private void checkAndStartPractice(IndependentResModel resModel, boolean isReAttempt) {
        resourceLoader.smoothToShow();
        ChapterFetcher chapterFetcher = new ChapterFetcher();
        WonderPublishApplication ap = WonderPublishApplication.getInstance();
        chapterFetcher.fetchQuiz(isReAttempt ?
                        ap.getModelForSlot(WonderPublishApplication.secondarySlot) :
                        ap.getModelForSlot(WonderPublishApplication.primarySlot),
                resModel.getResId(), Boolean.TRUE, isReAttempt, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                // Only a non-zero status stores the downloaded JSON in the model and saves it.
                // With status 0 the response is still passed on to PracticeActivity but is not
                // saved.
                if (statusCode != 0) {
                    resModel.setJsonQuizData(response.toString());
                    indHelper.saveQuiz(resModel, true);
                }
                indHelper.removeResource(resModel);
                startPractice(response.toString(), resModel.getBookId(),
                        Integer.parseInt(resModel.getChapterId()), resModel.getResId(), isReAttempt, false);
                if (independentResAdapter != null) {
                    // Rebuilds row state from the helper's cached JSON so the list reflects the
                    // save and removal above.
                    independentResAdapter.refresh(indHelper.getUserId(),
                            indHelper.getCachedResourcesJson());
                }
                resourceLoader.smoothToHide();
            }

            @Override
            public void onWSResultFailed(String response, int statusCode) {
                resourceLoader.smoothToHide();
                customSnackBar.showError(statusCode);
            }
        });
    }

    private void getQuizList() {
        getQuizList(INITIAL_INDEX);
    }

    /**
     * The update banner is shown at the start of every request. A failure hides it, and so does a
     * success unless its status is 1.
     */
    private void getQuizList(int startIndex) {
        resourceUpdateView.setVisibility(View.VISIBLE);
        ResourceFetcher resourceListFetcher = new ResourceFetcher();
        resourceListFetcher.fetchResources(PAGE_TYPE, startIndex, LOAD_RESOURCES_COUNT, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                // A "data" value that does not parse as a JSON array lands in the catch. If
                // nothing is listed yet, that shows the coming-soon text.
                String dataStateList = response.optString("data");
                try {
                    JSONArray validDataList = new JSONArray(dataStateList);
                    // A page for index 0 is passed on with clearLastList true, so it replaces the
                    // list. Later pages are appended.
                    if (startIndex == INITIAL_INDEX) {
                        prepareQuiz(validDataList, true);
                    } else {
                        prepareQuiz(validDataList);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onWSResultSuccess: ", e);
                    if (resourcesList.isEmpty()) {
                        comingSoonTxt.setVisibility(View.VISIBLE);
                    }
                }
                if (statusCode != 1) {
                    resourceUpdateView.setVisibility(View.GONE);
                    resourceLoader.smoothToHide();
                }
            }

            @Override
            public void onWSResultFailed(String response, int statusCode) {
                customSnackBar.showError(statusCode);
                // Besides the error snackbar, a 401 opens the session-timeout dialog, whose
                // callback shows an indefinite logging-out message.
                if (statusCode == 401) {
                    showSessionTimeOutDialog(() -> {
                        customSnackBar.show("Logging out. Please wait...", BaseTransientBottomBar.LENGTH_INDEFINITE);
                    });
                }
                // The coming-soon text reflects whether anything is already listed, not this
                // failed page.
                if (resourcesList.isEmpty()) {
                    comingSoonTxt.setVisibility(View.VISIBLE);
                } else {
                    comingSoonTxt.setVisibility(View.GONE);
                }
                resourceUpdateView.setVisibility(View.GONE);
                resourceLoader.smoothToHide();
                // The scroll listener is told about the failure only when the network is
                // available.
                if (scrollListener != null && isNetworkAvailable()) {
                    scrollListener.lastRequestFailed();
                }
            }
        });
    }

    private void prepareQuiz(JSONArray dataList, boolean isNewList) {
        new PrepareQuizList(dataList, isNewList).execute();
    }

    private void prepareQuiz(JSONArray dataList) {
        new PrepareQuizList(dataList).execute();
    }

    /**
     * Appends items and notifies the inserted range from the old size. For example, 10 shown plus
     * 10 new notifies positions 10 to 19. Needs an adapter that displayNotesList has already
     * created.
     */
    private void updateList(List<IndependentResModel> notesList) {
        if (notesList == null || notesList.isEmpty()) {
            return;
        }
        int lastItem = resourcesList.size();
        resourcesList.addAll(notesList);
        independentResAdapter.notifyItemRangeInserted(lastItem, notesList.size());
    }

    /**
     * Empty input hides the list and shows the coming-soon text. Otherwise it replaces the
     * contents and builds a new adapter over the same list object. It then re-attaches the scroll
     * listener, which starts paging.
     */
    private void displayNotesList(List<IndependentResModel> notesList) {
        if (notesList == null || notesList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            comingSoonTxt.setVisibility(View.VISIBLE);
            return;
        }
        if (resourcesList == null) {
            resourcesList = new ArrayList<>();
        }
        resourcesList.clear();
        resourcesList.addAll(notesList);
        recyclerView.setVisibility(View.VISIBLE);
        comingSoonTxt.setVisibility(View.GONE);
        independentResAdapter = new IndependentResAdapter(this, resourcesList,
                indHelper.getUserId(), indHelper.getCachedResourcesJson());
        recyclerView.setAdapter(independentResAdapter);
        // With a threshold of 1, the next page is requested once the scroll reaches about the last
        // item.
        scrollListener.setVisibleThreshold(1);
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }


    /**
     * isReAttemp is sent as "shopview" and isRetake as "isReAttempt". The only caller here passes
     * isRetake as false.
     */
    private void startPractice(
            String quizData, String bookId, int chapterId, String resId, boolean isReAttemp, boolean isRetake) {
        Intent intent = new Intent(this, PracticeActivity.class);
        intent.putExtra("activityType", ACTIVITY_TYPE);
        intent.putExtra("bookId", bookId);
        intent.putExtra("chapterid", chapterId);
        intent.putExtra("quizId", resId);
        intent.putExtra("shopview", isReAttemp);
        intent.putExtra("isReAttempt", isRetake);
        // The quiz JSON reaches PracticeActivity through this static field, not through the intent
        // extras.
        BookContentActivity.quizJsonData = quizData;
        // Below API 24 (N), the intent also carries FLAG_ACTIVITY_NEW_TASK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Any stored non-empty deep link is cleared before the practice screen opens.
        if (PublishSharedPrefs.getInstance(this).getDeepLink() != null &&
                !PublishSharedPrefs.getInstance(this).getDeepLink().toString().isEmpty()) {
            PublishSharedPrefs.getInstance(this).setDeepLink(null);
        }
        startActivity(intent);
    }

    /**
     * Turns one page of JSON into models off the main thread and saves each through indHelper with
     * false. onPostExecute then decides on the main thread whether the page replaces the list or
     * is appended. An entry without "id" or "resourceName" throws from getString and is skipped,
     * while the other entries are kept.
     */
    private class PrepareQuizList extends AsyncTask<Void, Void, Void> {
        private JSONArray array;
        private List<IndependentResModel> resModelList;
        private boolean clearLastList = false;

        private PrepareQuizList() {
            resModelList = new ArrayList<>();
        }

        private PrepareQuizList(JSONArray array) {
            this();
            this.array = array;
        }

        private PrepareQuizList(JSONArray array, boolean clearLastList) {
            this();
            this.array = array;
            this.clearLastList = clearLastList;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A null or empty array leaves resModelList empty, which onPostExecute treats as
            // nothing parsed.
            if (array != null && array.length() > 0) {
                JSONObject objVal;
                for (int i = 0; i < array.length(); i++) {
                    try {
                        objVal = array.getJSONObject(i);
                        IndependentResModel resModel = new IndependentResModel(
                                objVal.getString("id"),
                                objVal.getString("resourceName"),
                                objVal.optString("reslink"),
                                objVal.optString("dateCreated"),
                                "indNotes"
                        );
                        indHelper.saveQuiz(resModel, false);
                        resModelList.add(resModel);
                    } catch (JSONException e) {
                        Log.e(TAG, "doInBackground: Error while parsing json", e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A non-empty page replaces the list when nothing is shown yet or when clearLastList
            // is set, and is appended otherwise. An empty page shows the coming-soon text only if
            // the list is also empty, and leaves existing rows untouched.
            if (resModelList.size() > 0) {
                if (resourcesList == null || resourcesList.isEmpty() || clearLastList) {
                    displayNotesList(resModelList);
                } else {
                    updateList(resModelList);
                }
                comingSoonTxt.setVisibility(View.GONE);
            } else if (resourcesList.isEmpty()) {
                comingSoonTxt.setVisibility(View.VISIBLE);
            }

        }
    }
}
