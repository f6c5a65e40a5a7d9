/*
 * Lists shared notes as cards showing a title, a date and, when known, an author. The three values
 * come from three arrays read at the same position, and the row count is taken from the titles
 * array. Taps go to the owning ShareNotesFragment: the card opens the note at its position, and
 * the menu icon passes its own coordinates to startShareDeleteDialog.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Fragment.ShareNotesFragment;

public class ChapterNotesAdapter extends RecyclerView.Adapter<ChapterNotesAdapter.ViewHolder> {

    private String[] notesTitleList, notesDateTimeList, notesAuthorList;
    private Context mContext;
    private ShareNotesFragment fragment;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mNotesTitle, mNotesCreationDate, mNotesAuthor, mNotesRead;
        private ImageView mNotesMenu;
        private View viewSeperator;
        private CardView mNotesCard;


        public ViewHolder(final View listItem) {
            super(listItem);
            mNotesTitle = listItem.findViewById(R.id.sharenotestitle);
            mNotesCreationDate = listItem.findViewById(R.id.sharenotesdatetime);
            mNotesAuthor = listItem.findViewById(R.id.sharenotesauthor);
            mNotesMenu = listItem.findViewById(R.id.sharemenuimage);
            mNotesRead = listItem.findViewById(R.id.sharenotesread);
            viewSeperator = listItem.findViewById(R.id.view2);
            mNotesCard = listItem.findViewById(R.id.sharenotescard);


        }
    }

    /**
     * The date and author arrays must be at least as long as the titles array, since
     * onBindViewHolder indexes all three by the same position.
     */
    public ChapterNotesAdapter(Context mContext, String[] notesTitleList, String[] notesDateTimeList, String[] notesAuthorList, ShareNotesFragment fragment) {
        this.mContext = mContext;
        this.notesTitleList = notesTitleList;
        this.notesDateTimeList = notesDateTimeList;
        this.notesAuthorList = notesAuthorList;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return notesTitleList.length;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The menu icon is hidden on every bind, before any data check, so it stays hidden in
        // every row whatever the data.
        holder.mNotesMenu.setVisibility(View.GONE);
        if (notesTitleList != null && notesTitleList.length > 0) {
            holder.mNotesTitle.setText(notesTitleList[position]);
            holder.mNotesCreationDate.setText(notesDateTimeList[position]);
            // An author that is null, the text "null" in any case, or empty hides both the author
            // line and its separator. Otherwise the name is shown after "by ".
            if (notesAuthorList[position] != null && !notesAuthorList[position].equalsIgnoreCase("null") && !notesAuthorList[position].isEmpty()) {
                holder.mNotesAuthor.setText("by " + notesAuthorList[position]);
                holder.viewSeperator.setVisibility(View.VISIBLE);
                holder.mNotesAuthor.setVisibility(View.VISIBLE);
            } else {
                holder.viewSeperator.setVisibility(View.GONE);
                holder.mNotesAuthor.setVisibility(View.GONE);
            }
        }
        holder.mNotesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Open the selected note in the reader
                fragment.startNotesReader(position);
            }
        });
        holder.mNotesMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getX and getY give the icon's position within its parent in pixels, truncated to
                // whole numbers before being passed on.
                fragment.startShareDeleteDialog((int) holder.mNotesMenu.getX(), (int) holder.mNotesMenu.getY());
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup group, final int i) {
        View listItem = LayoutInflater.from(mContext).inflate(R.layout.shareable_notes_list_item, group, false);
        ViewHolder viewHolder = new ViewHolder(listItem);
        return viewHolder;
    }
}
