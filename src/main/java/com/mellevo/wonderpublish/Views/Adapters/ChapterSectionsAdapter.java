/*
 * Shows a chapter's section titles as a numbered list. Each row gets its 1-based position in a
 * monospace counter and the part of its title after the first space, while the description view is
 * hidden.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;

public class ChapterSectionsAdapter extends RecyclerView.Adapter<ChapterSectionsAdapter.ViewHolder> {
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mSectionName,mSectionDesc,sectionCounterTxt;

        public ViewHolder(View view) {
            super(view);
            mSectionName = view.findViewById(R.id.sectiontitle);
            mSectionDesc = view.findViewById(R.id.sectiondesc);
            sectionCounterTxt = view.findViewById(R.id.sectionCounterTxt);
        }
    }
    private Typeface typeface;

    private Context mContext;
    private String[] sectionTitles;
    /**
     * The descriptions are stored but never read while binding.
     */
    private String[] sectionDesc;
    public ChapterSectionsAdapter(Context context, String[] sectionTitles,String[] sectionDesc) {
        mContext = context;
        this.sectionTitles = sectionTitles;
        this.sectionDesc = sectionDesc;
        typeface = Typeface.MONOSPACE;

    }

    @Override
    public int getItemCount() {
        // The count reads sectionTitles directly, so a null array throws here before the null
        // check in the bind method is reached.
        return sectionTitles.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (sectionTitles != null && sectionTitles.length > 0) {
            // A title is split at its first space into at most two parts, e.g. "1.2 Cell
            // structure" becomes ["1.2", "Cell structure"]. A title with no space yields one part,
            // so index 1 fails.
            String[] sectionCounter=sectionTitles[position].split(" ",2);
            holder.mSectionName.setText(sectionCounter[1]);
            holder.mSectionName.setTextColor(Color.parseColor("#DE000000"));
            holder.sectionCounterTxt.setTypeface(typeface);
            // The counter is derived from the position, not from the title's first token, so the
            // third row always shows "3".
            holder.sectionCounterTxt.setText(String.valueOf(position + 1));
            holder.mSectionDesc.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.chapter_section_list_item, viewGroup, false);
        return new ViewHolder(view);
    }
}
