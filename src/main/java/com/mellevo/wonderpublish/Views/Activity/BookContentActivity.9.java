/*
 * Builds the web-link and QA list for one chapter of the currently open book and passes it to a
 * WebLinksFragment. The static mShopView flag picks which application slot supplies the book
 * model. Each chapter's JSON "results" array is filtered into parallel lists of names, links, ids,
 * types and AI flags. The last entry's syllabus, grade, subject and level are also sent. Static
 * chapter fields are updated before the fragment is called.
 */
package com.mellevo.wonderpublish.Views.Activity;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.Fragment;

import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.parsing.BookResponseParser;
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
 * Implements every listed fragment's interaction callback and RevisionFragment's
 * noInternetListener, so this activity is the single host those fragments report to.
 */
public class BookContentActivity extends BaseActivity implements View.OnClickListener,
    ChapterSectionsFragment.OnFragmentInteractionListener,
    ChapterActivitiesFragment.OnFragmentInteractionListener,
    VideoLinksFragment.OnFragmentInteractionListener,
    WebLinksFragment.OnFragmentInteractionListener,
    FlashCardFragment.OnFragmentInteractionListener,
    RevisionFragment.OnFragmentInteractionListener,
    QAFragment.OnFragmentInteractionListener,
    ShareNotesFragment.OnFragmentInteractionListener,
    AllElementsFragment.OnFragmentInteractionListener,
    AllElementsFragmentWA.OnFragmentInteractionListener, RevisionFragment.noInternetListener {

  /**
   * Static, so it is shared by all instances; when true, prepareWeblinksFragment reads the book
   * from the secondary slot instead of the primary one.
   */
  private static boolean mShopView;
  private WonderPublishApplication application;
  /**
   * Book id that prepareWeblinksFragment looks up in the slot model; it is static, so it persists
   * across activity instances.
   */
  private static String mBookId;
  /**
   * Set to the chapter's id each time prepareWeblinksFragment reaches the fragment call.
   */
  private static String mChapterId;
  private int selectedChapter;
  private WebLinksFragment chapterWeblinksFragment;
  private Fragment weblinkFrag;
  /**
   * Only the primary-slot branch assigns this, and it then holds the same list object that was
   * handed to the fragment.
   */
  List<String> mSolutionResIdList;
  /**
   * Taken from selectedChapter, not from the chapterIndex argument, so the two can differ if
   * selectedChapter was not updated first.
   */
  private static String mChapterNo;

  /**
   * Collects the web link and QA entries of a chapter from the response and hands them
   * to the web links fragment.
   * @param chapterIndex index of the chapter in the book
   * @param response JSON response object
   */
  private void prepareWeblinksFragment(int chapterIndex, JSONObject response) {
    BookListResult wonderBookListResult;
    List<String> solutionResLinkList = new ArrayList<>();
    List<String> solutionResNameList = new ArrayList<>();
    // Local list that shadows the field of the same name; the field changes only at the end of the
    // primary-slot branch.
    List<String> mSolutionResIdList = new ArrayList<>();
    List<String> mSolutionResTypeList = new ArrayList<>();
    List<Boolean> mSolutionisAIGenerated = new ArrayList<>();
    // These four start as empty strings, so an empty or missing results array sends empty metadata
    // to the fragment.
    String syllabus="";
    String grade="";
    String subject="";
    String level="";
    // Falls back to weblinkFrag; the method then calls chapterWeblinksFragment unconditionally, so
    // one of the two must be set before this runs.
    if (chapterWeblinksFragment == null) chapterWeblinksFragment = (WebLinksFragment) weblinkFrag;
    application = WonderPublishApplication.getInstance();
    if (mShopView) {
      wonderBookListResult = application.getModelForSlot(WonderPublishApplication.secondarySlot);
      WonderBook wonderBook;
      if (wonderBookListResult != null) {
        wonderBook = wonderBookListResult.getBookById(mBookId);
        // setOfferPrice runs before the null check below, and its result replaces the looked-up
        // book.
        wonderBook = setOfferPrice(wonderBook);
        if (wonderBook != null) {
          // chapterIndex must be a valid position in the chapter list; it is also sent to the
          // fragment as a string.
          WonderBookChapter wonderBookChapter = wonderBook.getChapters().get(chapterIndex);
          String chapterName = " ";
          chapterName = (chapterIndex + 1) + ". " + wonderBookChapter.getTitle();
          // A null result skips the loop, but the fragment is still called with empty lists.
          JSONArray reslinkArray = BookResponseParser.getJSONArraySafe(response, "results");
          if (reslinkArray != null) {
            for (int linkArrayIndex = 0; linkArrayIndex < reslinkArray.length(); linkArrayIndex++) {
              try {
                // Only getJSONObject can throw here; a non-object element is logged and skipped
                // without adding anything to any list.
                JSONObject jsonWebLinkObj = reslinkArray.getJSONObject(linkArrayIndex);
                //replace special character from link and name
                //replace '#' with ':'
                String webLink = jsonWebLinkObj.optString("resLink").replaceAll("#", ":").replaceAll("~", ",");
                String webLinkName = jsonWebLinkObj.optString("resName").replaceAll("~", ",");
                String webLinkDesc = jsonWebLinkObj.optString("chapterDesc").replaceAll("~", ",");
                // decoded values replace the escaped ones when decoding succeeds
                try {
                  // URLDecoder also turns '+' into a space. A malformed '%' escape throws
                  // IllegalArgumentException partway through, so fields decoded before it keep
                  // their decoded value and later ones keep the escaped value. For example, a bad
                  // resName leaves webLink decoded but webLinkName with only '~' replaced.
                  webLink = URLDecoder.decode(jsonWebLinkObj.optString("resLink"), "UTF-8");
                  webLinkName = URLDecoder.decode(jsonWebLinkObj.optString("resName"), "UTF-8");
                  webLinkDesc = URLDecoder.decode(jsonWebLinkObj.optString("chapterDesc"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                  Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                } catch (IllegalArgumentException e) {
                  Log.e("BookContentActivity", "IllegalArgumentException", e);
                }
                // Only the two listed types feed the five lists, so all five stay the same length
                // and index-aligned; any other type is left out of the lists.
                switch (jsonWebLinkObj.optString("resType")) {
                  case "QA":
                  case "Reference Web Links":
                    mSolutionResIdList.add(jsonWebLinkObj.optString("id"));
                    mSolutionResTypeList.add(jsonWebLinkObj.optString("resType"));
                    // optString never returns null and gives "" for a missing key. The flag is
                    // false (not AI-generated) when sharing is non-empty and not "null". Example:
                    // "public" gives false, while a missing key gives "" and so true. The
                    // "createdbyuser" check is already covered by the non-empty test.
                    if (!(jsonWebLinkObj.optString("sharing") == null ||
                        jsonWebLinkObj.optString("sharing").isEmpty() ||
                        "null".equalsIgnoreCase(jsonWebLinkObj.optString("sharing"))) ||
                        jsonWebLinkObj.optString("sharing").equalsIgnoreCase("createdbyuser")){

                      mSolutionisAIGenerated.add(false);
                    }
                    else {
                      mSolutionisAIGenerated.add(true);
                    }
                    solutionResLinkList.add(webLink);
                    solutionResNameList.add(webLinkName);
                    // These are overwritten on every entry, matched or not, so the fragment gets
                    // the values of the last entry in the array.
                    syllabus  = jsonWebLinkObj.optString("syllabus");
                    grade = jsonWebLinkObj.optString("grade");
                    subject = jsonWebLinkObj.optString("subject");
                    level = jsonWebLinkObj.optString("level");
                    break;
                  default:
                    // Entries of other types still contribute their metadata, even though they add
                    // nothing to the lists.
                    syllabus  = jsonWebLinkObj.optString("syllabus");
                    grade = jsonWebLinkObj.optString("grade");
                    subject = jsonWebLinkObj.optString("subject");
                    level = jsonWebLinkObj.optString("level");
                    break;
                }
              } catch (JSONException e) {
                Log.e("BookContentActivity", "JSONException", e);
              }
            }
          }
          // The description comes from the chapter id, not from the chapterDesc fields read in the
          // loop.
          String chapterDesc = getChapterDesc(wonderBookChapter.getID());
          mChapterId = wonderBookChapter.getID();
          mChapterNo = String.valueOf(selectedChapter);
          // The lists go to the fragment in the same order in which they were filled, so position
          // i in each one refers to the same result entry.
          chapterWeblinksFragment.onWebLinkRequest(solutionResNameList, solutionResLinkList,syllabus,grade,subject,
              level,wonderBookChapter.getTitle(), wonderBookChapter.getID(), mBookId,
              String.valueOf(chapterIndex), mSolutionResIdList, mSolutionResTypeList, mSolutionisAIGenerated, chapterDesc,mShopView);
        }
      }
    } else {
      // Mirrors the shop branch entry for entry, but reads the primary slot and also stores the id
      // list in the field.
      wonderBookListResult = application.getModelForSlot(WonderPublishApplication.primarySlot);
      WonderBook wonderBook;
      if (wonderBookListResult != null) {
        wonderBook = wonderBookListResult.getBookById(mBookId);
        wonderBook = setOfferPrice(wonderBook);
        if (wonderBook != null) {
          WonderBookChapter wonderBookChapter = wonderBook.getChapters().get(chapterIndex);
          String chapterName = " ";
          chapterName = (chapterIndex + 1) + ". " + wonderBookChapter.getTitle();
          JSONArray reslinkArray = BookResponseParser.getJSONArraySafe(response, "results");
          if (reslinkArray != null) {
            for (int linkArrayIndex = 0; linkArrayIndex < reslinkArray.length(); linkArrayIndex++) {
              try {
                JSONObject jsonWebLinkObj = reslinkArray.getJSONObject(linkArrayIndex);
                String webLink = jsonWebLinkObj.optString("resLink").replaceAll("#", ":").replaceAll("~", ",");
                String webLinkName = jsonWebLinkObj.optString("resName").replaceAll("~", ",");
                String webLinkDesc = jsonWebLinkObj.optString("chapterDesc").replaceAll("~", ",");
                try {
                  webLink = URLDecoder.decode(jsonWebLinkObj.optString("resLink"), "UTF-8");
                  webLinkName = URLDecoder.decode(jsonWebLinkObj.optString("resName"), "UTF-8");
                  webLinkDesc = URLDecoder.decode(jsonWebLinkObj.optString("chapterDesc"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                  Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                } catch (IllegalArgumentException e) {
                  Log.e("BookContentActivity", "IllegalArgumentException", e);
                }
                // Same rule as in the shop branch: only "QA" and "Reference Web Links" add to the
                // lists.
                switch (jsonWebLinkObj.optString("resType")) {
                  case "QA":
                  case "Reference Web Links":
                    mSolutionResIdList.add(jsonWebLinkObj.optString("id"));
                    mSolutionResTypeList.add(jsonWebLinkObj.optString("resType"));
                    // Same sharing rule: a missing, empty or "null" value marks the entry as
                    // AI-generated.
                    if (!(jsonWebLinkObj.optString("sharing") == null ||
                        jsonWebLinkObj.optString("sharing").isEmpty() ||
                        "null".equalsIgnoreCase(jsonWebLinkObj.optString("sharing"))) ||
                        jsonWebLinkObj.optString("sharing").equalsIgnoreCase("createdbyuser")) {
                      mSolutionisAIGenerated.add(false);
                    } else {
                      mSolutionisAIGenerated.add(true);
                    }
                    solutionResLinkList.add(webLink);
                    solutionResNameList.add(webLinkName);
                    syllabus = jsonWebLinkObj.optString("syllabus");
                    grade = jsonWebLinkObj.optString("grade");
                    subject = jsonWebLinkObj.optString("subject");
                    level = jsonWebLinkObj.optString("level");
                    break;
                  default:
                    syllabus = jsonWebLinkObj.optString("syllabus");
                    grade = jsonWebLinkObj.optString("grade");
                    subject = jsonWebLinkObj.optString("subject");
                    level = jsonWebLinkObj.optString("level");
                    break;
                }
              } catch (JSONException e) {
                Log.e("BookContentActivity", "JSONException", e);
              }
            }
          }
          String chapterDesc = getChapterDesc(wonderBookChapter.getID());
          mChapterId = wonderBookChapter.getID();
          mChapterNo = String.valueOf(selectedChapter);
          // The new list is replaced at once by the next assignment.
          this.mSolutionResIdList = new ArrayList<>();
          // The field now points at the same list object passed to onWebLinkRequest, rather than a
          // separate copy.
          this.mSolutionResIdList = mSolutionResIdList;
          // Identical to the shop-branch call; mShopView is false here, and the fragment receives
          // that value.
          chapterWeblinksFragment.onWebLinkRequest(solutionResNameList, solutionResLinkList,syllabus,grade,subject,
              level,wonderBookChapter.getTitle(), wonderBookChapter.getID(), mBookId,
              String.valueOf(chapterIndex), mSolutionResIdList, mSolutionResTypeList, mSolutionisAIGenerated, chapterDesc,mShopView);
        }
      }
    }
  }

}
