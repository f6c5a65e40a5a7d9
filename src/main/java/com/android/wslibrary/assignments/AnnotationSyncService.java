package com.android.wslibrary.assignments;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.database.WonderDataSource;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * Sends the reader's notes and highlights made on the device (the AnnotationActionTable queue) to
 * the server: a created one to annotateSave, a changed one to annotateUpdate, a deleted one to
 * annotateDestroy. A queued action leaves the queue only when the server took it.
 */
public class AnnotationSyncService {

    private static final String TAG = "WSLib Annotations";

    public void syncPendingActions() {
        WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
        dataSource.openDatabase();
        List<JSONObject> actions = dataSource.getAnnotationActions();
        dataSource.closeDatabase();

        for (JSONObject queued : actions) {
            final String annotationId = queued.optString("id");
            final String resourceId = queued.optString("uri");
            String action = queued.optString("action");
            Integer endpointId;
            if (action.equalsIgnoreCase("create")) {
                endpointId = EndpointRegistry.annotateSaveId;
            } else if (action.equalsIgnoreCase("delete")) {
                endpointId = EndpointRegistry.annotateDestroyId;
            } else {
                endpointId = EndpointRegistry.annotateUpdateId;
            }
            // The action is the queue's own bookkeeping, and a created annotation's id is only the
            // local placeholder ("local" + row id): the server gives it its id.
            JSONObject body = queued;
            body.remove("action");
            if (action.equalsIgnoreCase("create")) {
                body.remove("id");
            }
            String url = EndpointRegistry.getInstance().buildUrlWithParams(endpointId, new HashMap<String, String>());
            HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(1, url, body, new HttpRequester.RequestCallback() {
                @Override
                public void onSuccess(String response, int statusCode, boolean cached) {
                    WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
                    dataSource.openDatabase();
                    dataSource.deleteAnnotation(annotationId, resourceId);
                    dataSource.closeDatabase();
                }

                @Override
                public void onFailure(String message, int statusCode) {
                    Log.e(TAG, "annotation " + annotationId + " not sent (" + statusCode + "), kept in the queue");
                }
            });
        }
    }
}
