/*
 * Click handler that holds one chapter element row's view holder, model, and section and item
 * indexes, all fixed at construction. On a tap it passes them, with the tapped view, to the
 * adapter's onElementClicked, which does the actual handling.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.view.View;

import com.android.wslibrary.models.ChapterElementsModel;

import org.zakariya.stickyheaders.SectioningAdapter;

public final class ChapterElementClickListener implements View.OnClickListener {

    public final ChapterAllElementsAdapterWA adapter;
    public final SectioningAdapter.ItemViewHolder holder;
    public final ChapterElementsModel element;
    /**
     * Stored once, so if rows shift later a tap still reports these indexes.
     */
    public final int sectionIndex, itemIndex;

    public ChapterElementClickListener(ChapterAllElementsAdapterWA adapter, SectioningAdapter.ItemViewHolder holder, ChapterElementsModel element, int sectionIndex, int itemIndex) {
        this.adapter=adapter;
        this.holder=holder;
        this.element=element;
        this.sectionIndex=sectionIndex;
        this.itemIndex=itemIndex;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.onElementClicked(this.holder, this.element, this.sectionIndex, this.itemIndex, view);
    }
}
