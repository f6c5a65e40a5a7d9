/*
 * Lists language names as radio rows and marks the one matching the user's saved language
 * preference with a checked button and the accent colour. The preference is read from
 * PublishSharedPrefs on every bind, so a redraw after the preference changes moves the mark. The
 * adapter itself handles no taps.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;

public class LanguageSelectionAdapter extends RecyclerView.Adapter<LanguageSelectionAdapter.ViewHolder> {

    private Context mContext;
    private String[] languages;


    public LanguageSelectionAdapter(){

    }

    public LanguageSelectionAdapter(Context context, String[] languages){
        mContext = context;
        this.languages = languages;
    }



    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Only the selected row gets the accent colour and a checked button. Other rows are
        // reset to the default colour and an unchecked button.
        holder.mLanguage.setText(languages[position]);
        holder.mLanguage.setTextColor(holder.defaultTextColors);
        holder.languageSelector.setChecked(false);

        PublishSharedPrefs publishSharedPrefs = PublishSharedPrefs.getInstance(mContext);
        String lang = publishSharedPrefs.getUserLangPref();

        // "en" marks index 0 and "hi" marks index 1, so the languages array must list them in that
        // order. Any other preference leaves every row unmarked.
        if (lang.equalsIgnoreCase("en")) {
            if (position == 0) {
                holder.mLanguage.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                holder.languageSelector.setChecked(true);
            }
        } else if(lang.equalsIgnoreCase("hi")) {
            if (position == 1) {
                holder.mLanguage.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                holder.languageSelector.setChecked(true);
            }
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflates with the context passed to the constructor rather than the parent's context.
        View mView = LayoutInflater.from(mContext).inflate(R.layout.language_list_item,parent,false);

        return new ViewHolder(mView);

    }


    @Override
    public int getItemCount() {
        return languages.length;
    }

    public static class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder{

        RelativeLayout languageLayout;
        TextView mLanguage;
        RadioButton languageSelector;
        ColorStateList defaultTextColors;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mLanguage = (TextView)itemView.findViewById(R.id.lang_text);
            // Read before any bind changes the colour, so it holds the layout's own colours, which
            // are used to reset unselected rows.
            defaultTextColors = mLanguage.getTextColors();
            languageSelector = (RadioButton)itemView.findViewById(R.id.languageselector);
            languageLayout = (RelativeLayout) itemView.findViewById(R.id.languagelayout);

        }
    }
}
