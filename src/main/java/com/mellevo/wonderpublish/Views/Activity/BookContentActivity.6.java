/*
 * Feeds chapter resources into the flash card, shared notes and Q&A fragments of the book content
 * screen. Each prepare method looks up the book by the static mBookId in the application model. It
 * reads the secondary slot when mShopView is set and the primary slot otherwise, then passes the
 * book through setOfferPrice before using it. The flash card and Q&A methods filter the "results"
 * array of a server response by resType into parallel title, topic and link lists, and call their
 * fragment only when at least one entry matched. The notes method instead reads the chapter's
 * shareable notes from the model and flattens them into three parallel arrays. mContext, mBookId
 * and mShopView must be set before any of these run, since all three methods read them.
 */
package com.mellevo.wonderpublish.Views.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderNotes;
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
 * Serves as the listener for every chapter fragment interface it implements, and also as the data
 * source for those fragments through the prepare methods below.
 */
public class BookContentActivity extends BaseActivity implements View.OnClickListener, ChapterSectionsFragment.OnFragmentInteractionListener, ChapterActivitiesFragment.OnFragmentInteractionListener, VideoLinksFragment.OnFragmentInteractionListener, WebLinksFragment.OnFragmentInteractionListener, FlashCardFragment.OnFragmentInteractionListener, RevisionFragment.OnFragmentInteractionListener, QAFragment.OnFragmentInteractionListener, ShareNotesFragment.OnFragmentInteractionListener, AllElementsFragment.OnFragmentInteractionListener, AllElementsFragmentWA.OnFragmentInteractionListener, RevisionFragment.noInternetListener {
    /**
     * Static, so the value is shared by every instance of the activity; the Toasts in the prepare
     * methods are shown against it.
     */
    private static Context mContext;
    /**
     * Held statically; prepareQAFragment casts it to QAFragment the first time chapterQAFragment
     * is needed, so by then it must hold a QAFragment or null.
     */
    private static Fragment qaFragment;
    /**
     * Set by prepareNotesFragment to the book it read, after setOfferPrice has been applied.
     */
    private static WonderBook mBook;
    /**
     * Reset to a fresh empty list at the start of each prepareNotesFragment call, then replaced by
     * the chapter's notes list when that list has a non-null first entry.
     */
    private static List<WonderNotes> mBookNotesList;
    /**
     * Key used to pick the book out of the model in every prepare method, and passed on to the
     * flash card and Q&A fragments.
     */
    private static String mBookId;
    /**
     * Chooses the model slot: true reads WonderPublishApplication.secondarySlot, false reads
     * primarySlot.
     */
    private static boolean mShopView;
    private WonderPublishApplication application;
    /**
     * Created lazily by prepareFlashCardFragment and reused on later calls.
     */
    private FlashCardFragment chapterFlashCardFragment;
    private QAFragment chapterQAFragment;
    private ShareNotesFragment shareNotesFragment;
    /**
     * Source for shareNotesFragment, cast on first use in prepareNotesFragment.
     */
    private Fragment shareNotesFrag;
    /**
     * Parallel arrays: index r in each describes note r of mBookNotesList.
     */
    private String[] mNotesTitles;
    private String[] mNotesDateTime;
    private String[] mNotesAuthors;

