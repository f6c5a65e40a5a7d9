/*
 * Shows a paged list of job alert resources fetched from the server, ten per request, and opens
 * each item according to its type. init loads the helper's cached resources, builds the scroll
 * listener and requests the first page. Each response is parsed on a background thread by
 * PrepareAlertsList. Its onPostExecute either rebuilds the adapter over resourcesList (first page,
 * or nothing shown yet) or appends to that same shared list. The scroll listener requests later
 * pages using the list size as the start index, so the list may only grow by appending whole
 * pages. Item clicks come back through the adapter's callback interface and become intents for
 * video, PDF, reading or web link views.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.IndependentResHelper;
import com.mellevo.wonderpublish.Utils.EndlessScrollListener;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.JobAlertAdapterWA;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAlertActivityWA extends BaseActivity implements JobAlertAdapterWA.ResourceClickInterface {

    private static final String TAG = JobAlertActivityWA.class.getSimpleName();
    /**
     * Page size sent with every request; the next start index is the list size, so after two full
     * pages the next request starts at 20.
     */
    private static final int LOAD_RESOURCES_COUNT = 10;
    /**
     * Start index of the first page; a response for this index replaces the shown list instead of
     * appending to it.
     */
    private static final int INITIAL_INDEX = 0;
    /**
     * Id of the refresh menu item, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int REFRESH_ITEM_ID = 101;
    /**
     * Resource type sent with each request and passed to the helper when building the open and
     * read intents.
     */
    private static final String PAGE_TYPE = "jobalerts";

    private Context mContext;
    private RecyclerView recyclerView;

    private Toolbar mToolbar;
    private TextView comingSoonTxt;
    private AVLoadingIndicatorView resourceLoader;
    private RelativeLayout resourceUpdateView;
    private JobAlertAdapterWA independentResAdapter;
    /**
     * Items currently shown; the adapter is built over this same list, so it is changed in place
     * and each change is followed by a notify call.
     */
    private List<IndependentResModel> resourcesList;
    /**
     * Created in initRecycler, but paging is only set up in displayAlertsList once a first page
     * has data.
     */
    private EndlessScrollListener scrollListener;
    private IndependentResHelper indHelper;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_job_alert_wa;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init has to run before the bottom navigation is built, because it sets mContext, which
        // is passed here.
        init();

        new BottomNavigation(mContext, this, (TabLayout) findViewById(R.id.bottom_navigation_tabLayout));
    }

    private void init() {
        mContext = this;
        recyclerView = findViewById(R.id.jobAlertRecyclerViewWA);
        comingSoonTxt = findViewById(R.id.comingSoonTxt);

        resourceLoader = findViewById(R.id.resourceLoader);
        // The loader stays visible until a list is displayed or a request ends in one of the
        // response handlers.
        resourceLoader.smoothToShow();

        resourceUpdateView = findViewById(R.id.resourceUpdateView);
        resourcesList = new ArrayList<>();

        // Supplies the cached resources, the user id and the intents used to open items on this
        // screen.
        indHelper = new IndependentResHelper(this, "dataUpdated_IndependentRes_jobalerts");

        setUpActionBar();

        // Loaded before the first request, so the cached JSON read when the adapter is built in
        // displayAlertsList comes from this load or from a refresh.
        indHelper.loadCachedResources();

        // initRecycler must come before the first request, because displayAlertsList configures
        // scrollListener when the response arrives.
        initRecycler();
        getIndNotesList();
    }

    private void setUpActionBar() {
        mToolbar = findViewById(R.id.jobAlertToolbarWA);

        // The toolbar is installed only when no action bar exists yet; if one already exists,
        // title and icons are left unchanged.
        if (getSupportActionBar() == null) {

            setSupportActionBar(mToolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Job Alerts");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_ab_back_material);
            }
        }
    }

    private void initRecycler() {

        //Bind view to layout manager and set other params
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // onLoadMore ignores the page number and uses the list size as the offset, so paging
        // always continues from the last item held.
        scrollListener = new EndlessScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // With an empty list there is nothing to continue from; the first page comes only
                // from init or a refresh.
                if (! resourcesList.isEmpty()) {
                    getIndNotesList(resourcesList.size());
                }
            }
        };
    }

    private void getIndNotesList() {
        getIndNotesList(INITIAL_INDEX);
    }

    private void getIndNotesList(int startIndex) {
        // Shown at the start of every request, including later pages, and hidden in the response
        // handlers.
        resourceUpdateView.setVisibility(View.VISIBLE);

        new ResourceFetcher().fetchResources(PAGE_TYPE, startIndex,
                LOAD_RESOURCES_COUNT, new ResultListener() {
                    @Override
                    public void onWSResultSuccess(JSONObject result, int statusCode) {

                        // The page arrives as a JSON array encoded as a string under "data"; text
                        // that does not parse as an array ends up in the catch below.
                        String jsonDataString = result.optString("data");
                        try {
                            JSONArray resourcesListJA = new JSONArray(jsonDataString);

                            // startIndex is captured from the call, so a first-page response, such
                            // as after a refresh, replaces the list while later pages append.
                            if (startIndex == INITIAL_INDEX) {
                                prepareAlerts(resourcesListJA, true);
                            } else {
                                prepareAlerts(resourcesListJA);
                            }

                        } catch (JSONException e) {
                            Log.e( TAG, "onWSResultSuccess: ", e);

                            // A parse error shows the empty-state text only when nothing was
                            // loaded before, so earlier pages stay on screen.
                            if (resourcesList.isEmpty()){
                                comingSoonTxt.setVisibility( View.VISIBLE);
                            }
                        }

                        if (statusCode != 1) {
                            resourceUpdateView.setVisibility(View.GONE);
                            resourceLoader.smoothToHide();
                        }
                    }

                    @Override
                    public void onWSResultFailed(String errorDesc, int statusCode) {

                        // The error status is always shown; a 401 also opens the session timeout
                        // dialog, whose callback shows an indefinite logging out message.
                        customSnackBar.showError(statusCode);

                        if (statusCode == 401) {
                            showSessionTimeOutDialog(() -> customSnackBar.show("Logging out. Please wait...", Snackbar.LENGTH_INDEFINITE));
                        }

                        // The empty-state text depends only on whether earlier pages exist, so a
                        // failed later page leaves the loaded list visible.
                        if (! resourcesList.isEmpty()){
                            comingSoonTxt.setVisibility( View.GONE);
                        }else{
                            comingSoonTxt.setVisibility( View.VISIBLE);
                        }

                        resourceUpdateView.setVisibility(View.GONE);
                        resourceLoader.smoothToHide();

                        if (scrollListener != null && isNetworkAvailable()) {
                            scrollListener.lastRequestFailed();
                        }
                    }
                });
    }

    /**
     * Appending variant: clearLastList stays false, so results go after the existing items unless
     * the list is still empty.
     */
    private void prepareAlerts(JSONArray resourcesListData) {
        new PrepareAlertsList(resourcesListData).execute();
    }

    /**
     * Replacing variant, used for the first page; with true the parsed items replace everything
     * shown.
     */
    private void prepareAlerts(JSONArray resourcesListData, boolean clearLastList) {
        new PrepareAlertsList( resourcesListData, clearLastList).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so the menu holds only the refresh item, always shown as an action icon.
        menu.clear();
        menu.add(Menu.NONE, REFRESH_ITEM_ID, Menu.NONE, "")
                .setIcon(R.drawable.ic_web_resource_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case REFRESH_ITEM_ID:
                // Refresh reloads the cache and requests the first page, whose response then
                // replaces the list.
                indHelper.loadCachedResources();
                getIndNotesList();
                customSnackBar.show("Refreshing job alerts...", Snackbar.LENGTH_SHORT);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startVideo(IndependentResModel indResModel) {
        // Any videoPlayer value other than "custom" (case ignored), including null, treats resLink
        // as a video id for an external viewer. If no app handles that intent, the same URL opens
        // in the in-app web view.
        if (indResModel.getVideoPlayer() == null || ! indResModel.getVideoPlayer().equalsIgnoreCase("custom")) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/watch?v=" + indResModel.getResLink()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                intent = new Intent(mContext, WebLinkResourceWebView.class);
                intent.putExtra("resourceUrl_View", "http://www.youtube.com/watch?v=" + indResModel.getResLink());
                intent.putExtra("shopView", false);
                intent.putExtra("intent", "videos");
                startActivity(intent);
            }
        } else if (indResModel.getResLink().contains("vimeo")){
            Intent intent = new Intent(this, CustomMediaPlayer.class);
            intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + indResModel.getResLink());
            intent.putExtra("shopView", false);
            intent.putExtra("intent", "videos");
            intent.putExtra("resLink",
                    (indResModel.getResLink().contains("https#//vimeo")) || (indResModel.getResLink().contains("https#//api.vimeo.com"))
                            ? "https://player.vimeo.com/video/" + indResModel.getResLink().substring(indResModel.getResLink().lastIndexOf("/") + 1)
                            : null);
            intent.putExtra("allowComments", false);
            intent.putExtra("displayComments", false);
            intent.putExtra("videoResName", indResModel.getResName());
            intent.putExtra("videoResId", indResModel.getId());
            // These puts replace the false values set a few lines above, so the player receives
            // the item's own comment flags.
            intent.putExtra("allowComments", indResModel.getAllowComments());
            intent.putExtra("displayComments", indResModel.getDisplayComments());
            startActivity(intent);
        } else{
            Intent intent = new Intent(this, CustomMediaPlayer.class);
            intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + indResModel.getResLink());
            intent.putExtra("shopView", false);
            intent.putExtra("intent", "videos");
            // Other custom-player items pass the stored link through unchanged.
            intent.putExtra("resLink", indResModel.getResLink());
            intent.putExtra("allowComments", false);
            intent.putExtra("displayComments", false);
            intent.putExtra("videoResName", indResModel.getResName());
            intent.putExtra("videoResId", indResModel.getId());
            intent.putExtra("allowComments", indResModel.getAllowComments());
            intent.putExtra("displayComments", indResModel.getDisplayComments());
            startActivity(intent);
        }
    }

    @Override
    public void pfdResClick(IndependentResModel indResModel) {
        getPdfIntent(indResModel);
    }

    @Override
    public void videoResClick(IndependentResModel indResModel) {
        startVideo( indResModel);
    }

    @Override
    public void readingMaterial(IndependentResModel indResModel) {
        onReadClicked( indResModel );
    }

    private void onReadClicked(IndependentResModel indResModel) {
        // onReadClicked and getPdfIntent differ only in which helper builder they call; both pass
        // this screen's resource type.
        startActivity(indHelper.buildOpenIntent(indResModel, PAGE_TYPE));
    }

    public void getPdfIntent(IndependentResModel indResModel) {
        startActivity(indHelper.buildOpenIntent(indResModel, PAGE_TYPE));

    }
    @Override
    public void webLinkClick(IndependentResModel indResModel) {
        openResourceLink(indResModel);
    }

    private void openResourceLink(IndependentResModel indResModel) {
        String url = indResModel.getResLink();

        if (url.contains("http#")) {
            url = url.replaceAll("http#", "http:");
        } else if (url.contains("https#")) {
            url = url.replaceAll("https#", "https:");
        }

        Intent intent = new Intent(mContext, WebLinkResourceWebView.class);

        Log.v(TAG, indResModel.getResLink());
        intent.putExtra("resourceUrl_View", url);
        intent.putExtra("shopView", false);
        intent.putExtra("intent", "webref");
        startActivity(intent);
    }

    /**
     * Appends a later page in place and notifies only the inserted range; 10 new items after 10
     * existing ones notify positions 10 to 19. If the targeted notify throws, a full refresh is
     * used instead. Null or empty input changes nothing.
     */
    private void updateList(List<IndependentResModel> resLinkList) {

        if (resLinkList == null || resLinkList.isEmpty()) {
            return;
        }

        // Read before addAll, so it is the position of the first new item.
        int lastIndex = resourcesList.size();

        resourcesList.addAll(resLinkList);

        try {
            independentResAdapter.notifyItemRangeInserted(lastIndex, resLinkList.size());
        } catch (Exception ex) {
            independentResAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the whole list and builds a new adapter over it; used for a first page or whenever
     * nothing is shown yet. Empty input hides the recycler and shows the empty-state text instead.
     */
    private void displayAlertsList(List<IndependentResModel> resLinkList) {
        resourceLoader.smoothToHide();

        if (resLinkList == null || resLinkList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            comingSoonTxt.setVisibility(View.VISIBLE);
            return;
        }

        if (resourcesList == null) {
            resourcesList = new ArrayList<>();
        }
        // Filled in place; the adapter built below gets this same list, so later updateList calls
        // append to what it shows.
        resourcesList.clear();
        resourcesList.addAll(resLinkList);

        recyclerView.setVisibility(View.VISIBLE);
        comingSoonTxt.setVisibility(View.GONE);

        independentResAdapter = new JobAlertAdapterWA(this,resourcesList,
                indHelper.getUserId(), indHelper.getCachedResourcesJson(), this);
        recyclerView.setAdapter(independentResAdapter);

        // Paging is configured only here, after a first page has been displayed.
        scrollListener.setVisibleThreshold(1);
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Parses one response's JSON array into models on a background thread, then applies them to
     * the shared list on the main thread; one instance per response.
     */
    private class PrepareAlertsList extends AsyncTask<Void, Void, Void> {

        private JSONArray resourcesListData;
        private List<IndependentResModel> resModelList = new ArrayList<>();
        private boolean clearLastList = false;

        private PrepareAlertsList() {
        }

        private PrepareAlertsList(JSONArray resourcesListData) {
            this.resourcesListData = resourcesListData;
        }

        private PrepareAlertsList(JSONArray resourcesListData, boolean clearLastList) {
            this.resourcesListData = resourcesListData;
            this.clearLastList = clearLastList;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A null or empty array leaves resModelList empty, so onPostExecute only decides about
            // the empty-state text.
            if (resourcesListData != null && resourcesListData.length() > 0) {

                for (int i = 0; i < resourcesListData.length(); i++) {

                    try {
                        JSONObject jsonObject = resourcesListData.getJSONObject(i);

                        // id, resourceName, indContentType, the three download links, videoPlayer
                        // and ebook are required, and a missing one skips only that item through
                        // the catch. resLink and dateCreated may be absent. Every item is tagged
                        // "indNotes".
                        IndependentResModel resLink =
                                new IndependentResModel(jsonObject.getString("id"),
                                        jsonObject.getString("resourceName"),
                                        jsonObject.optString("resLink"),
                                        jsonObject.optString("dateCreated"),
                                        "indNotes",
                                        jsonObject.getString("indContentType"),
                                        jsonObject.getString("downloadlink1"),
                                        jsonObject.getString("downloadlink2"),
                                        jsonObject.getString("downloadlink3"),
                                        jsonObject.getString("videoPlayer"),
                                        jsonObject.getString("ebook"));

                        resModelList.add(resLink);

                    } catch (JSONException e) {
                        Log.e( TAG, "doInBackground: Error while parsing json", e);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A non-empty page replaces the list when nothing is shown or it was a first page, and
            // otherwise appends. An empty page shows the empty-state text only if the list is
            // still empty.
            if (resModelList.size() > 0) {

                if (resourcesList == null || resourcesList.isEmpty() || clearLastList) {
                    displayAlertsList(resModelList);
                } else {
                    updateList( resModelList);
                }

                comingSoonTxt.setVisibility(View.GONE);

            } else if (resourcesList.isEmpty()) {
                comingSoonTxt.setVisibility(View.VISIBLE);
            }
        }
    }
}
