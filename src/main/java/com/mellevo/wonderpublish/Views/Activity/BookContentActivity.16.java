/*
 * Lets a reader open chapter content and attach their own reference videos and web links to the
 * current chapter. The add dialogs check that the typed text is a URL, show the shared loading
 * indicator and start a background task. That task works out a title, either from the video's
 * oEmbed JSON or from the page's og:title or its title tag, and posts it with the static chapter
 * id to the add-link endpoint. When it finishes, the task hides the indicator, shows a snackbar,
 * logs an analytics event, sets a refresh flag and reloads the user-added resources. A separate
 * task queries the YouTube Data API and sends its failures to Play Services, authorisation or log
 * handling.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.network.ApiRequest;
import com.android.wslibrary.api.EndpointRegistry;
import com.github.clans.fab.FloatingActionMenu;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.CustomViewPager;
import com.mellevo.wonderpublish.Utils.WonderApplication;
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

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Hosts the chapter fragments and receives their callbacks. Most of those callbacks do nothing
 * here, while startReading turns a chosen element into a reader launch.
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
        AllElementsFragmentWA.OnFragmentInteractionListener,
        RevisionFragment.noInternetListener {

    /**
     * Static, so one chapter id is shared by every instance. Both add-link tasks read it from
     * their background threads as the chapterId parameter.
     */
    private static String mChapterId;
    /**
     * Set to true only after the server confirms a video link with a resId.
     */
    private static boolean refreshVideo;
    /**
     * Set to true only after the server confirms a web link with a resId.
     */
    private static boolean refreshWebLink;
    /**
     * When true, the cancel buttons of both add dialogs leave the pager where it is instead of
     * jumping to page 0.
     */
    public static boolean showOnlyAllTab;
    /**
     * Both cancel handlers reset this to false, whatever its value was.
     */
    private boolean isFromAllTab;
    /**
     * Static menus that the add dialogs call g(true) on after a valid link has been submitted.
     */
    private static FloatingActionMenu videoFloatingActionMenu, webFloatingActionMenu;
    private CustomViewPager mSectionsViewPager;
    /**
     * Overwritten from a background thread by whichever add task receives a response last.
     */
    JSONObject respJson;
    private WonderPublishApplication application;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String resLink;
    private String videoPlayer;
    private String chapterName;
    /**
     * Shown by the add dialogs before their task starts and hidden in every onPostExecute, so it
     * never stays visible after a task completes.
     */
    private static AVLoadingIndicatorView bookLoadingIndicator;

    /**
     * Runs a YouTube channel query off the main thread. Any exception is stored in mLastError and
     * the task is cancelled, so onCancelled receives the error rather than onPostExecute.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, List<String>> {


        private YouTube mService = null;
        private Exception mLastError = null;

        /**
         * Builds the YouTube client over an Android-compatible HTTP transport, authorised by the
         * given account credential.
         */
        MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.i.a_2 jsonFactory = com.google.api.client.json.i.a_2.j();
            mService = new YouTube.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Example Reader App")
                    .build();
        }

        /**
         * Background task to call YouTube Data API.
         * @param params no parameters needed for this task.
         */
        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                mLastError = e;
                // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, and
                // that is where mLastError is inspected.
                cancel(true);
                return null;
            }
        }

        /**
         * Fetches information about a YouTube channel.
         */
        private List<String> getDataFromApi() throws IOException {
            List<String> channelInfo = new ArrayList<>();
            // Asks for the snippet, contentDetails and statistics parts of the channels that match
            // the given username.
            ChannelListResponse result = mService.channels().list("snippet,contentDetails,statistics")
                    .setForUsername("ALEX SAMPLE")
                    .execute();
            List<Channel> channels = result.getItems();
            if (channels != null) {
                Channel channel = channels.get(0);
                new StringBuilder().append("This channel's ID is ").append(channel.getId()).append(". Its title is '");
                channel.getSnippet();
                // Describing the channel never completes; it always ends in a NullPointerException
                throw null;
            }
            // Returned empty when the response has no items, which makes onPostExecute show the
            // "No results returned" toast.
            return channelInfo;
        }


        @Override
        protected void onPreExecute() {
        }


        @Override
        protected void onPostExecute(List<String> output) {
            // A null or empty list gives a toast. Otherwise a header line is put at index 0 of the
            // list.
            if (output == null || output.size() == 0) {
                Toast.makeText(application, "No results returned", Toast.LENGTH_SHORT).show();
            } else {
                output.add(0, "Data retrieved using the YouTube Data API:");
            }
        }

        @Override
        protected void onCancelled() {
            // A Play Services error opens the availability dialog with its status code. A
            // user-recoverable auth error starts the consent intent under request code 1001, so
            // the result comes back through onActivityResult. Any other error is logged, and a
            // cancel with no stored error shows a toast.
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError)
                                    .getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
                    BookContentActivity.this.startActivityForResult(
                            ((UserRecoverableAuthIOException) mLastError).getIntent(),
                            1001);
                } else {
                    Log.e("BookContentActivity", "The following error occurred: " +
                            mLastError.getMessage(), mLastError);
                }
            } else {
                Toast.makeText(application, R.string.request_cancelled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.book_sections_layout;
    }

    /**
     * Turns the chosen element's id into a position through getNotesIndex and stores resLink and
     * videoPlayer, using "" in place of null or empty. Only a sharing value of "createdbyuser", in
     * any case, marks the element as shareable. Example: "CreatedByUser" gives "shareable", while
     * null, "null" or "" give "". Any exception is logged and the reader is not opened.
     */
    @Override
    public void startReading(ChapterElementsModel chapterElementsModel) {
        try
        {
            int position = getNotesIndex(chapterElementsModel.getId());

            boolean isSharable = false;

            // The null check has to come before the equalsIgnoreCase calls, or a missing sharing
            // value would throw.
            if((!(chapterElementsModel.getSharing() == null || chapterElementsModel.getSharing().equalsIgnoreCase("null") || chapterElementsModel.getSharing().isEmpty())) &&
                    chapterElementsModel.getSharing().equalsIgnoreCase("createdbyuser"))
                isSharable = true;

            if((chapterElementsModel.getResLink() == null || chapterElementsModel.getResLink().isEmpty()))
                resLink = "";
            else
                resLink = chapterElementsModel.getResLink();

            if((chapterElementsModel.getVideoPlayer() == null || chapterElementsModel.getVideoPlayer().isEmpty()))
                videoPlayer = "";
            else
                videoPlayer = chapterElementsModel.getVideoPlayer();

            String isShareable = "";

            if(isSharable)
                isShareable = "shareable";

            // The second argument is either "shareable" or the empty string.
            startContentReader(position, isShareable);
        }
        catch (Exception e)
        {
            Log.e("BookContentActivity", "startReading: ", e);
        }
    }

    @Override
    public void startSharingNotes() {

    }

    @Override
    public void getContentList() {

    }

    @Override
    public void deleteNotes() {

        }

    /**
     * Returns "solutions", or "Solutions" when capitalize is true.
     */
    private String getSolutionsOrWeblinks(boolean capitalize) {
        String resource = "solutions";
        if(capitalize)
            resource = "Solutions";
        return  resource;
    }

    private void usedMCQResource(String resource, boolean isAddvideoDialog) {

    }

    /**
     * Collects a single video URL. The title field is hidden because the title is fetched from the
     * link itself.
     */
    public class AddVideoDialog {
        EditText videoTitleEditText, videoUrlEditText;
        String videoTitle, videoUrl;
        TextView addVideoBtn, cancelVideoBtn;



        public void showDialog(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            // Android requires window features to be requested before setContentView, so this call
            // must stay above it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.add_video_dialog);
            videoUrlEditText = (EditText) dialog.findViewById(R.id.videourledittext);
            videoTitleEditText = (EditText) dialog.findViewById(R.id.videotitleedittext);
            videoTitleEditText.setVisibility(View.GONE);
            addVideoBtn = (TextView) dialog.findViewById(R.id.addvideobtn);
            cancelVideoBtn = (TextView) dialog.findViewById(R.id.cancelvideobtn);
            addVideoBtn.setOnClickListener(v -> {
                // An empty field or text that fails the URL check only sets an error on the field
                // and keeps the dialog open. The task starts only for a valid URL, after which the
                // dialog is dismissed.
                if (videoUrlEditText.getText().toString().isEmpty()) {
                    videoUrlEditText.setError("Cannot be empty");
                } else {
                    videoUrl = videoUrlEditText.getText().toString();
                    // matches() demands that the whole input be a web URL, not just contain one.
                    if (Patterns.WEB_URL.matcher(videoUrl).matches()) {
                        Uri url = Uri.parse(videoUrl);
                        bookLoadingIndicator.smoothToShow();
                        new RetrieveVideoTitleTask().execute(videoUrl);
                        dialog.dismiss();
                        videoFloatingActionMenu.g(true);
                    } else {
                        videoUrlEditText.setError("Enter valid link");
                    }
                }
            });
            // Goes back to page 0 only when the dialog was opened from the all tab and other tabs
            // are present.
            cancelVideoBtn.setOnClickListener(v -> {
                dialog.dismiss();
                if(isFromAllTab && !showOnlyAllTab)
                    mSectionsViewPager.setCurrentItem(0, false);
                isFromAllTab = false;
            });
            dialog.show();
        }
    }

    /**
     * Works like AddVideoDialog, but the full URL is sent to RetrieveWebLinkTitleTask.
     */
    public class AddWebRefDialog {
        EditText webLinkTitleEditText, webLinkUrlEditText;
        String webLinkUrl;
        TextView addWebLinkBtn, cancelWebLinkBtn;



        /**
         * Title bar removal, dimming and the cancel rules are the same as in the video dialog.
         */
        public void showDialog(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.add_weblink_dialog);
            webLinkUrlEditText = (EditText) dialog.findViewById(R.id.webrefurledittext);
            webLinkTitleEditText = (EditText) dialog.findViewById(R.id.webreftitleedittext);
            webLinkTitleEditText.setVisibility(View.GONE);
            addWebLinkBtn = (TextView) dialog.findViewById(R.id.addwebrefbtn);
            cancelWebLinkBtn = (TextView) dialog.findViewById(R.id.cancelvideobtn);
            // Validates the same way as the video dialog. Only a full-match URL starts the task
            // and closes the dialog.
            addWebLinkBtn.setOnClickListener(v -> {
                if (webLinkUrlEditText.getText().toString().isEmpty()) {
                    webLinkUrlEditText.setError("Cannot be empty");
                } else {
                    webLinkUrl = webLinkUrlEditText.getText().toString();
                    if (Patterns.WEB_URL.matcher(webLinkUrl).matches()) {
                        bookLoadingIndicator.smoothToShow();
                        new RetrieveWebLinkTitleTask().execute(webLinkUrl);
                        dialog.dismiss();
                        webFloatingActionMenu.g(true);
                    } else {
                        webLinkUrlEditText.setError("Enter valid link");
                    }
                }
            });
            cancelWebLinkBtn.setOnClickListener(v -> {
                dialog.dismiss();
                if(isFromAllTab && !showOnlyAllTab)
                    mSectionsViewPager.setCurrentItem(0, false);
                isFromAllTab = false;
            });
            dialog.show();
        }
    }


    /**
     * Has three outcomes. It returns null when no video id is found or any step throws, which
     * leads to the invalid-URL snackbar. It returns an empty JSONObject when the server gives no
     * response, which leads to the generic error. A JSON with resId counts as success.
     */
    private class RetrieveVideoTitleTask extends AsyncTask<String, Void, JSONObject> {

        private Exception exception;

        @Override
        protected JSONObject doInBackground(String... urls) {
            try {
                String videoId = null;
                String videoLink = urls[0];
                Log.d("BookContentActivity", "video link: " + videoLink);
                // The title is read later from the "title" field of the JSON this oEmbed URL
                // returns, and that fetch happens only once a video id has been found.
                String apiUrl = "https://www.youtube.com/oembed?url=" + urls[0] + "&format=json";
                URL embededURL = new URL(apiUrl);

                // Extracts the video id from the usual YouTube link formats
                String regex = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200C\u200B2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*";

                Pattern compiledPattern = Pattern.compile(regex);
                Matcher matcher = compiledPattern.matcher(videoLink);

                if (matcher.find()) {
                    videoId = matcher.group();
                    Log.d("BookContentActivity", "video link: " + videoLink);
                }

                if(videoId != null && !videoId.isEmpty()) {
                    HashMap<String, String> paramsMap = new HashMap<>();
                    // Only the extracted id is sent as the link, while the web-link task sends the
                    // full URL.
                    paramsMap.put("link", videoId);
                    paramsMap.put("resourceType", "Reference Videos");
                    paramsMap.put("chapterId", mChapterId);
                    // Reads the oEmbed response as UTF-8 text and parses it. A failed fetch or a
                    // missing title throws and ends up as null, which means the invalid-URL
                    // message.
                    paramsMap.put("resourceName", new JSONObject(IOUtils.toString(embededURL, "UTF-8")).getString("title"));
                    paramsMap.put("from", "app");
                    paramsMap.put("siteId", WonderApplication.flag21Value);
                    ApiRequest request = new ApiRequest(EndpointRegistry.addLinkId, paramsMap, "POST");
                    request.execute();
                    respJson = request.getResponseJson();
                    Log.e("BookContentActivity", "respJson: " + respJson);
                    // A null server response becomes an empty object, so onPostExecute can tell
                    // "server gave nothing" apart from "bad link".
                    if (respJson != null)
                        return respJson;
                    return new JSONObject();
                }

                return null;
            } catch (Exception e) {
                this.exception = e;

                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            Log.d("BookContentActivity", "video add resp: " + response);
            bookLoadingIndicator.smoothToHide();
            // null means the link could not be handled and gives a persistent snackbar with an OK
            // action that dismisses it.
            if(response == null)
                customSnackBar.showWithAction(getString(R.string.invalid_url), "OK", -2, () -> customSnackBar.dismiss());
            else {
                // An empty object means the request produced no response JSON. A non-empty JSON
                // without resId shows nothing.
                if (response.length() < 1)
                    customSnackBar.showError(-1);
                else if (response.has("resId")) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ResId: " + response.getString("resId"));
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "add_video_link");
                        mFirebaseAnalytics.logEvent("Add_Video_Link_Clicked", bundle);
                        customSnackBar.showWithAction(getString(R.string.resource_added_to_chapter), "OK", -2, () ->  customSnackBar.dismiss());
                        Log.d("BookContentActivity", "resId: " + response.getString("resId"));
                        refreshVideo = true;
                        // Reloads the user-added resources after the refresh flag is set, so the
                        // new video can be picked up.
                        getUserAddedResources(true);
                    } catch (JSONException e) {
                        Log.e("BookContentActivity", "JSONException", e);
                    }
                }
            }
        }
    }

    /**
     * Fetches the page to find its title, then posts the full link. Google search result URLs are
     * refused outright.
     */
    private class RetrieveWebLinkTitleTask extends AsyncTask<String, Void, JSONObject> {

        private Exception exception;

        @Override
        protected JSONObject doInBackground(String... urls) {
            try {
                String webRefLink = urls[0];
                Log.d("BookContentActivity", "web ref link: " + webRefLink);

                // Links that are null or contain a Google search path skip the fetch and return
                // null, which shows the invalid-URL snackbar.
                if(webRefLink != null && !webRefLink.contains("www.google.com/search?")) {
                    String webLinkTitle;

                    // Jsoup downloads and parses the page. Network or parse failures are caught
                    // below and turn into null.
                    Document doc = Jsoup.connect(webRefLink).get();
                    // og:title is preferred. Jsoup's Elements.attr gives the attribute of the
                    // first matching element that has it, and the tag title is used when no
                    // og:title meta is present.
                    Elements elements = doc.select("meta[property=og:title]");
                    if (elements != null && elements.size() > 0) {
                        webLinkTitle = elements.attr("content");
                        Log.d("BookContentActivity", "web ref link title: " + webLinkTitle);
                    } else {
                        webLinkTitle = doc.title();
                        Log.d("BookContentActivity", "web ref link title: " + webLinkTitle);
                    }
                    HashMap<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("link", webRefLink);
                    paramsMap.put("resourceType", "Reference Web Links");
                    paramsMap.put("chapterId", mChapterId);
                    // Titles longer than 50 characters are cut down. Example: a 72-character title
                    // keeps only its first 50 characters.
                    if (webLinkTitle != null && !webLinkTitle.equalsIgnoreCase("") && webLinkTitle.length() > 50)
                        webLinkTitle = webLinkTitle.substring(0, 50);
                    // An empty or null title falls back to the chapter name so resourceName is
                    // never blank.
                    if (webLinkTitle != null && !webLinkTitle.equalsIgnoreCase(""))
                        paramsMap.put("resourceName", webLinkTitle);
                    else
                        paramsMap.put("resourceName", chapterName);
                    paramsMap.put("from", "app");
                    paramsMap.put("siteId", WonderApplication.flag21Value);
                    ApiRequest request = new ApiRequest(EndpointRegistry.addLinkId, paramsMap, "POST");
                    request.execute();
                    respJson = request.getResponseJson();
                    Log.e("BookContentActivity", "respJson: " + respJson);
                    // When the server gives no response, this task returns null, not an empty
                    // object, so the user sees the invalid-URL message here as well.
                    if (respJson != null)
                        return respJson;
                }

                return null;
            } catch (Exception e) {
                this.exception = e;

                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            Log.d("BookContentActivity", "web link add resp: " + response);
            bookLoadingIndicator.smoothToHide();
            if(response == null)
                customSnackBar.showWithAction(getString(R.string.invalid_url), "OK", -2, () ->  customSnackBar.dismiss());
            else {
                // An empty object gives the generic error, and only a response with resId counts
                // as success.
                if (response.length() < 1)
                    customSnackBar.showError(-1);
                else if (response.has("resId")) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ResId: " + response.getString("resId"));
                        // Success here is logged as an add-solution event and shown with the
                        // solution-added message.
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "add_solution");
                        mFirebaseAnalytics.logEvent("Add_Solution_Clicked", bundle);
                        customSnackBar.showWithAction(getString(R.string.solution_added_to_chapter), "OK", -2, () -> customSnackBar.dismiss());
                        Log.d("BookContentActivity", "resId: " + response.getString("resId"));
                        refreshWebLink = true;
                        // Sets the web-link refresh flag first, then reloads the user-added
                        // resources.
                        getUserAddedResources(true);
                    } catch (JSONException e) {
                        Log.e("BookContentActivity", "JSONException", e);
                    }
                }
            }
        }
    }

    /**
     * Turns taps on RecyclerView rows into onItemClick callbacks without taking the touch stream
     * away from the RecyclerView.
     */
    public static class ChapterListItemClickListener implements RecyclerView.OnItemTouchListener {

        GestureDetector mGestureDetector;
        private OnItemClickListener mListener;




        ChapterListItemClickListener(Context context, OnItemClickListener listener) {
            mListener = listener;
            // The detector's onTouchEvent returns true only when onSingleTapUp fires, so scrolls
            // and other gestures never count as clicks.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            // Finds the row under the touch point. The callback runs only when there is a row, a
            // listener and a completed single tap.
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                // Passes the touched child view and the value of i0 for that child.
                mListener.onItemClick(childView, view.i0(childView));
            }
            // Always returns false, so the RecyclerView keeps handling scrolling and the row views
            // still get their touches.
            return false;
        }

        /**
         * Left empty because onInterceptTouchEvent never claims the gesture, so no events are
         * routed here.
         */
        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        /**
         * Callback that receives the tapped row view and the value computed for it in
         * onInterceptTouchEvent.
         */
        public interface OnItemClickListener {
            void onItemClick(View view, int position);
        }
    }
}
