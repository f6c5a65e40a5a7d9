/*
 * Shows one editable term and definition pair for each element of a JSON array, with each
 * definition prefilled from that element's "quote" field. After a field is edited to non-empty
 * text, its row holder is recorded in currentViews under its position. getTermDefinitionMap reads
 * the live text of only those recorded rows, checks them, and returns the pairs or null. Holders
 * are marked as not recyclable, so each recorded holder stays tied to one row.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mellevo.winners.R;

import java.util.HashMap;

import org.json.JSONArray;

public class StudySetAdapter extends RecyclerView.Adapter<StudySetAdapter.ViewHolder> {
    private Context context;
    private JSONArray jsonArray;
    /**
     * Maps adapter position to the live holder of that row. Reading a value gives the current
     * EditText text, not a saved copy.
     */
    private HashMap<Integer, ViewHolder> currentViews;

    public StudySetAdapter(Context context, JSONArray jsonArray){
        this.context = context;
        this.jsonArray = jsonArray;
        this.currentViews = new HashMap<>();
    }


    @Override
    public int getItemCount() {
        return jsonArray==null?0:jsonArray.length();
    }

    /**
     * Builds keys from the position, for example {term0=a, definition0=b, term3=c, definition3=d}
     * for recorded rows 0 and 3. Rows never edited are absent. The loop keeps going after a
     * failure so that every empty recorded field gets its error, and any empty field makes the
     * result null.
     */
    public HashMap<String,String> getTermDefinitionMap(){
        HashMap<String,String> currentTermDefinitionMap = new HashMap<>();
        boolean allValid  = true;
        for (Integer integer: currentViews.keySet()){
            ViewHolder viewHolder = currentViews.get(integer);
            if (TextUtils.isEmpty(viewHolder.definitionEditTxt.getEditText().getText().toString())){viewHolder.definitionEditTxt.setError("Cannot be empty!"); allValid = false;}
            if (TextUtils.isEmpty(viewHolder.termsEditTxt.getEditText().getText().toString())){viewHolder.termsEditTxt.setError("Cannot be empty!");allValid = false;}
            currentTermDefinitionMap.put("term"+integer, viewHolder.termsEditTxt.getEditText().getText().toString());
            currentTermDefinitionMap.put("definition"+integer, viewHolder.definitionEditTxt.getEditText().getText().toString());

        }
        return allValid?currentTermDefinitionMap:null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Any exception while restoring the term is caught and ignored, so the definition is still
        // bound.
        try{
            if (currentViews.containsKey(position)){
                // Restores the term from the title saved by the watchers for this position.
                holder.termsEditTxt.getEditText().setText(currentViews.get(position).title);
            }else {
                holder.termsEditTxt.getEditText().setText("");
            }
        }catch (Exception e){
        }
        // The definition is restored from the tracked row if there is one, otherwise prefilled from
        // the "quote" field, which replaces any text that was typed but not recorded.
        ViewHolder saved = currentViews.get(position);
        holder.definitionEditTxt.getEditText().setText(saved != null ? saved.definitionEditTxt.getEditText().getText().toString() : jsonArray.optJSONObject(position).optString("quote"));
        // These setText calls run before this bind adds its watchers, so prefilling alone does not
        // add the row to currentViews.
        holder.definitionEditTxt.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing a field shows an error but leaves the row in currentViews.
                // getTermDefinitionMap then reports it as invalid.
                if (TextUtils.isEmpty(s)){
                    holder.definitionEditTxt.setError("Cannot be empty!");
                }else {
                    holder.definitionEditTxt.setError(null);
                    // Both watchers copy the term text into title, which onBindViewHolder reads
                    // back when this position is bound again.
                    holder.title = holder.termsEditTxt.getEditText().getText().toString();
                    currentViews.put(position,holder);
                }
            }

        });
        holder.termsEditTxt.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)){
                    holder.termsEditTxt.setError("Cannot be empty!");
                }else {
                    holder.termsEditTxt.setError(null);
                    holder.title = holder.termsEditTxt.getEditText().getText().toString();
                    currentViews.put(position,holder);
                }
            }

        });
        // Returning false from onCreateActionMode cancels the selection action mode, so the cut,
        // copy and paste bar does not open on this field.
        holder.termsEditTxt.getEditText().setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        holder.definitionEditTxt.getEditText().setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        // Stops RecyclerView from reusing this holder for another position, which keeps
        // currentViews entries matched to their rows.
        holder.setIsRecyclable(false);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.study_set_item_view, parent,false);
        return new ViewHolder(view);
    }

    /**
     * An inner class, so the watchers and holders share the adapter's currentViews. title holds
     * the term text as of the last non-empty edit.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextInputLayout termsEditTxt,definitionEditTxt;
        String title;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            termsEditTxt = itemView.findViewById(R.id.termsEditTxt);
            definitionEditTxt = itemView.findViewById(R.id.definitionEditTxt);
            title = "";
        }
    }
}
