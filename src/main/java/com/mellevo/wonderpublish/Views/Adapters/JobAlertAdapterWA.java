/*
 * Shows a list of resources as collapsible rows, each with a title, a content-type label and, when
 * opened, a description link whose colour, dot and click target follow the resource's content
 * type. Expansion works as an accordion: the adapter keeps the last opened row's panel and arrow
 * in linExpandBuff and imageBuff, closes that row when a different one is tapped, and toggles it
 * when the same one is tapped again. Content types "pdf", "video" and "weblink" match
 * case-insensitively, while a null, empty or "null" type counts as reading material and shows as
 * PDF. Taps on the description go to the ResourceClickInterface passed to the constructor.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.IndependentResModel;
import com.mellevo.winners.R;

import java.util.List;

public class JobAlertAdapterWA extends RecyclerView.Adapter<JobAlertAdapterWA.ViewHolder> {
    private List<IndependentResModel> notesList;
    /**
     * Set in onCreateViewHolder from the parent rather than in the constructor. A holder is always
     * created before it is bound, so the context is there for the colour lookups done while
     * binding.
     */
    private Context mContext;
    /**
     * Indexed by content type: 0 for pdf and for untyped rows, 1 for video, 2 for weblink.
     */
    private String[] types = {"PDF", "Video", "WebLink"};
    /**
     * Panel and arrow of the row opened most recently, shared across all holders and null until
     * the first tap.
     */
    private LinearLayout linExpandBuff;
    private ImageView imageBuff;

    /**
     * Callbacks for a tap on a row's description, one for each content type, with readingMaterial
     * used for rows that have no type.
     */
    public interface ResourceClickInterface {
        void videoResClick(IndependentResModel resourcesUrl);

        void pfdResClick(IndependentResModel pfdRes);

        void webLinkClick(IndependentResModel webRes);

        void readingMaterial(IndependentResModel dailyQuizRes);
    }

    private ResourceClickInterface resourceClickInterface;

    private String usedResStr = "";
    private String updatedOrNewResStr = "";
    private ColorStateList updatedBgColor;

    public JobAlertAdapterWA(Context mContext, List<IndependentResModel> jobAlertList,
                             String usedResStr, String updatedOrNewResStr,
                             ResourceClickInterface resourceClickInterface) {
        this.notesList = jobAlertList;
        this.usedResStr = usedResStr;
        this.updatedOrNewResStr = updatedOrNewResStr;
        this.updatedBgColor = ColorStateList.valueOf(mContext.getResources().getColor(R.color.colorAccentOld));
        this.resourceClickInterface = resourceClickInterface;
    }

    /**
     * Untyped rows get the reading-material dot and colour. A type outside the three known ones
     * changes neither the dot nor the text colour.
     */
    private void setResourceColor(TextView textView, String contentType, ImageView dotIndicator) {
        if (contentType == null || contentType.equalsIgnoreCase("null") ||
                contentType.equalsIgnoreCase("") || contentType.isEmpty()) {
            dotIndicator.setBackground(mContext.getResources().getDrawable(
                    R.drawable.rounded_solid_reading_material));
            textView.setTextColor(mContext.getResources().getColor(R.color.reading_material));
            return;
        }
        if (contentType.equalsIgnoreCase("pdf")) {
            dotIndicator.setBackground(mContext.getResources().getDrawable(
                    R.drawable.rounded_solid_reading_material));
            textView.setTextColor(mContext.getResources().getColor(R.color.reading_material));
        } else if (contentType.equalsIgnoreCase("video")) {
            dotIndicator.setBackground(mContext.getResources().getDrawable(
                    R.drawable.rounded_solid_video));
            textView.setTextColor(mContext.getResources().getColor(R.color.video));
        } else if (contentType.equalsIgnoreCase("weblink")) {
            dotIndicator.setBackground(mContext.getResources().getDrawable(
                    R.drawable.rounded_solid_weblink));
            textView.setTextColor(mContext.getResources().getColor(R.color.weblink));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_current_affairs_day, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return notesList.size();
    }

    /**
     * Replaces both strings and redraws the whole list.
     */
    public void refresh(String usedResStr, String updatedOrNewResStr) {
        this.usedResStr = usedResStr;
        this.updatedOrNewResStr = updatedOrNewResStr;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        holder.textMonthDayTitle.setText(notesList.get(position).getResName());

        // Trace: with nothing open, tapping row A opens it and stores it. Tapping B then closes A,
        // stores B and opens B. Tapping B again closes it but keeps it stored, so the next tap on
        // B reopens it.
        holder.rlDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linExpandBuff == null) {
                    linExpandBuff = holder.linearExpand;
                    imageBuff = holder.imageDrop;
                    holder.linearExpand.setVisibility(View.VISIBLE);
                    // A rotation of 180 turns the arrow over; 360 is a full turn, so it looks the
                    // same as the starting 0.
                    holder.imageDrop.setRotation(180);
                } else if (linExpandBuff == holder.linearExpand) {
                    if (holder.linearExpand.getVisibility() == View.VISIBLE) {
                        holder.linearExpand.setVisibility(View.GONE);
                        holder.imageDrop.setRotation(360);
                    } else {
                        holder.linearExpand.setVisibility(View.VISIBLE);
                        holder.imageDrop.setRotation(180);
                    }
                } else {
                    // The previously stored row is closed before this row takes over the buffer,
                    // so at most one panel is left open by these taps.
                    linExpandBuff.setVisibility(View.GONE);
                    imageBuff.setRotation(360);
                    imageBuff = holder.imageDrop;
                    linExpandBuff = holder.linearExpand;
                    if (holder.linearExpand.getVisibility() == View.VISIBLE) {
                        holder.linearExpand.setVisibility(View.GONE);
                        holder.imageDrop.setRotation(360);
                    } else {
                        holder.linearExpand.setVisibility(View.VISIBLE);
                        holder.imageDrop.setRotation(180);
                    }
                }
                // Syncs the arrow with the panel's final visibility after whichever branch ran.
                if (holder.linearExpand.getVisibility() == View.VISIBLE)
                    holder.imageDrop.setRotation(180);
                else holder.imageDrop.setRotation(360);
                // The description texts are filled and underlined only when the row is tapped;
                // OR-ing in the underline flag keeps the view's other paint flags.
                holder.textPdfDecs.setText(notesList.get(position).getResName());
                holder.textVideoDesc.setText(notesList.get(position).getResName());
                holder.textPdfDecs.setPaintFlags(holder.textPdfDecs.getPaintFlags()
                        | Paint.UNDERLINE_TEXT_FLAG);
                holder.textVideoDesc.setPaintFlags(holder.textVideoDesc.getPaintFlags() |
                        Paint.UNDERLINE_TEXT_FLAG);
            }
        });

        // The listener set further down on the same view replaces this one, so only the type-based
        // routing there takes effect.
        holder.textPdfDecs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    resourceClickInterface.pfdResClick(notesList.get(position));
            }
        });
        holder.textVideoDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resourceClickInterface.videoResClick(notesList.get(position));
            }
        });

            // Untyped rows show the PDF label. An unrecognised type sets no label, leaving the
            // text from the layout or from an earlier bind.
            if (notesList.get(position).getIndContentType() == null ||
                    notesList.get(position).getIndContentType().equalsIgnoreCase("null") ||
                    notesList.get(position).getIndContentType().equalsIgnoreCase("") ||
                    notesList.get(position).getIndContentType().isEmpty()) {

                holder.tvReadingMaterial.setText(types[0]);
                holder.tvReadingMaterial.setTextColor(mContext.getResources().getColor(R.color.reading_material));
            } else {
                if (notesList.get(position).getIndContentType().equalsIgnoreCase("pdf")) {
                    holder.tvReadingMaterial.setText(types[0]);
                    holder.tvReadingMaterial.setTextColor(mContext.getResources().getColor(R.color.reading_material));

                } else if (notesList.get(position).getIndContentType().equalsIgnoreCase("video")) {
                    holder.tvReadingMaterial.setText(types[1]);
                    holder.tvReadingMaterial.setTextColor(mContext.getResources().getColor(R.color.video));

                } else if (notesList.get(position).getIndContentType().equalsIgnoreCase("weblink")) {
                    holder.tvReadingMaterial.setText(types[2]);
                    holder.tvReadingMaterial.setTextColor(mContext.getResources().getColor(R.color.weblink));

                }
            }

        // Routes the tap by content type, using the same matching as the label above; a tap on an
        // unrecognised type calls nothing.
        holder.textPdfDecs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notesList.get(position).getIndContentType() == null ||
                        notesList.get(position).getIndContentType().equalsIgnoreCase("null") ||
                        notesList.get(position).getIndContentType().equalsIgnoreCase("") ||
                        notesList.get(position).getIndContentType().isEmpty()) {
                    resourceClickInterface.readingMaterial(notesList.get(position));
                }else {
                    if (notesList.get(position).getIndContentType().equalsIgnoreCase("pdf")) {
                        resourceClickInterface.pfdResClick(notesList.get(position));
                    } else if (notesList.get(position).getIndContentType().equalsIgnoreCase("video")) {
                        resourceClickInterface.videoResClick(notesList.get(position));
                    } else if (notesList.get(position).getIndContentType().equalsIgnoreCase("weblink")) {
                        resourceClickInterface.webLinkClick(notesList.get(position));
                    }
                }
            }
        });

        // The PDF line is always shown, and its text and colours are set again on every bind.
        holder.linearPdf.setVisibility(View.VISIBLE);
        holder.textPdfDecs.setText(notesList.get(position).getResName());
        setResourceColor(holder.textPdfDecs, notesList.get(position).getIndContentType(), holder.imageDot);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position;
    }

    public
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textMonthDayTitle, textPdfDecs, textVideoDesc;
        private ImageView imageDrop, imageDot;
        private LinearLayout linearExpand;
        private LinearLayout linearPdf;
        private TextView tvReadingMaterial, tvVideo, tvWebLink;
        private RelativeLayout rlDrop;

        public ViewHolder(View itemView) {
            super(itemView);

            textMonthDayTitle = (TextView) itemView.findViewById(R.id.textMonthDayTitle);
            imageDrop = (ImageView) itemView.findViewById(R.id.imageDrop);
            imageDot = (ImageView) itemView.findViewById(R.id.imageDot);
            linearExpand = (LinearLayout) itemView.findViewById(R.id.linearExpand);
            textPdfDecs = (TextView) itemView.findViewById(R.id.textPdfDesc);
            textVideoDesc = (TextView) itemView.findViewById(R.id.textVideoDesc);
            linearPdf = (LinearLayout) itemView.findViewById(R.id.linearPdf);
            tvReadingMaterial = (TextView) itemView.findViewById(R.id.textReadingMaterial);
            tvVideo = (TextView) itemView.findViewById(R.id.textVideo);
            tvWebLink = (TextView) itemView.findViewById(R.id.textWebLink);
            rlDrop = (RelativeLayout) itemView.findViewById(R.id.rlDrop);
            // Only the reading-material label shows the type, so the video and weblink labels are
            // hidden once, when the holder is made.
            tvVideo.setVisibility(View.GONE);
            tvWebLink.setVisibility(View.GONE);
        }
    }

}
