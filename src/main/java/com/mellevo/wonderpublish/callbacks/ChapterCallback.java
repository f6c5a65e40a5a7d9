/*
 * Callback that receives a chapter's name and its loaded element model.
 */
package com.mellevo.wonderpublish.callbacks;

import com.android.wslibrary.models.ChapterElementsModel;

public interface ChapterCallback {
    public void onChapterLoaded(String name, ChapterElementsModel chapterElementsModel);
}
