/*
 * Renders one row per filter label, each showing the current choice or a "Select <label>" prompt,
 * and passes taps on enabled rows to OnOptionItemSelected. The three lists are matched by index.
 * labelStrList fixes the row count, while selectedStrList and enabledOptions may be shorter, and a
 * missing entry counts as no choice or as disabled. Disabled rows get grey text, and a tap on one
 * shows a toast instead of calling back.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mellevo.winners.R;

import java.util.List;

public class FilterOptionViewAdapter extends RecyclerView.Adapter<FilterOptionViewAdapter.ViewHolder> {
    public interface OnOptionItemSelected {
        void onOptionSelected(int position);
    }

    private Context context;
    private List<String> labelStrList;
    private List<String> selectedStrList;
    private List<Boolean> enabledOptions;

    private OnOptionItemSelected listener;


    public FilterOptionViewAdapter(Context context,
                                   List<String> labelStrList,
                                   List<String> selectedStrList,
                                   OnOptionItemSelected optionItemSelectedListener,
                                   List<Boolean> enabledOptions) {
        this.context = context;
        this.labelStrList = labelStrList;
        this.selectedStrList = selectedStrList;
        this.listener = optionItemSelectedListener;
        this.enabledOptions = enabledOptions;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView filterLabelTxt, selectedFilterTxt;
        FrameLayout selectedFilterLayout;

        public ViewHolder(View view) {
            super(view);
            filterLabelTxt = view.findViewById(R.id.filterLabelTxt);
            selectedFilterTxt = view.findViewById(R.id.selectedFilterTxt);
            selectedFilterLayout = view.findViewById(R.id.selectedFilterLayout);

            // Index 2 of getCompoundDrawables is the right drawable, and the layout must supply
            // one, since a null here would fail on setColorFilter. It is tinted the same
            // translucent grey used for disabled text.
            Drawable codeDrawable = selectedFilterTxt.getCompoundDrawables()[2];
            codeDrawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#B8444444"), PorterDuff.Mode.SRC_IN));
        }
    }

    @Override
    public int getItemCount() {
        return labelStrList != null ? labelStrList.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.filter_item_view, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int itemPosition) {

        boolean enabled;

        // Rows beyond the end of enabledOptions are disabled; enabledOptions itself must be
        // non-null.
        if(itemPosition < enabledOptions.size()){
            enabled = enabledOptions.get(itemPosition);
        } else{
            enabled = false;
        }




        // The stored choice shows only when it exists at this index, is non-empty and the row is
        // enabled. For example, with labels [Board, Grade] and selections ["Science"], row 1 shows
        // "Select Grade".
        if (!selectedStrList.isEmpty() && itemPosition < selectedStrList.size() && !TextUtils.isEmpty(selectedStrList.get(itemPosition)) && enabled) {
            holder.selectedFilterTxt.setText(selectedStrList.get(itemPosition));
        } else {
            holder.selectedFilterTxt.setText(String.format("Select %s", labelStrList.get(itemPosition)));
        }

        if(enabled){
            // Enabled text uses the theme color, and disabled text matches the drawable tint.
            holder.selectedFilterTxt.setTextColor(ContextCompat.getColor(context, R.color.colorActionBarText));
        }else{
            holder.selectedFilterTxt.setTextColor(Color.parseColor("#b8444444"));
        }

        // The lambda captures enabled and itemPosition from this bind, so a tap uses the state the
        // row had when it was last bound.
        holder.selectedFilterLayout.setOnClickListener((view) -> {
            if(enabled){
                listener.onOptionSelected(itemPosition);
            }else{
                Toast.makeText(context,"No further options available for this field.",Toast.LENGTH_SHORT).show();
            }

        });

        holder.filterLabelTxt.setText(labelStrList.get(itemPosition));
    }
}
