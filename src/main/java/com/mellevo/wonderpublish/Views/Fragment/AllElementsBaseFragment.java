package com.mellevo.wonderpublish.Views.Fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.wslibrary.models.ChapterElementsModel;
import com.mellevo.wonderpublish.Utils.CustomSnackBar;

/**
 * What ChapterAllElementsAdapterWA reads and calls on the fragment that lists a chapter's
 * elements: AllElementsFragment and AllElementsFragmentWA (the flavor's all_tab_screen_name picks
 * one) both build that adapter with themselves.
 */
public abstract class AllElementsBaseFragment extends Fragment {
    public CustomSnackBar customSnackbar;
    public boolean isVideoPaused = false;

    public abstract ChapterElementsModel getChapterElementModel(int index);

    public abstract boolean isRecyclerComputingOrScrolling();

    public abstract void onItemClicked(ChapterElementsModel chapterElementsModel, String action, int index, int type);

    public abstract void downloadVideo(String url, ChapterElementsModel chapterElementsModel);

    public abstract void showAvailableDownloadOptions(View view, ChapterElementsModel chapterElementsModel);

    public abstract void resumeVideoDownload(ChapterElementsModel chapterElementsModel);
}
