/*
 * Shows one editable term/definition row for each entry in two parallel lists, then one extra row
 * whose add button calls back into AddRevisionActivity. Row holders cannot be recycled and are
 * stored by position in valueMap when bound. This keeps typed text across rebinding and lets
 * getTermDefinitionMap collect it later. The context passed in must be an AddRevisionActivity for
 * the add button to work.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.AddRevisionActivity;

import java.util.HashMap;
import java.util.List;

public class AddRevisionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int REVISION_VIEW = 0;
    private static final int ADD_VIEW = 1;
    private Context mContext;
    private List<String> revisionTitles;
    private List<String> revisionDefinition;
    /**
     * Last holder bound at each position; getTermDefinitionMap reads typed text from here, and
     * onBindViewHolder copies text from an older holder into its replacement.
     */
    private HashMap<Integer, RevisionViewHolder> valueMap;

    public AddRevisionListAdapter(Context context, List<String> revisionTitles, List<String> revisionDefinition) {
        mContext = context;
        this.revisionTitles = revisionTitles;
        this.revisionDefinition = revisionDefinition;
        valueMap = new HashMap<>();
    }


    @Override
    public int getItemViewType(int position) {
        // The add row sits at index revisionDefinition.size(); with 3 titles and 3 definitions,
        // positions 0 to 2 are revision rows and position 3 is the add button.
        return position == revisionDefinition.size() ? ADD_VIEW : REVISION_VIEW;
    }

    @Override
    public int getItemCount() {
        // One more than the number of titles, to hold the add row; a null titles list gives no
        // rows at all, not even the add row.
        return revisionTitles == null ? 0 : revisionTitles.size() + 1;
    }

    /**
     * Reads the text as currently typed from every bound holder, and from the source lists for
     * rows never bound. Rows with an empty term or an
     * empty definition are skipped, and keys are renumbered without gaps: rows 0 and 2 filled, row
     * 1 blank, give term0/definition0 and term1/definition1.
     */
    public HashMap<String, String> getTermDefinitionMap() {
        HashMap<String, String> map = new HashMap<>();
        int rowCount = revisionTitles == null ? 0 : revisionTitles.size();
        int mapCnt = 0;
        for(int key = 0; key < rowCount; key++) {
            RevisionViewHolder holder = valueMap.get(Integer.valueOf(key));
            String term = holder != null ? holder.termsEditTxt.getEditText().getText().toString()
                    : revisionTitles.get(key);
            String definition = holder != null ? holder.definitionEditTxt.getEditText().getText().toString()
                    : (revisionDefinition != null && key < revisionDefinition.size() ? revisionDefinition.get(key) : "");
            if(!TextUtils.isEmpty(definition) &&
                    !TextUtils.isEmpty(term)) {
                map.put("term"+ mapCnt, term);
                map.put("definition"+ mapCnt, definition);
                mapCnt++;
            }
        }
        return map;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof RevisionViewHolder) {
            RevisionViewHolder viewHolder = (RevisionViewHolder) holder;
            // Text is first reset from the lists, and a position beyond a list's end starts blank.
            if(revisionTitles != null && revisionTitles.size() > 0 && position < revisionTitles.size()) {
                viewHolder.termsEditTxt.getEditText().setText(revisionTitles.get(position));
            } else {
                viewHolder.termsEditTxt.getEditText().setText("");
            }

            if(revisionDefinition != null && revisionDefinition.size() > 0 && position < revisionDefinition.size()) {
                viewHolder.definitionEditTxt.getEditText().setText(revisionDefinition.get(position));
            } else {
                viewHolder.definitionEditTxt.getEditText().setText("");
            }

            // The copy runs after the reset, so text typed into an earlier holder wins over the
            // list values.
            RevisionViewHolder previous = valueMap.get(Integer.valueOf(position));
            if (previous != null && previous != viewHolder) {
                viewHolder.termsEditTxt.getEditText().setText(previous.termsEditTxt.getEditText().getText().toString());
                viewHolder.definitionEditTxt.getEditText().setText(previous.definitionEditTxt.getEditText().getText().toString());
            }

            // Moves focus to the term field of the last revision row; this line needs
            // revisionTitles to be non-null.
            if (position == (this.revisionTitles.size() - 1)) {
                viewHolder.termsEditTxt.requestFocus();
            }

            // Keyed by position; a new holder bound for a position takes over the text typed in
            // the holder it replaces.
            valueMap.put(Integer.valueOf(position), viewHolder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == REVISION_VIEW) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.study_set_item_view, parent, false);
            RecyclerView.ViewHolder revisionViewHolder = new RevisionViewHolder(itemView);
            // Because it is not recyclable, each holder stays tied to one row, so the EditText
            // contents stored in valueMap stay with their position.
            revisionViewHolder.setIsRecyclable(false);
            return revisionViewHolder;
        } else {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.add_frame_btn, parent, false);
            return new AddViewHolder(itemView);
        }
    }

    public class AddViewHolder extends RecyclerView.ViewHolder {
        FrameLayout addBtnFrame;

        AddViewHolder(View itemView) {
            super(itemView);
            addBtnFrame = (FrameLayout) itemView.findViewById(R.id.addBtnFrame);
            // The cast requires the adapter's context to be an AddRevisionActivity; that activity
            // decides how a row is added.
            addBtnFrame.setOnClickListener(v -> {
                ((AddRevisionActivity)mContext).addRevision();
            });
        }
    }

    public static class RevisionViewHolder extends RecyclerView.ViewHolder {
        TextInputLayout termsEditTxt;
        TextInputLayout definitionEditTxt;

        RevisionViewHolder(View itemView) {
            super(itemView);
            termsEditTxt = (TextInputLayout) itemView.findViewById(R.id.termsEditTxt);
            definitionEditTxt = (TextInputLayout) itemView.findViewById(R.id.definitionEditTxt);

        }
    }
}
