/*
 * Refreshes notifications and book lists for the home screen in the background, then hands the
 * results back to the UI thread. GetLibraryContentTask reads a JSON object holding "context" and
 * "isAddBookToLibrary". It may refresh server time through serverTimeHelper, always fetches
 * notifications, and then asks BooksManager for either test generator books or library books.
 * Fetched lists go into the application's primary slot, and UI updates are posted with
 * runOnUiThread. The task and the activity share asyncTaskStatus and isLibraryLoading to track
 * progress.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import androidx.appcompat.widget.SearchView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.callbacks.WSBookListCallback;
import com.android.wslibrary.callbacks.WSLibraryBooksCallback;
import com.android.wslibrary.helpers.ServerTimeHelper;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.BookListResult;
import com.google.android.material.tabs.TabLayout;
import com.mellevo.wonderpublish.Views.Fragment.DownloadedVideoFragment;
import com.mellevo.wonderpublish.Views.Fragment.EBookFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterDialogFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterMainFragment;
import com.mellevo.wonderpublish.Views.Fragment.FilterOptionFragment;
import com.mellevo.wonderpublish.Views.Fragment.LevelFragment;
import com.mellevo.wonderpublish.Views.Fragment.LibraryFragment;
import com.mellevo.wonderpublish.Views.Fragment.LiveClassesFragment;
import com.mellevo.wonderpublish.Views.Fragment.NotificationFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenBooksFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenChapterFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenMCQTypeFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGenNumqsFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGeneratorFragment;
import com.mellevo.wonderpublish.Views.Fragment.UserBooksFragment;
import com.mellevo.wonderpublish.Views.Fragment.UserTestFragment;
import com.mellevo.wonderpublish.Views.Fragment.WAShopFragment;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class WAHomeScreenActivity extends BaseActivity
        implements View.OnClickListener, 
        WAShopFragment.OnFragmentInteraction, TabLayout.c_2, 
        androidx.appcompat.widget.SearchView.l, 
        LevelFragment.OnFragmentInteractionListener, FilterDialogFragment.FilterDialogInterface,
        LiveClassesFragment.OnFragmentInteractionListener,
        EBookFragment.OnFragmentInteractionListener,
        TestGeneratorFragment.OnFragmentInteractionListener,
        TestGenBooksFragment.OnFragmentInteractionListener,
        TestGenChapterFragment.OnFragmentInteractionListener,
        TestGenMCQTypeFragment.OnFragmentInteractionListener,
        TestGenNumqsFragment.OnFragmentInteractionListener,
        UserBooksFragment.OnFragmentInteractionListener,
        TestFragment.OnFragmentInteractionListener,
        UserTestFragment.OnFragmentInteractionListener, FilterMainFragment.OnFragmentInteractionListener,
        FilterOptionFragment.OnFragmentInteractionListener, NotificationFragment.OnFragmentInteraction,
        DownloadedVideoFragment.OnFragmentInteractionListener,
        LibraryFragment.OnFragmentInteractionListener {
    /**
     * Used as the tag for every error log written by the task.
     */
    private static final String TAG = WAHomeScreenActivity.class.getName();

    /**
     * May be null, so the library callback checks it before pushing the book count and purchased
     * ids.
     */
    private WAShopFragment waShopFragment;

    /**
     * Holds the label of the last step reached. It is reset to "none" at the start of each run,
     * returned from doInBackground and logged in onPostExecute. It is written from the background
     * thread and from the BooksManager callbacks.
     */
    private String asyncTaskStatus = "none";

    /**
     * Only when this is true can a "library_testgen" context reach the test generator branch;
     * otherwise every run takes the library branch.
     */
    private boolean isLibraryLoaded;
    /**
     * Set to true when doInBackground starts and cleared only in onPostExecute.
     */
    private boolean isLibraryLoading;
    /**
     * Must be assigned before the task runs with isAddBookToLibrary true, because it is
     * dereferenced on that path.
     */
    public ServerTimeHelper serverTimeHelper;

    // Refreshes notifications, then reloads either the test generator books or the library books.
    private class GetLibraryContentTask extends AsyncTask<JSONObject, Integer, String> {

        /**
         * Only params[0] is read. With no argument, all work is skipped and "none" is returned.
         */
        @Override
        protected String doInBackground(JSONObject... params) {
            asyncTaskStatus = "none";
            isLibraryLoading = true;
            if (params.length > 0) {
                JSONObject jsonObject = params[0];
                String context;
                boolean isAddBookToLibrary;
                try {
                    // getString and getBoolean throw JSONException if a key is missing or has the
                    // wrong type. The catch at the end then skips all later steps, including the
                    // notification fetch.
                    context = jsonObject.getString("context");
                    isAddBookToLibrary = jsonObject.getBoolean("isAddBookToLibrary");
                    // Server time is refreshed only for runs that add a book to the library.
                    if (isAddBookToLibrary) {
                        serverTimeHelper.refreshServerTime();
                    }
                        // Notifications are fetched on every run, whatever the context. The labels
                        // around the call leave "refreshNotification" as the status if
                        // getNotifications throws.
                        asyncTaskStatus = "refreshNotification";
                        getNotifications();
                        asyncTaskStatus = "refreshNotification Success";

                    // Example: context "library_testgen", isLibraryLoaded true and
                    // isAddBookToLibrary false enters this branch. Context "refreshNotification",
                    // or any run with isAddBookToLibrary true, goes to the library branch instead.
                    if (!context.equalsIgnoreCase("refreshNotification") &&
                            isLibraryLoaded && !isAddBookToLibrary) {
                        // Inside this branch only "library_testgen" does any work. Any other
                        // context ends the run after notifications.
                        if (context.equalsIgnoreCase("library_testgen")) {
                            try {
                                asyncTaskStatus = "library_testgen";
                                BooksManager booksManager = new BooksManager();
                                // isAddBookToLibrary is always false here, because the enclosing
                                // condition requires it.
                                booksManager.getTestGenBooks(isAddBookToLibrary, new WSBookListCallback() {
                                    @Override
                                    public void onWSBookResultFailed(String message, int statusCode) {
                                        asyncTaskStatus = "library_testgen Failed";
                                        // The error toast and closeSingleChapTestGen touch the UI,
                                        // so they are posted to the main thread rather than run in
                                        // the callback.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                closeSingleChapTestGen();
                                                Utils.showErrorToast(WAHomeScreenActivity.this, statusCode);
                                            }
                                        });
                                    }
                                    @Override
                                    public void onWSBookResultSuccess(List<WonderBook> wonderBookList, int books_found) {
                                        BookListResult bookListResult = new BookListResult(wonderBookList);


                                        // The list is stored before onBooksListRequest is posted,
                                        // so that handler can read the new books from the primary
                                        // slot.
                                        WonderPublishApplication.getInstance().setModelForSlot(bookListResult,WonderPublishApplication.primarySlot);

                                        asyncTaskStatus = "library_testgen Success";
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onBooksListRequest();
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(TAG, "doInBackground: ", e);
                            }
                        }
                    }else{
                        try {
                            BooksManager booksManager = new BooksManager();
                            // This branch also runs for the initial load, while isLibraryLoaded is
                            // false, and for every add-to-library run.
                            booksManager.getLibraryBooks(isAddBookToLibrary, new WSLibraryBooksCallback() {
                                @Override
                                public void onWSBookResultFailed(String message, int statusCode) {
                                    // On failure only the status changes; no UI update or toast
                                    // follows.
                                    asyncTaskStatus = "refreshNotification Failed";
                                }

                                @Override
                                public void onWSBookResultSuccess(List<WonderBook> wonderBookList, List<String> purchasedBookIds, int books_found) {
                                    // The full list is stored, including books that are not shown
                                    // in the library.
                                    WonderPublishApplication.getInstance().setModelForSlot(new BookListResult(wonderBookList),WonderPublishApplication.primarySlot);

                                    // The library database's added-to-library flag is cleared only
                                    // after a successful fetch on an add run.
                                    if (isAddBookToLibrary) {
                                        Mellevo.getInstance().getLibraryDb().setBookAddedToLibrary(false);
                                    }
                                    // Counts only the books flagged to show in the library.
                                    // Example: three books, two with isShowInLibrary true, gives a
                                    // count of 2.
                                    int showInLibraryBooksCount = 0;
                                    for (WonderBook wonderBook : wonderBookList) {
                                        if (wonderBook.isShowInLibrary()) {
                                            showInLibraryBooksCount++;
                                        }
                                    }
                                    // A final copy is needed so the anonymous Runnable can capture
                                    // the count.
                                    final int libraryBooksCount = showInLibraryBooksCount;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Purchased ids are forwarded only when the shop
                                            // fragment exists, so they are dropped while it is
                                            // null.
                                            if (waShopFragment != null) {
                                                waShopFragment.setLibraryBooksCount(libraryBooksCount);
                                                updatePurchaseBookIds(purchasedBookIds);
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "doInBackground: ", e);
                        }

                    }
                } catch (JSONException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }

            }

            // Returns whatever label asyncTaskStatus holds when the BooksManager calls hand
            // control back.
            return asyncTaskStatus;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Runs on the UI thread and clears the loading flag whatever the result. It does
                // not touch isLibraryLoaded.
                isLibraryLoading = false;
                Log.d("getLibraryContent", "---------------onPostExecute asyncTaskStatus : --------------- " + "  " + result);
            }catch (Exception e){
                Log.e(TAG, "onPostExecute: ", e);
            }

        }
    }


    /**
     * A single-method callback that receives a list of WonderBook objects.
     */
    private interface LibraryBookListCallback {
        void libraryBookListCallBack(List<WonderBook> wonderBooks);
    }
}
