/*
 * Binds each ReadNotesModel to a notes_list_item row, always setting the quote and showing the
 * note text only when there is one.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.ReadNotesModel;
import com.mellevo.winners.R;

import java.util.List;

/**
 * Lists the reader's highlights: each row shows the highlighted passage (quote) and, when the user
 * wrote one, the note on it.
 */
public class NotesRecyclerAdapter extends RecyclerView.Adapter<NotesRecyclerAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * May be null; getItemCount then reports an empty list.
     */
    private final List<ReadNotesModel> notesList;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView quoteTxt, noteTxt;

        public ViewHolder(View itemView) {
            super(itemView);
            quoteTxt = itemView.findViewById(R.id.notesQuoteTxt);
            noteTxt = itemView.findViewById(R.id.notesTextTxt);
        }
    }

    public NotesRecyclerAdapter(Context context, List<ReadNotesModel> notesList) {
        this.mContext = context;
        this.notesList = notesList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the context given at construction rather than the parent's.
        View view = LayoutInflater.from(mContext).inflate(R.layout.notes_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ReadNotesModel note = notesList.get(position);
        holder.quoteTxt.setText(note.getQuote());
        // A highlight without a written note shows the passage alone.
        if (note.getText() == null || note.getText().isEmpty() || note.getText().equalsIgnoreCase("null")) {
            // The literal text "null" is treated the same as a missing note.
            holder.noteTxt.setVisibility(View.GONE);
        } else {
            // Visibility is set on both branches because a recycled holder may have been hidden by
            // an earlier row that had no note.
            holder.noteTxt.setVisibility(View.VISIBLE);
            holder.noteTxt.setText(note.getText());
        }
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list keeps the RecyclerView empty.
        return notesList == null ? 0 : notesList.size();
    }
}
