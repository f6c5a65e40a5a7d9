package com.mellevo.wonderpublish.Utils;

import android.os.AsyncTask;
import android.util.Log;

import com.mellevo.wonderpublish.callbacks.ExtractorListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Reads the downloadable files of a Vimeo video from the Vimeo API ("https://api.vimeo.com/videos/&lt;id&gt;",
 * the url the download sheet builds) for the download sheet: the files by video height go to
 * onExtractorSuccess with the video's largest picture as the thumbnail; a request that fails or a
 * video without files goes to onExtractorError(HTTP status, reason).
 */
public class MediaExtractionTask extends AsyncTask<String, Void, MediaExtractionTask.Result> {

    private static final String TAG = "MediaExtractionTask";

    private final ExtractorListener listener;

    public MediaExtractionTask(ExtractorListener listener) {
        this.listener = listener;
    }

    @Override
    protected Result doInBackground(String... urls) {
        String apiUrl = urls.length > 0 ? urls[0] : "";
        VimeoMediaExtractor.HttpAnswer answer = VimeoMediaExtractor.fetch(apiUrl, true);
        if (!answer.isOk()) {
            return new Result(answer.code, null, "", answer.error());
        }
        try {
            JSONObject video = new JSONObject(answer.body);
            HashMap<Integer, String> files = VimeoMediaExtractor.readFiles(video);
            if (files.isEmpty()) {
                return new Result(answer.code, null, "", "This video has no downloadable files.");
            }
            return new Result(answer.code, files, VimeoMediaExtractor.readThumbnail(video), null);
        } catch (JSONException e) {
            Log.e(TAG, "not a Vimeo video answer: " + apiUrl, e);
            return new Result(answer.code, null, "", "The video details could not be read.");
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (result.files != null) {
            listener.onExtractorSuccess(result.code, result.files, result.thumbnail);
        } else {
            listener.onExtractorError(result.code, result.error);
        }
    }

    static final class Result {
        final int code;
        final HashMap<Integer, String> files;
        final String thumbnail;
        final String error;

        Result(int code, HashMap<Integer, String> files, String thumbnail, String error) {
            this.code = code;
            this.files = files;
            this.thumbnail = thumbnail;
            this.error = error;
        }
    }
}
