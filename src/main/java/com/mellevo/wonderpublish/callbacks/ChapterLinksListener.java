/*
 * Reports the result of fetching links for a chapter: either a map of links or the exception, each
 * with the originating request.
 */
package com.mellevo.wonderpublish.callbacks;

import com.android.wslibrary.models.ChapterElementsModel;

import java.util.HashMap;

public interface ChapterLinksListener {
    public void onLinksReady(ChapterElementsModel request, HashMap<String, String> links);
    public void onError(ChapterElementsModel request, Exception exception);
}
