/*
 * Hosts a book's chapter content and fills its revision and section fragments from the book lists
 * the application caches. Shop view reads the secondary slot and normal view the primary slot.
 * Both prepare methods look up the book by mBookId, then hand the fragment lists or titles built
 * from the chapter at the given index. The prepare methods need mBookId, mContext and mShopView
 * set first, and the revision path also needs mSectionsViewPager when isFromReadRequest is true.
 * Several fields are static, so their values are shared by every instance of this activity.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.parsing.BookResponseParser;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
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

public class BookContentActivity extends BaseActivity implements View.OnClickListener, ChapterSectionsFragment.OnFragmentInteractionListener, ChapterActivitiesFragment.OnFragmentInteractionListener,
        VideoLinksFragment.OnFragmentInteractionListener, WebLinksFragment.OnFragmentInteractionListener, FlashCardFragment.OnFragmentInteractionListener,
        RevisionFragment.OnFragmentInteractionListener, QAFragment.OnFragmentInteractionListener, ShareNotesFragment.OnFragmentInteractionListener, AllElementsFragment.OnFragmentInteractionListener, AllElementsFragmentWA.OnFragmentInteractionListener, RevisionFragment.noInternetListener {

    /**
     * Static, so the book id and the chapter id below persist across instances. mChapterId is
     * overwritten by each revision result's topicId.
     */
    private static  String mBookId;
    private static  String  mChapterId;
    /**
     * Last book handed to the sections fragment, assigned at the end of prepareSectionsFragment.
     */
    private static  WonderBook mBook;

    private WonderPublishApplication application;
    private RevisionFragment chapterRevisionFragment;
    private ChapterSectionsFragment chapterSectionsFragment;
    private String[] mChapterTitles;
    private String[] mChapterDescs;

    /**
     * Reset to an empty list on every prepareSectionsFragment call, so a chapter with no notes
     * yields zero section titles.
     */
    private static List<WonderNotes> mBookSectionList;
    private static Context mContext;
    private CustomViewPager mSectionsViewPager;
    /**
     * Chooses which application slot both prepare methods read: secondary when true, primary when
     * false.
     */
    private static boolean mShopView;
    private static Boolean mUserLoggedIn;
    private boolean isFromReadRequest;
    /**
     * Only the non-shop branch of prepareRevisionFragment assigns this; it then holds the
     * KeyValues resource ids sent to the fragment.
     */
    List<String> mRevisionResIdList;

    /**
     * Builds parallel lists (ids, names, topic names, syllabus, sharable flags) from the
     * "KeyValues" entries of jsonObject's "results" array and passes them to the revision
     * fragment. chapterId is a zero-based index into the book's chapters.
     */
    private void prepareRevisionFragment(int chapterId, JSONObject jsonObject) {

        List<String> resNames = new ArrayList<String>();
        List<String> topicNames = new ArrayList<>();
        List<String> resIds = new ArrayList<>();
        List<String> syllabus = new ArrayList<>();
        List<Boolean> isSharable = new ArrayList<Boolean>();


        // The fragment is created once with the current login and shop flags and reused on later
        // calls, so later flag changes do not reach it.
        if(chapterRevisionFragment == null) {

            chapterRevisionFragment = RevisionFragment.newInstance(mUserLoggedIn, mShopView);
        }
        application = WonderPublishApplication.getInstance();
        if(mShopView){
            BookListResult bookListResult = application.getModelForSlot(WonderPublishApplication.secondarySlot);
            if (bookListResult != null) {
                WonderBook


                        wonderBook = setOfferPrice(bookListResult.getBookById(mBookId));

                // If the book is not in the slot, the user sees a toast and the fragment is never
                // called.
                if(wonderBook==null) {
                    Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Chapter labels are one-based: chapterId 0 with title "Motion" gives "1. Motion".
                String chapterName = (chapterId+1) + ". " + wonderBook.getChapters().get(chapterId).getTitle();
                org.json.JSONArray results = BookResponseParser.getJSONArraySafe(jsonObject, "results");
                if (results != null) {
                    for(int i = 0; i < results.length(); i++){
                        String resType;
                        String resName;
                        try {
                            JSONObject jsonObjectCall = results.getJSONObject(i);
                            // Each result overwrites the static mChapterId, so the value passed to
                            // the fragment is the topicId of the last parsed result.
                            mChapterId=jsonObjectCall.optString("topicId");
                            resType=jsonObjectCall.optString("resType");
                            // This tilde-to-comma value is kept only if URL decoding below throws;
                            // on success it is replaced by the decoded raw string.
                            resName=jsonObjectCall.optString("resName").replaceAll("~",",");
                            String chapterDesc=jsonObjectCall.optString("chapterDesc").replaceAll("~",",");

                            try {
                                // URL decoding turns "%20" and "+" into spaces, so
                                // "Unit+1%3A+Forces" becomes "Unit 1: Forces". A malformed escape
                                // throws IllegalArgumentException, which is logged and caught.
                                resName= URLDecoder.decode(jsonObjectCall.optString("resName"),"UTF-8");
                                chapterDesc= URLDecoder.decode(jsonObjectCall.optString("chapterDesc"),"UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                            }catch (IllegalArgumentException ex){
                                Log.e("BookContentActivity", "IllegalArgumentException", ex);
                            }

                            // Only "KeyValues" resources are collected; every other resType is
                            // skipped without error, and all five lists stay the same length.
                            switch (resType) {
                                case "KeyValues":
                                    resIds.add(jsonObjectCall.optString("id"));
                                    resNames.add(resName);
                                    topicNames.add(jsonObjectCall.optString("topicName"));
                                    syllabus.add(jsonObjectCall.optString("syllabus"));
                                    // An empty or literal "null" sharing value marks the entry
                                    // sharable. Any other value, including "createdbyuser", marks
                                    // it not sharable.
                                    if(jsonObjectCall.optString("sharing")!=null && !jsonObjectCall.optString("sharing").isEmpty() && !"null".equalsIgnoreCase(jsonObjectCall.optString("sharing"))) {

                                        isSharable.add(false);
                                    }
                                    else if(jsonObjectCall.optString("sharing").equalsIgnoreCase("createdbyuser"))
                                        isSharable.add(false);
                                    else
                                        isSharable.add(true);
                                    break;
                            }
                        }catch (JSONException e){
                            // A result that is not a JSON object is logged and skipped, and the
                            // loop goes on with the next index.
                            Log.e("BookContentActivity", "JSONException", e);
                        }
                    }
                }

                // Flags are set before onRevisionRequest so the fragment has them when it receives
                // the lists.
                chapterRevisionFragment.setIsSharable(isSharable);

                // Integer.valueOf throws NumberFormatException if mChapterId is not numeric. With
                // no results, it uses whatever value an earlier call left.
                chapterRevisionFragment.onRevisionRequest(BookContentActivity.this, resNames, topicNames, resIds, mBookId, Integer.valueOf(mChapterId), chapterName,syllabus);
                if(this.isFromReadRequest) {
                    // Moves the pager to page index 2 only when the content was opened through a
                    // read request.
                    mSectionsViewPager.setCurrentItem(2);

                }
            } else {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
            }


        }else {

            // Non-shop path with the same parsing, but it reads the primary slot and also records
            // the collected ids in mRevisionResIdList.
            BookListResult bookListResult = application.getModelForSlot(WonderPublishApplication.primarySlot);
            if (bookListResult != null) {
                WonderBook


                        wonderBook2 = setOfferPrice(bookListResult.getBookById(mBookId));

                if(wonderBook2==null) {
                    Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                    return;
                }
                String chapterName = (chapterId+1) + ". " + wonderBook2.getChapters().get(chapterId).getTitle();
                org.json.JSONArray results = BookResponseParser.getJSONArraySafe(jsonObject, "results");
                // Unlike the shop branch, an empty results array also skips the loop; both still
                // call the fragment, with empty lists.
                if (results != null && results.length() > 0) {
                    for(int i = 0; i < results.length(); i++){
                        String resType;
                        String resName;
                        try {
                            JSONObject jsonObjectCall = results.getJSONObject(i);
                            mChapterId=jsonObjectCall.optString("topicId");
                            resType=jsonObjectCall.optString("resType");
                            resName=jsonObjectCall.optString("resName").replaceAll("~",",");
                            String chapterDesc=jsonObjectCall.optString("chapterDesc").replaceAll("~",",");

                            try {
                                resName= URLDecoder.decode(jsonObjectCall.optString("resName"),"UTF-8");
                                chapterDesc= URLDecoder.decode(jsonObjectCall.optString("chapterDesc"),"UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                            }catch (IllegalArgumentException ex){
                                Log.e("BookContentActivity", "IllegalArgumentException", ex);
                            }

                            switch (resType) {
                                case "KeyValues":
                                    resIds.add(jsonObjectCall.optString("id"));
                                    resNames.add(resName);
                                    topicNames.add(jsonObjectCall.optString("topicName"));

                                    syllabus.add(jsonObjectCall.optString("syllabus"));
                                    if(jsonObjectCall.optString("sharing")!=null && !jsonObjectCall.optString("sharing").isEmpty() && !"null".equalsIgnoreCase(jsonObjectCall.optString("sharing"))) {

                                        isSharable.add(false);
                                    }
                                    else if(jsonObjectCall.optString("sharing").equalsIgnoreCase("createdbyuser"))
                                        isSharable.add(false);
                                    else
                                        isSharable.add(true);
                                    break;
                            }
                        }catch (JSONException e){
                            Log.e("BookContentActivity", "JSONException", e);
                        }
                    }
                }
                // The new list is immediately replaced, so mRevisionResIdList ends up as the same
                // list object passed to the fragment as resIds.
                mRevisionResIdList = new ArrayList<>();
                mRevisionResIdList = resIds;
                chapterRevisionFragment.setIsSharable(isSharable);

                chapterRevisionFragment.onRevisionRequest(BookContentActivity.this, resNames, topicNames, resIds, mBookId, Integer.valueOf(mChapterId), chapterName,syllabus);
                if(this.isFromReadRequest) {
                    mSectionsViewPager.setCurrentItem(2);

                }
            } else {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
            }

        }



    }



    /**
     * Builds numbered section titles from the notes of chapter taskId (zero-based) and sends them
     * to the sections fragment, then records the book in mBook.
     */
    private void prepareSectionsFragment(int taskId){

        mBookSectionList = new ArrayList<>();
        if(chapterSectionsFragment == null) {
            // Created once and reused, like the revision fragment.
            chapterSectionsFragment = new ChapterSectionsFragment();
        }
        application = WonderPublishApplication.getInstance();
        if(mShopView){
            BookListResult bookListResult = application.getModelForSlot(WonderPublishApplication.secondarySlot);
            if (bookListResult != null) {
                WonderBook wonderBook;
                WonderBook wonderBook3;
                // Fall back to the primary slot's book when the shop copy has no notes for this chapter
                if(bookListResult.getBookById(mBookId).getChapters().get(taskId).getNotes()==null || bookListResult.getBookById(mBookId).getChapters().get(taskId).getNotes().isEmpty()){
                    // Assumes the primary slot is loaded and holds this book; getModelForSlot
                    // returning null here would throw before the null check below.
                    wonderBook3 = application.getModelForSlot(WonderPublishApplication.primarySlot).getBookById(mBookId);
                    wonderBook=wonderBook3;
                }else{
                    wonderBook = bookListResult.getBookById(mBookId);
                }

                // A missing book returns silently, with no toast, leaving mBookSectionList empty
                // and mBook unchanged.
                if(wonderBook == null) {
                    return;
                }
                int i;
                wonderBook = setOfferPrice(wonderBook);
                WonderBook
                        finalWonderBook = wonderBook;
                WonderBookChapter chapter = wonderBook.getChapters().get(taskId);
                // The shop branch also requires the first note to be non-null before using the
                // list; otherwise the empty list from the start is kept.
                if(chapter.getNotes()!=null && chapter.getNotes().size()>0 && chapter.getNotes().get(0)!=null){
                    mBookSectionList = chapter.getNotes();

                }

                int n = mBookSectionList.size();

                // mChapterDescs is sized to match but never filled, so the fragment receives n
                // null descriptions.
                mChapterTitles = new String[n];
                mChapterDescs = new String[n];

                for (i = 0; i < n; i++) {
                    // Titles combine the one-based chapter and section numbers: taskId 2 and i 0
                    // with note "Intro" give "3.1   Intro".
                    mChapterTitles[i] = taskId + 1 + "." + (i + 1) + "   " + mBookSectionList.get(i).getRescName();
                }

                mBook = finalWonderBook;
                // The empty string is passed as the third argument on both branches.
                chapterSectionsFragment.onSectionRequest(mChapterTitles, mChapterDescs, "");
            }

        }else{
            // Non-shop path with no fallback: it uses only the primary slot's copy of the book.
            BookListResult bookListResult = application.getModelForSlot(WonderPublishApplication.primarySlot);
            if (bookListResult != null) {
                WonderBook wonderBook = bookListResult.getBookById(mBookId);

                if(wonderBook == null) {
                    return;
                }
                int i;
                wonderBook = setOfferPrice(wonderBook);
                WonderBook
                        finalWonderBook = wonderBook;
                WonderBookChapter chapter = wonderBook.getChapters().get(taskId);
                // Here a null first note is not filtered, so getRescName would be called on it in
                // the loop.
                if(chapter.getNotes()!=null && chapter.getNotes().size()>0){
                    mBookSectionList = chapter.getNotes();

                }

                int n = mBookSectionList.size();

                mChapterTitles = new String[n];
                mChapterDescs = new String[n];

                for (i = 0; i < n; i++) {
                    mChapterTitles[i] = taskId + 1 + "." + (i + 1) + "   " + mBookSectionList.get(i).getRescName();
                }

                mBook = finalWonderBook;
                // Same hand-off as the shop branch, after mBook has been set to the book whose
                // notes built the titles.
                chapterSectionsFragment.onSectionRequest(mChapterTitles, mChapterDescs, "");
            }

        }



    }



}
