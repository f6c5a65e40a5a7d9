package com.mellevo.wonderpublish.Utils;

import android.os.AsyncTask;

import com.android.wslibrary.assignments.UserLogHelper;
import com.android.wslibrary.models.ChapterElementsModel;

import java.util.HashMap;

/**
 * Records, off the main thread, that the user opened a video of a chapter from the all tab: each
 * element goes into the user's action log (UserLogHelper), which sends it to the server when
 * online.
 */
public class ChapterElementTask extends AsyncTask<ChapterElementsModel, Void, Void> {

    @Override
    protected Void doInBackground(ChapterElementsModel... elements) {
        for (ChapterElementsModel element : elements) {
            if (element == null || element.getId() == null || element.getId().isEmpty()) {
                continue;
            }
            HashMap<String, String> action = new HashMap<>();
            action.put("id", element.getId());
            action.put("resId", element.getId());
            action.put("resLink", element.getResLink() == null ? "" : element.getResLink());
            action.put("fromTab", "all");
            action.put("actionName", "videos");
            action.put("viewFrom", "");
            new UserLogHelper().logActions(action);
        }
        return null;
    }
}
