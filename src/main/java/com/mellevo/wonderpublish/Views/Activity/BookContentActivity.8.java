/*
 * Builds the video list for one chapter of a book and hands it to a VideoLinksFragment.
 * prepareVideolinksFragment reads the cached book list from the secondary slot in shop view or the
 * primary slot otherwise. It finds the book by mBookId and takes the chapter at the given
 * position. It then walks the response's "results" array, keeping only "Reference Videos" entries,
 * and fills several index-aligned lists that are passed to the fragment with the chapter's
 * metadata. The static mBookId, mShopView, mContext and mBook, and the field videosFrag, must be
 * set before the method runs.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.parsing.BookResponseParser;
import com.mellevo.winners.R;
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
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the interaction listeners of every hosted fragment so each of them can call back into
 * this activity.
 */
public class BookContentActivity extends BaseActivity implements View.OnClickListener,
        ChapterSectionsFragment.OnFragmentInteractionListener,
        ChapterActivitiesFragment.OnFragmentInteractionListener,
        VideoLinksFragment.OnFragmentInteractionListener,
        WebLinksFragment.OnFragmentInteractionListener,
        FlashCardFragment.OnFragmentInteractionListener,
        RevisionFragment.OnFragmentInteractionListener,
        QAFragment.OnFragmentInteractionListener,
        ShareNotesFragment.OnFragmentInteractionListener, AllElementsFragment.OnFragmentInteractionListener, AllElementsFragmentWA.OnFragmentInteractionListener,
        RevisionFragment.noInternetListener {

    /**
     * Assigned only in the non-shop branch, where it ends up as the same list object given to the
     * fragment's setupResIds.
     */
    List<String> mVideoResIdList;
    /**
     * Chooses the data source: true reads the secondary slot, false the primary slot.
     */
    private static boolean mShopView;

    /**
     * The static fields below are shared by every instance of the activity; syllabus, grade,
     * subject and level are overwritten while parsing each resource.
     */
    private static String mBookId;
    private static String mSyllabus;
    private static String mGrade;
    private static String mSubject;
    private static String mLevel;
    private static String mChapterId;
    private static String mChapterNo;
    private static Context mContext;
    private static WonderBook mBook;


    /**
     * Must hold a VideoLinksFragment, because it is cast to that type the first time the video
     * list is prepared.
     */
    private Fragment videosFrag;

    private VideoLinksFragment chapterVideolinksFragment;

    private WonderPublishApplication application;


    /**
     * position is the zero-based index into the book's chapter list, and respResultApiJSONObject
     * is expected to carry the chapter's resources under "results".
     */
    private void prepareVideolinksFragment(int position, JSONObject respResultApiJSONObject){
        // These lists are filled in step for each accepted video, so index i of each list
        // describes the same resource.
        List<String> mVideoLinkslist = new ArrayList<>();
        List<String> mVideoNameslist = new ArrayList<>();
        List<String> mVideoResIdlist = new ArrayList<>();
        List<String> mVideoPlayerList = new ArrayList<>();
        List<Boolean> mIsVideoResSharable = new ArrayList<>();
        List<ChapterElementsModel> elementsModelList = new ArrayList<>();

        // Cached after the first cast, so later calls reuse the same fragment instance.
        if(chapterVideolinksFragment == null){
            chapterVideolinksFragment = (VideoLinksFragment) videosFrag;
        }

        chapterVideolinksFragment.setCustomSnackBar(customSnackBar);
        // Set before the branch because both the shop and non-shop paths read their slot from it.
        application = WonderPublishApplication.getInstance();
        if (mShopView) {
            // The lookup below uses the static mBookId; a missing slot or book shows a toast and
            // returns without updating the fragment.
            BookListResult bookListResult = application.getModelForSlot(WonderPublishApplication.secondarySlot);
            if (bookListResult == null) {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                return;
            }
            WonderBook book = bookListResult.getBookById(mBookId);
            book = setOfferPrice(book);
            if (book == null) {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                return;
            }
            // List.get throws IndexOutOfBoundsException when position is outside the chapter list.
            WonderBookChapter wonderBookChapter = book.getChapters().get(position);
            String expandedListItemStr = (position + 1) + ". " + wonderBookChapter.getTitle();
            JSONArray chapterElementsJSONArray = BookResponseParser.getJSONArraySafe(respResultApiJSONObject, "results");


            // Getting the video weblinks from book responses (specific to the clicked chapter);
            if (chapterElementsJSONArray != null) {
                for (int i = 0; i < chapterElementsJSONArray.length(); i++) {
                    try {
                        JSONObject resObj = chapterElementsJSONArray.getJSONObject(i);
                        // Only ids of videos already accepted are in this list, so a second entry
                        // with id "7" is skipped. optString yields "" for a missing id, so only
                        // the first id-less video is kept.
                        if (mVideoResIdlist.contains(resObj.optString("id"))) {
                            continue;
                        }
                        String chapterType = resObj.optString("resType");
                        String strName;
                        // Fallback form, used when URL decoding throws: a link "a%zz#b" has a
                        // malformed escape, so decoding fails and strURL stays "a%zz:b".
                        String strURL = resObj.optString("resLink").replaceAll("#", ":").replaceAll("~", ",");
                        strName = resObj.optString("resName").replaceAll("~", ",");
                        try {
                            strURL = URLDecoder.decode(resObj.optString("resLink"), "UTF-8");
                            // Writing the decoded values back means the ChapterElementsModel built
                            // from resObj below carries the decoded link and name.
                            resObj.put("resLink", strURL);
                            strName = URLDecoder.decode(resObj.optString("resName"), "UTF-8");
                            resObj.put("resName", strName);
                        } catch (UnsupportedEncodingException e) {
                            Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                        } catch (IllegalArgumentException e) {
                            Log.e("BookContentActivity", "IllegalArgumentException", e);
                        }
                        // optString returns "" rather than null for a missing resType, so the
                        // switch cannot fail on a missing key. Non-video types add nothing but
                        // still reach the metadata updates below.
                        switch (chapterType) {
                            case "Reference Videos":
                                mVideoLinkslist.add(strURL);
                                mVideoNameslist.add(strName);
                                elementsModelList.add(BookResponseParser.fromJson(resObj.toString(), ChapterElementsModel.class));
                                mVideoResIdlist.add(resObj.optString("id"));
                                // The "null" string keeps mVideoPlayerList the same length as the
                                // other lists when an entry has no player.
                                if (resObj.has("videoPlayer")) {
                                    mVideoPlayerList.add(resObj.optString("videoPlayer"));
                                }else{
                                    mVideoPlayerList.add("null");
                                }
                                // A resource is marked sharable only when "sharing" is missing,
                                // empty or "null" in any case. Any other value, including
                                // "createdbyuser", which the first clause already covers, gives
                                // false.
                                if ((resObj.optString("sharing") != null && !resObj.optString("sharing").isEmpty() &&
                                        !"null".equalsIgnoreCase(resObj.optString("sharing"))) || resObj.optString("sharing").equalsIgnoreCase("createdbyuser")) {
                                    mIsVideoResSharable.add(false);
                                } else {
                                    mIsVideoResSharable.add(true);
                                }
                                break;
                        }
                        // Overwritten for every element that gets this far, whatever its type, so
                        // the values passed on come from the last such element in the array.
                        mSyllabus = resObj.optString("syllabus");
                        mGrade = resObj.optString("grade");
                        mSubject = resObj.optString("subject");
                        mLevel = resObj.optString("level");
                    } catch (JSONException e) {
                        Log.e("BookContentActivity", "JSONException", e);
                    }
                }
            }
            String chapterDescription;
            chapterDescription = getChapterDesc(wonderBookChapter.getID());
            mChapterId = wonderBookChapter.getID();
            // Zero-based, so the first chapter is "0", while the label built above starts at 1.
            mChapterNo = String.valueOf(position);
            // Ids and sharable flags go to the fragment before onVideoLinkRequest, in the same
            // order as the names and links passed there.
            chapterVideolinksFragment.setupResIds(mVideoResIdlist);
            chapterVideolinksFragment.setIsSharable(mIsVideoResSharable);
            // Uses the static mBook's title, not the book looked up from the slot.
            chapterVideolinksFragment.setBookName(mBook.getTitle());
            chapterVideolinksFragment.onVideoLinkRequest(mVideoNameslist, mVideoLinkslist,mVideoPlayerList, mSyllabus,
                    mGrade,mSubject,mLevel,wonderBookChapter.getTitle(),
                    wonderBookChapter.getID(), String.valueOf(position),
                    chapterDescription, mShopView,wonderBookChapter.getBookID(),elementsModelList);
        } else {
            // Same steps as the shop branch, but reading the primary slot, and it also records the
            // accepted video ids in mVideoResIdList.
            BookListResult bookListResult = application.getModelForSlot(WonderPublishApplication.primarySlot);
            if (bookListResult == null) {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                return;
            }
            WonderBook book = bookListResult.getBookById(mBookId);
            book = setOfferPrice(book);
            if (book == null) {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                return;
            }
            WonderBookChapter wonderBookChapter = book.getChapters().get(position);

            String expandedListItemStr = (position + 1) + ". " + wonderBookChapter.getTitle();
            JSONArray chapterElementsJSONArray = BookResponseParser.getJSONArraySafe(respResultApiJSONObject, "results");


            // Getting the video weblinks from book responses (specific to the clicked chapter);
            if (chapterElementsJSONArray != null) {
                for (int i = 0; i < chapterElementsJSONArray.length(); i++) {
                    try {
                        JSONObject resObj = chapterElementsJSONArray.getJSONObject(i);
                        if (mVideoResIdlist.contains(resObj.optString("id"))) {
                            continue;
                        }
                        String chapterType = resObj.optString("resType");
                        String strName;
                        String strURL = resObj.optString("resLink").replaceAll("#", ":").replaceAll("~", ",");
                        strName = resObj.optString("resName").replaceAll("~", ",");
                        try {
                            strURL = URLDecoder.decode(resObj.optString("resLink"), "UTF-8");
                            resObj.put("resLink", strURL);
                            strName = URLDecoder.decode(resObj.optString("resName"), "UTF-8");
                            resObj.put("resName", strName);
                        } catch (UnsupportedEncodingException e) {
                            Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                        } catch (IllegalArgumentException e) {
                            Log.e("BookContentActivity", "IllegalArgumentException", e);
                        }
                        switch (chapterType) {
                            case "Reference Videos":
                                mVideoLinkslist.add(strURL);
                                mVideoNameslist.add(strName);
                                elementsModelList.add(BookResponseParser.fromJson(resObj.toString(), ChapterElementsModel.class));
                                mVideoResIdlist.add(resObj.optString("id"));
                                if (resObj.has("videoPlayer")) {
                                    mVideoPlayerList.add(resObj.optString("videoPlayer"));
                                }else{
                                    mVideoPlayerList.add("null");
                                }
                                if ((resObj.optString("sharing") != null && !resObj.optString("sharing").isEmpty() &&
                                        !"null".equalsIgnoreCase(resObj.optString("sharing"))) || resObj.optString("sharing").equalsIgnoreCase("createdbyuser")) {
                                    mIsVideoResSharable.add(false);
                                } else {
                                    mIsVideoResSharable.add(true);
                                }
                                break;
                        }

                        mSyllabus = resObj.optString("syllabus");
                        mGrade = resObj.optString("grade");
                        mSubject = resObj.optString("subject");
                        mLevel = resObj.optString("level");
                    } catch (JSONException e) {
                        Log.e("BookContentActivity", "JSONException", e);
                    }
                }
            }

            String chapterDescription;
            chapterDescription = getChapterDesc(wonderBookChapter.getID());

            mChapterId = wonderBookChapter.getID();
            mChapterNo = String.valueOf(position);
            chapterVideolinksFragment.setupResIds(mVideoResIdlist);
            chapterVideolinksFragment.setIsSharable(mIsVideoResSharable);
            chapterVideolinksFragment.setBookName(mBook.getTitle());
            // The fresh list is replaced at once, so the field ends up sharing the list already
            // given to the fragment.
            mVideoResIdList = new ArrayList<>();
            mVideoResIdList = mVideoResIdlist;
            chapterVideolinksFragment.onVideoLinkRequest(mVideoNameslist, mVideoLinkslist,mVideoPlayerList, mSyllabus,
                    mGrade,mSubject,mLevel,wonderBookChapter.getTitle(),
                    wonderBookChapter.getID(), String.valueOf(position),
                    chapterDescription, mShopView,wonderBookChapter.getBookID(),elementsModelList);
        }
    }

}
