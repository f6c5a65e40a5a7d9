/*
 * Shows a paginated list of "currentaffairs" resources fetched ten at a time through
 * ResourceFetcher. init wires the views, creates an IndependentResHelper keyed on the page type,
 * loads its cache, sets up the recycler, and requests the first page from index 0. Each response's
 * "data" array is parsed off the main thread by PrepareCurrAffairsList. A first page replaces the
 * list and builds a new adapter, while later pages are appended with a range-insert notification.
 * An EndlessScrollListener asks for the next page starting at the current list size. Tapping a row
 * opens it through the helper and refreshes the adapter from the helper's cached resources.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.assignments.ResourceFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.IndependentResModel;
import com.google.android.material.snackbar.Snackbar;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.EndlessScrollListener;
import com.mellevo.wonderpublish.Utils.IndependentResHelper;
import com.mellevo.wonderpublish.Utils.RecyclerItemClickListener;
import com.mellevo.wonderpublish.Views.Adapters.IndependentResAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentAffairsActivityWA extends BaseActivity {

    private String TAG = CurrentAffairsActivityWA.class.getName();

    private static final int REFRESH_ITEM_ID = 101;

    private RecyclerView recyclerView;
    private Toolbar mToolbar;
    private TextView comingSoonTxt;
    /**
     * Backs both the adapter and the click handler. Its size is the start index of the next page.
     */
    private List<IndependentResModel> resourcesList;
    /**
     * Page size sent with every fetch.
     */
    private static final int LOAD_RESOURCES_COUNT = 10;
    private static final int INITIAL_INDEX = 0;
    private static final String PAGE_TYPE = "currentaffairs";
    private RelativeLayout resourceUpdateView;
    private AVLoadingIndicatorView resourceLoader;
    private IndependentResAdapter independentResAdapter;
    private EndlessScrollListener scrollListener;
    private IndependentResHelper indHelper;


    @Override
    protected int getLayoutResource() {
        return R.layout.activity_current_affairs_wa;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // Uses the custom id REFRESH_ITEM_ID so onOptionsItemSelected can tell the refresh icon
        // apart from the home arrow.
        menu.add(0, REFRESH_ITEM_ID, 0, "").setIcon(R.drawable.ic_web_resource_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case REFRESH_ITEM_ID: {
                // The cache is reloaded before refetching, so the adapter rebuilt for the index-0
                // page reads the latest cached JSON.
                indHelper.loadCachedResources();
                getCurrAffairsList();
                customSnackBar.show("Refreshing current affairs...", Snackbar.LENGTH_SHORT);
                return true;
            }
            case android.R.id.home: {// gets called on back arrow(home)
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void init() {
        recyclerView = findViewById(R.id.currentAffairsRecyclerView);
        comingSoonTxt = findViewById(R.id.comingSoonTxt);
        resourceLoader = findViewById(R.id.resourceLoader);
        resourceUpdateView = findViewById(R.id.resourceUpdateView);
        resourcesList = new ArrayList<>();
        // The helper's key joins a fixed prefix with PAGE_TYPE.
        indHelper = new IndependentResHelper(this, "dataUpdated_IndependentRes_" + PAGE_TYPE);
        setUpActionBar();
        indHelper.loadCachedResources();
        initRecycler();
        getCurrAffairsList();
    }

    private void setUpActionBar() {
        mToolbar = findViewById(R.id.currAffairsToolbarWA);
        if (getSupportActionBar() == null) {
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Current Affairs");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
            }
        }
    }

    private void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The position indexes resourcesList, which is the same list object the adapter was built
        // with.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(CurrentAffairsActivityWA.this, (view, pos) -> {
            onReadClicked(resourcesList.get(pos));
        }));
        // Created here but attached to the RecyclerView only in displayNotesList, so scrolling
        // cannot trigger paging before a first list is shown.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount, RecyclerView view) {
                // With 10 items loaded, the next request starts at index 10. With none loaded, no
                // request is made.
                if (!resourcesList.isEmpty()) {
                    getCurrAffairsList(resourcesList.size());
                }
            }
        };
    }

    private void onReadClicked(IndependentResModel session) {
        Intent intent = indHelper.buildOpenIntent(session, PAGE_TYPE);
        startActivity(intent);

        // The adapter is null until a first page has been displayed.
        if (independentResAdapter != null) {
            independentResAdapter.refresh(indHelper.getUserId(), indHelper.getCachedResourcesJson());
        }
    }

    private void getCurrAffairsList() {
        getCurrAffairsList(INITIAL_INDEX);
    }

    private void getCurrAffairsList(int startIndex) {
        resourceUpdateView.setVisibility(View.VISIBLE);
        ResourceFetcher resourcesFetcher = new ResourceFetcher();
        resourcesFetcher.fetchResources(PAGE_TYPE, startIndex, LOAD_RESOURCES_COUNT, new ResultListener() {
            @Override
            public void onWSResultFailed(String errorMsg, int statusCode) {
                customSnackBar.showError(statusCode);
                // A 401 additionally opens the session-timeout dialog, whose callback shows a
                // logging-out snackbar.
                if (statusCode == 401) {
                    showSessionTimeOutDialog(() -> customSnackBar.show("Logging out. Please wait...", Snackbar.LENGTH_INDEFINITE));
                }
                if (resourcesList.isEmpty()) {
                    comingSoonTxt.setVisibility(View.VISIBLE);
                } else {
                    comingSoonTxt.setVisibility(View.GONE);
                }
                resourceUpdateView.setVisibility(View.GONE);
                resourceLoader.smoothToHide();
                // A failed page is reported to the scroll listener only while the network is
                // available.
                if (scrollListener != null && isNetworkAvailable()) {
                    scrollListener.lastRequestFailed();
                }
            }

            @Override
            public void onWSResultSuccess(JSONObject result, int statusCode) {
                String resInfoArray = result.optString("data");
                try {
                    JSONArray array = new JSONArray(resInfoArray);
                    // Index 0 forces a replace, so a refresh rebuilds the list instead of
                    // appending a duplicate first page.
                    if (startIndex == 0) {
                        prepareCurrAffairs(array, true);
                    } else {
                        prepareCurrAffairs(array);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onWSResultSuccess: ", e);
                    if (resourcesList.isEmpty()) {
                        comingSoonTxt.setVisibility(View.VISIBLE);
                    }
                }
                // The update view and loader are hidden for any status other than 1; with status 1
                // they are left as they are.
                if (statusCode != 1) {
                    resourceUpdateView.setVisibility(View.GONE);
                    resourceLoader.smoothToHide();
                }
            }
        });
    }

    private void displayNotesList(List<IndependentResModel> currAffairsList) {
        if (currAffairsList != null && !currAffairsList.isEmpty()) {

            if (resourcesList == null) {
                resourcesList = new ArrayList<>();
            }
            resourcesList.clear();
            resourcesList.addAll(currAffairsList);
            recyclerView.setVisibility(View.VISIBLE);
            comingSoonTxt.setVisibility(View.GONE);
            // A new adapter is created on every full replace, holding the helper's current user id
            // and cached JSON.
            independentResAdapter = new IndependentResAdapter(CurrentAffairsActivityWA.this, resourcesList, indHelper.getUserId(), indHelper.getCachedResourcesJson());
            recyclerView.setAdapter(independentResAdapter);
            scrollListener.setVisibleThreshold(1);
            // All scroll listeners are removed before adding this one, so repeated full loads
            // never register it twice.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(scrollListener);
        } else {
            recyclerView.setVisibility(View.GONE);
            comingSoonTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method checks whether the current affairs list is empty or not. If currentAffairsList in
     * this activity is not empty then it will not override the list but it will only update the list
     * with latest paginated data.
     */
    private void prepareCurrAffairs(JSONArray array) {
        new PrepareCurrAffairsList(array).execute();
    }

    /**
     * This method can be used when override of currentAffairsList is needed forcefully. This method
     * will forcefully override the list in this activity.
     */
    private void prepareCurrAffairs(JSONArray array, boolean clearLastList) {
        new PrepareCurrAffairsList(array, clearLastList).execute();
    }

    private class PrepareCurrAffairsList extends AsyncTask<Void, Void, Void> {

        private JSONArray array;
        private List<IndependentResModel> resModelList;
        private boolean clearLastList;

        /**
         * Chained by the other two constructors. It sets an empty result list and no forced clear,
         * so the one-argument form appends when data already exists.
         */
        private PrepareCurrAffairsList() {
            resModelList = new ArrayList<>();
            clearLastList = false;
        }

        private PrepareCurrAffairsList(JSONArray array) {
            this();
            this.array = array;
        }

        private PrepareCurrAffairsList(JSONArray array, boolean clearLastList) {
            this();
            this.array = array;
            this.clearLastList = clearLastList;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The fields "id" and "resourceName" are required, so an item missing either throws
            // and is skipped while the loop continues. "reslink" and "dateCreated" fall back to
            // empty strings, and the type is always "indNotes".
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject item = array.getJSONObject(i);
                        IndependentResModel model = new IndependentResModel(item.getString("id"),
                                item.getString("resourceName"), item.optString("reslink"),
                                item.optString("dateCreated"), "indNotes");
                        resModelList.add(model);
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
            // The new page is appended only when rows already exist and no clear was requested. A
            // page from index 10 onto 10 rows goes to updateList, while any index-0 page goes to
            // displayNotesList.
            if (resModelList.size() > 0) {
                if (resourcesList != null && !resourcesList.isEmpty() && !clearLastList) {
                    updateList(resModelList);
                } else {
                    displayNotesList(resModelList);
                }
                comingSoonTxt.setVisibility(View.GONE);
            } else {
                // An empty page shows the placeholder only when nothing has been loaded yet, so
                // earlier rows stay visible.
                if (resourcesList.isEmpty()) {
                    comingSoonTxt.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * This method will receive the paginated list and then it will check if the paginated list is empty
     * or not and then it will call the notify method to update the list with paginated list.
     */
    private void updateList(List<IndependentResModel> currAffairsList) {
        if (currAffairsList != null && !currAffairsList.isEmpty()) {
            // The old size is captured before addAll so the inserted range starts at the old end.
            // For example, 10 existing rows plus 10 new ones give notifyItemRangeInserted(10, 10).
            int size = resourcesList.size();
            resourcesList.addAll(currAffairsList);
            try {
                independentResAdapter.notifyItemRangeInserted(size, currAffairsList.size());
            } catch (Exception e) { // fall back to a full refresh
                independentResAdapter.notifyDataSetChanged();
            }
        }
    }

}
