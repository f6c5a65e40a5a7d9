/*
 * Renders a revision set as one header row, one term/definition row per title and a trailing add
 * button, and collects the text typed into rows added after the initial load. Rows whose id has an
 * entry in revisionResult show a score, a coloured side bar and result buttons, and other rows
 * hide them. Rows at or beyond initialCount are tracked in valueMap and forced editable, and
 * getTermDefinitionMap reads their current text back as numbered term/definition pairs. The header
 * and add rows call RevisionActivity, so the adapter's Context must be that activity.
 * refreshListUI drops the tracked rows and moves the boundary between loaded and new rows.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.RevisionActivity;
import com.mellevo.wonderpublish.Views.Activity.WebLinkResourceWebView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class RevisionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types for the header, the title rows and the trailing add button.
     */
    private static final int TOP_VIEW = 0, NORMAL_VIEW = 1, BOTTOM_VIEW = 2;
    private static final String TAG = "Revision Fragment";
    private Context mContext;
    private List<String> revisionTitles;
    private List<String> revisionDefinition;
    /**
     * Starts false, so loaded rows are read-only until setEdit(true).
     */
    private boolean isEdit;
    private HashMap<String, JSONObject> revisionResult;
    private List<String> revisoinIds;
    /**
     * Holders of rows added after the initial load, keyed by row index minus initialCount;
     * trackNewRow marks each holder placed here as non-recyclable.
     */
    private HashMap<Integer, NormalViewHolder> valueMap;
    /**
     * First row index counted as newly added; set to the title count at construction.
     */
    private int initialCount = 0;
    private String syllabus;

    public RevisionListAdapter(Context context, List<String> revisionTitles, List<String> revisionDefinition,
                               HashMap<String, JSONObject> revisionResult, List<String> revisoinIds, String syllabus) {
        this.mContext = context;
        this.revisionResult = revisionResult;
        this.revisoinIds = revisoinIds;
        this.syllabus = syllabus;
        this.revisionTitles = revisionTitles;
        this.initialCount = revisionTitles.size();
        this.revisionDefinition = revisionDefinition;
        valueMap = new HashMap<>();
    }


    @Override
    public int getItemCount() {
        // One extra row before and one after the titles, so 3 titles give 5 rows; a null or empty
        // list shows nothing, not even the header or the add button.
        return (revisionTitles !=null && !revisionTitles.isEmpty()) ? (revisionTitles.size() + 2) : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TOP_VIEW;
        } else if ((revisionTitles.size() + 1) == position) {
            return BOTTOM_VIEW;
        } else {
            return NORMAL_VIEW;
        }
    }

    /**
     * Walks the tracked holders in the map's iteration order and keeps only rows with both fields
     * filled, numbering them from 0 without gaps. For example, if the first tracked row has an
     * empty definition and the second is complete, the second is stored as "term0" and
     * "definition0".
     */
    public HashMap<String, String> getTermDefinitionMap() {
        HashMap<String, String> hashMap = new HashMap<>();
        int index = 0;
        Iterator iterator = valueMap.keySet().iterator();
        while (iterator.hasNext()) {
            Integer key = (Integer) iterator.next();
            NormalViewHolder holder = valueMap.get(key);
            boolean isEmptyDefined = TextUtils.isEmpty(holder.mDefinition.getEditText().getText().toString());
            boolean isEmptytitle = TextUtils.isEmpty(holder.mTitle.getEditText().getText().toString());
            if (!TextUtils.isEmpty(holder.mDefinition.getEditText().getText().toString()) && !TextUtils.isEmpty(holder.mTitle.getEditText().getText().toString())) {
                hashMap.put("term" + index, holder.mTitle.getEditText().getText().toString());
                hashMap.put("definition" + index, holder.mDefinition.getEditText().getText().toString());
                index = index + 1;
            }
        }
        return hashMap;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Shifts past the header row, so adapter position 1 becomes list index 0.
        int position = pos - 1;
        if (holder instanceof NormalViewHolder) {
            NormalViewHolder normalViewHolder = (NormalViewHolder) holder;
            // Applies the edit flag first; new rows further down override it with true.
            normalViewHolder.mTitle.getEditText().setEnabled(isEdit);
            normalViewHolder.mDefinition.getEditText().setEnabled(isEdit);
            if (revisionTitles != null && revisionTitles.size() > 0) {
                normalViewHolder.mTitle.getEditText().setText(revisionTitles.get(position));
            }
            if (revisionDefinition != null && revisionDefinition.size() > 0) {
                normalViewHolder.mDefinition.getEditText().setText(revisionDefinition.get(position));
            }
            // The last title's row requests focus, which puts the cursor in a row that was just
            // appended.
            if (position == revisionTitles.size() - 1) {
                normalViewHolder.mTitle.requestFocus();
            }


            // Both search buttons capture position from this bind and open WebLinkResourceWebView
            // with the built URL; they differ only in the search site and the resourceContext
            // extra.
            normalViewHolder.webPrefsLayout.setOnClickListener(view -> {
                // The title and syllabus are URL encoded into the query.
                String url = "https://www.google.com/search?q=" + Uri.encode(revisionTitles.get(position) + " " + syllabus);
                Intent weblinkintent = new Intent(mContext, WebLinkResourceWebView.class);
                weblinkintent.putExtra("search_query", url);
                weblinkintent.putExtra("resourceContext", "web");
                weblinkintent.putExtra("shopView", true);
                mContext.startActivity(weblinkintent);
            });

            normalViewHolder.videoPrefsLayout.setOnClickListener(view -> {
                String url = "https://www.youtube.com/results?search_query=" + Uri.encode(revisionTitles.get(position) + " " + syllabus);
                Intent weblinkIntent = new Intent(mContext, WebLinkResourceWebView.class);
                weblinkIntent.putExtra("search_query", url);
                weblinkIntent.putExtra("resourceContext", "video");
                weblinkIntent.putExtra("shopView", true);
                mContext.startActivity(weblinkIntent);
            });

            // Rows past the end of revisoinIds have no id, such as rows added since loading, and
            // take the no-result path below.
            if (position < revisoinIds.size()) {
                String revId = revisoinIds.get(position);
                if (revisionResult.containsKey(revId)) {
                    JSONObject jsonObject = revisionResult.get(revId);
                    normalViewHolder.sideBar.setVisibility(View.VISIBLE);
                    normalViewHolder.scoreTxt.setVisibility(View.VISIBLE);
                    normalViewHolder.resultBtnLayout.setVisibility(View.VISIBLE);
                    // Example: total 4 and "true" 3 give missCount 1 and a ratio of 0.75, which
                    // takes the first colour branch.
                    int total = jsonObject.optInt("total");
                    int missCount = total - jsonObject.optInt("true");
                    // Ratio of correct answers to total, between 0 and 1 when the correct count
                    // does not exceed total; with both values 0 it is NaN, both comparisons fail
                    // and the row shows the perfect message.
                    float failCount = (float) Float.valueOf(jsonObject.optString("true")) / (float) Float.valueOf(total + "");
                    int sideBarCol;
                    normalViewHolder.scoreTxt.setText(String.format("Missed %d out of %d times.", missCount, total));
                    // Ratios from 0.5 up to but not including 1 get one colour and ratios below
                    // 0.5 another; anything else, including exactly 1, gets the third colour, the
                    // perfect message and hidden result buttons.
                    if (failCount >= 0.5 && failCount < 1.0) {
                        sideBarCol = Color.parseColor("#F2C94C");
                    } else if (failCount < 0.5) {
                        sideBarCol = Color.parseColor("#B72319");
                    } else {
                        sideBarCol = Color.parseColor("#46B520");
                        normalViewHolder.scoreTxt.setText("Perfect! all correct attempts.");
                        normalViewHolder.resultBtnLayout.setVisibility(View.GONE);
                    }
                    normalViewHolder.sideBar.setBackgroundColor(sideBarCol);
                    normalViewHolder.scoreTxt.setTextColor(sideBarCol);
                } else {
                    //add or edit text and enable
                    normalViewHolder.scoreTxt.setVisibility(View.GONE);
                    normalViewHolder.resultBtnLayout.setVisibility(View.GONE);
                    normalViewHolder.sideBar.setVisibility(View.GONE);
                    // Runs after the stored title and definition are set, so text that trackNewRow
                    // copies from an earlier holder of this row wins over them.
                    if (position >= initialCount) {
                        // Keyed by offset from initialCount so a holder later bound to the same
                        // row replaces its old entry and takes over its typed text.
                        trackNewRow(normalViewHolder, position - initialCount);
                        // Set after the isEdit flag, so a new row stays editable even while isEdit
                        // is false.
                        normalViewHolder.mTitle.getEditText().setEnabled(true);
                        normalViewHolder.mDefinition.getEditText().setEnabled(true);
                    }

                }

            } else {
                //add or edit text and enable
                normalViewHolder.scoreTxt.setVisibility(View.GONE);
                normalViewHolder.resultBtnLayout.setVisibility(View.GONE);
                normalViewHolder.sideBar.setVisibility(View.GONE);
                // Same handling as the branch above, for rows that have no id.
                if (position >= initialCount) {
                    trackNewRow(normalViewHolder, position - initialCount);
                    normalViewHolder.mTitle.getEditText().setEnabled(true);
                    normalViewHolder.mDefinition.getEditText().setEnabled(true);
                }
            }

        } else if (holder instanceof TopViewHolder) {
            TopViewHolder topViewHolder = (TopViewHolder) holder;
            // Re-enabled on every bind, because a click below disables it to block repeat taps
            // until the header is bound again.
            topViewHolder.mcqCards.setEnabled(true);
            // The cast requires the adapter's Context to be a RevisionActivity, or the click
            // throws ClassCastException.
            topViewHolder.flashCards.setOnClickListener(v -> ((RevisionActivity) mContext).startFlashCards());
            topViewHolder.mcqCards.setOnClickListener(v -> {
                topViewHolder.mcqCards.setEnabled(false);
                ((RevisionActivity) mContext).startRevisionMCQ();
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TOP_VIEW) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.revision_top_view_item, parent, false);
            return new TopViewHolder(view);
        } else if (viewType == NORMAL_VIEW) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.revision_list_item, parent, false);
            return new NormalViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.add_frame_btn, parent, false);
            return new AddViewHolder(view);
        }
    }


    /**
     * put returns the holder previously tracked under key; when that is a different holder, its
     * typed text is copied into the new one before it drops out of the map. Re-binding the same
     * holder to the same row changes nothing.
     */
    private void trackNewRow(NormalViewHolder holder, int key) {
        NormalViewHolder previous = valueMap.put(key, holder);
        if (previous != null && previous != holder) {
            holder.mTitle.getEditText().setText(previous.mTitle.getEditText().getText().toString());
            holder.mDefinition.getEditText().setText(previous.mDefinition.getEditText().getText().toString());
        }
        if (previous != holder) {
            // A tracked holder is never reused for another row, so its typed text stays with its row.
            holder.setIsRecyclable(false);
        }
    }

    /**
     * Forgets every tracked row and treats rows from the given index on as new, then rebinds
     * everything, which tracks those rows again.
     */
    public void refreshListUI(int initialCount) {
        valueMap.clear();
        this.initialCount = initialCount;
        notifyDataSetChanged();
    }


    /**
     * Rebinds all rows so the new flag reaches the fields of rows already on screen.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    public static class TopViewHolder extends RecyclerView.ViewHolder {

        CardView flashCards, mcqCards;

        public TopViewHolder(@NonNull View mView) {
            super(mView);
            flashCards = mView.findViewById(R.id.flashCards);
            mcqCards = mView.findViewById(R.id.mcqCards);
        }
    }

    public static class NormalViewHolder extends RecyclerView.ViewHolder {

        TextInputLayout mTitle, mDefinition;
        TextView scoreTxt;
        LinearLayout resultBtnLayout;
        FrameLayout webPrefsLayout, videoPrefsLayout;
        View sideBar;

        public NormalViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.termsEditTxtHolder);
            mDefinition = itemView.findViewById(R.id.definitionEditTxtHolder);
            scoreTxt = itemView.findViewById(R.id.scoreTxt);
            resultBtnLayout = itemView.findViewById(R.id.resultBtnLayout);
            webPrefsLayout = itemView.findViewById(R.id.webPrefsLayout);
            sideBar = itemView.findViewById(R.id.sideBar);
            videoPrefsLayout = itemView.findViewById(R.id.videoPrefsLayout);
        }
    }

    /**
     * Inner class so its click can reach mContext; the listener is set once at creation because
     * this row carries no per-position data.
     */
    public class AddViewHolder extends RecyclerView.ViewHolder {
        FrameLayout addBtnFrame;

        AddViewHolder(View view) {
            super(view);
            addBtnFrame = view.findViewById(R.id.addBtnFrame);
            addBtnFrame.setOnClickListener(view1 -> ((RevisionActivity) mContext).addRevision());
        }
    }

}
