/*
 * Lists the shop's books for one category, chosen by the "CourseType" extra, in a grid with pull
 * to refresh. A load starts in getLatestReleaseBooks, and its success hands the parsed books to
 * PrepareShopBookList. That task sorts them into the Paid, Free, Test and PreviousPapers lists on
 * a worker thread, copies them into mShopWonderBookList on the UI thread, and then starts
 * GetLibraryContentTask. That task fetches the user's library and purchased ids, then either draws
 * the selected list or only refreshes the purchase marks. The static
 * ShopBookDetailsActivity.isPaymentSuccess flag links the two screens: onResume reloads when it is
 * set, and the payment refresh, the failure paths and a back press clear it.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.BookListResult;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.RecyclerItemClickListener;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;
import com.mellevo.wonderpublish.Views.Adapters.WAShopRecyclerAdapter;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WALibraryCoursesActivity extends BaseActivity {
    /**
     * Set to this activity in onCreate before init runs; the loads, listeners and message texts
     * read it for network checks, strings and intents.
     */
    Context context;
    /**
     * Also this activity, set at the top of init; it is only handed to BottomNavigation.
     */
    private Context mContext;
    private static final String TAG = "WALibraryCourses";
    SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView shopRecyclerView;
    private AVLoadingIndicatorView shopLoader;
    private ShimmerFrameLayout shimmerView;
    private LinearLayout emptyResultLayout;
    private TextView errorMsgTxt, noConnectionTxt,retryTxt, userBooksCountTxt;
    private ImageView emptyImgView;
    private WAShopRecyclerAdapter waShopAdapter;
    /**
     * Level sent with every getLatestBooks request; this screen only ever asks for this one level.
     */
    public static final String TEST_PREP_LEVEL = "Competitive Exams";
    InternetConnectionChecker inc;
    /**
     * Ids of books the user owns, starting empty in init and kept in step with the server by
     * updatePurchaseBookIds.
     */
    private List<String> purchasedBookIds;
    /**
     * Maps a category key ("Paid", "Free", "Test", "PreviousPapers") to its books. Each load
     * replaces it with an empty map and fills it when sorting finishes, so until then any lookup
     * returns null.
     */
    private HashMap<String, List<WonderBook>> mShopWonderBookList;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Key into mShopWonderBookList, taken from the CourseType extra. When the extra is missing it
     * stays empty, which finds no list and gives the "Free Courses" title.
     */
    String SelectedCourse = "";

    @Override
    public void onBackPressed() {
        // Clears the shared payment flag on leaving, so it does not carry over to the next time
        // this screen resumes.
        super.onBackPressed();
        ShopBookDetailsActivity.isPaymentSuccess =false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before init, because the first load and the listeners that init starts read
        // context.
        context = WALibraryCoursesActivity.this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        init();

        TabLayout tabLayout = findViewById(R.id.bottom_navigation_tabLayout);
        // Runs after init so that mContext is already set when it is handed over.
        new BottomNavigation( mContext,this,tabLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reload the books after a successful payment
        if(ShopBookDetailsActivity.isPaymentSuccess) {
            // refreshPayment is true, so once the lists are rebuilt the library step only
            // refreshes the purchase marks on an adapter that is already showing. On first start
            // the flag is normally false, so this does not repeat the load that init began.
            customSnackBar.show("Loading...", Snackbar.LENGTH_SHORT);
            getLatestReleaseBooks(true, true);
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_wa_library_courses;
    }
    private void init() {
        mContext = this;
        // Must run before setupToolbar, which picks the title from SelectedCourse.
        if (getIntent().hasExtra("CourseType")) {
            SelectedCourse = getIntent().getStringExtra("CourseType");
        }
        setupToolbar();

        emptyResultLayout = findViewById(R.id.emptyResultLayout);
        emptyResultLayout.setVisibility(View.GONE);
        noConnectionTxt = findViewById(R.id.noConnectionTxt);
        retryTxt = findViewById(R.id.retryTxt);
        errorMsgTxt = findViewById(R.id.errorMsgTxt);
        emptyImgView = findViewById(R.id.emptyImgView);

        shopLoader = findViewById(R.id.shopLoader);
        shimmerView = findViewById(R.id.shimmer_view_container);
        shimmerView.startShimmer();
        shopRecyclerView = findViewById(R.id.shopViewRecyclerView);

        // The column count comes from the isTablet resource: 3 on tablets, 2 otherwise.
        if (getResources().getBoolean(R.bool.isTablet)) {
            shopRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        } else {
            shopRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        }

        inc = new InternetConnectionChecker();
        purchasedBookIds = new ArrayList<>();
        mSwipeRefreshLayout = findViewById(R.id.HomeRefresh);

        // First load: the connection state is passed as refreshFlag, and refreshPayment is false
        // so the whole list gets drawn.
        getLatestReleaseBooks(inc.isNetworkConnected(context), false);



        // A pull while offline only stops the spinner and leaves the current list as it is.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (inc.isNetworkConnected(context)) {
                getLatestReleaseBooks(true,false);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });


        // Each tap looks up the list again by SelectedCourse, so it follows the latest copied
        // lists. The null and bounds checks drop taps while no list is ready or when the position
        // is past its end.
        shopRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
            List<WonderBook> customTypeBookList = mShopWonderBookList.get(SelectedCourse);
             if (customTypeBookList != null && position <= customTypeBookList.size()-1 && customTypeBookList.get(position) != null) {

                if (!customTypeBookList.get(position).getBookType().equalsIgnoreCase("print")) {
                    Bundle book_open_shop = new Bundle();
                    // Logs a Book_Open_Shop analytics event with the book id, then opens
                    // ShopBookDetailsActivity with that id as the bookId extra.
                    book_open_shop.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + customTypeBookList.get(position).getID());
                    book_open_shop.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_shop");
                    mFirebaseAnalytics.logEvent("Book_Open_Shop", book_open_shop);
                    Intent intent = new Intent(context, ShopBookDetailsActivity.class);
                    intent.putExtra("bookId", customTypeBookList.get(position).getID());
                    startActivity(intent);
                } else {
                    Bundle book_open_shop = new Bundle();
                    book_open_shop.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + customTypeBookList.get(position).getID());
                    book_open_shop.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_shop");
                    mFirebaseAnalytics.logEvent("Book_Open_Shop", book_open_shop);
                    Intent intent = new Intent(context, ShopBookDetailsActivity.class);
                    intent.putExtra("bookId", customTypeBookList.get(position).getID());
                    startActivity(intent);
                }
            }
        }));
    }

    /**
     * Each call builds a new task, which writes into whichever map was current when the task was
     * made.
     */
    private void PrepareShopBookList(List<WonderBook> bookList,boolean pRefreshPayment) {
        new PrepareShopBookList(bookList,pRefreshPayment).execute();
    }

    /**
     * Sorts the fetched books into category lists off the UI thread, then, on the UI thread,
     * publishes them and moves on to the library step.
     */
    private class PrepareShopBookList extends AsyncTask<Void, Void, Void> {
        private List<WonderBook> wonderBookList;
        private boolean pRefreshPayment;
        /**
         * Set when sorting hits a NullPointerException; onPostExecute then shows the empty layout
         * instead of running the library step.
         */
        private Boolean hasSomeThingWentWrong = false;
        private List<WonderBook> PaidBookList = new ArrayList<>();
        private List<WonderBook> FreeBookList = new ArrayList<>();
        private List<WonderBook> TestSeriesBookList= new ArrayList<>();
        private List<WonderBook> PreviousPaperBookList= new ArrayList<>();
        private final HashMap<String, List<WonderBook>> shopBookMap = new HashMap<>();
        /**
         * This field initializer runs when the task is built inside onWSResultSuccess, so it holds
         * the map created by that same load.
         */
        private final HashMap<String, List<WonderBook>> targetMap = mShopWonderBookList;

        private PrepareShopBookList(List<WonderBook> bookList,boolean refreshPayment) {
            wonderBookList = bookList;
            this.pRefreshPayment=refreshPayment;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // With a null or empty book list nothing goes into shopBookMap, so the target map
                // stays empty but the library step still runs. The selected list then looks up
                // null, and displayShopBookList falls back to showEmptyLayout.
                if (wonderBookList != null && !wonderBookList.isEmpty() && shopRecyclerView != null) {
                    // Fills a task-local map; it is copied on the UI thread into the map of the
                    // load that started this task.
                    shopBookMap.clear();
                    for (WonderBook shopBook : wonderBookList) {
                        // Type is checked before price: a test series or previous-papers book goes
                        // to its own list even when it is free, and only the rest are split by
                        // price.
                        String bookType = shopBook.getBookType();
                        // A price that is null, empty, the text "null", "0" or "0.0" counts as
                        // free. For example, "0.00" or "49" goes to Paid.
                        String offerPrice = shopBook.getOfferPrice();
                        // -----------------PREPARING SHOP BOOK LIST-----------------
                        if (bookType != null && bookType.equalsIgnoreCase("testseries")) {
                            TestSeriesBookList.add(shopBook);
                        }else if (bookType != null && bookType.equalsIgnoreCase("previouspapers")) {
                            PreviousPaperBookList.add(shopBook);
                        }else if (offerPrice == null || offerPrice.isEmpty() || offerPrice.equalsIgnoreCase("null") || offerPrice.equalsIgnoreCase("0") || offerPrice.equalsIgnoreCase("0.0")) {
                            FreeBookList.add(shopBook);
                        }else {
                            PaidBookList.add(shopBook);
                        }
                    }
                    // These keys must match the CourseType values used for the SelectedCourse
                    // lookups and the titles in setupToolbar.
                    shopBookMap.put("Paid", PaidBookList);
                    shopBookMap.put("Free", FreeBookList);
                    shopBookMap.put("Test", TestSeriesBookList);
                    shopBookMap.put("PreviousPapers", PreviousPaperBookList);
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "Error while PrepareShopBookList (doInBackground) : " ,e );
                hasSomeThingWentWrong = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The shared map is replaced only when sorting produced lists; an empty result leaves
            // it untouched.
            if (!shopBookMap.isEmpty()) {
                targetMap.clear();
                targetMap.putAll(shopBookMap);
            }
            if (hasSomeThingWentWrong) {
                showEmptyLayout();
            } else {
                //----------get Book Content Task---------
               getLibraryContent(pRefreshPayment);
            }
        }
    }

    /**
     * The context value always passes the task's check, so the library is fetched whether online
     * or not; only isAddBookToLibrary follows the connection.
     */
    private void getLibraryContent(boolean pRefreshPayment) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("context", "refreshNotification");
            jsonObject.put("isAddBookToLibrary", inc.isNetworkConnected(context));
            new GetLibraryContentTask(pRefreshPayment).execute(jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, "getLibraryContent: ",e );
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class GetLibraryContentTask extends AsyncTask<JSONObject, Integer, String> {
        private boolean pRefreshPayment;

        private GetLibraryContentTask(boolean refreshPayment) {
            pRefreshPayment =refreshPayment;
        }

        @Override
        protected String doInBackground(JSONObject... params) {
            String Output = "";
            if (params.length > 0) {
                try {
                    JSONObject jsonObject = params[0];
                    String context = jsonObject.getString("context");
                    boolean isAddBookToLibrary = jsonObject.getBoolean("isAddBookToLibrary");
                    if (context.equalsIgnoreCase("refreshNotification") || isAddBookToLibrary) {
                        // Views are touched only inside runOnUiThread, since this call is made
                        // from the worker thread.
                        new BooksManager().getLibraryBooks(isAddBookToLibrary, new BookResultListener() {
                            @Override
                            public void onWSBookResultFailed(String str,int resultCode) {
                                // Clearing the flag stops onResume from reloading again for the
                                // same payment after a failed fetch.
                                ShopBookDetailsActivity.isPaymentSuccess =false;
                                // Without the owned books (signed out: 401) the books are listed unmarked.
                                runOnUiThread(() -> displayShopBookList());
                                // showEmptyLayout shows the empty panel only when the adapter is
                                // missing or has no items, so a list drawn by the line before
                                // stays visible; it also hides the loader and shimmer.
                                runOnUiThread(() -> showEmptyLayout());
                            }

                            @Override
                            public void onWSBookResultSuccess(List<WonderBook> BookList, List<String> purchasedBookIds,int resultCode) {
                                BookListResult model = new BookListResult(BookList);
                                WonderPublishApplication.getInstance().setModelForSlot(model, WonderPublishApplication.primarySlot);
                                // Only a fetch that asked to add books resets the library's
                                // force-update flag.
                                if(isAddBookToLibrary){
                                    Mellevo.getInstance().getLibraryDb().setForceUpdateLibraryOnce(false); // reseting isAddBookToLibrary back to false
                                }
                                runOnUiThread(() -> {
                                    // The payment path only refreshes the marks of a list already
                                    // drawn; before the first list is drawn the whole list is.
                                    if (pRefreshPayment && waShopAdapter != null) {
                                        updatePurchaseBookIds(purchasedBookIds);
                                        waShopAdapter.setPurchasedBookIds(purchasedBookIds);
                                        waShopAdapter.notifyDataSetChanged();
                                        ShopBookDetailsActivity.isPaymentSuccess=false;
                                    } else {
                                        updatePurchaseBookIds(purchasedBookIds);
                                        displayShopBookList();
                                        // displayShopBookList leaves waShopAdapter unchanged when
                                        // the selected list is empty or missing. In that case this
                                        // call marks an older adapter, or is skipped if none was
                                        // ever made.
                                        if (waShopAdapter != null) {
                                            waShopAdapter.setPurchasedBookIds(purchasedBookIds);
                                            waShopAdapter.notifyDataSetChanged();
                                        }
                                        // Ends the loading indicators started by init or by a pull
                                        // to refresh.
                                        shimmerView.stopShimmer();
                                        shimmerView.setVisibility(View.GONE);
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        shopLoader.smoothToHide();
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any error while reading the request or starting the fetch shows the empty
                    // state and clears the payment flag; the result is the empty string either
                    // way.
                    runOnUiThread(() -> showEmptyLayout());
                    Log.e(TAG, "doInBackground: ",e );
                    ShopBookDetailsActivity.isPaymentSuccess=false;
                    return Output;
                }
            }
            return Output;
        }

        @Override
        protected void onPostExecute(String asyncTaskStatus) {
            try {
                Log.d("getLibraryContent", "---------------onPostExecute asyncTaskStatus : ---------------   " + asyncTaskStatus);
            } catch (Exception e) {
                showEmptyLayout();
                Log.e(TAG, "onPostExecute: ",e );
            }
        }
    }



    /**
     * Draws the list for SelectedCourse with a new adapter each time. A missing list makes isEmpty
     * throw a NullPointerException, which is caught and handled by showEmptyLayout. An empty list
     * clears the adapter and shows either the offline or the no-results message.
     */
    private void displayShopBookList() {
        try {
            List<WonderBook> customSelectionBooks = mShopWonderBookList.get(SelectedCourse);
            if (customSelectionBooks.isEmpty()) {
                shopRecyclerView.setAdapter(null);
                if (!isNetworkAvailable()) {
                    errorMsgTxt.setText(context.getString(R.string.no_connection_msg));
                    emptyImgView.setImageResource(R.drawable.no_internet_img);
                    noConnectionTxt.setVisibility(View.VISIBLE);
                } else {
                    errorMsgTxt.setText(context.getString(R.string.no_result_found));
                    emptyImgView.setImageResource(R.drawable.img_assignment_empty);
                }
                emptyResultLayout.setVisibility(View.VISIBLE);
            } else {
                waShopAdapter = new WAShopRecyclerAdapter(context, customSelectionBooks);
                shopRecyclerView.setAdapter(waShopAdapter);
                emptyResultLayout.setVisibility(View.GONE);
                noConnectionTxt.setVisibility(View.GONE);
                waShopAdapter.notifyDataSetChanged();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            showEmptyLayout();
        }
    }
    /**
     * Starts a load by replacing mShopWonderBookList with an empty map, so taps find no list until
     * sorting finishes, and by hiding any earlier empty panel. refreshFlag goes to getLatestBooks,
     * while refreshPayment is carried through sorting to the library step.
     */
    private void getLatestReleaseBooks(boolean refreshFlag,boolean refreshPayment) {
        mShopWonderBookList = new HashMap<>();
        emptyResultLayout.setVisibility(View.GONE);
        noConnectionTxt.setVisibility(View.GONE);
       //----------get Latest Books API Call---------
        new BooksManager().getLatestBooks(TEST_PREP_LEVEL, refreshFlag, new ResultListener() {
            @Override
            public void onWSResultFailed(String str,int resultCode) {
                // On failure, the message, image and offline notice are set even in the case where
                // the panel stays hidden.
                shopLoader.smoothToHide();
                if (!isNetworkAvailable()) {
                    errorMsgTxt.setText(context.getString(R.string.no_connection_msg));
                    emptyImgView.setImageResource(R.drawable.no_internet_img);
                    noConnectionTxt.setVisibility(View.VISIBLE);
                } else {
                    errorMsgTxt.setText(context.getString(R.string.no_result_found));
                    emptyImgView.setImageResource(R.drawable.img_assignment_empty);
                }
                shimmerView.stopShimmer();
                shimmerView.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                // A 401 keeps the empty panel hidden and shows an indefinite snackbar instead of
                // the error toast.
                if (resultCode == 401) {
                    customSnackBar.show("Logging out. Please wait...", Snackbar.LENGTH_INDEFINITE);
                } else {
                    Utils.showErrorToast(context, resultCode);
                    emptyResultLayout.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onWSResultSuccess(JSONObject response, int resultCode) {
                List<WonderBook> bookList = BookResponseParser.parseBookList(response);
                PrepareShopBookList(bookList,refreshPayment);
                // Stops the pull spinner now, before sorting and the library fetch have finished.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }


    /**
     * Always hides the loader and shimmer, but shows the empty panel only when no adapter holds
     * items, so a drawn list is not covered. The text and image still follow the connection state.
     */
    private void showEmptyLayout() {
        shopLoader.smoothToHide();
        shimmerView.stopShimmer();
        shimmerView.setVisibility(View.GONE);
        if(waShopAdapter==null || waShopAdapter.getItemCount()<1) {
            emptyResultLayout.setVisibility(View.VISIBLE);
        }
        if (!isNetworkAvailable()) {
            errorMsgTxt.setText(context.getString(R.string.no_connection_msg));
            emptyImgView.setImageResource(R.drawable.no_internet_img);
            noConnectionTxt.setVisibility(View.VISIBLE);
        } else {
            errorMsgTxt.setText(context.getString(R.string.no_result_found));
            emptyImgView.setImageResource(R.drawable.img_assignment_empty);
        }
    }

    /**
     * Sizes must match, and then each id in secondList must be in purchasedBookIds. Order is
     * ignored: with stored ids [a, b], [b, a] counts as the same and [a] does not.
     */
    private boolean isSimilarElements(List<String> firstList, List<String> secondList) {
        if (firstList.size() == secondList.size()) {
            for (String s : secondList) {
                if (!purchasedBookIds.contains(s)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Replaces the stored ids only when they differ, keeping the same list object and updating it
     * in place.
     */
    private void updatePurchaseBookIds(List<String> updatedPurchasedBookIds) {
        if (!isSimilarElements(purchasedBookIds, updatedPurchasedBookIds)) {
            purchasedBookIds.clear();
            purchasedBookIds.addAll(updatedPurchasedBookIds);
        }
    }

    /**
     * Sets the title from SelectedCourse: any value other than Paid, Test or PreviousPapers (case
     * ignored), including an empty one, shows Free Courses. Nothing is done when an action bar
     * already exists, and exceptions are only printed.
     */
    private void setupToolbar() {
        try {
            Toolbar toolbar = findViewById(R.id.notitoolbar);
            if (getSupportActionBar() == null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    if (SelectedCourse.equalsIgnoreCase("Paid")) {
                        getSupportActionBar().setTitle("Paid Courses");
                    }else if (SelectedCourse.equalsIgnoreCase("Test")){
                        getSupportActionBar().setTitle("Test Series");
                    }else if (SelectedCourse.equalsIgnoreCase("PreviousPapers")){
                        getSupportActionBar().setTitle("Previous Papers");
                    }else {
                        getSupportActionBar().setTitle("Free Courses");
                    }
                    toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
                    toolbar.setNavigationOnClickListener(view -> onBackPressed());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
