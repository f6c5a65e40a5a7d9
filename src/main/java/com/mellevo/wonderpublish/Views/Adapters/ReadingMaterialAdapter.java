/*
 * Lists BookSummary items as underlined titles, each with a dot, where one type string given at
 * construction decides, for every row, both the colour and which ResourceClickInterface callback a
 * click fires. The type is matched case-insensitively against the four labels in types, and
 * setColorResource and the click listener run the same ordered checks. A type matching none of the
 * labels leaves default styling, and clicks then do nothing. The inflating Context is captured in
 * onCreateViewHolder and read later during binding.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.BookSummary;
import com.mellevo.winners.R;

import java.util.ArrayList;

public class ReadingMaterialAdapter extends RecyclerView.Adapter<ReadingMaterialAdapter.ReadingMaterialHolder> {

    /**
     * Fixed labels; indexes 0 to 3 select the reading material, PDF, video and web link branches
     * in both the styling and the click dispatch.
     */
    private String[] types = {"Reading Material", "PDF", "Video", "WebLink"};
    /**
     * One type for the whole adapter, so all rows share the same colour and the same click
     * callback.
     */
    private String type;
    private Context mContext;
    private ArrayList<BookSummary> models;
    private CurrentAffairsDaysAdapter.ResourceClickInterface resourceClickInterface;

    public ReadingMaterialAdapter(String type, ArrayList<BookSummary> models,
                                  CurrentAffairsDaysAdapter.ResourceClickInterface resourceClickInterface) {
        this.type = type;
        this.models = models;
        this.resourceClickInterface = resourceClickInterface;
    }

    @NonNull
    @Override
    public ReadingMaterialHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Kept for setColorResource; RecyclerView creates a holder before binding it, so the field
        // is set by the time a bind reads it.
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_read_material, parent, false);

        return new ReadingMaterialHolder(view);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ReadingMaterialHolder holder, @SuppressLint("RecyclerView") int position) {
        BookSummary model = models.get(position);
        holder.tvDescription.setText(model.getTitle());
        // ORs the underline flag into the existing paint flags so any other flags already on the
        // view stay set.
        holder.tvDescription.setPaintFlags(holder.tvDescription.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setColorResource(holder.tvDescription, type, holder.imageDot);

        // The listener captures this row's model, so a click reports the item that was bound to
        // the holder at that time.
        holder.tvDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (types[0].equalsIgnoreCase(type)) {
                    resourceClickInterface.readingMaterialClick(model);
                } else if (types[1].equalsIgnoreCase(type)) {
                    resourceClickInterface.pfdResClick(model);
                } else if (types[2].equalsIgnoreCase(type)) {
                    resourceClickInterface.videoResClick(model);
                } else if (types[3].equalsIgnoreCase(type)) {
                    resourceClickInterface.webLinkClick(model);
                }

            }
        });


    }

    /**
     * The PDF branch uses the same text colour and dot as reading material, while video and web
     * link each use their own pair.
     */
    private void setColorResource(TextView view, String type, ImageView imageDot) {
        if (types[0].equalsIgnoreCase(type)) {
            view.setTextColor(mContext.getResources().getColor(R.color.reading_material));
            imageDot.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_solid_reading_material));
        } else if (types[1].equalsIgnoreCase(type)) {
            view.setTextColor(mContext.getResources().getColor(R.color.reading_material));
            imageDot.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_solid_reading_material));
        } else if (types[2].equalsIgnoreCase(type)) {
            view.setTextColor(mContext.getResources().getColor(R.color.video));
            imageDot.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_solid_video));
        } else if (types[3].equalsIgnoreCase(type)) {
            view.setTextColor(mContext.getResources().getColor(R.color.weblink));
            imageDot.setBackground(mContext.getResources().getDrawable(R.drawable.rounded_solid_weblink));
        }
    }

    class ReadingMaterialHolder extends RecyclerView.ViewHolder {

        private TextView tvDescription;
        private ImageView imageDot;

        public ReadingMaterialHolder(View itemView) {
            super(itemView);

            tvDescription = itemView.findViewById(R.id.textVideoDesc);
            imageDot = itemView.findViewById(R.id.imageDot);

        }


    }
}
