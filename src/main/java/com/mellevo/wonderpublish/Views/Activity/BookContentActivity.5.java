/*
 * Builds the chapter content of one book: picks a chapter, loads that chapter's server response
 * into the content fragments and fills the chapter-picker sheet. The book comes from the
 * application's secondary model slot when mShopView is set and from the primary slot otherwise,
 * always looked up by mBookId. A chapter tap either opens the chapter after a short delay or, in
 * shop view, swaps the chapter sheet for the add-to-library sheet. prepareAllFragments then feeds
 * the stored response (respDataObject) for selectedChapter to each fragment builder in turn, and
 * the all-elements step hides the loading indicator. Several fields are static, so their values
 * are shared by every instance of the activity.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.parsing.BookResponseParser;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.reflect.TypeToken;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.FlavorSettings;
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
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from many chapter fragments through their listener interfaces, and also the
 * no-internet callback from RevisionFragment.
 */
public class BookContentActivity extends BaseActivity
        implements View.OnClickListener, ChapterSectionsFragment.OnFragmentInteractionListener,
        ChapterActivitiesFragment.OnFragmentInteractionListener, VideoLinksFragment.OnFragmentInteractionListener,
        WebLinksFragment.OnFragmentInteractionListener, FlashCardFragment.OnFragmentInteractionListener, RevisionFragment.OnFragmentInteractionListener,
        QAFragment.OnFragmentInteractionListener, ShareNotesFragment.OnFragmentInteractionListener,
        AllElementsFragment.OnFragmentInteractionListener, AllElementsFragmentWA.OnFragmentInteractionListener,
        RevisionFragment.noInternetListener {


    /**
     * Static, so it is shared across instances; every model lookup below uses it as the key, so it
     * must be set before any prepare method runs.
     */
    private static String mBookId;

    private static Context mContext;

    private WonderPublishApplication application;


    private RelativeLayout mChapterBottomSheetLayout, mAddToLibraryBottomsheet;

    private String[] mChapterTitles;


    /**
     * Shareable notes of the last prepared chapter; it changes only when that chapter has a
     * non-null first note.
     */
    private static List<WonderNotes> mBookNotesList;

    private RecyclerView mChapterListRecyclerView;



    private static RecyclerView.LayoutManager mLayoutManager;

    /**
     * Chapters of the current book as set by prepareChapterListBottomSheet; its order matches
     * mChapterTitles index for index.
     */
    private static List<WonderBookChapter> mBookChapterList;
    private static FloatingActionMenu videoFloatingActionMenu;
    private static FloatingActionMenu webFloatingActionMenu;

    private TextView mBookName;
    /**
     * Chooses between browse mode (secondary slot, no chapter opening) and owned mode (primary
     * slot) throughout this class.
     */
    private static boolean mShopView;

    private ImageView mChapterSelectorImageView;
    private Animation animationLeft;

    private String usedResStr;

    /**
     * Set by prepareAllElementsFragment to the book found for mBookId, or null when the model has
     * no such book.
     */
    private static WonderBook mBook;

    private List<ChapterElementsModel> chapterElementsList;

    private Fragment activitiesFrag;

    private String chapterName;

    /**
     * Zero-based chapter index that prepareAllFragments passes to every fragment builder.
     */
    private int selectedChapter;


    private ChapterActivitiesFragment chapterActivitiesFragment;



    private AllElementsFragment allElementFragment;
    private AllElementsFragmentWA allElementsFragmentWA;
    /**
     * Server response for the selected chapter; all builders read their data from it, so it must
     * be set before prepareAllFragments.
     */
    private JSONObject respDataObject;

    /**
     * Hidden only when prepareAllElementsFragment finds the book; if the model or book is missing
     * it stays visible.
     */
    private static AVLoadingIndicatorView bookLoadingIndicator;



    /**
     * chapterIndex is zero-based, so index 0 is the chapter shown as "1." in the picker.
     */
    private void onChapterSelected(View view, int chapterIndex) {
        if(mShopView)
        {
            // The callback replays the selector icon animation whenever the chapter sheet
            // collapses, and setFillAfter keeps the icon in its end position after the animation
            // stops.
            BottomSheetBehavior mChapterBottomSheetBehavior = BottomSheetBehavior.from(mChapterBottomSheetLayout);
            mChapterBottomSheetBehavior.O(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    switch (newState)
                    {
                        case BottomSheetBehavior.STATE_COLLAPSED:

                            mChapterSelectorImageView.startAnimation(animationLeft);
                            animationLeft.setFillAfter(true);
                            break;
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
            // The animation also runs here directly, because setState may not report a change if
            // the sheet is already collapsed.
            mChapterSelectorImageView.startAnimation(animationLeft);
            animationLeft.setFillAfter(true);
            mChapterBottomSheetBehavior.R(0);
            mChapterBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            // In shop view a chapter tap does not open content: the add-to-library sheet is
            // expanded instead.
            BottomSheetBehavior mAddToLibraryBottomsheetBehavior = BottomSheetBehavior.from(mAddToLibraryBottomsheet);
            mAddToLibraryBottomsheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        }
        else {
            // Stored before the delayed call, so prepareAllFragments later reads the same index
            // that openChapter receives.
            selectedChapter = chapterIndex;
            // A no-argument Handler posts to the calling thread's Looper, so openChapter runs on
            // this thread about 200 ms later, after the tap has finished.
            Handler hand = new Handler();
            hand.postDelayed(() -> {
                openChapter(chapterIndex);
            }, 200);
        }

    }

    /**
     * Login and sign-up both use request code 100, so a result handler can tell them apart only by
     * the "pageContext" extra it sets.
     */
    private void onLoginClick(View view) {
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("pageContext", "bookcontentlogin");
        startActivityForResult(i, 100);
    }

    private void onSignUpClick(View view) {
        Intent i = new Intent(this, SignUpActivity.class);
        i.putExtra("pageContext", "bookcontentsignup");
        startActivityForResult(i, 100);
    }


    private void onAddVideoClick(View view) {
        addRelatedVideos();
    }

    private void onSearchVideosClick(View view) {
        searchRelatedVideos();
    }

    /**
     * The menu toggles only when a connection is present; the string key names the action for that
     * check.
     */
    private void onAddVideoMenuClick(View view) {
        toggleIfInternetPresent(videoFloatingActionMenu, "add_video");
    }

    private void onViewSolutionClick(View view) {
        toggleIfInternetPresent(webFloatingActionMenu, "view_solution");
    }

    private void onAddWebLinkClick(View view) {
        addRelatedWebLinks();
    }

    private void onRelatedRefsClick(View view) {
        searchRelatedRefs("related refs");
    }

    private void onWorksheetsClick(View view) {
        searchRelatedRefs("worksheets");
    }

    private void onQuestionsClick(View view) {
        searchRelatedRefs("questions");
    }

    /**
     * Locking on the activity keeps two calls from running the four builders at the same time; the
     * all-elements step runs last because it hides the loading indicator.
     */
    private void prepareAllFragments() {
        synchronized (this)
        {
            prepareRevisionFragment(selectedChapter, respDataObject);
            prepareVideolinksFragment(selectedChapter, respDataObject);
            prepareWeblinksFragment(selectedChapter, respDataObject);
            prepareAllElementsFragment(selectedChapter, respDataObject);
        }
    }

    /**
     * Display names of the multiple-choice entries from the last chapter that had any; same order
     * as activityIdList.
     */
    List<String> quizTypeList;

    /**
     * Resource ids matching quizTypeList by index; a chapter with no quizzes leaves both lists as
     * they were for the previous one.
     */
    List<String> activityIdList;

    /**
     * Collects the chapter's "Multiple Choice Questions" entries into parallel lists. Every entry
     * of another resType is skipped, and a JSONException on one entry is logged and the loop moves
     * on to the next.
     */
    private void prepareActivityFragment(int chapter, JSONObject respData) {
        String displayStr;
        String descStr;

        // The fragment is cast once from activitiesFrag and reused on later calls.
        if(chapterActivitiesFragment == null)
            chapterActivitiesFragment = ((ChapterActivitiesFragment)activitiesFrag);
        chapterActivitiesFragment.setCustomSnackBar(customSnackBar);
        application = WonderPublishApplication.getInstance();
        // Both branches below do the same parsing and differ only in which model slot they read.
        if(mShopView)
        {
            BookListResult result = application.getModelForSlot(WonderPublishApplication.secondarySlot);
            if(result != null)
            {
                WonderBook book = result.getBook(mBookId);
                book = setOfferPrice(book);
                if(book == null) {
                    Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                } else {
                    // chapter must be a valid index into the book's chapters, or get throws.
                    descStr = book.getChapters().get(chapter).getTitle();
                    String chapterTitle = ((chapter + 1) + ". " + descStr);
                    // getJSONArraySafe may return null; the loop below is skipped in that case and
                    // the fields keep their old values.
                    JSONArray resultArray = BookResponseParser.getJSONArraySafe(respData, "results");
                    List<String> respNameList = new ArrayList<>();
                    List<String> chapterList = new ArrayList<>();
                    List<String> urlList = new ArrayList<>();
                    List<String> activityIdList = new ArrayList<>();
                    List<ChapterElementsModel> elementList = new ArrayList<>();
                    Type type = new TypeToken<ChapterElementsModel>(){}.getType();
            
                    if(resultArray != null)
                    {
                        for(int i = 0; i < resultArray.length(); i++)
                        {
                            try {
                                JSONObject respDataObject = resultArray.getJSONObject(i);
                                String resType = respDataObject.optString("resType");
                                // The tilde-to-comma values are kept only if decoding throws; when
                                // decoding works they are replaced by the decoded raw strings,
                                // e.g. "Unit%2C+One" decodes to "Unit, One" because URL decoding
                                // turns "+" into a space.
                                displayStr = respDataObject.optString("resName").replaceAll("~", ",");
                                descStr = respDataObject.optString("chapterDesc").replaceAll("~", ",");
                                // A malformed percent escape raises IllegalArgumentException,
                                // which is logged, so one bad name does not drop the entry.
                                try {
                                    displayStr = URLDecoder.decode(respDataObject.optString("resName"), "UTF-8");
                                    descStr = URLDecoder.decode(respDataObject.optString("chapterDesc"), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                                } catch (IllegalArgumentException e) {
                                    Log.e("BookContentActivity", "IllegalArgumentException", e);
                                }
                                // The local respDataObject in this loop hides the field of the
                                // same name, so the field keeps the whole chapter response.
                                switch (resType) {
                                    case "Multiple Choice Questions":
                                        elementList.add((ChapterElementsModel) BookResponseParser.fromJson(respDataObject.toString(), type));

                                        // urlList, activityIdList, respNameList and chapterList
                                        // each get one value per accepted entry, so index i in
                                        // each list refers to the same quiz.
                                        String resLink = respDataObject.optString("resLink");
                                        urlList.add(resLink);
                                        String resId = respDataObject.optString("id");
                                        activityIdList.add(resId);
                                        respNameList.add(displayStr);
                                        String chapterName = respDataObject.optString("topicName");
                                        chapterList.add(chapterName);
                                        break;
                                }

                            } catch (JSONException e) {
                                Log.e("BookContentActivity", "JSONException", e);
                            }
                    
                        }
                    }
            
                    // The fields are replaced only when at least one quiz was found; a chapter
                    // without quizzes leaves the previous chapter's lists in place.
                    if(respNameList.size() > 0)
                    {
                        this.activityIdList = new ArrayList<>();
                        this.activityIdList = activityIdList;
                        this.chapterElementsList = elementList;
                        quizTypeList = new ArrayList<>();
                        quizTypeList = respNameList;
                    }
                }
            } else {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Here a missing book returns early after the toast, while the shop branch falls
            // through its else block.
            BookListResult result = application.getModelForSlot(WonderPublishApplication.primarySlot);
            if(result != null)
            {
                WonderBook book = result.getBook(mBookId);
                book = setOfferPrice(book);
                if(book == null) {
                    Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                    return;
                }
                descStr = book.getChapters().get(chapter).getTitle();
                String chapterTitle = ((chapter + 1) + ". " + descStr);
                JSONArray resultArray = BookResponseParser.getJSONArraySafe(respData, "results");
                List<String> respNameList = new ArrayList<>();
                List<String> chapterList = new ArrayList<>();
                List<String> urlList = new ArrayList<>();
                List<String> activityIdList = new ArrayList<>();
                List<ChapterElementsModel> elementList = new ArrayList<>();
                Type type = new TypeToken<ChapterElementsModel>(){}.getType();

                if(resultArray != null)
                {
                    for(int i = 0; i < resultArray.length(); i++)
                    {
                        try {
                            // A non-object element at index i throws JSONException and only that
                            // element is skipped.
                            JSONObject respDataObject = resultArray.getJSONObject(i);
                            String resType = respDataObject.optString("resType");
                            displayStr = respDataObject.optString("resName").replaceAll("~", ",");
                            descStr = respDataObject.optString("chapterDesc").replaceAll("~", ",");
                            try {
                                displayStr = URLDecoder.decode(respDataObject.optString("resName"), "UTF-8");
                                descStr = URLDecoder.decode(respDataObject.optString("chapterDesc"), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                            } catch (IllegalArgumentException e) {
                                Log.e("BookContentActivity", "IllegalArgumentException", e);
                            }
                            switch (resType) {
                                case "Multiple Choice Questions":

                                    elementList.add((ChapterElementsModel) BookResponseParser.fromJson(respDataObject.toString(), type));

                                    String resLink = respDataObject.optString("resLink");
                                    urlList.add(resLink);
                                    String resId = respDataObject.optString("id");
                                    activityIdList.add(resId);
                                    respNameList.add(displayStr);
                                    String chapterName = respDataObject.optString("topicName");
                                    chapterList.add(chapterName);
                                    break;
                            }


                        } catch (JSONException e) {
                            Log.e("BookContentActivity", "JSONException", e);
                        }

                    }
                }

                // Same rule as the shop branch: the lists are only swapped in when they are not
                // empty.
                if(respNameList.size() > 0)
                {
                    this.activityIdList = new ArrayList<>();
                    this.activityIdList = activityIdList;
                    this.chapterElementsList = elementList;
                    quizTypeList = new ArrayList<>();
                    quizTypeList = respNameList;
                }
            } else {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Creates the all-elements tab once, in the variant chosen by the flavour settings, then
     * parses chapterNum from respData into the chapter model and hands it over.
     */
    private void prepareAllElementsFragment(int chapterNum, JSONObject respData) {

        FlavorSettings fg = new FlavorSettings(this);
        // The screen name is compared case-insensitively; any value other than
        // "AllElementsFragment" selects the WA variant.
        if(fg.getAllTabScreenName().equalsIgnoreCase("AllElementsFragment")){
            if(allElementFragment == null)
            {
                allElementFragment = AllElementsFragment.newInstance(usedResStr, mShopView);
            }

            allElementFragment.setCustomSnackbar(customSnackBar);
        }
        else{
            if(allElementsFragmentWA == null)
            {
                allElementsFragmentWA = AllElementsFragmentWA.newInstance(usedResStr, mShopView);
            }

            allElementsFragmentWA.setCustomSnackbar(customSnackBar);
        }

        // The slot rule matches the other builders, so both read the same book object for mBookId.
        application = WonderPublishApplication.getInstance();
        BookListResult result = null;
        if(mShopView)
            result = application.getModelForSlot(WonderPublishApplication.secondarySlot);
        else result = application.getModelForSlot(WonderPublishApplication.primarySlot);
        if(result != null)
        {
            // The static mBook is overwritten here; a missing book leaves it null and skips the
            // hand-off.
            mBook = result.getBook(mBookId);
            if(mBook != null)
            {
                WonderBookChapter chapter = mBook.getChapters().get(chapterNum);
                // parseChapterDetails fills the chapter model from respData before it is read for
                // notes and passed to the fragment.
                BookResponseParser.parseChapterDetails(mBook, chapter, respData);

                // Notes are copied only when the list is not empty and its first item is not null;
                // otherwise mBookNotesList keeps the previous chapter's notes.
                if(chapter.getShareableNotes().size() > 0) {
                    if(chapter.getShareableNotes().get(0) != null)
                    {
                        if(chapter.getShareableNotes().size() > 0)
                            mBookNotesList = chapter.getShareableNotes();
                    }
                }


                // The same flavour check as above picks the fragment that was just created, so the
                // other variant may be null here.
                if(fg.getAllTabScreenName().equalsIgnoreCase("AllElementsFragment")){
                    allElementFragment.setJsonData(respData, chapter, mShopView, chapterNum);
                    bookLoadingIndicator.smoothToHide();
                }
                else{
                    allElementsFragmentWA.setJsonData(respData, chapter, mShopView, chapterNum, mBookId, chapterName);
                    bookLoadingIndicator.smoothToHide();
                }



            }
        }


    }

    /**
     * Sets the book title and builds one numbered title per chapter for the picker; a missing
     * model shows a toast, while a missing book returns without any message.
     */
    private void prepareChapterListBottomSheet() {
        application = WonderPublishApplication.getInstance();

        if(mShopView)
        {
            BookListResult result = application.getModelForSlot(WonderPublishApplication.secondarySlot);
            if(result != null) {
                WonderBook book = result.getBook(mBookId);
                // Returning here leaves the title, mBookChapterList and mChapterTitles as they
                // were from the previous book.
                if(book == null)
                    return;
                book = setOfferPrice(book);
                mBookName.setText(book.getTitle());
                // mChapterTitles is sized from this list, e.g. three chapters give an array of
                // three, filled as "1. …", "2. …", "3. …".
                mBookChapterList = book.getChapters();
                mChapterTitles = new String[mBookChapterList.size()];
                int i = 0;
                // the index is taken before the increment, so titles are numbered from 1
                for (WonderBookChapter chapter : mBookChapterList) {
                    mChapterTitles[i++] = (i) + ". " + chapter.getTitle();
                }
                // The recycler's layout manager is set only in shop view; the owned branch below
                // does not set it here.
                mChapterListRecyclerView.setLayoutManager(mLayoutManager);
            } else {
                Toast.makeText(this, R.string.problem_while_getting_chapter_list, Toast.LENGTH_SHORT).show();
            }

        }else
        {
            // Owned mode: same steps as above but reading the primary slot.
            BookListResult result = application.getModelForSlot(WonderPublishApplication.primarySlot);
            if(result != null) {
                WonderBook book = result.getBook(mBookId);
                // As in the shop branch, a missing book gives no toast and changes nothing.
                if(book == null)
                    return;
                book = setOfferPrice(book);
                mBookName.setText(book.getTitle());
                mBookChapterList = book.getChapters();
                // The array length always equals the chapter count, so each picker row maps to the
                // chapter at the same zero-based index.
                mChapterTitles = new String[mBookChapterList.size()];
                int i = 0;
                for (WonderBookChapter chapter : mBookChapterList) {
                    mChapterTitles[i++] = (i) + ". " + chapter.getTitle();
                }

            } else {
                Toast.makeText(this, R.string.problem_while_getting_chapter_list, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
