/*
 * Shows current-affairs resources at two levels on one RecyclerView: first a two-column grid of
 * "Month yyyy" tiles, then the chosen month's resources grouped under day headings. Each resource
 * opens in a reader, a video player or a web view. getCurrAffairsList fetches the page's
 * resources, turns each dateCreated into a month label and keeps every resource in a buffer.
 * Tapping a month filters that buffer by its "yyyy-MM" prefix. currRecyclerPos tracks the level (0
 * for months, above 0 for days), and back navigation steps it down and rebuilds the grid.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.ResourceFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.models.BookSummary;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.IndependentResHelper;
import com.mellevo.wonderpublish.Utils.ResourceKeys;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.CurrentAffairsDaysAdapter;
import com.mellevo.wonderpublish.Views.Adapters.CurrentAffairsMonthAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentAffairsNewActivityWA extends BaseActivity implements CurrentAffairsMonthAdapter.MonthInterface, CurrentAffairsDaysAdapter.ResourceClickInterface {

    private static final String TAG = CurrentAffairsNewActivityWA.class.getSimpleName();
    private RecyclerView recyclerMonths;
    private TextView textComingSoon;
    private Context mContext;
    private Toolbar mToolbar;
    /**
     * hsMonthYear is rebuilt for each response and holds each month label once, in first-seen
     * order. allMonthYear is the list the grid and month clicks index; after a fetch it is the
     * same list object. titleForDays holds the deduplicated day headings for the open month.
     */
    private ArrayList<String> allMonthYear, hsMonthYear, titleForDays;
    private CurrentAffairsMonthAdapter currentAffairsMonthAdapter;
    private CurrentAffairsDaysAdapter currentAffairsDaysAdapter;
    /**
     * Sent as the resource type to the fetcher and used as the chapter tag of every reader book
     * built here.
     */
    private static final String PAGE_TYPE = "currentaffairs";
    private RelativeLayout relativeSearch;
    /**
     * positionForTitle keeps the month tile last tapped; the day list title is the open month
     * itself (monthYearVal), which a refresh that reorders the months does not change.
     */
    private int currRecyclerPos = 0, positionForTitle = 0;
    private AVLoadingIndicatorView resourceLoader;
    /**
     * allCurrAffairDataBuff keeps every parsed resource of the last response. allCurrAffairData is
     * replaced by the open month's subset each time a day list is built.
     */
    private ArrayList<BookSummary> allCurrAffairData, allCurrAffairDataBuff;
    /**
     * globalResponse holds the last raw "data" string, so an identical response skips the rebuild.
     * finalMonthYear ("yyyy-MM") and monthYearVal ("Month yyyy") keep the open month for
     * loadDaysAdapterOnRefresh and the day list title.
     */
    private String globalResponse = "", finalMonthYear, monthYearVal;
    private SearchView searchView;
    private Menu pMenu;
    private IndependentResHelper indHelper;
    /**
     * Id of the refresh icon, which is added in code rather than inflated; it is matched in the
     * options switch next to the resource ids.
     */
    private static final int REFRESH_ITEM_ID = 101;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_current_affairs_new_wa;
    }

    /**
     * Requests this page's resources for the given position; onCreate and refresh both pass 0. On
     * success it rebuilds the month labels and resource buffers from the JSON array string under
     * "data".
     */
    private void getCurrAffairsList(int pos) {
        resourceLoader.smoothToShow();
        ResourceFetcher resourceService = new ResourceFetcher();
        resourceService.fetchResources(PAGE_TYPE, pos, 0, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                try {
                    String resp = response.getString("data");
                    // The loader is hidden as soon as data arrives, even when the response matches
                    // the last one and nothing is rebuilt.
                    resourceLoader.smoothToHide();
                    // A response equal to globalResponse (compared ignoring case) leaves the
                    // current screen untouched, so refreshing with no new content redraws nothing.
                    if (!resp.equalsIgnoreCase(globalResponse)) {
                        globalResponse = resp;
                        // Fresh lists are made for each new response, so resources from an older
                        // response never mix with the new ones.
                        hsMonthYear = new ArrayList<>();
                        allCurrAffairDataBuff = new ArrayList<>();
                        allCurrAffairData = new ArrayList<>();
                        // A JSONException anywhere in the loop stops the rebuild and is only
                        // printed; the lists built up to that point stay assigned.
                        JSONArray array = new JSONArray(resp);
                        for(int iterator = 0;iterator<array.length();iterator++){
                            JSONObject data = array.getJSONObject(iterator);
                            String resType = data.getString("resType"); // getting type of resources in book
                            String resName = data.getString("resourceName");    // getting name of resources in book
                            String resLink = data.getString("resLink"); // getting link of resources in book
                            String resID = data.getString("id");    // getting id of resources in book
                            String ind = data.getString("indContentType");

                            BookSummary bookSummary = new BookSummary(resID, resName, data.getString("dateCreated"), resLink, resType, ind,
                                    data.getString("downloadlink1"), data.getString("downloadlink2"), data.getString("downloadlink3"),
                                    data.getString("videoPlayer"), data.getString("allowComments"), data.getString("displayComments"),
                                    data.getString("ebook"));
                            // dateCreated is read as a yyyy-MM prefix: the first four characters
                            // become the year (kept in month) and characters 5-6 the month number
                            // (kept in year). With -04 after the year, monthInt is 4, months[3]
                            // gives "April", and the label is "April" plus the year.
                            String dateCreated = data.getString("dateCreated");
                            String month = dateCreated.substring(0, 4);
                            String year = dateCreated.substring(5, 7);
                            int monthInt = Integer.parseInt(year);
                            int y = Integer.parseInt(month);
                            String[] months = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
                            String monthToString = months[monthInt - 1];
                            String monthYear = monthToString + " " + y;
                            // contains keeps each label once, in the order first met in the
                            // response, and that becomes the grid order.
                            if (!hsMonthYear.contains(monthYear)) {
                                hsMonthYear.add(monthYear);
                            }
                            allCurrAffairData.add(bookSummary);
                        }
                        allCurrAffairDataBuff.addAll(allCurrAffairData);
                        allMonthYear = new ArrayList<>();
                        // From here allMonthYear refers to the same list as hsMonthYear.
                        allMonthYear = hsMonthYear;
                        // At the month level the grid is redrawn. Inside a month, the day list is
                        // rebuilt from the new buffer using the saved finalMonthYear.
                        if (currRecyclerPos == 0) {
                            loadMonthAdapter();
                        } else {
                            loadDaysAdapterOnRefresh();
                        }
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }

            @Override
            public void onWSResultFailed(String failureMessage, int statusCode) {
                // The error is shown before the 401 check, so a session timeout shows both the
                // error snackbar and the dialog.
                customSnackBar.showError(statusCode);
                resourceLoader.smoothToHide();
                if(statusCode==401){
                    // The callback given to the timeout dialog only posts an indefinite
                    // logging-out snackbar here.
                    showSessionTimeOutDialog(()->{
                        customSnackBar.show("Logging out. Please wait...", BaseTransientBottomBar.LENGTH_INDEFINITE);
                    });
                }
            }
        });

    }

    /**
     * Returns how many days the month at position p of allMonthYear has. The label is split on its
     * space into name and year. Calendar months are 0-based, so the matching index i is used as
     * is, and an unmatched name stays 0 (January). For February of a leap year, months[1] matches,
     * c is set to its first day, and getActualMaximum gives 29.
     */
    private int days(int p) {
        String s = allMonthYear.get(p);
        String[] parseString = s.split(" ");

        int year = 0;
        int monthDay = 0;
        String month = parseString[0];
        year = Integer.parseInt(parseString[1]);
        String[] months = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        for (int i = 0; i < 12; i++) {
            if (months[i].equalsIgnoreCase(month)) {
                monthDay = i;
                break;
            }
        }
        Calendar c = Calendar.getInstance();
        c.set(year, monthDay, 1);
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        System.out.println("Max Day: " + maxDay);
        return maxDay;
    }

    /**
     * Up-arrow path that mirrors onBackPressed. It leaves the screen only from the month level;
     * otherwise it steps back to the grid, restores the default title and shows the refresh icon
     * again.
     */
    private void handleBackPress() {
        if (currRecyclerPos == 0) {
            onBackPressed();
        } else {
            currRecyclerPos--;
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle("Current Affairs");
            loadMonthAdapter();
            if (pMenu != null)
                pMenu.findItem(REFRESH_ITEM_ID).setVisible(true);
        }
    }

    /**
     * Looks up the views. This must run before getCurrAffairsList, which shows resourceLoader
     * immediately.
     */
    private void init() {
        mContext = this;
        recyclerMonths = findViewById(R.id.currentAffairsRecyclerView);
        textComingSoon = findViewById(R.id.comingSoonTxt);
        relativeSearch = findViewById(R.id.relative_search);
        resourceLoader = findViewById(R.id.resourceLoader);
    }

    /**
     * Shows the open month as a vertical list built from titleForDays and allCurrAffairData,
     * titles the bar with monthYearVal, and hides refresh so it is offered only on the month grid.
     * A new adapter is created on each call.
     */
    private void loadDaysAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerMonths.setLayoutManager(linearLayoutManager);
        currentAffairsDaysAdapter = new CurrentAffairsDaysAdapter(titleForDays, allCurrAffairData, this);
        recyclerMonths.setAdapter(currentAffairsDaysAdapter);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(monthYearVal);
        if (pMenu != null)
            pMenu.findItem(REFRESH_ITEM_ID).setVisible(false);
    }

    /**
     * Rebuilds the open month's day list after a fetch. It uses the finalMonthYear and
     * monthYearVal saved by monthClickedPosition rather than a grid position, and filters the same
     * way monthClickedPosition does.
     */
    private void loadDaysAdapterOnRefresh() {
        ArrayList<String> strings = new ArrayList<>();
        allCurrAffairData = new ArrayList<>();
        ArrayList<BookSummary> dummy = new ArrayList<>();
        for (int i = 0; i < allCurrAffairDataBuff.size(); i++) {
            BookSummary currAffData = allCurrAffairDataBuff.get(i);
            // getAuthor() is lowercased, trimmed and matched against the yyyy-MM prefix, and its
            // characters 8-9 are taken as the day, so every matching value needs at least ten
            // characters.
            if (currAffData.getAuthor().toLowerCase().trim().contains(finalMonthYear.toLowerCase())) {
                dummy.add(currAffData);
                // Each day heading is the two-digit day, a space, then the month label, for
                // example "07 " followed by monthYearVal.
                strings.add(currAffData.getAuthor().substring(8, 10) + " " + monthYearVal);
            }
        }

        ArrayList<String> titleList = new ArrayList<String>();
        // Several resources on the same day share one heading, and headings keep the order in
        // which they first appear in the buffer.
        for (int i = 0; i < strings.size(); i++) {
            // add if not exist in list
            if (!titleList.contains(strings.get(i)))
                titleList.add(strings.get(i));
        }

        allCurrAffairData = dummy;
        titleForDays = titleList;
        loadDaysAdapter();
    }

    private void loadMonthAdapter() {
        // The coming-soon text is hidden only when there is at least one month; an empty or null
        // list leaves it as it was.
        if(allMonthYear!=null&&allMonthYear.size()!=0){
            textComingSoon.setVisibility(View.GONE);
        }
        // The layout manager is swapped on every call because the same RecyclerView also shows the
        // day list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.mContext, 2);
        recyclerMonths.setLayoutManager(gridLayoutManager);
        recyclerMonths.setVisibility(View.VISIBLE);
        currentAffairsMonthAdapter = new CurrentAffairsMonthAdapter(allMonthYear, this);
        recyclerMonths.setAdapter(currentAffairsMonthAdapter);
    }

    /**
     * Opens a web-link resource in the in-app web view. The link in getSubject() has '#' in place
     * of ':' after the scheme, and that is restored before launch.
     */
    private void openResourceLink(BookSummary resourceDetail) {
        String url = resourceDetail.getSubject();
        // A value starting https#// does not contain http# (an s sits between them), so it reaches
        // the second branch and gets https: back. replaceAll treats the text as a regex, but it
        // has no special characters.
        if (url.contains("http#")) {
            url = url.replaceAll("http#", "http:");
        } else if (url.contains("https#")) {
            url = url.replaceAll("https#", "https:");
        }
        Intent intentReferenceTab = new Intent(mContext, WebLinkResourceWebView.class);
        // Adding the data before starting the activity
        Log.v(TAG, resourceDetail.getSubject());
        intentReferenceTab.putExtra("resourceUrl_View", url);
        intentReferenceTab.putExtra("shopView", false);
        intentReferenceTab.putExtra("intent", "webref");
        // The resource is passed to indHelper.removeResource before the screen opens, as in
        // startVideo and in the updated branch of the reader intents.
        indHelper.removeResource(resourceDetail);
        startActivity(intentReferenceTab);
    }

    /**
     * Fills allMonthYear with twelve "MMMM yyyy" labels, newest first and including the current
     * month, and shows them in the grid without any fetch.
     */
    private void previous12Months() {
        allMonthYear = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");
        TimeZone timeZone = TimeZone.getTimeZone("Asia/Kolkata");
        format.setTimeZone(timeZone);
        // Formatting now in the Asia/Kolkata zone and parsing the label back sets cal to the start
        // of the current month in that zone. If parsing fails, cal keeps the current time.
        String forMatDate = format.format(new Date());
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(format.parse(forMatDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Each pass formats first, then steps back one month, so i = 1 gives the current month and
        // i = 12 the month eleven months earlier.
        for (int i = 1; i <= 12; i++) {
            String month_name = format.format(cal.getTime());
            allMonthYear.add(month_name);
            cal.add(Calendar.MONTH, -1);
        }
        // Unlike loadMonthAdapter, this hides the coming-soon text unconditionally, since the list
        // always holds twelve entries.
        textComingSoon.setVisibility(View.GONE);
        loadMonthAdapter();
        System.out.println("Month year comma seperated " + allMonthYear);
    }

    /**
     * Installs the toolbar only when no action bar exists yet, and only then sets the default
     * title and the back arrow. That arrow arrives as android.R.id.home and goes to
     * handleBackPress.
     */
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

    /**
     * Plays a video resource after passing it to indHelper.removeResource, on every path. A
     * getIsbn() of "custom" (any case) opens CustomMediaPlayer. Otherwise a YouTube watch URL
     * built from getSubject() is sent to whatever app handles ACTION_VIEW.
     */
    private void startVideo(BookSummary resourceDetail) {
        indHelper.removeResource(resourceDetail);
        if (resourceDetail.getIsbn() != null && resourceDetail.getIsbn().equalsIgnoreCase("custom")) {
            String resLink = null;
            if (resourceDetail.getSubject().contains("vimeo")) {
                Intent intent = new Intent(this, CustomMediaPlayer.class);
                intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + resourceDetail.getSubject());
                intent.putExtra("shopView", false);
                intent.putExtra("intent", "videos");
                // resLink is a Vimeo player URL only when the subject contains https#//vimeo or
                // https#//api.vimeo.com, with the text after the last '/' as the video id. Any
                // other vimeo subject sends null.
                resLink = (resourceDetail.getSubject().contains("https#//vimeo") || (resourceDetail.getSubject().contains("https#//api.vimeo.com")))
                        ? "https://player.vimeo.com/video/" + resourceDetail.getSubject().substring(resourceDetail.getSubject().lastIndexOf("/") + 1) : null;
                intent.putExtra("resLink", resLink);
                intent.putExtra("allowComments", false);
                intent.putExtra("displayComments", false);
                intent.putExtra("videoResName", resourceDetail.getTitle());
                intent.putExtra("videoResId", resourceDetail.getId());
                // These keys were already put as false above. Putting the same key again replaces
                // the value, so the player receives getPrice() and getRating().
                intent.putExtra("allowComments", resourceDetail.getPrice());
                intent.putExtra("displayComments", resourceDetail.getRating());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, CustomMediaPlayer.class);
                intent.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + resourceDetail.getSubject());
                intent.putExtra("shopView", false);
                intent.putExtra("intent", "videos");
                intent.putExtra("resLink", resourceDetail.getSubject());
                intent.putExtra("allowComments", false);
                intent.putExtra("displayComments", false);
                intent.putExtra("videoResName", resourceDetail.getTitle());
                intent.putExtra("videoResId", resourceDetail.getId());
                intent.putExtra("allowComments", resourceDetail.getPrice());
                intent.putExtra("displayComments", resourceDetail.getRating());
                startActivity(intent);
            }
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/watch?v=" + resourceDetail.getSubject()));
            // When no app can handle the URL, startActivity throws ActivityNotFoundException and
            // the same URL opens in the in-app web view instead.
            try {
                startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Intent intentReferenceTab = new Intent(mContext, WebLinkResourceWebView.class);
                // Adding the data before starting the activity
                intentReferenceTab.putExtra("resourceUrl_View", "http://www.youtube.com/watch?v=" + resourceDetail.getSubject());
                intentReferenceTab.putExtra("shopView", false);
                intentReferenceTab.putExtra("intent", "videos");
                startActivity(intentReferenceTab);
            }
        }
    }

    /**
     * Opens a resource in ReadChapterActivity, wrapped by getWonderBook as a one-chapter book. It
     * adds fileType "pdf" only when the link contains ".pdf", passes getCoverImage() as isEbook,
     * and sets independentContent.
     */
    public void getPdfIntent(BookSummary resourceDetail, String pageTag) {
        Intent intent = new Intent(mContext, ReadChapterActivity.class);

        intent.putExtra(ResourceKeys.RESOURCE_ID, resourceDetail.getId());
        intent.putExtra(ResourceKeys.RESOURCE_LINK, resourceDetail.getSubject());
        intent.putExtra(ResourceKeys.RESOURCE_NAME, resourceDetail.getTitle());
        intent.putExtra("book", getWonderBook(resourceDetail, pageTag));
        intent.putExtra("selectedChapter", 0);
        intent.putExtra("selectedReadSection", 0);
        intent.putExtra("shopView", true);
        intent.putExtra("notesAvailable", 1);
        intent.putExtra("onlyReadAccess", true);
        intent.putExtra("videoPlayer", resourceDetail.getIsbn());
        if (resourceDetail.getSubject().contains(".pdf"))
            intent.putExtra("fileType", "pdf");
        intent.putExtra("isEbook", resourceDetail.getCoverImage());

        intent.putExtra("independentContent", true);
        // If indHelper reports the id, the reader gets updated=true and the resource is passed to
        // removeResource. Otherwise the id is recorded through the library database's
        // addSeenResource.
        if(indHelper.isSeen(resourceDetail.getId())){
            intent.putExtra("updated", true);
            indHelper.removeResource(resourceDetail);
        } else {
            Mellevo.getInstance().getLibraryDb().addSeenResource(resourceDetail.getId());
        }

        startActivity(intent);
    }

    /**
     * Same launch as getPdfIntent but without fileType, isEbook and independentContent;
     * reading-material clicks use it.
     */
    public void getReadIntent(BookSummary resourceDetail, String pageTag) {
        Intent intent = new Intent(mContext, ReadChapterActivity.class);

        intent.putExtra(ResourceKeys.RESOURCE_ID, resourceDetail.getId());
        intent.putExtra(ResourceKeys.RESOURCE_LINK, resourceDetail.getSubject());
        intent.putExtra(ResourceKeys.RESOURCE_NAME, resourceDetail.getTitle());
        intent.putExtra("book", getWonderBook(resourceDetail, pageTag));
        intent.putExtra("selectedChapter", 0);
        intent.putExtra("selectedReadSection", 0);
        intent.putExtra("shopView", true);
        intent.putExtra("notesAvailable", 1);
        intent.putExtra("onlyReadAccess", true);
        intent.putExtra("videoPlayer", resourceDetail.getIsbn());

        if(indHelper.isSeen(resourceDetail.getId())){
            intent.putExtra("updated", true);
            indHelper.removeResource(resourceDetail);
        } else {
            Mellevo.getInstance().getLibraryDb().addSeenResource(resourceDetail.getId());
        }

        startActivity(intent);
    }

    /**
     * Wraps one resource in the book shape the reader receives: a book with one chapter tagged
     * pageTag, which holds one notes entry with the resource's id, link and title. The "-1" ids
     * are the same for every resource.
     */
    public WonderBook getWonderBook(BookSummary resourceDetail, String pageTag) {
        WonderNotes notes = new WonderNotes(resourceDetail.getId(),
                "-1", "Notes",
                resourceDetail.getSubject(), resourceDetail.getTitle(), "");
        WonderBookChapter chapter = new WonderBookChapter("-1", "-1", pageTag);
        WonderBook book = new WonderBook("-1", "Independent Resources", "");
        chapter.addNotes(notes);
        book.addChapter(chapter);
        return book;
    }

    /**
     * Opens the month at pos. It moves to the day level, converts the label to a yyyy-MM prefix,
     * filters the buffered resources by that prefix and builds the day list.
     */
    @Override
    public void monthClickedPosition(int pos) {
        currRecyclerPos++;
        ArrayList<String> strings = new ArrayList<>();
        positionForTitle = pos;
        String s = allMonthYear.get(pos);
        String[] months = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        String stringMonth = "";
        int monthInt = 1;
        String[] parseString = s.split(" ");
        String month = parseString[0];
        String year = parseString[1];
        // The loop checks all twelve names. Since they are distinct only one can match, and an
        // unmatched name keeps monthInt at 1.
        for (int i = 0; i < 12; i++) {
            if (months[i].equalsIgnoreCase(month)) {
                monthInt = i + 1;
            }
        }
        // Zero-pads to two digits to match the date text: 4 becomes "04" and 11 stays "11", so
        // "April" with its year gives that year followed by -04.
        if (monthInt > 9) {
            stringMonth = stringMonth + monthInt;
        } else {
            stringMonth = "0" + "" + monthInt;
        }
        stringMonth = year + "-" + stringMonth;

        ArrayList<BookSummary> dummy = new ArrayList<>();
        allCurrAffairData = new ArrayList<>();
        String monthData = stringMonth;
        // Saved for loadDaysAdapterOnRefresh and the day list title, so a later fetch can rebuild
        // this same month.
        finalMonthYear = monthData;
        monthYearVal = s;
        for (int i = 0; i < allCurrAffairDataBuff.size(); i++) {
            BookSummary currAffData = allCurrAffairDataBuff.get(i);
            if (currAffData.getAuthor().toLowerCase().trim().contains(stringMonth.toLowerCase())) {
                dummy.add(currAffData);
                strings.add(currAffData.getAuthor().substring(8, 10) + " " + s);
            }
        }

        ArrayList<String> titleList = new ArrayList<String>();
        for (int i = 0; i < strings.size(); i++) {
            // add if not exist in list
            if (!titleList.contains(strings.get(i)))
                titleList.add(strings.get(i));
        }

        allCurrAffairData = dummy;
        titleForDays = titleList;
        loadDaysAdapter();
    }

    /**
     * From the day level, system back returns to the month grid instead of leaving. Only at level
     * 0 does the activity handle back normally.
     */
    @Override
    public void onBackPressed() {
        if (currRecyclerPos == 0) {
            super.onBackPressed();
        } else {
            currRecyclerPos--;
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle("Current Affairs");
            loadMonthAdapter();
            if (pMenu != null)
                pMenu.findItem(REFRESH_ITEM_ID).setVisible(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        setUpActionBar();
        getCurrAffairsList(0);
        indHelper = new IndependentResHelper(this,
                "dataUpdated_IndependentRes_currentaffairs");
        indHelper.loadCachedResources();
        try {
            new BottomNavigation(mContext, this,
                    findViewById(R.id.bottom_navigation_tabLayout));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is built in code with an empty title and REFRESH_ITEM_ID, not taken
        // from a menu resource.
        menu.add(0, REFRESH_ITEM_ID, 0, "")
                .setIcon(R.drawable.ic_web_resource_refresh)
                .setShowAsAction(2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Search is consumed without any action.
            case R.id.action_search:
                return true;
            case android.R.id.home:
                handleBackPress();
                return true;
            case REFRESH_ITEM_ID:
                // Reloads indHelper's cache, then refetches page 0. If the response equals
                // globalResponse nothing is redrawn, though the snackbar still shows.
                indHelper.loadCachedResources();
                getCurrAffairsList(0);
                customSnackBar.show("Refreshing current affairs...",BaseTransientBottomBar.LENGTH_SHORT);
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Adapter callbacks send each resource type to its opener; PAGE_TYPE becomes the chapter tag
     * for reader resources.
     */
    @Override
    public void pfdResClick(BookSummary ind) {
        getPdfIntent(ind, PAGE_TYPE);
    }

    @Override
    public void readingMaterialClick(BookSummary ind) {
        getReadIntent(ind, PAGE_TYPE);
    }

    @Override
    public void videoResClick(BookSummary ind) {
        startVideo(ind);
    }

    @Override
    public void webLinkClick(BookSummary ind) {
        openResourceLink(ind);
    }


}
