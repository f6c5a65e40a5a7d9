/*
 * Hosts a book chapter's content as tabs in a ViewPager, builds the YouTube search that the video
 * link opens, launches practice quizzes, and fetches upcoming test-series quizzes in the
 * background. setupFragmentArrayList decides which tabs exist from the list of available services.
 * It fills two parallel lists, fragments and titles, and hands both to a LibraryPagerAdapter. It
 * then calls the prepare methods for the tabs it added. Much of the state lives in static fields
 * (book, IDs, level, grade, subject, syllabus, adapter, tab lists), so it is shared by every
 * instance of this activity and survives after one is destroyed.
 */
package com.mellevo.wonderpublish.Views.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.Fragment;

import com.android.wslibrary.datetime.TimeManager;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.assignments.ChapterFetcher;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.InternetConnectionChecker;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
import com.mellevo.wonderpublish.Views.Adapters.LibraryPagerAdapter;
import com.mellevo.wonderpublish.Views.Fragment.AllElementsFragment;
import com.mellevo.wonderpublish.Views.Fragment.AllElementsFragmentWA;
import com.mellevo.wonderpublish.Views.Fragment.ChapterActivitiesFragment;
import com.mellevo.wonderpublish.Views.Fragment.ChapterSectionsFragment;
import com.mellevo.wonderpublish.Views.Fragment.FlashCardFragment;
import com.mellevo.wonderpublish.Views.Fragment.QAFragment;
import com.mellevo.wonderpublish.Views.Fragment.RevisionFragment;
import com.mellevo.wonderpublish.Views.Fragment.ShareNotesFragment;
import com.mellevo.wonderpublish.Views.Fragment.TestGeneratorFragment;
import com.mellevo.wonderpublish.Views.Fragment.VideoLinksFragment;
import com.mellevo.wonderpublish.Views.Fragment.WebLinksFragment;
import com.mellevo.wonderpublish.WonderPublishApplication;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class BookContentActivity extends BaseActivity implements View.OnClickListener,
        ChapterSectionsFragment.OnFragmentInteractionListener,
        ChapterActivitiesFragment.OnFragmentInteractionListener,
        VideoLinksFragment.OnFragmentInteractionListener,
        WebLinksFragment.OnFragmentInteractionListener,
        FlashCardFragment.OnFragmentInteractionListener,
        RevisionFragment.OnFragmentInteractionListener, QAFragment.OnFragmentInteractionListener,
        ShareNotesFragment.OnFragmentInteractionListener, AllElementsFragment.OnFragmentInteractionListener,
        AllElementsFragmentWA.OnFragmentInteractionListener, RevisionFragment.noInternetListener  {
    /**
     * When this equals "videoTab" (case-insensitive), setupFragmentArrayList opens on the last tab
     * instead of the first.
     */
    public String toScreen;
    private static String mLevel, mSyllabus, mGrade, mSubject;
    private static AVLoadingIndicatorView bookLoadingIndicator;
    private static String mBookId, mChapterId;
    private static boolean mShopView;
    /**
     * When true, paging is switched off and the tab strip is hidden, so only the first ("All") tab
     * can be seen; it is static, so it stays set for later instances.
     */
    public static boolean showOnlyAllTab = false;
    private static Boolean mUserLoggedIn;
    /**
     * Selects whether setupFragmentArrayList only notifies the new adapter (true) or attaches it
     * to the pager (false).
     */
    private boolean isFromReadRequest;
    private String chapterName;
    private static LibraryPagerAdapter pagerAdapter;
    private static ArrayList<Fragment> fragmentArrayList;
    private static ArrayList<String> fragmentTitlesList;
    private List<ChapterElementsModel> chapterElementsList;

    private static WonderBook mBook;
    private static List<WonderBookChapter> mBookChapterList;
    /**
     * Index into mBookChapterList; searchRelatedVideos checks it against the list size before use.
     */
    private int selectedChapter;
    /**
     * Rebuilt from scratch on every searchRelatedVideos call, then passed to the web view as the
     * "search_query" extra.
     */
    private static String youtubeServiceUrl;
    private JSONObject respDataObject;

    /**
     * Holds the quiz payload of the latest startPractice call; it is kept in a public static field
     * instead of being put in the intent.
     */
    public static String quizJsonData;


    private TabLayout mLibraryBookSectionsTabLayout;
    private CustomViewPager mSectionsViewPager;
    private RevisionFragment chapterRevisionFragment;
    private AllElementsFragment allElementFragment;
    private AllElementsFragmentWA allElementsFragmentWA;
    private String usedResStr;
    private Fragment videosFrag;

    private Fragment activitiesFrag;
    private Fragment segmentFrag;
    private Fragment shareNotesFrag;
    private Fragment weblinkFrag;

    private Fragment flashCardFrag;
    private Fragment testGenFrag;

    /**
     * Opens the video search for the selected chapter, or shows the no-network dialog under the
     * key "view_video". Nothing happens when mBook is null.
     */
    private void searchRelatedVideos() {
        OfflineChecker offlineCheck = new OfflineChecker();
        if(!offlineCheck.isNetworkAvailable(this)){
            showNoNetDialog("view_video");
        }else{
            if (mBook != null){
                // Refreshes the static chapter list from the book, so the index check below uses
                // the current chapters.
                mBookChapterList = mBook.getChapters();
                String chapterDescription = "";
                if (mBookChapterList != null && mBookChapterList.size() > 0 && selectedChapter < mBookChapterList.size()) {
                    chapterDescription = getChapterDesc(mBookChapterList.get(selectedChapter).getID());
                }

                // The text "null" counts as missing, the same as null or empty, because such
                // fields can carry the literal word.
                if (chapterDescription == null || chapterDescription.isEmpty() || chapterDescription.equalsIgnoreCase("null")) {
                    youtubeServiceUrl = "https://m.youtube.com/results?search_query=";
                    if(mLevel!=null && !mLevel.isEmpty() && !mLevel.equalsIgnoreCase("null")){
                        // For school books the terms go grade (with a "Class " prefix), subject,
                        // chapter, syllabus, each followed by "+". For example, grade 10, subject
                        // Maths, chapter Algebra and syllabus CBSE give "Class
                        // 10+Maths+Algebra+CBSE+".
                        if(mLevel.equalsIgnoreCase("school")){
                            if(mGrade!=null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null")){
                                youtubeServiceUrl = youtubeServiceUrl+"Class "+mGrade+"+";
                            }
                            if(mSubject!=null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null")){
                                youtubeServiceUrl = youtubeServiceUrl+mSubject+"+";
                            }
                            if(this.chapterName!=null && !this.chapterName.isEmpty() && !this.chapterName.equalsIgnoreCase("null")){
                                youtubeServiceUrl = youtubeServiceUrl+this.chapterName+"+";
                            }
                            if(mSyllabus!=null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null")){
                                youtubeServiceUrl = youtubeServiceUrl+mSyllabus+"+";
                            }
                        }else{
                            if(mSyllabus!=null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null")){
                                youtubeServiceUrl = youtubeServiceUrl+mSyllabus+"+";
                            }
                            if(mGrade!=null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null")){
                                youtubeServiceUrl = youtubeServiceUrl+mGrade+"+";
                            }
                            if(mSubject!=null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null")){
                                youtubeServiceUrl = youtubeServiceUrl+mSubject+"+";
                            }
                            if(this.chapterName!=null && !this.chapterName.isEmpty() && !this.chapterName.equalsIgnoreCase("null")){
                                youtubeServiceUrl = youtubeServiceUrl+this.chapterName;
                            }
                        }
                    }else{
                        if(mSyllabus!=null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null")){
                            youtubeServiceUrl = youtubeServiceUrl+mSyllabus+"+";
                        }
                        if(mGrade!=null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null")){
                            youtubeServiceUrl = youtubeServiceUrl+mGrade+"+";
                        }
                        if(mSubject!=null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null")){
                            youtubeServiceUrl = youtubeServiceUrl+mSubject+"+";
                        }
                        if(this.chapterName!=null && !this.chapterName.isEmpty() && !this.chapterName.equalsIgnoreCase("null")){
                            youtubeServiceUrl = youtubeServiceUrl+this.chapterName;
                        }
                    }
                    // Appended in every branch of the built query. A missing term is simply
                    // skipped, so with no terms the query is empty apart from this suffix.
                    youtubeServiceUrl += "&app=mobile";
                    Log.d("BookContentActivity", "youtube search query: " + youtubeServiceUrl);
                    Intent videoLinkIntent = new Intent(this, WebLinkResourceWebView.class);
                    videoLinkIntent.putExtra("search_query", youtubeServiceUrl);
                    videoLinkIntent.putExtra("chapterId", mChapterId);
                    videoLinkIntent.putExtra("chapterName", this.chapterName);
                    videoLinkIntent.putExtra("resourceContext", "video");
                    videoLinkIntent.putExtra("shopView", mShopView);
                    videoLinkIntent.putExtra("intent", "videos");
                    videoLinkIntent.putExtra("bookId", mBookId);
                    // The literal "null" marks that no chapter description was used, which matches
                    // how missing values are tested above.
                    videoLinkIntent.putExtra("chapDesc", "null");
                    videoLinkIntent.putExtra("level", mLevel);
                    videoLinkIntent.putExtra("grade", mGrade);
                    videoLinkIntent.putExtra("subject", mSubject);
                    videoLinkIntent.putExtra("syllabus", mSyllabus);
                    startActivity(videoLinkIntent);
                } else {
                    youtubeServiceUrl = "https://www.youtube.com/results?search_query=" + chapterDescription;
                    Intent videoLinkIntent = new Intent(this, WebLinkResourceWebView.class);
                    videoLinkIntent.putExtra("search_query", youtubeServiceUrl);
                    videoLinkIntent.putExtra("chapterId", mChapterId);
                    videoLinkIntent.putExtra("chapterName", this.chapterName);
                    videoLinkIntent.putExtra("resourceContext", "video");
                    videoLinkIntent.putExtra("shopView", mShopView);
                    videoLinkIntent.putExtra("intent", "videos");
                    videoLinkIntent.putExtra("bookId", mBookId);
                    videoLinkIntent.putExtra("chapDesc", chapterDescription);
                    videoLinkIntent.putExtra("level", mLevel);
                    videoLinkIntent.putExtra("grade", mGrade);
                    videoLinkIntent.putExtra("subject", mSubject);
                    videoLinkIntent.putExtra("syllabus", mSyllabus);
                    startActivity(videoLinkIntent);
                }
            }
        }
    }

    /**
     * Reads an offer price from the ISBN field when that field holds JSON. The same book object is
     * changed and returned.
     */
    private WonderBook setOfferPrice(WonderBook book){
        // The cheap contains("price") test skips JSON parsing for plain ISBN strings. For example,
        // an ISBN of {"price":"199"} sets the offer price to "199".
        if(book != null && book.getISBN() != null &&  book.getISBN().contains("price")){
            try {
                JSONObject ISBNObj = new JSONObject(book.getISBN());
                if(ISBNObj.has("price")){
                    book.setOfferPrice(ISBNObj.optString("price"));
                }
            } catch (JSONException e) {
                // On a parse failure the book is returned without an offer price set.
                Log.e("BookContentActivity", "JSONException", e);
            }
        }
        return book;
    }

    /**
     * Builds the tab set from availableServices and attaches it to the pager. The fragment list
     * and the title list must stay index-aligned, because the adapter pairs fragment i with title
     * i.
     */
    private void setupFragmentArrayList(List<String> availableServices) {
        // The fragment list is always new, but the title list is reused and cleared, so the
        // adapter always gets titles that match the new fragments.
        fragmentArrayList = new ArrayList<>();
        if(fragmentTitlesList == null){
            fragmentTitlesList = new ArrayList<>();
        }
        fragmentTitlesList.clear();
        bookLoadingIndicator.hide();
        FlavorSettings flavorSettings = new FlavorSettings(this);
        // The flavor setting picks which implementation fills the first "All" tab. That tab is
        // always present and always comes first.
        if(flavorSettings.getAllTabScreenName().equalsIgnoreCase("AllElementsFragment")) {
            allElementFragment = allElementFragment.newInstance(usedResStr, mShopView);
            fragmentArrayList.add(allElementFragment);
        }else{
            allElementsFragmentWA = allElementsFragmentWA.newInstance(usedResStr, mShopView);
            fragmentArrayList.add(allElementsFragmentWA);
        }
        fragmentTitlesList.add("All");

        // Tab order is: All, then Notes, ShareNotes, Practice and FlashCards when offered, then
        // always Solutions, Revision and Videos. Videos is therefore always last, which the
        // "videoTab" jump at the end relies on.
        if (availableServices != null && availableServices.size() > 0) {
            mLibraryBookSectionsTabLayout.setVisibility(View.VISIBLE);
            if (availableServices.contains("Notes")) {
                segmentFrag = ChapterSectionsFragment.newInstance("", "");
                fragmentArrayList.add(segmentFrag);
                fragmentTitlesList.add(getString(R.string.read_chapter));
            }
            if (availableServices.contains("ShareNotes")) {
                shareNotesFrag = ShareNotesFragment.newInstance("shop_view", mShopView);
                fragmentArrayList.add(shareNotesFrag);
                fragmentTitlesList.add(getString(R.string.notes_chapter));
            }
            if (availableServices.contains("Practice")) {
                activitiesFrag = ChapterActivitiesFragment.newInstance(usedResStr, mShopView);
                fragmentArrayList.add(activitiesFrag);
                fragmentTitlesList.add(getString(R.string.objective_types_chapter));
            }
            if (availableServices.contains("FlashCards")) {
                flashCardFrag = FlashCardFragment.newInstance("shop_view", mShopView);
                fragmentArrayList.add(flashCardFrag);
                fragmentTitlesList.add(getString(R.string.flash_cards_chapter));
            }
            weblinkFrag = WebLinksFragment.newInstance(usedResStr,
                    "");
            fragmentArrayList.add(weblinkFrag);
            fragmentTitlesList.add(getString(R.string.solutions_chapter));

            chapterRevisionFragment = RevisionFragment.newInstance(mUserLoggedIn,
                    mShopView);
            fragmentArrayList.add(chapterRevisionFragment);
            fragmentTitlesList.add(getString(R.string.revision_chapter));

            videosFrag = VideoLinksFragment.newInstance(usedResStr, "");
            fragmentArrayList.add(videosFrag);
            fragmentTitlesList.add(getString(R.string.videos_chapter));

            testGenFrag = TestGeneratorFragment.newInstance("", "");

            pagerAdapter = new LibraryPagerAdapter(getSupportFragmentManager(),
                    this, fragmentArrayList, fragmentTitlesList);
            // A read request notifies the new adapter instead of attaching it to the pager.
            if(isFromReadRequest){
                pagerAdapter.notifyDataSetChanged();
            }else{
                mSectionsViewPager.setAdapter(pagerAdapter);
            }
            mLibraryBookSectionsTabLayout.setupWithViewPager(mSectionsViewPager);
            // The limit equals the number of tabs, so the pager keeps every page instead of
            // destroying those off screen.
            mSectionsViewPager.setOffscreenPageLimit(fragmentTitlesList.size());
            if (showOnlyAllTab) {
                mSectionsViewPager.setPagingEnabled(false);
                mLibraryBookSectionsTabLayout.setVisibility(View.GONE);
            }

            // These prepare calls come after the adapter is attached, and each runs only for a tab
            // that was added above.
            if (availableServices.contains("Notes")) {
                prepareSectionsFragment(selectedChapter);
            }
            if (availableServices.contains("ShareNotes")) {
                prepareNotesFragment(selectedChapter);
            }
            if (availableServices.contains("Practice")) {
                prepareActivityFragment(selectedChapter, respDataObject);
            }
            if (availableServices.contains("FlashCards")) {
                prepareFlashCardFragment(selectedChapter, respDataObject);
            }
            // The revision tab is prepared 250 ms later on this thread's looper, so it runs after
            // the current setup has finished.
            new Handler().postDelayed(this::prepareRevisionFragment, 250L);
        } else {
            // With no services the pager holds only the "All" tab, and the tab strip is hidden.
            mLibraryBookSectionsTabLayout.setVisibility(View.GONE);
            pagerAdapter = new LibraryPagerAdapter(getSupportFragmentManager(),
                    this, fragmentArrayList, fragmentTitlesList);
            mSectionsViewPager.setAdapter(pagerAdapter);
        }

        silentDownloadTestSeries();

        if (toScreen != null && !toScreen.isEmpty() && toScreen.equalsIgnoreCase("videoTab")) {
            // Selects the last tab: the Videos tab when services exist, or index 0 when "All" is
            // the only tab.
            mSectionsViewPager.setCurrentItem(pagerAdapter.getCount() - 1, false);
        }
    }

    /**
     * Fetches, in the background, the quizzes of the chapter's test series elements
     * whose start date has not been reached yet.
     */
    private void silentDownloadTestSeries() {
        // Nothing is fetched in shop view.
        if (!mShopView) {
            if (chapterElementsList != null && chapterElementsList.size() > 0) {
                for (int index = 0; index < chapterElementsList.size(); index++) {
                    if (chapterElementsList.get(index).getTestStartDate() != null
                        && !chapterElementsList.get(index).getTestStartDate().isEmpty()
                        && !chapterElementsList.get(index).getTestStartDate().equalsIgnoreCase("null")) {
                            // Start dates are stored with "#" in place of ":", so the colons are
                            // put back before parsing.
                            LocalDateTime startDate = stringToDate(chapterElementsList.get(index).getTestStartDate().replace("#", ":"));
                            LocalDateTime currentDateTime = TimeManager.getInstance().getCurrentDateTime();
                            // Only quizzes whose start time is still in the future are fetched.
                            // The result is only logged, so a failure here has no visible effect.
                            if (currentDateTime.isBefore(startDate)) {
                                new ChapterFetcher().fetchQuiz(WonderPublishApplication.getInstance().getModelForSlot(WonderPublishApplication.primarySlot),
                                        chapterElementsList.get(index).getId(), true,
                                        false, new ResultListener() {
                                            @Override
                                            public void onWSResultFailed(String error, int requestCode) {
                                                Log.d("BookContentActivity", "quiz background failure");
                                            }

                                            @Override
                                            public void onWSResultSuccess(JSONObject data, int requestCode) {
                                                Log.d("BookContentActivity", "quiz background success");
                                            }
                                        });

                            }
                    }
                }
            }
        }
    }

    /**
     * Starts PracticeActivity for one quiz. Any exception is logged and swallowed, so a failed
     * launch leaves the user on this screen. The extra keys differ in case ("chapterid",
     * "shopview"), and whatever reads them must use the same spelling.
     */
    private void startPractice(String activityType, String data, String bookId, int chapterId, String quizId, boolean shopView, boolean isReAttempt, boolean isTestSeriesPractice) {
        try {
            Intent intent = new Intent(this, PracticeActivity.class);
            intent.putExtra("activityType", activityType);
            intent.putExtra("bookId", bookId);
            intent.putExtra("chapterid", chapterId);
            intent.putExtra("quizId", quizId);
            intent.putExtra("shopview", shopView);
            intent.putExtra("isReAttempt", isReAttempt);
            intent.putExtra("testSeriesPractice", isTestSeriesPractice);
            quizJsonData = data;
            // Below API 24 the intent is marked FLAG_ACTIVITY_NEW_TASK.
            if (Build.VERSION.SDK_INT < 24) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // A stored deep link is cleared once a practice session is started.
            if (PublishSharedPrefs.getInstance(this).getDeepLink() != null
                    && !PublishSharedPrefs.getInstance(this).getDeepLink().toString().isEmpty()) {
                PublishSharedPrefs.getInstance(this).setDeepLink(null);
            }
            startActivity(intent);
        } catch (Exception e) {
            Log.e("BookContentActivity", "startPractice: ", e);
        }
    }

    /**
     * Parses a start date in the "EEE MMM dd HH:mm:ss zzz yyyy" form, and tries the ISO-like form
     * with a literal 'Z' when that fails. A null or empty input gives the current time. The caller
     * then sees no future start and fetches nothing.
     */
    private LocalDateTime stringToDate(String startDate) {
        if (startDate != null && !startDate.isEmpty()) {
            LocalDateTime startDateTime = LocalDateTime.now();
            try {
                startDateTime = LocalDateTime.parse(startDate, DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy"));
            } catch (IllegalArgumentException e) {
               // fall back to the ISO-like format
               startDateTime = LocalDateTime.parse(startDate, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
            }
            return startDateTime;
        }
        // null or empty string
        return LocalDateTime.now();
    }

    /**
     * Calls u(true) at once when s() is true. Otherwise it first checks the connection: with no
     * network it shows the no-network dialog keyed by intent, and with a network it calls u(true).
     */
    private void toggleIfInternetPresent(FloatingActionMenu floatingActionMenu, String intent){
        if(floatingActionMenu.s()){
            floatingActionMenu.u(true);
        }else {
            InternetConnectionChecker internetConnectionChecker = new InternetConnectionChecker();
            if (!internetConnectionChecker.isNetworkConnected(this)){
                showNoNetDialog(intent);
            }else {
                floatingActionMenu.u(true);
            }
        }
    }
}
