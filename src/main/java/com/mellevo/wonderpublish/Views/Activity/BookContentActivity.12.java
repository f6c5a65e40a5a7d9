/*
 * Records which chapter of a book the reader last opened and loads that chapter's details into a
 * content fragment. updateChapterAccess fills the static lastReadModel and writes it as JSON to
 * shared prefs. It does this after a server call, or straight away when offline.
 * updateRevisionThings asks ChapterFetcher for the chapter, forcing a reload when any static
 * refresh flag is set, and its callback stores the response in respDataObject. After starting that
 * request, the same method looks up the book in the application's cached list and passes
 * respDataObject to AllElementsFragmentWA. The static fields are shared by every instance of the
 * activity.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.util.Log;
import android.view.View;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.models.ReadingProgress;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Views.Fragment.AllElementsFragment;
import com.mellevo.wonderpublish.Views.Fragment.AllElementsFragmentWA;
import com.mellevo.wonderpublish.Views.Fragment.ChapterActivitiesFragment;
import com.mellevo.wonderpublish.Views.Fragment.ChapterSectionsFragment;
import com.mellevo.wonderpublish.Views.Fragment.FlashCardFragment;
import com.mellevo.wonderpublish.Views.Fragment.QAFragment;
import com.mellevo.wonderpublish.Views.Fragment.RevisionFragment;
import com.mellevo.wonderpublish.Views.Fragment.ShareNotesFragment;
import com.mellevo.wonderpublish.Views.Fragment.VideoLinksFragment;
import com.mellevo.wonderpublish.Views.Fragment.WebLinksFragment;
import com.mellevo.wonderpublish.WonderPublishApplication;
import java.util.List;
import org.json.JSONObject;

/**
 * Acts as the listener for every chapter content fragment and for RevisionFragment's no-internet
 * callback, so all those fragments report back to this one activity.
 */
