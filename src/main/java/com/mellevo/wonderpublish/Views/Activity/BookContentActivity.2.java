/*
 * Takes a deep link stored in PublishSharedPrefs and opens the matching tab and resource in a book
 * chapter. It also rewrites JW Player video links in a results payload into direct stream URLs,
 * and picks the Google account used for videos. checkDeepLinkedResource reads the link's resId and
 * asks checkDeepLinkedResType which tab group it belongs to. It then selects that tab and opens
 * the item through the reader, a fragment or checkType. It relies on state filled in beforehand:
 * respDataObject, the section and notes lists, the resource id lists, chapterElementsList and the
 * three fragment fields. checkJWPlayerOrYoutube starts one extraction per JW Player entry and
 * calls its listener once all have reported. chooseAccount either sets the stored account on
 * mCredential or opens the account chooser.
 */
package com.mellevo.wonderpublish.Views.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.models.WonderNotes;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.android.wslibrary.time.ServerClock;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.wonderpublish.Utils.JwPlayerExtractor;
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
import com.mellevo.wonderpublish.callbacks.ExtractorCallback;
import com.mellevo.wonderpublish.callbacks.JsonResponseListener;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookContentActivity extends BaseActivity
        implements View.OnClickListener,
        ChapterSectionsFragment.OnFragmentInteractionListener,
        ChapterActivitiesFragment.OnFragmentInteractionListener,
        VideoLinksFragment.OnFragmentInteractionListener,
        WebLinksFragment.OnFragmentInteractionListener,
        FlashCardFragment.OnFragmentInteractionListener,
        RevisionFragment.OnFragmentInteractionListener,
        QAFragment.OnFragmentInteractionListener,
        ShareNotesFragment.OnFragmentInteractionListener,
        AllElementsFragment.OnFragmentInteractionListener, AllElementsFragmentWA.OnFragmentInteractionListener, RevisionFragment.noInternetListener {

    /**
     * Static context; chooseAccount uses it to show its permission Toast.
     */
    private static Context mContext;

    private TabLayout mLibraryBookSectionsTabLayout;


    /**
     * Sections for the READ tab; an entry's index here is the position passed to
     * startContentReader.
     */
    private static List<WonderNotes> mBookSectionList;
    /**
     * Notes for the NOTES tab, searched by index in the same way as mBookSectionList.
     */
    private static List<WonderNotes> mBookNotesList;

    /**
     * Static loading indicator; every exit path of checkDeepLinkedResource hides it again after
     * showing it.
     */
    private static AVLoadingIndicatorView bookLoadingIndicator;


    /**
     * Indexed in parallel with quizTypeList and chapterElementsList: the same objectivePos picks
     * the quiz type, activity id and element for checkType.
     */
    List<String> activityIdList ;

    private GoogleAccountCredential mCredential;
    private boolean isDeepLinked;

    private RevisionFragment chapterRevisionFragment;
    private VideoLinksFragment chapterVideolinksFragment;
    private WebLinksFragment chapterWeblinksFragment;

    /**
     * Gates timed tests: while false, a deep-linked running test triggers getCurrentTime instead
     * of opening.
     */
    private boolean isServerTimeAvailable;



    List<String> quizTypeList ;
    /**
     * Video resource ids in tab order; a match's index is passed to
     * chapterVideolinksFragment.onVideoClicked.
     */
    List<String> mVideoResIdList ;

    /**
     * Ids searched for both SOLUTIONS and WEBLINKS deep links; the matching index goes to
     * chapterWeblinksFragment.
     */
    List<String> mSolutionResIdList ;
    /**
     * Revision resource ids; a match's index goes to chapterRevisionFragment.onRevisionClicked.
     */
    List<String> mRevisionResIdList ;





    /**
     * Objective-type elements whose ids, test start and end dates are read when a deep link
     * targets OBJECTIVE TYPES.
     */
    private List<ChapterElementsModel> chapterElementsList;
    /**
     * Chapter response that checkDeepLinkedResType searches to work out which tab a resId belongs
     * to.
     */
    private JSONObject respDataObject;

    /**
     * Runs only when the activity was deep linked and the stored link has a non-empty resId. It
     * maps the resId to a tab name, selects the tab whose text matches, finds the resource's index
     * in that tab's list and opens it. On every finished path the stored deep link is cleared, so
     * a link is handled once. The only exception is the early return for an unknown server time.
     */
    private void checkDeepLinkedResource(){


        if (isDeepLinked && PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("resId")!=null && !PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("resId").isEmpty()) {
            bookLoadingIndicator.smoothToShow();
            // Positions default to 0, so a resId not found in its list opens the first item of
            // that tab.
            int videoPos = 0,NotePos = 0, ReadPos = 0;
            String whichFragment=null;

            whichFragment = checkDeepLinkedResType(PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("resId"),respDataObject);

            // A null result means the resId was not found in respDataObject, so the user is told
            // and the link is dropped.
            if (whichFragment == null) {
                bookLoadingIndicator.smoothToHide();
                Toast.makeText(BookContentActivity.this, "Problem While Getting Chapter", Toast.LENGTH_SHORT).show();
                PublishSharedPrefs.getInstance(BookContentActivity.this).setDeepLink(null);
            }else {
                if (mLibraryBookSectionsTabLayout != null) {
                    if (mLibraryBookSectionsTabLayout.getTabCount() > 0) {
                        // For each tab index k, the string form of v(k).g() is compared to
                        // whichFragment ignoring case. Only a matching tab runs the switch below.
                        for (int k = 0; k < mLibraryBookSectionsTabLayout.getTabCount(); k++) {
                            if (mLibraryBookSectionsTabLayout.v(k).g().toString().equalsIgnoreCase(whichFragment)) {

                                // The switch is case-sensitive, unlike the comparison above.
                                // whichFragment must equal a label exactly, for example "Flash
                                // Cards" with that capitalisation, or it falls through to default.
                                switch (whichFragment) {

                                    case "READ":
                                        // The loop does not stop at a match, so the last equal id
                                        // wins. With no match ReadPos stays 0.
                                        for (int l = 0; l < mBookSectionList.size(); l++) {
                                            if(mBookSectionList.get(l).getID().equalsIgnoreCase(PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("resId"))){
                                                ReadPos = l;
                                            }
                                        }
                                        mLibraryBookSectionsTabLayout.v(k).j();

                                        bookLoadingIndicator.smoothToHide();
                                        // READ opens sections as "nonshareable"; NOTES below opens
                                        // the same reader as "shareable".
                                        startContentReader(ReadPos,"nonshareable");
                                        break;
                                    case "NOTES":
                                        for (int l = 0; l < mBookNotesList.size(); l++) {
                                            if(mBookNotesList.get(l).getID().equalsIgnoreCase(PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("resId"))){
                                                NotePos = l;
                                            }
                                        }
                                        mLibraryBookSectionsTabLayout.v(k).j();
                                        bookLoadingIndicator.smoothToHide();

                                        startContentReader(NotePos,"shareable");

                                        break;
                                    case "VIDEOS":
                                        mLibraryBookSectionsTabLayout.v(k).j();

                                        // Every matching index calls onVideoClicked, so duplicate
                                        // ids in mVideoResIdList would open the video more than
                                        // once.
                                        for (int p = 0; p < mVideoResIdList.size(); p++) {
                                            if(mVideoResIdList.get(p).equalsIgnoreCase(PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("resId"))){
                                                videoPos = p;
                                                bookLoadingIndicator.smoothToHide();
                                                PublishSharedPrefs.getInstance(BookContentActivity.this).setDeepLink(null);
                                                chapterVideolinksFragment.onVideoClicked(videoPos,"");
                                            }
                                        }
                                        break;
                                    // Flash cards only select the tab and clear the link; no
                                    // single card is opened.
                                    case "Flash Cards":
                                        mLibraryBookSectionsTabLayout.v(k).j();

                                        bookLoadingIndicator.smoothToHide();
                                        PublishSharedPrefs.getInstance(BookContentActivity.this).setDeepLink(null);

                                        break;
                                    case "OBJECTIVE TYPES":
                                        int objectivePos = 0;
                                        // Finds the element whose id equals the resId; with no
                                        // match objectivePos stays 0 and the first element is
                                        // used.
                                        for (int p = 0; p < chapterElementsList.size(); p++) {
                                            if(chapterElementsList.get(p).getId().equalsIgnoreCase(PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("resId"))){
                                                objectivePos =p;
                                            }
                                        }
                                        mLibraryBookSectionsTabLayout.v(k).j();
                                        bookLoadingIndicator.smoothToHide();
                                        // A start date counts as absent when it is null, empty or
                                        // the literal text "null"; such elements go straight to
                                        // checkType in the else branch.
                                        if (chapterElementsList.get(objectivePos).getTestStartDate()!= null && !chapterElementsList.get(objectivePos).getTestStartDate().isEmpty() && !chapterElementsList.get(objectivePos).getTestStartDate().equalsIgnoreCase("null")) {

                                            // '#' in the stored dates is turned back into ':'
                                            // before parsing, so "10#30" becomes "10:30".
                                            LocalDateTime testStartDate = stringToDate(chapterElementsList.get(objectivePos).getTestStartDate().replace("#", ":"));
                                            LocalDateTime testEndDate = stringToDate(chapterElementsList.get(objectivePos).getTestEndDate().replace("#", ":"));

                                            // The test can only be opened while it is running
                                            if (ServerClock.getInstance().now().isAfter(testStartDate) && ServerClock.getInstance().now().isBefore(testEndDate)) {
                                                // Without a trusted server time it requests one and
                                                // returns before the clearing at the end. The stored
                                                // deep link therefore stays set. Outside the
                                                // start–end window nothing is opened.
                                                if (!isServerTimeAvailable) {
                                                    getCurrentTime(false);
                                                    return;
                                                } else {
                                                    // chapterId from the link goes through
                                                    // Integer.parseInt, so a non-numeric value throws
                                                    // NumberFormatException here.
                                                    checkType(quizTypeList.get(objectivePos), activityIdList.get(objectivePos), PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("bookId"), Integer.parseInt(PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("chapterId")), chapterElementsList.get(objectivePos).getId(), false, isNotNullorEmpty(chapterElementsList.get(objectivePos).getTestStartDate()), false,false);
                                                }

                                            }

                                        }else {
                                            // Untimed elements open directly, with the start-date
                                            // flag computed from the same date string.
                                            checkType(quizTypeList.get(objectivePos), activityIdList.get(objectivePos), PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("bookId"), Integer.parseInt(PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("chapterId")), chapterElementsList.get(objectivePos).getId(), false, isNotNullorEmpty(chapterElementsList.get(objectivePos).getTestStartDate()), false,false);
                                        }
                                        break;

                                    // SOLUTIONS and WEBLINKS share one path: both are looked up in
                                    // mSolutionResIdList and shown through
                                    // chapterWeblinksFragment.
                                    case "SOLUTIONS":
                                    case "WEBLINKS":
                                        mLibraryBookSectionsTabLayout.v(k).j();

                                        for (int s = 0; s < mSolutionResIdList.size(); s++) {
                                            if(mSolutionResIdList.get(s).equalsIgnoreCase(PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("resId"))){
                                                bookLoadingIndicator.smoothToHide();
                                                PublishSharedPrefs.getInstance(BookContentActivity.this).setDeepLink(null);
                                                chapterWeblinksFragment.listViewShowClicked(s);
                                            }
                                        }
                                        break;
                                    case "REVISION":
                                        mLibraryBookSectionsTabLayout.v(k).j();

                                        // Each matching index is passed to
                                        // chapterRevisionFragment.onRevisionClicked after the link
                                        // is cleared and the indicator hidden.
                                        for (int r = 0; r < mRevisionResIdList.size(); r++) {
                                            if(mRevisionResIdList.get(r).equalsIgnoreCase(PublishSharedPrefs.getInstance(BookContentActivity.this).getDeepLink().getQueryParameter("resId"))){
                                                bookLoadingIndicator.smoothToHide();
                                                PublishSharedPrefs.getInstance(BookContentActivity.this).setDeepLink(null);
                                                chapterRevisionFragment.onRevisionClicked(r);
                                            }
                                        }
                                        break;
                                    // A tab name with no case here just drops the deep link.
                                    default:
                                        PublishSharedPrefs.getInstance(BookContentActivity.this).setDeepLink(null);

                                        break;
                                }
                            }
                        }
                        // Reached after the tab loop whether or not any tab matched, so the link
                        // is consumed even when nothing opened.
                        PublishSharedPrefs.getInstance(BookContentActivity.this).setDeepLink(null);
                        bookLoadingIndicator.smoothToHide();
                    } else {
                        bookLoadingIndicator.smoothToHide();
                        Toast.makeText(BookContentActivity.this, "Problem While Getting Chapter", Toast.LENGTH_SHORT).show();
                        PublishSharedPrefs.getInstance(BookContentActivity.this).setDeepLink(null);
                    }
                } else {
                    bookLoadingIndicator.smoothToHide();
                    Toast.makeText(BookContentActivity.this, "Problem While Getting Chapter", Toast.LENGTH_SHORT).show();
                    PublishSharedPrefs.getInstance(BookContentActivity.this).setDeepLink(null);
                }
            }
        }

    }
    /**
     * Rewrites the "results" array so JW Player entries carry direct stream URLs, then passes the
     * payload to the listener. Entries are moved into newArray, which replaces "results". Non-JW
     * entries are added at once with their links cleared. JW entries are added as their extraction
     * callbacks finish, so the final order can differ from the input order.
     */
    private void checkJWPlayerOrYoutube(JSONObject finalResponseDataObject,JsonResponseListener jwPlayerURLCheckCallback) {


        JSONArray array = finalResponseDataObject.optJSONArray("results");
        JSONArray newArray = new JSONArray();

        // Number of entries whose downloadlink1, 2 or 3 mentions jwplatform or jwplayer; completed
        // callbacks are compared with this to decide when to respond.
        int JwPlayerCtr = 0;

        // Counts finished extractions; an array so the callbacks can update it
        int[] finalCtr = {0};
        for (int i=0;i<array.length();i++){
            JSONObject object = array.optJSONObject(i);
            if ((object.optString("downloadlink1").contains("jwplatform") || object.optString("downloadlink1").contains("jwplayer"))||
                    (object.optString("downloadlink2").contains("jwplatform") || object.optString("downloadlink2").contains("jwplayer"))||
                    (object.optString("downloadlink3").contains("jwplatform") || object.optString("downloadlink3").contains("jwplayer"))) {
                JwPlayerCtr++;
            }
        }



        // With no JW entries the payload is handed back unchanged with code 200.
        if (JwPlayerCtr > 0) {
            String jwUrl = "";
            for (int i=0;i<array.length();i++){
                JSONObject object = array.optJSONObject(i);
                boolean isRequired = true;
                // Build the JW Player media URL from the media id between the last '/' and the first '-'
                if(!object.optString("downloadlink1").isEmpty() || !object.optString("downloadlink2").isEmpty() || !object.optString("downloadlink3").isEmpty()) {
                    if (object.optString("downloadlink1").contains("jwplatform") || object.optString("downloadlink1").contains("jwplayer")){
                        isRequired = true;
                        jwUrl = "https://cdn.jwplayer.com/v2/media/" + object.optString("downloadlink1").substring(object.optString("downloadlink1").lastIndexOf("/") + 1, object.optString("downloadlink1").indexOf("-"));
                    }else if (object.optString("downloadlink2").contains("jwplatform") || object.optString("downloadlink2").contains("jwplayer")){
                        isRequired = true;
                        jwUrl = "https://cdn.jwplayer.com/v2/media/" + object.optString("downloadlink2").substring(object.optString("downloadlink2").lastIndexOf("/") + 1, object.optString("downloadlink2").indexOf("-"));
                    }else if (object.optString("downloadlink3").contains("jwplatform") || object.optString("downloadlink3").contains("jwplayer")){
                        isRequired = true;

                        jwUrl = "https://cdn.jwplayer.com/v2/media/" + object.optString("downloadlink3").substring(object.optString("downloadlink3").lastIndexOf("/") + 1, object.optString("downloadlink3").indexOf("-"));
                    }else {
                        isRequired = false;
                        jwUrl = "";
                    }
                }else {
                    isRequired = false;
                    jwUrl = "";
                }

                if (isRequired){
                    // Captured copy of the counter, since the anonymous class can read only
                    // effectively final locals.
                    int finalJwPlayerCtr = JwPlayerCtr;
                    ExtractorCallback callback = new ExtractorCallback() {
                        @Override
                        public void onExtractorError(int responseCode, String newPipeVideoUrl, String statusMessage) {
                            // On failure the entry keeps its place in the output but with all
                            // three links emptied. The listener gets the extractor's response code
                            // once the last JW entry has reported.
                            finalCtr[0]++;
                            try {


                                object.put("downloadlink1", "");
                                object.put("downloadlink2", "");
                                object.put("downloadlink3", "");

                                newArray.put(object);
                                finalResponseDataObject.put("results",newArray);
                                if (finalCtr[0] == finalJwPlayerCtr) {
                                    jwPlayerURLCheckCallback.onResponse(responseCode,finalResponseDataObject);
                                }
                            }catch (JSONException e){
                                // A JSON error on put still answers the listener with 200 and
                                // whatever the payload holds so far.
                                jwPlayerURLCheckCallback.onResponse(200,finalResponseDataObject);
                            }
                        }
                        @Override
                        public void onExtractorSuccess(int responseCode, HashMap<Integer, String> formatUrls, String statusMessage) {
                            finalCtr[0]++;
                            try{

                                // Keys 180, 270 and 360 of formatUrls fill downloadlink1, 2 and 3;
                                // a missing key leaves that link empty.
                                if (formatUrls != null && !formatUrls.isEmpty()){
                                    if (formatUrls.get(180) != null) {
                                        object.put("downloadlink1", formatUrls.get(180));
                                    }else {
                                        object.put("downloadlink1", "");
                                    }

                                    if (formatUrls.get(270) != null) {
                                        object.put("downloadlink2",formatUrls.get(270));
                                    }else {
                                        object.put("downloadlink2", "");
                                    }

                                    if (formatUrls.get(360) != null) {
                                        object.put("downloadlink3", formatUrls.get(360));
                                    }else {
                                        object.put("downloadlink3", "");
                                    }
                                    newArray.put(object);
                                    finalResponseDataObject.put("results",newArray);

                                    if (finalCtr[0] == finalJwPlayerCtr) {
                                        jwPlayerURLCheckCallback.onResponse(200,finalResponseDataObject);
                                    }
                                }else {
                                    object.put("downloadlink1", "");
                                    object.put("downloadlink2", "");
                                    object.put("downloadlink3", "");

                                    newArray.put(object);
                                    finalResponseDataObject.put("results",newArray);

                                    if (finalCtr[0] == finalJwPlayerCtr) {
                                        jwPlayerURLCheckCallback.onResponse(200,finalResponseDataObject);
                                    }
                                }

                            }catch (JSONException e){
                                jwPlayerURLCheckCallback.onResponse(200,finalResponseDataObject);

                            }
                        }
                    };

                    // Starts the extraction for this entry; the callback above records the
                    // outcome.
                    new JwPlayerExtractor(callback).execute(jwUrl);
                }else {
                    // Entries that are not JW Player have all links cleared and are added straight
                    // away, without starting an extraction.
                    try {
                        object.put("downloadlink1", "");
                        object.put("downloadlink2", "");
                        object.put("downloadlink3", "");

                        newArray.put(object);
                        finalResponseDataObject.put("results", newArray);
                        if (finalCtr[0] == JwPlayerCtr) {
                            jwPlayerURLCheckCallback.onResponse(200,finalResponseDataObject);
                        }
                    }catch (JSONException e){
                        jwPlayerURLCheckCallback.onResponse(200,finalResponseDataObject);

                    }
                }

            }

        }else {
            jwPlayerURLCheckCallback.onResponse(200,finalResponseDataObject);

        }

    }


    private void chooseAccount()  {
        // Nothing is read or requested until checkPermission succeeds; otherwise only the Toast is
        // shown.
        if(checkPermission()) {
            String accountName = WonderPublishApplication.getInstance().getPreferences().getGoogleAccountName();
            // A stored account name is applied to mCredential and the API call goes ahead without
            // asking the user.
            if (accountName != null) {
                mCredential.setSelectedAccountName(accountName);
                getResultsFromApi();
            } else {
                // With no stored name the account chooser is opened for a result under request
                // code 1000.
                startActivityForResult(mCredential.newChooseAccountIntent(), 1000);
            }
        }else{
            Toast.makeText(mContext, "This permission is required in order to view videos", Toast.LENGTH_SHORT).show();
        }
    }

}
