/*
 * Lists notes from a JSON array, showing each note's quote text in quotation marks beside a
 * checkbox. Checked state comes from the static selectedItems list of row positions held as
 * strings. That list is shared by every instance and is reset to empty whenever an adapter is
 * constructed.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExportNotesAdapter extends RecyclerView.Adapter<ExportNotesAdapter.ViewHolder> {

    private Context context;
    public  static List<String> selectedItems;
    private JSONArray notesArray;

    public ExportNotesAdapter(Context exportNotesActivity, JSONArray notesArray) {
        this.context = exportNotesActivity;
        this.notesArray = notesArray;
        selectedItems = new ArrayList<>();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView exportNoteTxt;
        CheckBox exportCheckBox;
        public ViewHolder(View view) {
            super(view);
            exportCheckBox = view.findViewById(R.id.exportCheckBox);
            exportNoteTxt = view.findViewById(R.id.exportNoteTxt);
        }
    }

    @Override
    public int getItemCount() {
        return notesArray == null? 0 : notesArray.length();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.export_notes_item_view, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject model = notesArray.optJSONObject(position);
        // optString gives an empty string when quote is missing, so such a row shows just two
        // quotation marks.
        holder.exportNoteTxt.setText("\""+model.optString("quote")+"\"");

        // Checked rows are marked not recyclable, so their holder is kept rather than reused for
        // another row; unchecked rows release that hold.
        if(selectedItems.contains(String.valueOf(position))){
            holder.exportCheckBox.setChecked(true);
            holder.setIsRecyclable(false);
        }else{
            holder.exportCheckBox.setChecked(false);
            holder.setIsRecyclable(true);
        }
    }
}