public class BookContentActivity extends BaseActivity implements View.OnClickListener,
        ChapterSectionsFragment.OnFragmentInteractionListener, ChapterActivitiesFragment.OnFragmentInteractionListener,
        VideoLinksFragment.OnFragmentInteractionListener, WebLinksFragment.OnFragmentInteractionListener, FlashCardFragment.OnFragmentInteractionListener,
        RevisionFragment.OnFragmentInteractionListener, QAFragment.OnFragmentInteractionListener, ShareNotesFragment.OnFragmentInteractionListener,
        AllElementsFragment.OnFragmentInteractionListener, AllElementsFragmentWA.OnFragmentInteractionListener,
        RevisionFragment.noInternetListener {

    private static final String TAG = "BookContentActivity";
    /**
     * These static fields keep their values after an activity instance is gone, so a new instance
     * starts from whatever the last one left here.
     */
    private static AVLoadingIndicatorView bookLoadingIndicator;
    private static String mBookId;
    private static WonderBook mBook;
    private static List<WonderNotes> mBookNotesList;
    private static ReadingProgress lastReadModel;
    private String chapterId;
    private String chapterName;
    private int selectedChapter;
    private boolean isFromLastRead;

    List<String> notificationStrings;

    private AllElementsFragmentWA allElementsFragmentWA;
    private JSONObject respDataObject;
    private String usedResStr;
    private WonderPublishApplication application;
    private PublishSharedPrefs sharedPrefs;

    /**
     * Together these flags decide forceReload in updateRevisionThings; setting any one of them
     * makes the next chapter fetch ignore cached data.
     */
    private static boolean chapterUpdated = false;
    private static boolean refreshVideo = false;
    private static boolean refreshWebLink = false;
    private static boolean refreshRevision = false;
    private static boolean mShopView = false;

    /**
     * Produces one last-read record on every path except two: shop view, and being online with
     * mBook null, where nothing is written. The three write paths differ only in the synced flag,
     * which is true only when the server accepted the access update.
     */
    private void updateChapterAccess() {
        if (!mShopView) {
            if (new InternetConnectionChecker().isNetworkConnected(BookContentActivity.this)) {
                ChapterFetcher chapterFetcher = new ChapterFetcher();
                if (null != mBook) {
                    chapterFetcher.updateChapterAccess(mBook.getID(), chapterId, "0", new ResultListener() {
                        @Override
                        public void onWSResultFailed(String msg, int code) {
                            Log.e(TAG, "error while updating chapter access result: " + code);
                            // The static model is reused, so fields not set below keep values from
                            // an earlier chapter or activity instance.
                            if (null == lastReadModel) {
                                lastReadModel = new ReadingProgress();
                            }
                            lastReadModel.setBook(mBook);
                            lastReadModel.setChapterPosition(selectedChapter);
                            lastReadModel.setLastReadType("chapter");
                            lastReadModel.setChapterId(chapterId);
                            lastReadModel.setChapterName(chapterName);
                            lastReadModel.setTimestamp(System.currentTimeMillis());
                            // A failed server call is stored the same way as offline reading, with
                            // synced false.
                            lastReadModel.setSynced(false);
                            // store last read in shared prefs
                            if (null == sharedPrefs) {
                                sharedPrefs = PublishSharedPrefs.getInstance(BookContentActivity.this);
                            }
                            // The whole model, including the book object, is serialized and
                            // replaces the previous last-read entry.
                            String lastReadString = new Gson().toJson(lastReadModel);
                            Log.d(TAG, "last read: " + lastReadString);
                            sharedPrefs.setLastRead(lastReadString);
                        }

                        @Override
                        public void onWSResultSuccess(JSONObject result, int code) {
                            Log.d(TAG, "update chapter access result: " + result.toString());
                            Log.d(TAG, "update chapter access result: " + code);
                            if (null == lastReadModel) {
                                lastReadModel = new ReadingProgress();
                            }
                            lastReadModel.setBook(mBook);
                            lastReadModel.setChapterPosition(selectedChapter);
                            lastReadModel.setLastReadType("chapter");
                            lastReadModel.setChapterId(chapterId);
                            lastReadModel.setChapterName(chapterName);
                            lastReadModel.setTimestamp(System.currentTimeMillis());
                            // This is the only path that marks the record as synced.
                            lastReadModel.setSynced(true);
                            // store last read in shared prefs
                            if (null == sharedPrefs) {
                                sharedPrefs = PublishSharedPrefs.getInstance(BookContentActivity.this);
                            }
                            String lastReadString = new Gson().toJson(lastReadModel);
                            Log.d(TAG, "last read: " + lastReadString);
                            sharedPrefs.setLastRead(lastReadString);
                        }
                    });
                }
            } else {
                // Offline: no request is made, and the record is saved locally right away.
                if (null == lastReadModel) {
                    lastReadModel = new ReadingProgress();
                }
                lastReadModel.setBook(mBook);
                lastReadModel.setChapterPosition(selectedChapter);
                lastReadModel.setLastReadType("chapter");
                lastReadModel.setChapterId(chapterId);
                lastReadModel.setChapterName(chapterName);
                lastReadModel.setTimestamp(System.currentTimeMillis());
                lastReadModel.setSynced(false);
                // store last read in shared prefs
                if (null == sharedPrefs) {
                    sharedPrefs = PublishSharedPrefs.getInstance(BookContentActivity.this);
                }
                String lastReadString = new Gson().toJson(lastReadModel);
                Log.d(TAG, "last read: " + lastReadString);
                sharedPrefs.setLastRead(lastReadString);
            }
        }
    }

    /**
     * The parameter chapterId is parsed with Integer.valueOf, so a non-numeric value throws
     * NumberFormatException. The field this.chapterId is also sent and is the one used later to
     * clear notifications.
     */
    private void updateRevisionThings(String chapterId) {
        Log.e(TAG, "get chapter details process started: " + System.currentTimeMillis());
        // The connectivity result is discarded; the fetch below runs whether or not the device is
        // online.
        new InternetConnectionChecker().isNetworkConnected(getBaseContext());
        bookLoadingIndicator.smoothToShow();
        ChapterFetcher chapterFetcher = new ChapterFetcher();
        // In shop view the id comes from mBookId because mBook may not be loaded; otherwise mBook
        // must be non-null here or this throws.
        String bookId = mShopView ? mBookId : mBook.getID();
        // Example: refreshVideo true with the other three false still gives forceReload true.
        boolean forceReload = (refreshVideo || refreshWebLink || chapterUpdated || refreshRevision);
        startApiTimer();
        chapterFetcher.getChapterDetails(bookId, Integer.valueOf(chapterId), this.chapterId, mShopView, forceReload, new ChapterFetcher.ChapterListener() {
            @Override
            public void onWSChapterCallBack(JSONObject chapsObject, BookListResult bookListResult, int selectedChapter) {
                // The API timer is stopped on both the success and the failure callback, so every
                // start is matched.
                stopApiTimer();
                try {
                    if (null == sharedPrefs) {
                        sharedPrefs = PublishSharedPrefs.getInstance(BookContentActivity.this);
                    }
                    WonderPublishApplication parentApp = WonderPublishApplication.getInstance();
                    // The returned book list is cached under the shop key or the library key,
                    // matching the list read back later in this method.
                    if (mShopView) {
                        parentApp.setBookList(bookListResult, WonderPublishApplication.KEY_SHOP_BOOKS);
                    } else {
                        parentApp.setBookList(bookListResult, WonderPublishApplication.KEY_LIBRARY_BOOKS);
                    }
                    bookLoadingIndicator.hide();

                    // Notifications are read and cleared only when the chapter was not opened from
                    // the last-read entry.
                    if (!isFromLastRead) {
                        WonderDataSource dataSource = new WonderDataSource(BookContentActivity.this, "WonderLibraryUserDB");
                        dataSource.open();
                        notificationStrings = dataSource.getNotifications("dataUpdated_Library_", "", "");
                        dataSource.clearNotifications("dataUpdated_Library_", "", "", mBookId, BookContentActivity.this.chapterId);
                        dataSource.close();
                    }

                    // put in shared prefs
                    if (chapsObject.has("seenResouces")) {
                        String seenJson = chapsObject.optString("seenResouces");
                        // Rejects an empty value, the literal text "null" in any case, and a lone
                        // comma.
                        if (null != seenJson && !seenJson.isEmpty() && !seenJson.equalsIgnoreCase("null") && !seenJson.equalsIgnoreCase(",")) {
                            // Seen resources are kept as a comma-delimited string. Wrapping the
                            // new value in commas matches whole entries only: with stored
                            // ",12,34," and seenJson "34", ",34," is found and nothing is added.
                            if (!sharedPrefs.getSeenResources().contains("," + seenJson + ",")) {
                                sharedPrefs.addSeenResources(seenJson);
                            }
                        }
                    }
                    // usedResStr is reread after the possible append, so it includes the value
                    // just added.
                    usedResStr = PublishSharedPrefs.getInstance(BookContentActivity.this).getSeenResources();

                    respDataObject = chapsObject;
                    checkDataAvailability(respDataObject);

                } catch (NullPointerException npe) {
                    Log.e(TAG, "NullPointerException", npe);
                }
            }

            @Override
            public void onWSChapterFailedCallBack(String error, int errorCode) {
                stopApiTimer();
                customSnackBar.showErrorMessage(errorCode);
                Log.e(TAG, "get chapter details process ends1: " + System.currentTimeMillis());
                // A failed fetch shows the error and closes the activity.
                finish();
            }
        });
        // The fragment is created only once per activity instance, using usedResStr as it stood at
        // that moment; later calls only push new data through setJsonData.
        if (null == allElementsFragmentWA) {
            allElementsFragmentWA = AllElementsFragmentWA.newInstance(usedResStr, mShopView);
        }
        allElementsFragmentWA.setCustomSnackbar(customSnackBar);
        application = WonderPublishApplication.getInstance();
        BookListResult myLib = null;
        if (mShopView) {
            myLib = application.getBookList(WonderPublishApplication.KEY_SHOP_BOOKS);
        } else {
            myLib = application.getBookList(WonderPublishApplication.KEY_LIBRARY_BOOKS);
        }
        // This block runs right after the fetch is started. It uses whatever respDataObject holds
        // when it runs, which is the earlier response or null unless the callback has already
        // finished.
        if (myLib != null) {
            // mBook is replaced from the cached list, so a book missing from that list leaves
            // mBook null and skips the fragment update.
            mBook = myLib.getBook(mBookId);
            if (null != mBook) {
                // Uses the field selectedChapter, not the callback's parameter of the same name;
                // an index outside the chapter list throws IndexOutOfBoundsException.
                WonderBookChapter chap = mBook.getChapters().get(selectedChapter);
                BookResponseParser.parseChapterData(mBook, chap, respDataObject);
                // The static notes list is replaced only when the chapter has at least one note
                // and the first is non-null; otherwise the previous book's list stays.
                if (chap.getShareableNotes().size() > 0 && chap.getShareableNotes().get(0) != null
                        && chap.getShareableNotes().size() > 0) {
                    mBookNotesList = chap.getShareableNotes();
                }
                allElementsFragmentWA.setJsonData(respDataObject, chap, mShopView, selectedChapter, mBookId, chapterName);
                // The loading indicator is hidden here only when the book was found; otherwise it
                // stays visible until the callback hides it.
                bookLoadingIndicator.smoothToHide();
            }
        }
    }
}
