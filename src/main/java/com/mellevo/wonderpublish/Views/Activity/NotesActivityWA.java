/*
 * Lists independent notes in a paged, endlessly scrolling list. Each request asks for ten items
 * starting at a given offset. The response's data array is parsed off the main thread by
 * PrepareNotesList, whose onPostExecute either replaces the whole list with a new adapter or
 * appends to the existing one. resourcesList is the shared backing list: it sets the next offset,
 * answers item clicks and decides whether the empty-state text shows. IndependentResHelper
 * supplies the opened and updated states the adapter renders, and builds the intent for reading a
 * note.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.AsyncTask;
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

public class NotesActivityWA extends BaseActivity {

    private static final String TAG = IndependentResAdapter.class.getSimpleName();
    private Toolbar mToolbar;
    private RecyclerView recyclerView;
    private TextView comingSoonTxt;
    private AVLoadingIndicatorView resourceLoader;
    private RelativeLayout resourceUpdateView;
    private List<IndependentResModel> resourcesList;
    private EndlessScrollListener scrollListener;
    private IndependentResHelper indHelper;
    private static final String PAGE_TYPE = "indNotes";
    private static final int INITIAL_INDEX = 0;
    private static final int LOAD_RESOURCES_COUNT = 10;
    private static final int REFRESH_ITEM_ID = 101;
    private IndependentResAdapter independentResAdapter;

    /**
     * Copies the parsed page into resourcesList and builds a fresh adapter around it, using the
     * helper's current opened and updated states. A null or empty page instead hides the list and
     * shows the empty-state text.
     */
    private void displayNotesList (List<IndependentResModel> notesList){
        if(notesList != null && !notesList.isEmpty()){
            if(resourcesList == null){
                resourcesList = new ArrayList<>();
            }
            // Clearing before addAll makes this a replace, so a refreshed first page never sits on
            // top of old rows.
            resourcesList.clear();
            resourcesList.addAll(notesList);
            recyclerView.setVisibility(View.VISIBLE);
            comingSoonTxt.setVisibility(View.GONE);
            independentResAdapter = new IndependentResAdapter(this, resourcesList,
                    indHelper.getUserId(), indHelper.getCachedResourcesJson());
            recyclerView.setAdapter(independentResAdapter);
            scrollListener.setVisibleThreshold(1);
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(scrollListener);
        }else{
            recyclerView.setVisibility(View.GONE);
            comingSoonTxt.setVisibility(View.VISIBLE);
        }
    }

    private void getIndNotesList (){
        getIndNotesList(INITIAL_INDEX);
    }

    /**
     * Offset example: the first call asks for 10 items from 0. Once 10 rows are held, the scroll
     * listener calls back with offset 10, then 20, so each start index equals the number of rows
     * already held. The update banner is shown for every request, including scroll-triggered ones.
     */
    private void getIndNotesList (int startIndex){
        resourceUpdateView.setVisibility(View.VISIBLE);
        ResourceFetcher resourceFetcher = new ResourceFetcher();
        resourceFetcher.fetchResources(PAGE_TYPE, startIndex, LOAD_RESOURCES_COUNT, new ResultListener() {
            @Override
            public void onWSResultFailed(String message, int errorCode) {
                customSnackBar.showError(errorCode);
                // The error snackbar is shown for every failure code. A 401 also opens the
                // session-timeout dialog, whose callback shows an indefinite logging-out message.
                if(errorCode == 401){
                    showSessionTimeOutDialog(() -> customSnackBar.show("Logging out. Please wait...", Snackbar.LENGTH_INDEFINITE));
                }
                // A failure keeps whatever rows are already loaded, and the empty-state text
                // appears only when there are none.
                if(resourcesList.isEmpty()){
                    comingSoonTxt.setVisibility(View.VISIBLE);
                }else{
                    comingSoonTxt.setVisibility(View.GONE);
                }
                resourceUpdateView.setVisibility(View.GONE);
                resourceLoader.smoothToHide();
                // The scroll listener is told about the failure only while a network is available;
                // offline failures leave it unchanged.
                if (scrollListener != null && isNetworkAvailable()) {
                    scrollListener.lastRequestFailed();
                }
            }

            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                // The data field is read as a string and parsed as a JSON array. A missing or
                // non-array value throws, is logged, and shows the empty-state text only when the
                // list is still empty.
                String data = response.optString("data");
                try {
                    JSONArray dataArray = new JSONArray(data);
                    // the first page replaces the current list, later pages are appended
                    if(startIndex==INITIAL_INDEX){
                        prepareNotes(dataArray, true);
                    }else {
                        prepareNotes(dataArray);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "onWSResultSuccess: ", e);
                    if(resourcesList.isEmpty()){
                        comingSoonTxt.setVisibility(View.VISIBLE);
                    }
                }
                // A status code of 1 leaves the update banner and loader visible, while any other
                // code hides them, even after a parse error.
                if(statusCode != 1){
                    resourceUpdateView.setVisibility(View.GONE);
                    resourceLoader.smoothToHide();
                }
            }
        });
    }

    private void init (){
        recyclerView = findViewById(R.id.notesRecyclerViewWA);
        comingSoonTxt = findViewById(R.id.comingSoonTxt);
        resourceLoader = findViewById(R.id.resourceLoader);
        resourceUpdateView = findViewById(R.id.resourceUpdateView);
        // The list is created before any fetch, since the failure callback and the scroll listener
        // read it without a null check.
        resourcesList = new ArrayList<>();
        indHelper = new IndependentResHelper(this, "dataUpdated_IndependentRes_indnotes");
        setUpActionBar();
        // States are loaded before the first request so the first adapter is built with them.
        // initRecycler must precede the fetch because displayNotesList uses scrollListener.
        indHelper.loadCachedResources();
        initRecycler();
        getIndNotesList();
    }

    private void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The click position indexes straight into resourcesList, so the adapter and this list
        // must hold the same rows in the same order.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) ->
                onReadClicked(resourcesList.get(position))));
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // No page is requested until the first one has arrived, and the next offset is the
                // current row count.
                if(!resourcesList.isEmpty()) {
                    getIndNotesList(resourcesList.size());
                }
            }
        };
    }

    private void onReadClicked(IndependentResModel model) {
        // Refreshing after buildOpenIntent lets the list pick up any state the helper recorded
        // while building the intent.
        startActivity(indHelper.buildOpenIntent(model, PAGE_TYPE));
        if(independentResAdapter != null){
            independentResAdapter.refresh(indHelper.getUserId(), indHelper.getCachedResourcesJson());
        }
    }

    /**
     * clearLastList stays false here, so onPostExecute appends to the current rows when there are
     * any.
     */
    private void prepareNotes (JSONArray notesArray){
        PrepareNotesList prepareNotesList = new PrepareNotesList(notesArray);
        prepareNotesList.execute();
    }

    private void prepareNotes (JSONArray notesArray, boolean isRefreshing){
        PrepareNotesList prepareNotesList = new PrepareNotesList(notesArray, isRefreshing);
        prepareNotesList.execute();
    }

    private void setUpActionBar() {
        mToolbar = findViewById(R.id.notesToolbarWA);
        if(getSupportActionBar() == null){
            setSupportActionBar(mToolbar);
            if(getSupportActionBar() != null){
                getSupportActionBar().setTitle("Notes");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_notes_wa;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared first so repeated calls never stack duplicate refresh items. The
        // item has an empty title and shows only its icon.
        menu.clear();
        menu.add(Menu.NONE, REFRESH_ITEM_ID, 0, "").setIcon(R.drawable.ic_web_resource_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case REFRESH_ITEM_ID:
                // States are reloaded before the first page is fetched again, so the replacement
                // adapter reflects them.
                indHelper.loadCachedResources();
                getIndNotesList();
                customSnackBar.show("Refreshing notes...", Snackbar.LENGTH_SHORT);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateList(List<IndependentResModel> notesList) {
        if (notesList != null && !notesList.isEmpty()) {
            // Example: with 10 rows held and 10 new ones, lastSize is 10 and the adapter is told
            // about rows 10 to 19. If that notification throws, a full data-set change is
            // signalled instead.
            int lastSize = resourcesList.size();
            resourcesList.addAll(notesList);
            try {
                independentResAdapter.notifyItemRangeInserted(lastSize, notesList.size());
            }catch (Exception e){
                independentResAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Parses one response page into models on a background thread and hands them to the activity
     * on the main thread. array, resModelList and clearLastList belong to this single run.
     */
    private class PrepareNotesList extends AsyncTask<Void, Void, Void> {
        private JSONArray array;
        private List<IndependentResModel> resModelList = new ArrayList<>();
        private boolean clearLastList = false;

        @Override
        protected Void doInBackground(Void... voids) {
            if (array != null) {
                if (array.length() > 0) {
                    // id and resourceName are required: if either is missing, getString throws,
                    // and the item is logged and skipped while parsing continues. resLink and
                    // dateCreated fall back to empty strings.
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject tempObject = array.getJSONObject(i);
                            IndependentResModel resModel = new IndependentResModel(
                                    tempObject.getString("id"),
                                    tempObject.getString("resourceName"),
                                    tempObject.optString("resLink"),
                                    tempObject.optString("dateCreated"),
                                    PAGE_TYPE
                            );
                            resModelList.add(resModel);
                        } catch (JSONException e) {
                            Log.e(TAG, "doInBackground: Error while parsing json", e);
                        }
                    }
                }
            }
            return null;
        }

        private PrepareNotesList() {
        }

        private PrepareNotesList(JSONArray array) {
            this.array = array;
        }

        private PrepareNotesList(JSONArray array, boolean clearLastList) {
            this.array = array;
            this.clearLastList = clearLastList;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(resModelList.size() > 0) {
                // Rows are appended only when some are already shown and this is not a refresh;
                // otherwise the page replaces the list. If the page parsed to nothing, the old
                // rows stay, and the empty-state text appears only when there are none.
                if(resourcesList != null && !resourcesList.isEmpty() && !clearLastList){
                    updateList(resModelList);
                }else{
                    displayNotesList(resModelList);
                }
                comingSoonTxt.setVisibility(View.GONE);
            }else if(resourcesList.isEmpty()){
                comingSoonTxt.setVisibility(View.VISIBLE);
            }
        }
    }
}