    /**
     * Collects the chapter's flash card resources from response and hands them to
     * chapterFlashCardFragment. Entries of the "results" array whose resType is exactly "Flash
     * cards" add their id, decoded name and topicName at the same index of three parallel lists;
     * all other entries are skipped. chapterIndex must be a valid index into the book's chapters,
     * since it is used unchecked to read the title. A missing model or book shows a Toast; when no
     * flash cards match, nothing is sent and no message appears.
     */
    private void prepareFlashCardFragment(int chapterIndex, JSONObject response) {
        List<String> resourceTitles = new ArrayList<>();
        List<String> resourcesTopics = new ArrayList<>();
        List<String> resourceIds = new ArrayList<String>();
        JSONArray jsonArray = null;

        // Created once and kept, so a second call feeds the same fragment instance.
        if(chapterFlashCardFragment == null) {
            chapterFlashCardFragment = new FlashCardFragment();
        }

        this.application = WonderPublishApplication.getInstance();
        // Both branches below run the same steps and differ only in the slot they read, so a
        // change to one usually belongs in the other too.
        if (mShopView){
            BookListResult shopModel = this.application.getModelForSlot(WonderPublishApplication.secondarySlot);
            if (shopModel!= null) {

                WonderBook apiSuccessBook = shopModel.getBook(mBookId);


                // The null check that follows tests the value returned by setOfferPrice, not the
                // raw lookup.
                apiSuccessBook = setOfferPrice(apiSuccessBook);
                if(apiSuccessBook == null) {
                    Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Integer addition binds before the string concatenation, so chapterIndex 0 with
                // the title "Motion" gives "1. Motion".
                String chapterTitle = chapterIndex +1 + ". " + apiSuccessBook.getChapters().get(chapterIndex).getTitle();

                // When this returns null the loop is skipped, the lists stay empty and the
                // fragment is not called.
                jsonArray = BookResponseParser.getJSONArraySafe(response, "results");
                if (jsonArray != null) {

                    for (int j = 0; j < jsonArray.length(); j++) {

                        JSONObject resourceObj;
                        // The JSONException catch sits inside the loop, so one bad element skips
                        // only itself and the remaining elements are still read.
                        try {
                            resourceObj = jsonArray.getJSONObject(j);

                            // optString never returns null, so the switch below cannot throw on an
                            // entry without resType; such an entry simply matches no case.
                            String resourceType = resourceObj.optString("resType");
                            String resourceName = resourceObj.optString("resName");
                            // The tilde-replaced name is kept only if the decoding below throws
                            // IllegalArgumentException; on success it is overwritten by a decode
                            // of the raw resName.
                            resourceName = resourceName.replaceAll("~", ",");
                            String resourceDesc = resourceObj.optString("chapterDesc");
                            resourceDesc = resourceDesc.replaceAll("~", ",");

                            try {
                                // URLDecoder turns "+" into a space and %xx escapes into
                                // characters, so "Laws+of%20Motion" becomes "Laws of Motion"; a
                                // malformed escape throws IllegalArgumentException, which is
                                // logged and leaves the earlier value in place.
                                resourceName = URLDecoder.decode(resourceObj.optString("resName"), "UTF-8");
                                resourceDesc = URLDecoder.decode(resourceObj.optString("chapterDesc"), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                            } catch (IllegalArgumentException e) {
                                Log.e("BookContentActivity", "IllegalArgumentException", e);
                            }
                            switch (resourceType) {
                                case "Flash cards":
                                    // Flash cards are identified by their id field, whereas Q&A
                                    // entries use resLink.
                                    String resourceLink = resourceObj.optString("id");
                                    resourceIds.add(resourceLink);
                                    resourceTitles.add(resourceName);
                                    resourcesTopics.add(resourceObj.optString("topicName"));
                                    break;

                            }
                        } catch (JSONException e) {
                            Log.e("BookContentActivity", "JSONException", e);
                        }

                    }
                }

                // The full jsonArray goes along with the filtered lists, including entries of
                // other resource types.
                if (resourceTitles.size() > 0) {

                    chapterFlashCardFragment.onFlashCardRequest(resourceTitles, resourcesTopics, resourceIds, mBookId, chapterIndex, chapterTitle, jsonArray);
                }
            } else {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Same steps as the shop branch, reading the primary slot instead.
            BookListResult model = this.application.getModelForSlot(WonderPublishApplication.primarySlot);
            if (model!= null) {

                WonderBook apiSuccessBook = model.getBook(mBookId);


                apiSuccessBook = setOfferPrice(apiSuccessBook);
                if(apiSuccessBook == null) {
                    Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                    return;
                }
                String chapterTitle = chapterIndex +1 + ". " + apiSuccessBook.getChapters().get(chapterIndex).getTitle();
               jsonArray = BookResponseParser.getJSONArraySafe(response, "results");
                if (jsonArray != null) {

                    for (int j = 0; j < jsonArray.length(); j++) {

                        JSONObject resourceObj;
                        try {
                            resourceObj = jsonArray.getJSONObject(j);

                            String resourceType = resourceObj.optString("resType");
                            String resourceName = resourceObj.optString("resName");
                            resourceName = resourceName.replaceAll("~", ",");
                            String resourceDesc = resourceObj.optString("chapterDesc");
                            resourceDesc = resourceDesc.replaceAll("~", ",");

                            try {
                                resourceName = URLDecoder.decode(resourceObj.optString("resName"), "UTF-8");
                                resourceDesc = URLDecoder.decode(resourceObj.optString("chapterDesc"), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                            } catch (IllegalArgumentException e) {
                                Log.e("BookContentActivity", "IllegalArgumentException", e);
                            }
                            switch (resourceType) {
                                case "Flash cards":
                                    String resourceLink = resourceObj.optString("id");
                                    resourceIds.add(resourceLink);
                                    resourceTitles.add(resourceName);
                                    resourcesTopics.add(resourceObj.optString("topicName"));
                                    break;

                            }
                        } catch (JSONException e) {
                            Log.e("BookContentActivity", "JSONException", e);
                        }

                    }
                }

                if (resourceTitles.size() > 0) {

                    chapterFlashCardFragment.onFlashCardRequest(resourceTitles, resourcesTopics, resourceIds, mBookId, chapterIndex, chapterTitle, jsonArray);
                }
            } else {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds title, date and author arrays from the chapter's shareable notes and passes them to
     * shareNotesFragment. Unlike the other two methods it needs no server response, because the
     * notes come from the WonderBookChapter in the model. A missing model or book returns
     * silently, without a Toast. shareNotesFragment must be obtainable from shareNotesFrag,
     * because onNotesRequest is called on it whenever a book is found.
     */
    private void prepareNotesFragment(int chapterIndex) {
        // Starting from an empty list means the arrays below are zero-length when the chapter has
        // no usable notes, and the fragment is still called with them.
        mBookNotesList = new ArrayList<>();

        if(shareNotesFragment == null) {
            shareNotesFragment = (ShareNotesFragment) shareNotesFrag;
        }

        this.application = WonderPublishApplication.getInstance();
        if(mShopView) {
            BookListResult shopModel = this.application.getModelForSlot(WonderPublishApplication.secondarySlot);
            if (shopModel != null) {
                WonderBook apiSuccessBook = shopModel.getBook(mBookId);
                // Returns without any message, unlike the flash card and Q&A methods.
                if (apiSuccessBook == null)
                    return;
                apiSuccessBook = setOfferPrice(apiSuccessBook);
                // chapterIndex must be within the chapter list; it is not checked here.
                WonderBookChapter thisChapter = apiSuccessBook.getChapters().get(chapterIndex);

                // The list is taken only if its first entry is non-null; for example, a list
                // holding one null entry leaves mBookNotesList empty, so zero-length arrays are
                // sent.
                if (thisChapter.getShareableNotes().size() > 0 && thisChapter.getShareableNotes().get(0) != null) {

                    mBookNotesList = thisChapter.getShareableNotes();


                }

                // All three arrays take the list's size, so index r lines up across them.
                mNotesTitles = new String[mBookNotesList.size()];
                mNotesDateTime = new String[mBookNotesList.size()];
                mNotesAuthors = new String[mBookNotesList.size()];
                for (int r = 0; r < mBookNotesList.size(); r++) {
                    mNotesTitles[r] = mBookNotesList.get(r).getRescName();
                    mNotesDateTime[r] = mBookNotesList.get(r).getDateCreated();
                    mNotesAuthors[r] = mBookNotesList.get(r).getAuthor();
                }
                // Assigned only after the arrays are built, and only when a book was found.
                mBook = apiSuccessBook;
                shareNotesFragment.onNotesRequest(mNotesTitles, mNotesDateTime, mNotesAuthors, "");
            }
        }else {
            // Same steps as above, reading the primary slot.
            BookListResult model = this.application.getModelForSlot(WonderPublishApplication.primarySlot);
            if (model != null) {
                WonderBook apiSuccessBook = model.getBook(mBookId);
                if (apiSuccessBook == null)
                    return;
                apiSuccessBook = setOfferPrice(apiSuccessBook);
                WonderBookChapter thisChapter = apiSuccessBook.getChapters().get(chapterIndex);

                if (thisChapter.getShareableNotes().size() > 0 && thisChapter.getShareableNotes().get(0) != null) {

                    mBookNotesList = thisChapter.getShareableNotes();

                }

                mNotesTitles = new String[mBookNotesList.size()];
                mNotesDateTime = new String[mBookNotesList.size()];
                mNotesAuthors = new String[mBookNotesList.size()];
                for (int r = 0; r < mBookNotesList.size(); r++) {
                    mNotesTitles[r] = mBookNotesList.get(r).getRescName();
                    mNotesDateTime[r] = mBookNotesList.get(r).getDateCreated();
                    mNotesAuthors[r] = mBookNotesList.get(r).getAuthor();
                }
                mBook = apiSuccessBook;
                shareNotesFragment.onNotesRequest(mNotesTitles, mNotesDateTime, mNotesAuthors, "");
            }
        }
    }



    /**
     * Mirrors prepareFlashCardFragment for Q&A. Entries of "results" whose resType is exactly "QA"
     * add their resLink, decoded name and topicName to three parallel lists, which go to
     * chapterQAFragment with the book id, chapter index and numbered chapter title. Unlike the
     * flash card path, the raw JSON array is not forwarded. A missing model or book shows a Toast;
     * an empty match list sends nothing.
     */
    private void prepareQAFragment(int chapterIndex, JSONObject response) {
        List<String> resourceTitles = new ArrayList<>();
        List<String> resourcesTopics = new ArrayList<>();
        List<String> resourceLinks = new ArrayList<String>();

        // qaFragment must hold the fragment before the first call that finds a Q&A entry, because
        // onQARequest is invoked on the result of this cast.
        if (chapterQAFragment == null) {
            chapterQAFragment = (QAFragment) qaFragment;
        }

        this.application = WonderPublishApplication.getInstance();
        if (mShopView) {
            BookListResult shopModel = this.application.getModelForSlot(WonderPublishApplication.secondarySlot);
            if (shopModel != null) {

                WonderBook apiSuccessBook = shopModel.getBook(mBookId);


                apiSuccessBook = setOfferPrice(apiSuccessBook);
                if(apiSuccessBook == null) {
                    Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                    return;
                }
                String chapterTitle = chapterIndex +1 + ". " + apiSuccessBook.getChapters().get(chapterIndex).getTitle();
                JSONArray jsonArray = BookResponseParser.getJSONArraySafe(response, "results");
                if (jsonArray != null) {

                    for (int j = 0; j < jsonArray.length(); j++) {

                        JSONObject resourceObj;
                        try {
                            resourceObj = jsonArray.getJSONObject(j);

                            String resourceType = null;
                            String resourceName = null;
                            resourceType = resourceObj.optString("resType");
                            // Tildes become commas here, but a successful decode below replaces
                            // this with the decoded raw resName.
                            resourceName = resourceObj.optString("resName").replaceAll("~", ",");
                            String resourceDesc = resourceObj.optString("chapterDesc");
                            resourceDesc = resourceDesc.replaceAll("~", ",");
                            try {
                                resourceName = URLDecoder.decode(resourceObj.optString("resName"), "UTF-8");
                                resourceDesc = URLDecoder.decode(resourceObj.optString("chapterDesc"), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                            } catch (IllegalArgumentException e) {
                                Log.e("BookContentActivity", "IllegalArgumentException", e);
                            }
                            // Entries without resType get an empty string from optString and pass
                            // through the switch without being added.
                            switch (resourceType) {
                                case "QA":
                                    // The link, not the id, identifies a Q&A resource.
                                    resourceLinks.add(resourceObj.optString("resLink"));
                                    resourceTitles.add(resourceName);
                                    resourcesTopics.add(resourceObj.optString("topicName"));
                                    break;

                            }
                        } catch (JSONException e) {
                            Log.e("BookContentActivity", "JSONException", e);
                        }

                    }
                }

                // With no matches no call is made and no message is shown.
                if (resourceTitles.size() > 0) {
                    chapterQAFragment.onQARequest(resourceTitles, resourcesTopics, resourceLinks, mBookId, chapterIndex, chapterTitle);
                }
            } else {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Identical to the shop branch apart from reading the primary slot.
            BookListResult model = this.application.getModelForSlot(WonderPublishApplication.primarySlot);
            if (model != null) {

                WonderBook apiSuccessBook = model.getBook(mBookId);


                apiSuccessBook = setOfferPrice(apiSuccessBook);
                if(apiSuccessBook == null) {
                    Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, chapterIndex 2 with the title "Optics" yields "3. Optics".
                String chapterTitle = chapterIndex +1 + ". " + apiSuccessBook.getChapters().get(chapterIndex).getTitle();
                JSONArray jsonArray = BookResponseParser.getJSONArraySafe(response, "results");
                if (jsonArray != null) {

                    for (int j = 0; j < jsonArray.length(); j++) {

                        JSONObject resourceObj;
                        try {
                            resourceObj = jsonArray.getJSONObject(j);

                            String resourceType = null;
                            String resourceName = null;
                            resourceType = resourceObj.optString("resType");
                            resourceName = resourceObj.optString("resName");
                            resourceName = resourceName.replaceAll("~", ",");
                            String resourceDesc = resourceObj.optString("chapterDesc");
                            resourceDesc = resourceDesc.replaceAll("~", ",");

                            try {
                                resourceName = URLDecoder.decode(resourceObj.optString("resName"), "UTF-8");
                                resourceDesc = URLDecoder.decode(resourceObj.optString("chapterDesc"), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                Log.e("BookContentActivity", "UnsupportedEncodingException", e);
                            } catch (IllegalArgumentException e) {
                                Log.e("BookContentActivity", "IllegalArgumentException", e);
                            }
                            switch (resourceType) {
                                case "QA":
                                    resourceLinks.add(resourceObj.optString("resLink"));
                                    resourceTitles.add(resourceName);
                                    resourcesTopics.add(resourceObj.optString("topicName"));
                                    break;

                            }
                        } catch (JSONException e) {
                            Log.e("BookContentActivity", "JSONException", e);
                        }

                    }
                }

                if (resourceTitles.size() > 0) {
                    chapterQAFragment.onQARequest(resourceTitles, resourcesTopics, resourceLinks, mBookId, chapterIndex, chapterTitle);
                }
            } else {
                Toast.makeText(mContext, R.string.could_not_retrieve_data_for_chapter, Toast.LENGTH_SHORT).show();
            }
        }
    }



}
