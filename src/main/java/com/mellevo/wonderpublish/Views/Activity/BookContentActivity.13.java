/*
 * Hosts a book chapter's content and is the callback target for its chapter fragments, recording
 * which section the reader opened and launching practice tests. updateSectionAccess builds a
 * ReadingProgress from the current book, the chapter index and the section list chosen by the
 * shareable flag. It saves that record as JSON in PublishSharedPrefs whether the server update
 * succeeds, fails or is skipped offline. checkType logs the action and works out whether the quiz
 * was seen before. Then, depending on connectivity, the test's start date and whether server time
 * is known, it fetches the quiz and routes to a dated test, an instructions screen or direct
 * practice. Several fields are static, so every instance of the activity shares their values.
 */
package com.mellevo.wonderpublish.Views.Activity;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.models.ReadingProgress;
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
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * One activity implements every fragment listener, so all chapter fragments call back into this
 * instance.
 */
public class BookContentActivity extends BaseActivity implements View.OnClickListener, ChapterSectionsFragment.OnFragmentInteractionListener,
        ChapterActivitiesFragment.OnFragmentInteractionListener, VideoLinksFragment.OnFragmentInteractionListener,
        WebLinksFragment.OnFragmentInteractionListener, FlashCardFragment.OnFragmentInteractionListener,
        RevisionFragment.OnFragmentInteractionListener, QAFragment.OnFragmentInteractionListener,
        ShareNotesFragment.OnFragmentInteractionListener, AllElementsFragment.OnFragmentInteractionListener,
        AllElementsFragmentWA.OnFragmentInteractionListener,
        RevisionFragment.noInternetListener {

    private WonderPublishApplication application;

    /**
     * Hold a quiz request that is parked while server time is fetched; checkType fills them before
     * calling getCurrentTime and resets both to empty strings once server time is available.
     */
    public String selectedActivityType;
    public String selectedQuizId;

    /**
     * Elements of the current chapter; checkType scans it for the entry whose id matches the
     * requested quiz, to read its test dates.
     */
    private List<ChapterElementsModel> chapterElementsList;

    /**
     * Held as a string; checkType stores the integer chapter id here by appending an empty string,
     * and updateSectionAccess writes it into the saved progress.
     */
    private String chapterId;

    private String chapterName;
    /**
     * Index into mBook.getChapters() for the chapter and notes saved in the reading progress; it
     * must be in range or get throws.
     */
    private int selectedChapter;


    /**
     * Static, so shared by all instances; checkType shows it before each quiz fetch and hides it
     * in both fetch callbacks.
     */
    private static AVLoadingIndicatorView bookLoadingIndicator;

    private PublishSharedPrefs sharedPrefs;

    /**
     * A single static progress object reused by updateSectionAccess; it is created on first use,
     * and each later call overwrites its fields instead of building a new one.
     */
    private static ReadingProgress lastReadModel;

    /**
     * Sections used when the shareable flag is true; the position passed to updateSectionAccess
     * indexes this list.
     */
    private static List<WonderNotes> mBookNotesList;

    /**
     * Sections used when the shareable flag is false, indexed the same way by position.
     */
    private static List<WonderNotes> mBookSectionList;

    private static WonderBook mBook;

    /**
     * When true, updateSectionAccess records nothing at all.
     */
    private static boolean mShopView;

    private static String mBookId;

    /**
     * Gates the online test path in checkType: when false, the request is parked and
     * getCurrentTime(true) is called instead of fetching the quiz.
     */
    private boolean isServerTimeAvailable;
    /**
     * Instance copy of the start-date flag, separate from the checkType parameter of the same
     * name; checkType writes it only through this, when parking or clearing a request.
     */
    private boolean mhasTestStartDate;
    /**
     * Static context used for the offline toast at the end of checkType.
     */
    private static Context mContext;

    // Reports the opened section to the server and stores it locally as the last read position.
    private void updateSectionAccess(String contentId, int position, boolean shareableStatus) {
        // Shop views skip both the server update and the local save.
        if (!mShopView) {
            boolean isNetworkAvailable = new InternetConnectionChecker().isNetworkConnected(this);
            if (isNetworkAvailable) {
                ChapterFetcher fetcher = new ChapterFetcher();
                // Sends the book, chapter and content ids; the local record is written from
                // whichever callback fires, so progress is kept even when the request fails.
                fetcher.updateChapterAccess(mBook.getID(), chapterId, contentId, new ResultListener() {
                    @Override
                    public void onWSResultFailed(String errorMsg, int errorCode) {
                        Log.e("BookContentActivity", "error while updating chapter access result: " + errorCode);
                        // Every path creates the shared model lazily and fills the same fields;
                        // only the finished flag differs between outcomes.
                        if (lastReadModel == null)
                            lastReadModel = new ReadingProgress();
                        // The flag picks the source: true uses mBookNotesList with the chapter's
                        // shareable notes, false uses mBookSectionList with its plain notes.
                        if (shareableStatus) {
                            if (mBookNotesList != null && mBookNotesList.size() > 0) {
                                lastReadModel.setBook(mBook);
                                lastReadModel.setChapter(mBook.getChapters().get(selectedChapter));
                                lastReadModel.setNotes(mBook.getChapters().get(selectedChapter).getShareableNotes());
                                lastReadModel.setPosition(selectedChapter);
                                lastReadModel.setCount(position);
                                // Fields are filled as they stand: the section's reference goes
                                // into status, its resource name into the sync token and its ID
                                // into total. Integer.valueOf throws NumberFormatException if that
                                // ID is not a plain integer.
                                lastReadModel.setStatus(mBookNotesList.get(position).getReference());
                                lastReadModel.setSyncToken(mBookNotesList.get(position).getRescName());
                                lastReadModel.setTotal(Integer.valueOf(mBookNotesList.get(position).getID()));
                                lastReadModel.setLastUpdated("sectionRead");
                                // The chapter id goes into the source url and the chapter name
                                // into the device id.
                                lastReadModel.setSourceUrl(chapterId);
                                lastReadModel.setDeviceId(chapterName);
                                lastReadModel.setTimestamp(System.currentTimeMillis());
                                // Left unfinished because the server update failed; the success
                                // callback marks the same record finished.
                                lastReadModel.setFinished(false);
                            } else {
                                // A null or empty list ends the call without touching preferences,
                                // though the shared model may already have been created.
                                return;
                            }
                        } else {
                            if (mBookSectionList != null && mBookSectionList.size() > 0) {
                                lastReadModel.setBook(mBook);
                                lastReadModel.setChapter(mBook.getChapters().get(selectedChapter));
                                lastReadModel.setNotes(mBook.getChapters().get(selectedChapter).getNotes());
                                lastReadModel.setPosition(selectedChapter);
                                lastReadModel.setCount(position);
                                lastReadModel.setStatus(mBookSectionList.get(position).getReference());
                                lastReadModel.setSyncToken(mBookSectionList.get(position).getRescName());
                                lastReadModel.setTotal(Integer.valueOf(mBookSectionList.get(position).getID()));
                                lastReadModel.setLastUpdated("sectionRead");
                                lastReadModel.setSourceUrl(chapterId);
                                lastReadModel.setDeviceId(chapterName);
                                lastReadModel.setTimestamp(System.currentTimeMillis());
                                lastReadModel.setFinished(false);

                            } else {
                                return;
                            }
                        }
                        // Preferences are fetched lazily here, so this path works even if
                        // sharedPrefs was never set.
                        if (sharedPrefs == null) {
                            sharedPrefs = PublishSharedPrefs.getInstance(BookContentActivity.this);
                        }
                        Gson gson = new Gson();
                        // The whole model, book included, is serialized, and the stored string
                        // replaces any earlier last-read entry.
                        String json = gson.toJson(lastReadModel);
                        Log.d("BookContentActivity", "last read: " + json);
                        sharedPrefs.setUserLastReadBook(json);
                    }

                    @Override
                    public void onWSResultSuccess(JSONObject result, int statusCode) {
                        Log.d("BookContentActivity", "update chapter access result: " + result.toString());
                        Log.d("BookContentActivity", "update chapter access result: " + statusCode);
                        if (lastReadModel == null)
                            lastReadModel = new ReadingProgress();
                        if (shareableStatus) {
                            if (mBookNotesList != null && mBookNotesList.size() > 0) {
                                lastReadModel.setBook(mBook);
                                lastReadModel.setChapter(mBook.getChapters().get(selectedChapter));
                                lastReadModel.setNotes(mBook.getChapters().get(selectedChapter).getShareableNotes());
                                lastReadModel.setPosition(selectedChapter);
                                lastReadModel.setCount(position);
                                lastReadModel.setStatus(mBookNotesList.get(position).getReference());
                                lastReadModel.setSyncToken(mBookNotesList.get(position).getRescName());
                                lastReadModel.setTotal(Integer.valueOf(mBookNotesList.get(position).getID()));
                                lastReadModel.setLastUpdated("sectionRead");
                                lastReadModel.setSourceUrl(chapterId);
                                lastReadModel.setDeviceId(chapterName);
                                lastReadModel.setTimestamp(System.currentTimeMillis());
                                // Only a successful server update sets finished to true.
                                lastReadModel.setFinished(true);
                            } else
                                return;
                        } else {
                            if (mBookSectionList != null && mBookSectionList.size() > 0) {
                                lastReadModel.setBook(mBook);
                                lastReadModel.setChapter(mBook.getChapters().get(selectedChapter));
                                lastReadModel.setNotes(mBook.getChapters().get(selectedChapter).getNotes());
                                lastReadModel.setPosition(selectedChapter);
                                lastReadModel.setCount(position);
                                lastReadModel.setStatus(mBookSectionList.get(position).getReference());
                                lastReadModel.setSyncToken(mBookSectionList.get(position).getRescName());
                                lastReadModel.setTotal(Integer.valueOf(mBookSectionList.get(position).getID()));
                                lastReadModel.setLastUpdated("sectionRead");
                                lastReadModel.setSourceUrl(chapterId);
                                lastReadModel.setDeviceId(chapterName);
                                lastReadModel.setTimestamp(System.currentTimeMillis());
                                lastReadModel.setFinished(true);
                            } else
                                return;
                        }
                        if (sharedPrefs == null) {
                            sharedPrefs = PublishSharedPrefs.getInstance(BookContentActivity.this);
                        }
                        Gson gson = new Gson();
                        String json = gson.toJson(lastReadModel);
                        Log.d("BookContentActivity", "last read: " + json);
                        sharedPrefs.setUserLastReadBook(json);
                    }
                });
            } else {
                // Offline, the same record is saved at once with finished false, and no server
                // call is attempted.
                if (lastReadModel == null)
                    lastReadModel = new ReadingProgress();
                if (shareableStatus) {
                    if (mBookNotesList != null && mBookNotesList.size() > 0) {
                        lastReadModel.setBook(mBook);
                        lastReadModel.setChapter(mBook.getChapters().get(selectedChapter));
                        lastReadModel.setNotes(mBook.getChapters().get(selectedChapter).getShareableNotes());
                        lastReadModel.setPosition(selectedChapter);
                        lastReadModel.setCount(position);
                        lastReadModel.setStatus(mBookNotesList.get(position).getReference());
                        lastReadModel.setSyncToken(mBookNotesList.get(position).getRescName());
                        lastReadModel.setTotal(Integer.valueOf(mBookNotesList.get(position).getID()));
                        lastReadModel.setLastUpdated("sectionRead");
                        lastReadModel.setSourceUrl(chapterId);
                        lastReadModel.setDeviceId(chapterName);
                        lastReadModel.setTimestamp(System.currentTimeMillis());
                        lastReadModel.setFinished(false);
                    } else {
                        return;
                    }
                } else {
                    if (mBookSectionList != null && mBookSectionList.size() > 0) {
                        lastReadModel.setBook(mBook);
                        lastReadModel.setChapter(mBook.getChapters().get(selectedChapter));
                        lastReadModel.setNotes(mBook.getChapters().get(selectedChapter).getNotes());
                        lastReadModel.setPosition(selectedChapter);
                        lastReadModel.setCount(position);
                        lastReadModel.setStatus(mBookSectionList.get(position).getReference());
                        lastReadModel.setSyncToken(mBookSectionList.get(position).getRescName());
                        lastReadModel.setTotal(Integer.valueOf(mBookSectionList.get(position).getID()));
                        lastReadModel.setLastUpdated("sectionRead");
                        lastReadModel.setSourceUrl(chapterId);
                        lastReadModel.setDeviceId(chapterName);
                        lastReadModel.setTimestamp(System.currentTimeMillis());
                        lastReadModel.setFinished(false);
                    } else {
                        return;
                    }
                }
                if (sharedPrefs == null) {
                    // Outside the listener, this already refers to the activity, so no qualified
                    // this is needed.
                    sharedPrefs = PublishSharedPrefs.getInstance(this);
                }
                Gson gson = new Gson();
                String json = gson.toJson(lastReadModel);
                Log.d("BookContentActivity", "last read: " + json);
                sharedPrefs.setUserLastReadBook(json);
            }
        }

    }



    @Override
    public void addRelatedWebRef() {
        // Forwards the fragment callback to addRelatedWebLinks.
        addRelatedWebLinks();
    }

    @Override
    public void addVideoResource() {
        // Forwards the fragment callback to addRelatedVideos.
        addRelatedVideos();
    }

    /**
     * Returns true only if read storage, write storage and get accounts were all already granted
     * when called.
     */
    public Boolean checkPermission() {
        Boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, GET_ACCOUNTS) != PERMISSION_GRANTED) {
            // If any one is missing, all three are requested with code 2 and false is returned at
            // once; the user's answer arrives later through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, GET_ACCOUNTS}, 2);
            hasPermission = false;
        }
        return hasPermission;
    }


    /**
     * Opens a practice quiz for the given element, choosing the route from connectivity, the
     * test's start-date flag and whether server time is known.
     */
    public void checkType(String activityType, String activityTitle, String bookId, int chapterId, String quizId, boolean shopView, boolean mhasTestStartDate, boolean fromMyBook, boolean isFromAllTab) {
        InternetConnectionChecker connectionChecker = new InternetConnectionChecker();
        HashMap<String, String> activityMap = new HashMap<>();
        activityMap.put("id", quizId);
        activityMap.put("resId", quizId);
        // The current fragment title is lowercased for the log; a null title would throw here,
        // before any routing.
        activityMap.put("fromTab", getCurrentFragmentTitle().toLowerCase());
        activityMap.put("actionName", "practice");
        activityMap.put("viewFrom", "");
        logActions(activityMap);
        // Seen resources are kept as a comma-separated list of ids.
        String reattemptQuaName = "," + quizId + ",";
        // Example: with seen resources ",5,112," and quizId 12, the search is for ",12,", which is
        // absent, so this is not a re-attempt; a bare "12" would falsely match inside "112".
        // sharedPrefs must be set before this call, unlike in updateSectionAccess.
        boolean isReAttempt = sharedPrefs.getSeenResources().contains(reattemptQuaName);
        // Goes on when online, or when the test has no start date; an offline request for a dated
        // test falls through to the toast at the end.
        if (connectionChecker.isNetworkConnected(this) || !mhasTestStartDate) {
            // Online requests go through the element lookup and date routing; offline undated ones
            // take the simpler branch below.
            if (connectionChecker.isNetworkConnected(BookContentActivity.this)) {
                if (isServerTimeAvailable) {
                    // The parked request is cleared before handling, so a later time sync does not
                    // replay it.
                    selectedQuizId = "";
                    this.mhasTestStartDate = false;
                    selectedActivityType = "";
                    // Only the first element with a case-insensitively matching id is fetched,
                    // then the loop breaks; if nothing matches, no fetch happens and no message is
                    // shown.
                    for (int i = 0; i < chapterElementsList.size(); i++) {
                        if (chapterElementsList.get(i).getId().equalsIgnoreCase(quizId)) {
                            if (chapterElementsList.get(i).getTestStartDate() != null && !(chapterElementsList.get(i).getTestStartDate().isEmpty() || chapterElementsList.get(i).getTestStartDate().equalsIgnoreCase("null"))) {
                                if (!isServerTimeAvailable) {
                                    customSnackBar.show("Syncing test timing. please try again.",0);
                                    return;
                                }
                            }
                            ChapterElementsModel elementxModel = chapterElementsList.get(i);
                            bookLoadingIndicator.smoothToShow();
                            ChapterFetcher fetcher = new ChapterFetcher();
                            WonderPublishApplication application = WonderPublishApplication.getInstance();
                            // Shop views fetch using the model in the secondary slot, other views
                            // use the primary slot.
                            fetcher.fetchPracticeTest(shopView ? application.getModelForSlot(WonderPublishApplication.secondarySlot)
                                    : application.getModelForSlot(WonderPublishApplication.primarySlot), quizId, Boolean.TRUE, shopView, new ResultListener() {
                                @Override
                                public void onWSResultFailed(String errorMessage, int mErrorCode) {
                                    customSnackBar.showError(mErrorCode);
                                    bookLoadingIndicator.hide();
                                }

                                @Override
                                public void onWSResultSuccess(JSONObject quizJSONData, int statusCode) {
                                    bookLoadingIndicator.hide();
                                    String testEndDate = "";
                                    if (elementxModel.getTestEndDate() != null)
                                        testEndDate = elementxModel.getTestEndDate().replace("#", ":");
                                    String testResultDate = "";
                                    if (elementxModel.getTestResultDate() != null)
                                        testResultDate = elementxModel.getTestResultDate().replace("#", ":");
                                    // A result date takes precedence over an end date: if both are
                                    // set, NavigatePracticeTest gets the result date; if only the
                                    // end date is set, it gets that.
                                    if (!testResultDate.isEmpty()) {
                                        NavigatePracticeTest(quizJSONData, activityType, bookId, chapterId, quizId, shopView, isFromAllTab, isReAttempt, elementxModel, testResultDate);
                                    } else if (!testEndDate.isEmpty()) {
                                        NavigatePracticeTest(quizJSONData, activityType, bookId, chapterId, quizId, shopView, isFromAllTab, isReAttempt, elementxModel, testEndDate);
                                    } else if (quizJSONData.has("examMst") && quizJSONData.optString("examMst") != null && !quizJSONData.optString("examMst").equalsIgnoreCase("null")) {
                                        Intent quizInstructionIntent = new Intent(BookContentActivity.this, TestInstructionActivity.class);
                                        // The quiz JSON is handed over through preferences, and
                                        // the intent only carries a true jsonData flag.
                                        PublishSharedPrefs.getInstance(BookContentActivity.this).setQuizInstructionJson(quizJSONData);
                                        quizInstructionIntent.putExtra("jsonData", true);
                                        quizInstructionIntent.putExtra("bookId", bookId);
                                        quizInstructionIntent.putExtra("chapterId", chapterId);
                                        quizInstructionIntent.putExtra("shopView", shopView);
                                        quizInstructionIntent.putExtra("chapterId", chapterId);
                                        quizInstructionIntent.putExtra("chapterName", chapterName);
                                        quizInstructionIntent.putExtra("quizId", quizId);
                                        quizInstructionIntent.putExtra("isReAttempt", isReAttempt);
                                        quizInstructionIntent.putExtra("testResultDate", testResultDate.replace("UTC", ""));
                                        // Any stored deep link is cleared before opening
                                        // instructions.
                                        if (PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink() != null && !PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().toString().isEmpty()) {
                                            PublishSharedPrefs.getInstance(BookContentActivity.this).setDeepLink(null);
                                        }
                                        try {
                                            // Request code 321 brings the outcome back through
                                            // onActivityResult; a launch exception is only logged,
                                            // and the resource is still marked used below.
                                            startActivityForResult(quizInstructionIntent, 321);
                                        } catch (Exception e) {
                                            Log.e("BookContentActivity", "Exception while opening Test Instruction: ", e);
                                        }
                                        usedMCQResource(quizId, isFromAllTab);
                                    } else {
                                        // With no dates and no examMst, practice starts directly
                                        // with the fetched JSON and the re-attempt flag.
                                        startPractice(activityType, quizJSONData.toString(), bookId, chapterId, quizId, shopView, isReAttempt, false);
                                        usedMCQResource(quizId, isFromAllTab);
                                    }


                                }
                            });
                            break;
                        }
                    }
                } else {
                    // Without server time the request is parked in fields, keeping the chapter id
                    // as a string, and getCurrentTime(true) is called instead of fetching.
                    customSnackBar.show("Syncing test timing. please wait...",0);
                    selectedActivityType = activityType;
                    selectedQuizId = quizId;
                    BookContentActivity.mBookId = bookId;
                    this.mhasTestStartDate = mhasTestStartDate;
                    BookContentActivity.this.chapterId = chapterId + "";
                    getCurrentTime(true);
                }
            } else {
                // Offline with no start date: there is no element lookup, date routing or
                // instructions screen, only the fetch and then startPractice.
                bookLoadingIndicator.smoothToShow();
                ChapterFetcher fetcher = new ChapterFetcher();
                WonderPublishApplication application = WonderPublishApplication.getInstance();
                fetcher.fetchPracticeTest(shopView ? application.getModelForSlot(WonderPublishApplication.secondarySlot)
                        : application.getModelForSlot(WonderPublishApplication.primarySlot), quizId, Boolean.TRUE, shopView, new ResultListener() {
                    @Override
                    public void onWSResultFailed(String errorMessage, int mErrorCode) {
                        bookLoadingIndicator.hide();
                        customSnackBar.showError(mErrorCode);
                    }

                    @Override
                    public void onWSResultSuccess(JSONObject quizJSONData, int statusCode) {
                        bookLoadingIndicator.hide();
                        startPractice(activityType, quizJSONData.toString(), bookId, chapterId, quizId, shopView, isReAttempt, false);
                        usedMCQResource(quizId, isFromAllTab);


                    }
                });
            }
        } else {
            // Reached only when offline for a test that has a start date; nothing is fetched.
            Toast.makeText(mContext, "Please connect to internet to attempt test.", Toast.LENGTH_SHORT).show();
        }
    }




}
