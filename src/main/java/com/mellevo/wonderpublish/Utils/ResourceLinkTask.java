package com.mellevo.wonderpublish.Utils;

import android.os.AsyncTask;

import com.android.wslibrary.assignments.UserLogHelper;

import java.util.HashMap;

/**
 * Records, off the main thread, that the user opened a live class: the resource and its link go
 * into the user's action log (UserLogHelper), which sends it to the server when online.
 */
public class ResourceLinkTask extends AsyncTask<Void, Void, Void> {

    private final String resId;
    private final String resLink;

    public ResourceLinkTask(String resId, String resLink) {
        this.resId = resId;
        this.resLink = resLink;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (resId == null || resId.isEmpty()) {
            return null;
        }
        HashMap<String, String> action = new HashMap<>();
        action.put("id", resId);
        action.put("resId", resId);
        action.put("resLink", resLink == null ? "" : resLink);
        action.put("fromTab", "live");
        action.put("actionName", "videos");
        action.put("viewFrom", "");
        new UserLogHelper().logActions(action);
        return null;
    }
}
