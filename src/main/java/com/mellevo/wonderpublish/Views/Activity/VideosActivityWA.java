/*
 * Shows a list of video resources fetched from a web service, and lets the user open one in a
 * media player or play its audio through a foreground service. On create, init wires the views,
 * loads cached resource data through the helper, builds the adapter over the shared resourcesList,
 * then requests the videos. The JSON reply is parsed on a background task and handed back to
 * displayVideosList on the UI thread. Row taps arrive through VideoItemClickListener and are
 * routed to startVideo, startAudio or stopAudio. The playing track is stored in the library
 * database and mirrored in the adapter, and a receiver registered on resume stops audio when an
 * error broadcast arrives.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.assignments.VideoService;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.models.IndependentResModel;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.IndependentResHelper;
import com.mellevo.wonderpublish.Views.Adapters.IndependentVideoAdapter;
import com.mellevo.wonderpublish.services.AudioPlayerService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosActivityWA extends BaseActivity {

  /**
   * Menu id for the refresh action; onCreateOptionsMenu adds it and onOptionsItemSelected matches
   * it.
   */
  private static final int REFRESH_ITEM_ID = 101;
  private String TAG = VideosActivityWA.class.getSimpleName();
  private Toolbar mToolbar;
  private RecyclerView recyclerView;
  private IndependentVideoAdapter videosAdapterWA;
  /**
   * The adapter holds this same list instance. displayVideosList and PrepareVideosList change it
   * in place and then notify, so assigning a new list after initRecycler would leave the adapter
   * showing the old one.
   */
  private List<IndependentResModel> resourcesList = new ArrayList<>();
  private AVLoadingIndicatorView resourceLoader;
  private RelativeLayout resourceUpdateView;
  private IndependentResHelper indHelper;
  private TextView comingSoonTxt;
  /**
   * Kept so the receiver can be unregistered on the next resume and on destroy.
   */
  private AudioPlayerBroadcastReceiver audioBroadcastReceiver;

  @Override
  protected int getLayoutResource() {
    return R.layout.activity_videos_wa;
  }

  /**
   * A non-empty list replaces the shown items and reveals the recycler. A null or empty list only
   * hides the recycler and shows the coming-soon text, and leaves resourcesList as it was.
   */
  private void displayVideosList(List<IndependentResModel> videos) {
    if (videos != null && !videos.isEmpty()) {
      if (resourcesList == null)
        resourcesList = new ArrayList<>();
      // Clearing and refilling keeps the list instance the adapter was built with.
      resourcesList.clear();
      resourcesList.addAll(videos);
      recyclerView.setVisibility(View.VISIBLE);
      comingSoonTxt.setVisibility(View.GONE);
      videosAdapterWA.notifyDataSetChanged();
    } else {
      recyclerView.setVisibility(View.GONE);
      comingSoonTxt.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The update overlay stays visible until the failure callback hides it, or the success callback
   * does when the status is not 1.
   */
  private void getVideos() {
    resourceUpdateView.setVisibility(View.VISIBLE);
    new VideoService().getAllVideos(new ResultListener() {
      @Override
      public void onWSResultFailed(String message, int statusCode) {
        customSnackBar.showError(statusCode);
        // A 401 opens the session-timeout dialog, whose callback shows an indefinite logging-out
        // message.
        if (statusCode == 401) {
          showSessionTimeOutDialog(() -> {
            customSnackBar.show("Logging out. Please wait...", Snackbar.LENGTH_INDEFINITE);
          });
        }
        // The coming-soon text appears only when nothing was shown before, so a failed refresh
        // keeps an earlier list on screen.
        if (resourcesList.isEmpty()) {
          comingSoonTxt.setVisibility(View.VISIBLE);
        } else {
          comingSoonTxt.setVisibility(View.GONE);
        }
        resourceUpdateView.setVisibility(View.GONE);
        resourceLoader.smoothToHide();
      }

      @Override
      public void onWSResultSuccess(JSONObject response, int statusCode) {
        // optString returns an empty string when "allVideos" is absent, and new JSONArray("")
        // throws, so that case ends in the catch below.
        String videos = response.optString("allVideos");
        try {
          JSONArray videoJson = new JSONArray(videos);
          // Parsing continues on a background task, and the list itself changes later in
          // PrepareVideosList.onPostExecute.
          prepareVideos(videoJson);
        } catch (JSONException e) {
          Log.e(TAG, "onWSResultSuccess: ", e);
          if (resourcesList.isEmpty()) {
            comingSoonTxt.setVisibility(View.VISIBLE);
          }
        }
        if (statusCode != 1) {
          resourceUpdateView.setVisibility(View.GONE);
          resourceLoader.smoothToHide();
        }
      }
    });
  }

  private void init() {
    recyclerView = findViewById(R.id.videoRecyclerViewWA);
    comingSoonTxt = findViewById(R.id.comingSoonTxt);
    resourceLoader = findViewById(R.id.resourceLoader);
    resourceUpdateView = findViewById(R.id.resourceUpdateView);
    // Created before initRecycler so the adapter captures this instance.
    resourcesList = new ArrayList<>();

    indHelper = new IndependentResHelper(this, "dataUpdated_IndependentRes_indvideos");
    setUpActionBar();
    // Must run before initRecycler, because the adapter is built with the helper's cached
    // resources JSON.
    indHelper.loadCachedResources();
    initRecycler();
    getVideos();
  }

  private void initRecycler() {
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(mLayoutManager);
    videosAdapterWA = new IndependentVideoAdapter(this, resourcesList, indHelper.getUserId(), indHelper.getCachedResourcesJson());
    videosAdapterWA.setClickListener(new VideoItemClickListener() {
      @Override
      public void onAudioClicked(int position, IndependentResModel indNotesModel) {
        // Audio needs the network. When offline, an indefinite snackbar appears whose OK action
        // dismisses it.
        if (isNetworkAvailable()) {
          startAudio(indNotesModel);
        } else {
          customSnackBar.showWithAction(getString(R.string.internet_connection_offline_text), "OK", Snackbar.LENGTH_INDEFINITE, () -> {
            customSnackBar.dismiss();
          });
        }
      }

      @Override
      public void onAudioStop() {
        stopAudio();
      }

      @Override
      public void onVideoClicked(int position, IndependentResModel indNotesModel) {
        // Only when online is the item passed to the helper's removeResource. The player opens
        // either way, and the adapter then refreshes the row at position with the helper's current
        // cache JSON.
        if (isNetworkAvailable()) {
          indHelper.removeResource(indNotesModel);
        }
        startVideo(indNotesModel);
        if (videosAdapterWA != null) {
          videosAdapterWA.refresh(position, indHelper.getUserId(), indHelper.getCachedResourcesJson());
        } else {
          customSnackBar.showWithAction(getString(R.string.internet_connection_offline_text), "OK", Snackbar.LENGTH_INDEFINITE, () -> {
            customSnackBar.dismiss();
          });
        }
      }
    });
    recyclerView.setAdapter(videosAdapterWA);
  }

  private void prepareVideos(JSONArray response) {
    new PrepareVideosList(response).execute();
  }

  /**
   * The toolbar is installed only when no action bar exists yet. Title and back arrow are set only
   * if setSupportActionBar actually produced one.
   */
  private void setUpActionBar() {
    mToolbar = (Toolbar) findViewById(R.id.videoToolbarWA);
    if (getSupportActionBar() == null) {
      setSupportActionBar(mToolbar);
      if (getSupportActionBar() != null) {
        getSupportActionBar().setTitle("Videos");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material);
      }
    }

  }

  private void startAudio(IndependentResModel model) {

    // Builds a deep-link URL from the host, the deep-link string resource and fields of the model.
    // It becomes the target of the short link passed to the service for sharing.
    String resourceInfo = String.format(EndpointRegistry.hostUrlA + getResources().getString(R.string.resource_deep_link) + "bookId=%s&chapterId=%s&resId=%s&resType=%s&resPaid=%s&boughtBook=false&chapterIndex=%s&fromAudio=true&fromScreen=%s&chapterName=%s&id=%s",
            model.getBookId(), model.getResId(), model.getResLink(), "AUDIOLINK", Boolean.FALSE, 0, "indVideos", model.getResName(), model.getResId());

    customSnackBar.show("Preparing Audio Channel" ,  Snackbar.LENGTH_SHORT);
    // The playing link is stored before the short link exists, so the adapter can mark the track
    // straight away, and it is cleared again if building the link fails.
    Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack(model.getResLink());
    indHelper.removeResource(model);
    if(videosAdapterWA != null) {
      videosAdapterWA.refresh(indHelper.getUserId(), indHelper.getCachedResourcesJson());
      videosAdapterWA.setPlayingTrack(model.getResLink());
    }
    // The short link is built asynchronously. On success the audio service starts with the short
    // link as "shareAudio". On failure, any playing audio is stopped and the stored track is
    // cleared in both the database and the adapter.
    FirebaseDynamicLinks.getInstance().createDynamicLink().setLink(Uri.parse(resourceInfo)).setDomainUriPrefix(("https://links.example")).setAndroidParameters(new DynamicLink.AndroidParameters.Builder("com.example.app").build()).buildShortDynamicLink()
            .addOnCompleteListener(task -> {
              if (task.isSuccessful()) {
                Intent playerService = new Intent(this, AudioPlayerService.class);
                playerService.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + model.getResLink());
                playerService.putExtra("shopView", false);
                playerService.putExtra("intent", "videos");
                playerService.putExtra("resLink", model.getResLink());
                playerService.putExtra("audioTitle", model.getResName());
                playerService.putExtra("audioOnly", true);
                playerService.setAction("Start_Service");
                playerService.putExtra("shareAudio", task.getResult().getShortLink().toString());
                // Util.startForegroundService uses startForegroundService on API 26 and later and
                // startService before that.
                Util.startForegroundService(this, playerService);

              } else {
                customSnackBar.show("Error while preparing Audio" ,  Snackbar.LENGTH_SHORT);
                stopAudio();
                Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
                if(videosAdapterWA != null)
                  videosAdapterWA.setPlayingTrack("");
              }
            });
  }

  private void startVideo(IndependentResModel model) {
    stopAudio();
    if (model.getResLink().contains("vimeo")) {
      Intent goToResource = new Intent(this, CustomMediaPlayer.class);
      goToResource.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + model.getResLink());
      goToResource.putExtra("shopView", false);
      goToResource.putExtra("intent", "videos");

      if (model.getResLink().contains("https://vimeo") || model.getResLink().contains("https://api.vimeo.com")) {
        String videoId = model.getResLink().substring(model.getResLink().lastIndexOf("/") + 1);
        goToResource.putExtra("resLink", model.getResLink());
      }

      goToResource.putExtra("allowComments", false);
      goToResource.putExtra("displayComments", false);
      goToResource.putExtra("videoResName", model.getResName());
      goToResource.putExtra("videoResId", model.getResId());
      startActivity(goToResource);
    } else {

      Intent goToResource = new Intent(this, CustomMediaPlayer.class);
      goToResource.putExtra("videoUrl", "http://www.youtube.com/watch?v=" + model.getResLink());
      goToResource.putExtra("shopView", false);
      goToResource.putExtra("intent", "videos");

      goToResource.putExtra("resLink", model.getResLink());
      goToResource.putExtra("allowComments", false);
      goToResource.putExtra("displayComments", false);
      goToResource.putExtra("videoResName", model.getResName());
      goToResource.putExtra("videoResId", model.getResId());
      startActivity(goToResource);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    init();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Clearing first stops repeated menu creation from adding a second refresh item.
    menu.clear();
    MenuItem refresh = menu.add(Menu.NONE, REFRESH_ITEM_ID, Menu.NONE, "");
    refresh.setIcon(R.drawable.ic_web_resource_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A receiver exists only after onResume has registered one.
    if (audioBroadcastReceiver != null) {
      unregisterReceiver(audioBroadcastReceiver);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        onBackPressed();
        return true;
      case REFRESH_ITEM_ID:

        // Reloads the cache before fetching, so rows refreshed afterwards use current cached data.
        indHelper.loadCachedResources();
        getVideos();
        customSnackBar.show("Refreshing videos..." , Snackbar.LENGTH_SHORT);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Drop the receiver from an earlier resume so only one stays registered
    if (audioBroadcastReceiver != null) {
      unregisterReceiver(audioBroadcastReceiver);
    }
    IntentFilter exceptionFilter = new IntentFilter();
    // The player service reports failures with this action, and AudioPlayerBroadcastReceiver
    // handles it.
    exceptionFilter.addAction("AUDIO_ERROR");
    audioBroadcastReceiver = new AudioPlayerBroadcastReceiver();
    registerReceiver(audioBroadcastReceiver, exceptionFilter);
  }

  /**
   * Acts only while AudioPlayerService.playerActive is true. It sends the Stop_Service action
   * through the same foreground-start path, then clears the stored track in the database and the
   * adapter. When no player is active, nothing changes, including the stored track.
   */
  public void stopAudio() {
    if (AudioPlayerService.playerActive) {
      Intent stop = new Intent(this, AudioPlayerService.class);
      stop.setAction("Stop_Service");
      Util.startForegroundService(this, stop);
      Mellevo.getInstance().getLibraryDb().setCurrentAudioTrack("");
      if(videosAdapterWA != null)
        videosAdapterWA.setPlayingTrack("");
    }
  }

  /**
   * Turns the JSON array into models off the UI thread, then publishes them on the UI thread in
   * onPostExecute.
   */
  private class PrepareVideosList extends AsyncTask<Void, Void, Void> {

    private JSONArray array;
    /**
     * Filled only in doInBackground and read only after it finishes. displayVideosList copies it
     * into the shared list rather than sharing it.
     */
    private List<IndependentResModel> resModelList = new ArrayList<>();

    private PrepareVideosList() {
    }

    private PrepareVideosList(JSONArray array) {
      this.array = array;
    }

    @Override
    protected Void doInBackground(Void... voids) {
      if (array != null && array.length() > 0) {
        for (int i = 0; i < array.length(); i++) {
          // A missing field makes getString throw, so only that element is logged and skipped. For
          // example, three items where the second lacks "language" give two models.
          try {
            JSONObject notesObject = array.getJSONObject(i);

            IndependentResModel resModel = new IndependentResModel(notesObject.getString("id"), notesObject.getString("title"), notesObject.getString("videoId"), "", "indNotes");
            resModel.setLanguage(notesObject.getString("language"));
            resModel.setVideoType(notesObject.getString("videoType"));
            resModelList.add(resModel);
          } catch (JSONException e) {
            Log.e(TAG, "doInBackground: Error while parsing json", e);
          }
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      // An empty result, whether from an empty array or from every element failing, clears the
      // shared list and shows the coming-soon text. A failed request leaves the old list in place
      // instead.
      if (resModelList.size() > 0) {
        displayVideosList(resModelList);
        comingSoonTxt.setVisibility(View.GONE);
      } else {
        resourcesList.clear();
        if (videosAdapterWA != null)
          videosAdapterWA.notifyDataSetChanged();
        comingSoonTxt.setVisibility(View.VISIBLE);
      }

    }
  }

  /**
   * Callbacks the adapter fires for row taps; initRecycler supplies the implementation.
   */
  public interface VideoItemClickListener {
    void onVideoClicked(int position, IndependentResModel indNotesModel);

    void onAudioClicked(int position, IndependentResModel indNotesModel);

    void onAudioStop();
  }

  private class AudioPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // The action is compared ignoring case. Audio is stopped and the indefinite message shown
      // only once the adapter exists.
      if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("AUDIO_ERROR")) {
        if (videosAdapterWA != null) {
          stopAudio();
          customSnackBar.showWithAction("Audio Channel Is Not Available.", "OK", Snackbar.LENGTH_INDEFINITE, () -> {
            customSnackBar.dismiss();
          });
        }
      }
    }
  }
}
