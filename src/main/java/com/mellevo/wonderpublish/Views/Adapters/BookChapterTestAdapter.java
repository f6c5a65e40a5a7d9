/*
 * Binds each ChapterElementsModel to a row and routes its taps. A row tap first checks a live
 * test's window against ServerTimeManager's server time. It then hands the model's type, link,
 * book, topic and id to BookContentActivity.checkType. A share tap passes the row position to the
 * fragment. The fragment also supplies the snackbar for messages, with a Toast as the fallback
 * when it has none. updateUsedResStr swaps the seen list and rebinds all rows.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.ChapterElementsModel;
import com.android.wslibrary.time.ServerTimeManager;
import com.google.android.material.snackbar.Snackbar;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;
import com.mellevo.wonderpublish.Views.Fragment.ChapterActivitiesFragment;

import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The practice tests of one chapter (ChapterActivitiesFragment). A row shows the test's name and,
 * when its id is in usedResStr (",id1,id2,"), that it was opened before. A tap on a live test
 * outside its start and end times only shows a message; otherwise it goes to
 * BookContentActivity.checkType, which opens the instructions or the practice screen. The share
 * text hands the row to the fragment.
 */
public class BookChapterTestAdapter extends RecyclerView.Adapter<BookChapterTestAdapter.ViewHolder> {
    private Context mContext;
    private List<ChapterElementsModel> testList;
    private boolean shopView;
    private String usedResStr;
    private ChapterActivitiesFragment activitiesFragment;

    public BookChapterTestAdapter(Context context, List<ChapterElementsModel> testList, Boolean shopView,
                                  String usedResStr, ChapterActivitiesFragment activitiesFragment) {
        this.mContext = context;
        this.testList = testList;
        // A null Boolean counts as false.
        this.shopView = shopView != null && shopView;
        this.usedResStr = usedResStr;
        this.activitiesFragment = activitiesFragment;
    }

    /**
     * Takes the seen-resources string anew and redraws the rows.
     */
    public void updateUsedResStr(String usedResStr) {
        this.usedResStr = usedResStr;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return testList == null ? 0 : testList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ChapterElementsModel test = testList.get(position);
        holder.testNameTxt.setText(test.getResName());

        // The commas around the id keep it from matching inside another id. With usedResStr
        // ",12,45,", id 4 looks for ",4," and is not marked, while id 45 is.
        if (usedResStr != null && usedResStr.contains("," + test.getId() + ",")) {
            holder.seenTxt.setVisibility(View.VISIBLE);
        } else {
            holder.seenTxt.setVisibility(View.GONE);
        }

        // The handler casts mContext to BookContentActivity and parses topicId with
        // Integer.parseInt. The adapter therefore needs that activity as its context and numeric
        // topic ids, or a tap throws.
        holder.itemView.setOnClickListener(v -> {
            // The literal text "null" counts as no start date. The same flag is passed on to
            // checkType as one of its arguments.
            boolean hasTestStartDate = test.getTestStartDate() != null && !test.getTestStartDate().isEmpty()
                    && !test.getTestStartDate().equalsIgnoreCase("null");
            // A live test opens only between its start and end times on the server clock.
            if (hasTestStartDate && test.getTestEndDate() != null) {
                LocalDateTime serverTime = ServerTimeManager.getInstance().getServerTime();
                // '#' is turned back into ':' before parsing. stringToDate throws
                // IllegalArgumentException on a date that matches none of its patterns.
                if (serverTime.isBefore(stringToDate(test.getTestStartDate().replace("#", ":")))) {
                    showMessage("Cannot start test before time.");
                    return;
                } else if (serverTime.isAfter(stringToDate(test.getTestEndDate().replace("#", ":")))) {
                    showMessage("This test has expired");
                    return;
                }
            }
            ((BookContentActivity) mContext).checkType(test.getResType(), test.getResLink(), test.getBookId(),
                    Integer.parseInt(test.getTopicId()), test.getId(), shopView, hasTestStartDate, false, false);
        });

        // Both visibility and listener are reset in each branch because rows are recycled;
        // otherwise a row once bound with sharing would keep its share action.
        if (BookContentActivity.enableShareDeeplink) {
            holder.shareTxt.setVisibility(View.VISIBLE);
            // The position is read from the holder at tap time, not captured at bind, so it stays
            // correct after rows move.
            holder.shareTxt.setOnClickListener(v -> activitiesFragment.onShareItemClicked(holder.getAdapterPosition()));
        } else {
            holder.shareTxt.setVisibility(View.GONE);
            holder.shareTxt.setOnClickListener(null);
        }
    }

    private void showMessage(String message) {
        if (activitiesFragment.getCustomSnackBar() != null) {
            activitiesFragment.getCustomSnackBar().show(message, Snackbar.LENGTH_SHORT);
        } else {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Test dates come as "2020-05-01T10:30:00Z" or, from older answers, as
     * "Fri May 01 10:30:00 UTC 2020".
     */
    private LocalDateTime stringToDate(String dateString) {
        // Only strings containing "UTC" take the long text format. Anything else is parsed as ISO
        // with a literal 'Z', so the time is kept as written with no zone conversion:
        // "2020-05-01T10:30:00Z" becomes 10:30 on 1 May 2020.
        if (dateString.contains("UTC")) {
            try {
                return LocalDateTime.parse(dateString, DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss zzz yyyy").withLocale(Locale.ENGLISH));
            } catch (IllegalArgumentException exception) {
                // A second try with the single-letter zone pattern when the three-letter one fails
                // to parse.
                return LocalDateTime.parse(dateString, DateTimeFormat.forPattern("EEE MMM dd HH:mm:ss z yyyy").withLocale(Locale.ENGLISH));
            }
        }
        return LocalDateTime.parse(dateString, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.book_chapter_test_item, parent, false);
        return new ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView testNameTxt;
        TextView seenTxt;
        TextView shareTxt;

        public ViewHolder(View v) {
            super(v);
            testNameTxt = v.findViewById(R.id.chapterTestNameTxt);
            seenTxt = v.findViewById(R.id.chapterTestSeenTxt);
            shareTxt = v.findViewById(R.id.chapterTestShareTxt);
        }
    }
}
