/*
 * Builds a Google search URL for the book's selected chapter and opens it in
 * WebLinkResourceWebView, but only when OfflineChecker reports a connection; otherwise a
 * no-network dialog is shown instead. searchRelatedRefs first looks up a description for the
 * selected chapter through getChapterDesc and, if one exists, searches for that text. Without a
 * description, refType chooses one of three queries built from the static level, grade, subject
 * and syllabus fields plus chapterName. Every path that opens the page sends the same set of
 * extras, so the web view always receives the chapter, book and classification context. The static
 * fields and the result strings are shared across all instances of the activity.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.parsing.OfflineChecker;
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
import java.util.List;

/**
 * Implements every fragment's interaction listener, so these fragments can call back into this one
 * host; RevisionFragment also reports lost connectivity through noInternetListener.
 */
public class BookContentActivity extends BaseActivity implements View.OnClickListener

        , ChapterSectionsFragment.OnFragmentInteractionListener
        , ChapterActivitiesFragment.OnFragmentInteractionListener
        , VideoLinksFragment.OnFragmentInteractionListener
        , WebLinksFragment.OnFragmentInteractionListener
        , FlashCardFragment.OnFragmentInteractionListener
        , RevisionFragment.OnFragmentInteractionListener
        , QAFragment.OnFragmentInteractionListener
        , ShareNotesFragment.OnFragmentInteractionListener
        , AllElementsFragment.OnFragmentInteractionListener
        , AllElementsFragmentWA.OnFragmentInteractionListener
        , RevisionFragment.noInternetListener
{
    /**
     * Static, so the value is shared by every instance of the activity; searchRelatedRefs reloads
     * it from mBook.getChapters() on each call rather than trusting the stored value.
     */
    private static List<WonderBookChapter> mBookChapterList;
    private static String mBookId;
    /**
     * When this is null, searchRelatedRefs does nothing at all while online: no search and no
     * dialog.
     */
    private static WonderBook mBook;
    /**
     * Index into mBookChapterList; an index at or past the list size is treated as "no chapter",
     * which leaves the description empty and sends the call to the refType fallback.
     */
    private int selectedChapter;
    /**
     * Passed through unchanged as the "shopView" extra on every search intent.
     */
    private static boolean mShopView;

    /**
     * Instance field, unlike the classification fields below. It is used both as a query term and
     * as the "chapterName" extra, and is skipped in the query when null, empty or the literal text
     * "null".
     */
    private String chapterName;
    /**
     * Sent as the "chapterId" extra; this is separate from the ID read from the chapter list,
     * which is used only to look up the description.
     */
    private static String mChapterId;
    /**
     * Level, grade, syllabus and subject may hold the literal string "null", so every use checks
     * for null, empty and "null" before adding the value to a query.
     */
    private static String mGrade;
    private static String mLevel;
    private static String mSyllabus;
    private static String mSubject;
    /**
     * The last query built for each fallback kind is kept in these static strings after
     * startActivity, so it stays visible to the whole class.
     */
    private static String worksheets;
    private static String questions;
    private static String generalQuery;

    /**
     * refType is compared without regard to case against "related refs", "worksheets" and
     * "questions". It is read only when the chapter has no description, and it must be non-null at
     * that point because equalsIgnoreCase is called on it. Any other value starts no activity.
     */
    private void searchRelatedRefs(String refType)

    {
        // The connectivity check comes first, so no query is built while offline.
        OfflineChecker offlineChecker4 = new OfflineChecker();
        boolean connAvlRel = offlineChecker4.isConnected(BookContentActivity.this);
        if (connAvlRel) {
            if (mBook != null) {
                mBookChapterList = mBook.getChapters();
                String chapID = "";
                String chapDesc = "";
                // Guards against an empty list and an index past the end; in either case chapID
                // and chapDesc stay empty.
                if (mBookChapterList != null && mBookChapterList.size() > 0 && selectedChapter < mBookChapterList.size()) {
                    chapID = mBookChapterList.get(selectedChapter).getID();
                    chapDesc = getChapterDesc(chapID);
                }
                // A description that is null, empty or "null" counts as missing. Any real
                // description wins over refType, so the same search runs whichever button led
                // here.
                if (!(chapDesc == null || chapDesc.isEmpty() || chapDesc.equalsIgnoreCase("null"))) {
                    // The description is appended as it is, with no separators added, e.g. "Laws
                    // of Motion" gives a query ending in "q=Laws of Motion".
                    generalQuery = "https://www.google.com/search?q=" + chapDesc;

                    Intent i = null;
                    i = new Intent(BookContentActivity.this, WebLinkResourceWebView.class);
                    i.putExtra("search_query", generalQuery);
                    // The same twelve extras are sent on every path, and "chapDesc" is the only
                    // one whose value changes. The receiving activity can therefore read the same
                    // keys every time.
                    i.putExtra("chapterId", mChapterId);
                    i.putExtra("chapterName", chapterName);
                    i.putExtra("resourceContext", "web");
                    i.putExtra("shopView", mShopView);
                    i.putExtra("intent", "webref");
                    i.putExtra("bookId", mBookId);
                    i.putExtra("chapDesc", chapDesc);
                    i.putExtra("level", mLevel);
                    i.putExtra("grade", mGrade);
                    i.putExtra("subject", mSubject);
                    i.putExtra("syllabus", mSyllabus);
                    startActivity(i);
                } else {

                    if (refType.equalsIgnoreCase("related refs")) {
                        generalQuery = "https://www.google.com/search?q=";

                        // A missing level takes the same ordering as a non-school level: syllabus,
                        // grade, subject, then chapter.
                        if (mLevel != null && !mLevel.isEmpty() && !mLevel.equalsIgnoreCase("null"))
                        {
                            // School level puts "Class" before the grade and ends every present
                            // term with "+". With grade "10", subject "Physics", chapter "Optics"
                            // and no syllabus, the query ends "q=Class
                            // 10+Physics+Optics+'solutions'".
                            if (mLevel.equalsIgnoreCase("school")) {
                                if (mGrade != null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null")) generalQuery += "Class " + mGrade + "+";
                                if (mSubject != null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null"))generalQuery += mSubject + "+";
                                if (chapterName != null && !chapterName.isEmpty() && !chapterName.equalsIgnoreCase("null"))generalQuery += chapterName + "+";
                                if (mSyllabus != null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null"))generalQuery += mSyllabus + "+";
                                // The 'solutions' suffix is added only in the school branch. The
                                // other orderings end with the chapter name and have no suffix.
                                generalQuery += "'solutions'";
                            } else {
                                // In this ordering the chapter name gets no trailing "+". With
                                // syllabus "CBSE", grade "12", subject "Maths" and chapter
                                // "Limits", the query ends "q=CBSE+12+Maths+Limits".
                                if (mSyllabus != null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null")) generalQuery += mSyllabus + "+";
                                if (mGrade != null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null"))generalQuery += mGrade + "+";
                                if (mSubject != null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null"))generalQuery += mSubject + "+";
                                if (chapterName != null && !chapterName.isEmpty() && !chapterName.equalsIgnoreCase("null"))generalQuery += chapterName;
                            }
                        } else {
                            if (mSyllabus != null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null"))generalQuery += mSyllabus + "+";
                            if (mGrade != null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null"))generalQuery += mGrade + "+";
                            if (mSubject != null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null"))generalQuery += mSubject + "+";
                            if (chapterName != null && !chapterName.isEmpty() && !chapterName.equalsIgnoreCase("null"))generalQuery += chapterName;
                        }
                        Log.d("BookContentActivity", "general search query: " + generalQuery);
                        Intent i = null;
                        i = new Intent(BookContentActivity.this, WebLinkResourceWebView.class);
                        i.putExtra("search_query", generalQuery);
                        i.putExtra("chapterId", mChapterId);
                        i.putExtra("chapterName", chapterName);
                        i.putExtra("resourceContext", "web");
                        i.putExtra("shopView", mShopView);
                        i.putExtra("intent", "webref");
                        i.putExtra("bookId", mBookId);
                        // The fallback paths send the literal text "null" instead of an empty
                        // description, which matches the "null" checks used throughout this class.
                        i.putExtra("chapDesc", "null");
                        i.putExtra("level", mLevel);
                        i.putExtra("grade", mGrade);
                        i.putExtra("subject", mSubject);
                        i.putExtra("syllabus", mSyllabus);
                        startActivity(i);
                    } else if (refType.equalsIgnoreCase("worksheets")) {
                        // Uses the same three orderings as the related-refs branch, but here the
                        // suffix is added after the branches, so it applies to every level.
                        worksheets = "https://www.google.com/search?q=";
                        if (mLevel != null && !mLevel.isEmpty() && !mLevel.equalsIgnoreCase("null")) {
                            if (mLevel.equalsIgnoreCase("school")) {
                                if (mGrade != null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null"))    
                                    worksheets += "Class " + mGrade + "+";
                                if (mSubject != null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null"))
                                    worksheets += mSubject + "+";
                                if (chapterName != null && !chapterName.isEmpty() && !chapterName.equalsIgnoreCase("null"))
                                    worksheets += chapterName + "+";
                                if (mSyllabus != null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null"))
                                    worksheets += mSyllabus + "+";
                            } else {
                                if (mSyllabus != null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null")) worksheets += mSyllabus + "+";
                                if (mGrade != null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null")) worksheets += mGrade + "+";
                                if (mSubject != null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null")) worksheets += mSubject + "+";
                                if (chapterName != null && !chapterName.isEmpty() && !chapterName.equalsIgnoreCase("null")) worksheets += chapterName;
                            }
                        } else {
                            if (mSyllabus != null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null")) worksheets += mSyllabus + "+";
                            if (mGrade != null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null"))worksheets += mGrade + "+";
                            if (mSubject != null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null"))worksheets += mSubject + "+";
                            if (chapterName != null && !chapterName.isEmpty() && !chapterName.equalsIgnoreCase("null"))worksheets += chapterName;
                        }
                        // Appended directly, so a query ending in a chapter name has no "+" before
                        // it, e.g. "...+Limits'worksheets’". In the school ordering the term
                        // before it already ends with "+".
                        worksheets += "'worksheets’";
                        Log.d("BookContentActivity", "worksheet search query: " + worksheets);
                        Intent i = null;
                        i = new Intent(BookContentActivity.this, WebLinkResourceWebView.class);
                        i.putExtra("search_query", worksheets);
                        i.putExtra("chapterId", mChapterId);
                        i.putExtra("chapterName", chapterName);
                        i.putExtra("resourceContext", "web");
                        i.putExtra("shopView", mShopView);
                        i.putExtra("intent", "webref");
                        i.putExtra("bookId", mBookId);
                        i.putExtra("chapDesc", "null");
                        i.putExtra("level", mLevel);
                        i.putExtra("grade", mGrade);
                        i.putExtra("subject", mSubject);
                        i.putExtra("syllabus", mSyllabus);
                        startActivity(i);
                    } else if (refType.equalsIgnoreCase("questions")) {
                        // Questions follow the worksheet pattern: the same orderings, with the
                        // suffix added after all branches.
                        questions = "https://www.google.com/search?q=";

                        if (mLevel != null && !mLevel.isEmpty() && !mLevel.equalsIgnoreCase("null")) {
                            if (mLevel.equalsIgnoreCase("school")) {
                                if (mGrade != null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null"))
                                    questions += "Class " + mGrade + "+";
                                if (mSubject != null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null"))
                                    questions += mSubject + "+";
                                if (chapterName != null && !chapterName.isEmpty() && !chapterName.equalsIgnoreCase("null"))
                                    questions += chapterName + "+";
                                if (mSyllabus != null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null"))
                                    questions += mSyllabus + "+";
                            }
                            else {

                                if (mSyllabus != null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null")) questions += mSyllabus + "+";
                                if (mGrade != null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null")) questions += mGrade + "+";
                                if (mSubject != null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null")) questions += mSubject + "+";
                                if (chapterName != null && !chapterName.isEmpty() && !chapterName.equalsIgnoreCase("null")) questions += chapterName;
                            }
                        }
                        else {
                            if (mSyllabus != null && !mSyllabus.isEmpty() && !mSyllabus.equalsIgnoreCase("null")) questions += mSyllabus + "+";
                            if (mGrade != null && !mGrade.isEmpty() && !mGrade.equalsIgnoreCase("null")) questions += mGrade + "+";
                            if (mSubject != null && !mSubject.isEmpty() && !mSubject.equalsIgnoreCase("null")) questions += mSubject + "+";
                            if (chapterName != null && !chapterName.isEmpty() && !chapterName.equalsIgnoreCase("null")) questions += chapterName;
                        }
                        // Appended with no separator in the same way as the worksheets suffix, so
                        // the non-school ordering joins it straight onto the chapter name.
                        questions += "'previous year question papers'";
                        Log.d("BookContentActivity", "questions search query: " + questions);
                        Intent i = null;
                        i = new Intent(BookContentActivity.this, WebLinkResourceWebView.class);
                        i.putExtra("search_query", questions);
                        i.putExtra("chapterId", mChapterId);
                        i.putExtra("chapterName", chapterName);
                        i.putExtra("resourceContext", "web");
                        i.putExtra("shopView", mShopView);
                        i.putExtra("intent", "webref");
                        i.putExtra("bookId", mBookId);
                        i.putExtra("chapDesc", "null");
                        i.putExtra("level", mLevel);
                        i.putExtra("grade", mGrade);
                        i.putExtra("subject", mSubject);
                        i.putExtra("syllabus", mSyllabus);
                        startActivity(i);
                    }

                }
            }
        } else {
            // Offline is the only case that gives the user feedback. The missing-book and
            // unmatched-refType cases return silently.
            showNoNetDialog("view_solution");
        }
    }

}
