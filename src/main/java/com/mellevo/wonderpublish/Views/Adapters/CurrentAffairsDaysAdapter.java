/*
 * Lists current-affairs day titles as rows that expand. Expanding a row sorts the full resource
 * list into reading material, PDF, video and web-link groups for that day and fills four nested
 * lists with them. Only one row is open at a time: shared fields keep the views of the last opened
 * row, and that row is collapsed when another opens. The grouped lists and the day model are also
 * shared fields, rebuilt on each expansion and read right after. The PDF and video text clicks
 * pass whichever model was stored last.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.BookSummary;
import com.mellevo.winners.R;

import java.util.ArrayList;

public class CurrentAffairsDaysAdapter extends RecyclerView.Adapter<CurrentAffairsDaysAdapter.CurrentAffairsDaysHolder> {
    /**
     * Titles currently shown; filter replaces this list.
     */
    private ArrayList<String> title;
    /**
     * Full title list that filter searches; at construction it is the same list object as title.
     */
    private ArrayList<String> filterTitle;
    /**
     * getDataByTypes rebuilds the four type lists on each expansion, and the bind click reads them
     * right afterwards.
     */
    private ArrayList<BookSummary> allCurrAffairData, alReadingMaterial, alPDF, alVideo, alWeblink;

    private Context mContext;
    /**
     * Views of the last opened row, null until the first expansion; used to collapse that row when
     * a different one opens.
     */
    private LinearLayout linExpandBuff;
    private ImageView imageBuff;
    private ResourceClickInterface resourceClickInterface;
    /**
     * Labels for the nested adapters; the load methods rely on this order: 0 reading, 1 PDF, 2
     * video, 3 web link.
     */
    private String[] types = {"Reading Material", "PDF", "Video", "WebLink"};
    /**
     * Set on each expansion by clickOnDay and read by the PDF and video click listeners when
     * tapped.
     */
    private BookSummary model;
    private static final String TAG = CurrentAffairsDaysAdapter.class.getSimpleName();


    public CurrentAffairsDaysAdapter(ArrayList<String> title, ArrayList<BookSummary> alCurrAffairData, ResourceClickInterface resourceClickInterface) {
        super();
        this.title = title;
        this.allCurrAffairData = alCurrAffairData;
        this.resourceClickInterface = resourceClickInterface;
        this.filterTitle = title;
    }

    @Override
    public CurrentAffairsDaysHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept so the load methods can build layout managers; they only run from a row click,
        // which comes after a holder exists.
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_current_affairs_day, parent, false);
        return new CurrentAffairsDaysHolder(view);
    }

    /**
     * Expects a title of the form "year month day" with single spaces; fewer than three parts
     * throws ArrayIndexOutOfBoundsException. Example: "2021 March 05" gives year "2021", month
     * "March", day "05".
     */
    private BookSummary clickOnDay(String title) {
        String[] newTitle = title.split(" ");
        String day = newTitle[2];
        int monthInt = 0;
        String month = newTitle[1];
        String year = newTitle[0];

        final String[] months = {
                "January", "February", "March", "April", "May",
                "June", "July", "August", "September",
                "October", "November", "December"
        };
        // Month names match regardless of case; an unknown name leaves monthInt at 0.
        for (int j = 0; j < months.length; j++) {
            if (months[j].equalsIgnoreCase(month)) {
                monthInt = j + 1;
                break;
            }
        }

        String rfsdf;
        // Pads one-digit months to two digits: March gives "05-03-2021", December gives
        // "05-12-2021", and an unmatched month gives "05-00-2021".
        if (monthInt < 10) {
            rfsdf = day + "-" + "0" + monthInt + "-" + year;
        } else {
            rfsdf = day + "-" + monthInt + "" + "-" + year;
        }
        Log.v("sdsdgsgsdfgsdfg", rfsdf);
        return filterSpecificDayData(rfsdf);
    }

    //get clicked day data
    private BookSummary filterSpecificDayData(String day) {
        // Returns the first item whose author string contains the day string, or null when none
        // match or the data list is null.
        if (allCurrAffairData != null) {
            for (int i = 0; i < allCurrAffairData.size(); i++) {
                BookSummary resModel = allCurrAffairData.get(i);
                Log.v("DAteCreatedComparision", resModel.getAuthor() + " filter format  " + day);
                if (resModel.getAuthor().contains(day)) {
                    return resModel;
                }
            }
        }
        return null;
    }

    //sort data according to types and days
    private void getDataByTypes(String day, RecyclerView rvReadingMaterial, RecyclerView rvPdf, RecyclerView rvVideo, RecyclerView rvWebLink) {
        // New lists replace the previous expansion's groups, so lists already given to nested
        // adapters are left unchanged. Unlike filterSpecificDayData, this method needs a non-null
        // data list.
        Log.v(TAG, day);
        alReadingMaterial = new ArrayList<>();
        alPDF = new ArrayList<>();
        alVideo = new ArrayList<>();
        alWeblink = new ArrayList<>();
        BookSummary resModel;
        for (int i = 0; i < allCurrAffairData.size(); i++) {
            resModel = allCurrAffairData.get(i);
            // Compares the first two characters of the row title with characters 8 and 9 of each
            // item's author string; the title needs at least 2 characters and every author string
            // at least 10, or substring throws.
            if (day.substring(0, 2).equalsIgnoreCase(resModel.getAuthor().substring(8, 10))) {
                // A null or empty syllabus, or the literal text "null", counts as reading
                // material. "pdf", "video" and "weblink" match regardless of case, and any other
                // value is left out of all four groups.
                if (resModel.getSyllabus() == null || resModel.getSyllabus().equalsIgnoreCase("null") || resModel.getSyllabus().equalsIgnoreCase("") || resModel.getSyllabus().isEmpty()) {
                    alReadingMaterial.add(resModel);
                } else {
                    if (resModel.getSyllabus().equalsIgnoreCase("pdf")) {
                        alPDF.add(resModel);
                    } else if (resModel.getSyllabus().equalsIgnoreCase("video")) {
                        alVideo.add(resModel);
                    } else if (resModel.getSyllabus().equalsIgnoreCase("weblink")) {
                        alWeblink.add(resModel);
                    }
                }
            }
        }
        //setting adapters
        loadReadingMaterialAdapter(alReadingMaterial, rvReadingMaterial, resourceClickInterface);
        loadPDFAdapter(alPDF, rvPdf, resourceClickInterface);
        loadVideoAdapter(alVideo, rvVideo, resourceClickInterface);
        loadWeblinkAdapter(alWeblink, rvWebLink, resourceClickInterface);
    }

    /**
     * Each load method gives its RecyclerView a new vertical layout manager and a
     * ReadingMaterialAdapter labelled from types, passing on the click interface for the nested
     * rows.
     */
    private void loadPDFAdapter(ArrayList<BookSummary> alPDF, RecyclerView rvPdf, ResourceClickInterface resourceClickInterface) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        rvPdf.setLayoutManager(linearLayoutManager);
        rvPdf.setAdapter(new ReadingMaterialAdapter(types[1], alPDF, resourceClickInterface));
    }

    private void loadReadingMaterialAdapter(ArrayList<BookSummary> readingMaterialData, RecyclerView rvReadingMaterial, ResourceClickInterface resourceClickInterface) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        rvReadingMaterial.setLayoutManager(linearLayoutManager);
        rvReadingMaterial.setAdapter(new ReadingMaterialAdapter(types[0], readingMaterialData, resourceClickInterface));
    }

    private void loadVideoAdapter(ArrayList<BookSummary> alVideo, RecyclerView rvVideo, ResourceClickInterface resourceClickInterface) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        rvVideo.setLayoutManager(linearLayoutManager);
        rvVideo.setAdapter(new ReadingMaterialAdapter(types[2], alVideo, resourceClickInterface));
    }

    private void loadWeblinkAdapter(ArrayList<BookSummary> alWeblink, RecyclerView rvWebLink, ResourceClickInterface resourceClickInterface) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        rvWebLink.setLayoutManager(linearLayoutManager);
        rvWebLink.setAdapter(new ReadingMaterialAdapter(types[3], alWeblink, resourceClickInterface));
    }

    //filter according to search result
    public void filter(String charText, TextView tvNoRecord) {
        // Keeps titles that contain the query as a substring, ignoring case and trimming both; an
        // empty query matches every title. Because it always searches filterTitle, a later search
        // can widen the results again.
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < filterTitle.size(); i++) {
            if (filterTitle.get(i).toLowerCase().trim().contains(charText.toLowerCase().trim())) {
                data.add(filterTitle.get(i));
            }
        }
        title = data;
        if (title.size() == 0) {
            tvNoRecord.setVisibility(View.VISIBLE);
            tvNoRecord.setText("No record found");
        } else {
            tvNoRecord.setVisibility(View.GONE);
            tvNoRecord.setText("Coming soon...");
        }
        // A full refresh, since the visible list is replaced as a whole.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CurrentAffairsDaysHolder holder, int position) {
        //setting days title
        holder.textMonthDayTitle.setText(title.get(position));

        //set adapter of types
        holder.rlDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True only when this click opens the row, so closing clicks skip the data work.
                boolean bNeedToGetData = false;
                // There are three cases. The first expansion ever opens this row. A click on the
                // tracked row toggles it. A click on another row collapses the tracked one, tracks
                // this one and then toggles it.
                if (linExpandBuff == null) {
                    linExpandBuff = holder.linearExpand;
                    imageBuff = holder.imageDrop;
                    holder.linearExpand.setVisibility(View.VISIBLE);
                    // A rotation of 180 degrees marks an open row and 360 a closed one.
                    holder.imageDrop.setRotation(180);
                    bNeedToGetData = true;
                } else {
                    if (linExpandBuff == holder.linearExpand) {
                        if (!(holder.linearExpand.getVisibility() == View.VISIBLE)) {
                            holder.linearExpand.setVisibility(View.VISIBLE);
                            holder.imageDrop.setRotation(180);
                            bNeedToGetData = true;
                        } else {
                            holder.linearExpand.setVisibility(View.GONE);
                            holder.imageDrop.setRotation(360);
                        }
                    } else {
                        linExpandBuff.setVisibility(View.GONE);
                        imageBuff.setRotation(360);

                        imageBuff = holder.imageDrop;
                        linExpandBuff = holder.linearExpand;

                        if (!(holder.linearExpand.getVisibility() == View.VISIBLE)) {
                            holder.linearExpand.setVisibility(View.VISIBLE);
                            holder.imageDrop.setRotation(180);
                            bNeedToGetData = true;
                        } else {
                            holder.linearExpand.setVisibility(View.GONE);
                            holder.imageDrop.setRotation(360);
                        }
                    }
                }
                // Brings the arrow in line with this row's final visibility.
                if (holder.linearExpand.getVisibility() == View.VISIBLE) {
                    holder.imageDrop.setRotation(180);
                } else {
                    holder.imageDrop.setRotation(360);
                }
                if (bNeedToGetData) {
                    // Must run before the size checks below, which read the lists it just rebuilt.
                    getDataByTypes(title.get(position), holder.rvReadingMaterial, holder.rvPDF, holder.rvVideo, holder.rvWeblink);
                    // The reading-material heading stays visible if either the reading or the PDF
                    // group has items.
                    if (alReadingMaterial.size() == 0 && alPDF.size() == 0) {
                        holder.tvReadingMaterial.setVisibility(View.GONE);
                    } else {
                        holder.tvReadingMaterial.setVisibility(View.VISIBLE);
                    }
                    if (alVideo.size() == 0) {
                        holder.tvVideo.setVisibility(View.GONE);
                    } else {
                        holder.tvVideo.setVisibility(View.VISIBLE);
                    }
                    if (alWeblink.size() == 0) {
                        holder.tvWebLink.setVisibility(View.GONE);
                    } else {
                        holder.tvWebLink.setVisibility(View.VISIBLE);
                    }
                    // Looks up the model by the date in this row's title, so it matches the shown day.
                    model = clickOnDay(title.get(position));
                    if (model != null) {
                        holder.textPdfDecs.setText(model.getTitle());
                        holder.textVideoDesc.setText(model.getTitle());
                        holder.textPdfDecs.setPaintFlags(holder.textPdfDecs.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        holder.textVideoDesc.setPaintFlags(holder.textVideoDesc.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        holder.linearExpand.setVisibility(View.VISIBLE);
                    } else {
                        // With no item for this day, the row collapses again even though it was
                        // just opened, while the tracking fields still point at it.
                        holder.linearExpand.setVisibility(View.GONE);
                    }
                } else {
                    // Reached on closing clicks, when the row is already hidden.
                    holder.linearExpand.setVisibility(View.GONE);
                }
            }
        });
        //pdf click
        holder.textPdfDecs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the shared model field when tapped, so it passes whatever the latest
                // expansion stored, or null before any expansion.
                resourceClickInterface.pfdResClick(model);
            }
        });
        holder.textVideoDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resourceClickInterface.videoResClick(model);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null title list is caught and reported as zero rows.
        try {
            return title.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so they shift whenever filter changes the list.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so RecyclerView does not reuse
        // a holder for a different position and creates at least one holder per position.
        return position;
    }

    class CurrentAffairsDaysHolder extends RecyclerView.ViewHolder {
        private TextView textMonthDayTitle, textPdfDecs, textVideoDesc, tvReadingMaterial, tvVideo, tvWebLink;
        private LinearLayout linearExpand;
        private ImageView imageDrop;
        private RecyclerView rvReadingMaterial, rvPDF, rvVideo, rvWeblink;
        private RelativeLayout rlDrop;

        public CurrentAffairsDaysHolder(View itemView) {
            super(itemView);

            textMonthDayTitle = (TextView) itemView.findViewById(R.id.textMonthDayTitle);
            imageDrop = (ImageView) itemView.findViewById(R.id.imageDrop);
            linearExpand = (LinearLayout) itemView.findViewById(R.id.linearExpand);
            textPdfDecs = (TextView) itemView.findViewById(R.id.textPdfDesc);
            textVideoDesc = (TextView) itemView.findViewById(R.id.textVideoDesc);
            tvReadingMaterial = (TextView) itemView.findViewById(R.id.textReadingMaterial);
            tvVideo = (TextView) itemView.findViewById(R.id.textVideo);
            tvWebLink = (TextView) itemView.findViewById(R.id.textWebLink);

            rvReadingMaterial = (RecyclerView) itemView.findViewById(R.id.rvReadingMaterial);
            rvPDF = (RecyclerView) itemView.findViewById(R.id.rvPDF);
            rvVideo = (RecyclerView) itemView.findViewById(R.id.rvVideo);
            rvWeblink = (RecyclerView) itemView.findViewById(R.id.rvWeblink);
            rlDrop = (RelativeLayout) itemView.findViewById(R.id.rlDrop);
        }
    }


    /**
     * Callbacks for resource taps; this adapter calls pfdResClick and videoResClick itself and
     * passes the interface on to the nested adapters.
     */
    public interface ResourceClickInterface {
        void readingMaterialClick(BookSummary clickedReadingMaterial);
        void pfdResClick(BookSummary clickedPdf);
        void videoResClick(BookSummary clickedPdf);
        void webLinkClick(BookSummary clickedWebLink);
    }
}
