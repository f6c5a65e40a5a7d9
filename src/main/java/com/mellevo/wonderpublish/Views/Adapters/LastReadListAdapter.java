/*
 * Shows the books the user last opened, one row per JSON object, with the book title and a flag
 * when that book has an update notification. Notifications are JSON strings carrying a bookId. The
 * list passed in is used when it has entries; otherwise the list is loaded from the user database
 * during binding and kept in the field for later rows. JSON errors are logged rather than thrown,
 * so a bad entry leaves its row only partly bound.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.api.EndpointRegistry;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Fragment.UserBooksFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LastReadListAdapter extends RecyclerView.Adapter<LastReadListAdapter.ViewHolder> {

    private static final String TAG = "LastReadListAdapter";

    private Context mContext;
    /**
     * May be null or empty at the start; onBindViewHolder then fills it from the database and
     * reuses it afterwards.
     */
    private List<String> notificationStrings;
    private ArrayList<JSONObject> lastReadBooksArray;
    private UserBooksFragment fragment;


    public LastReadListAdapter(Context context, ArrayList<JSONObject> lastReadArray,
                               List<String> notificationStrings, UserBooksFragment fragment){
        mContext = context;
        this.notificationStrings = notificationStrings;
        this.fragment = fragment;
        lastReadBooksArray = new ArrayList<>();
        // The caller's list is held by reference, so changes the caller makes to it show here
        // after a notify.
        lastReadBooksArray = lastReadArray;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        try{

            // A null entry skips all binding, so the row keeps whatever its holder showed before.
            JSONObject lastOpenBook = lastReadBooksArray.get(position);
            if(lastOpenBook != null) {
                holder.lastReadBookName.setText(lastOpenBook.getString("title"));
                String coverImageUrl = EndpointRegistry.profileImageBooksUrl + "&fileName=" + lastOpenBook.getString("coverImage") + "&id=" + lastOpenBook.getString("bookId");

                // Hidden first and shown only if a notification matches, so a reused holder does
                // not keep another book's flag.
                holder.lastReadNotificationFlag.setVisibility(View.GONE);
                if(notificationStrings != null && !notificationStrings.isEmpty()){
                    // Every entry is checked even after a match, and bookIds are compared as exact
                    // strings. For example, a book with bookId "42" and notifications for "17" and
                    // "42" ends with the flag visible.
                    for(int i = 0; i < notificationStrings.size(); i++){
                        // A malformed entry is logged and skipped, and the loop goes on to the
                        // next one.
                        try{
                            JSONObject notificationObject = new JSONObject(notificationStrings.get(i));
                            if(lastOpenBook.getString("bookId").equals(notificationObject.getString("bookId"))){
                                holder.lastReadNotificationFlag.setVisibility(View.VISIBLE);
                            }
                        }catch(JSONException e){
                            Log.e(TAG, "error while getting notification object", e);
                        }
                    }
                }else{
                    // Reached only when no notifications are held, so each bind in that state
                    // opens and closes the database once.
                    WonderDataSource generalDataSource = new WonderDataSource(mContext, "WonderLibraryUserDB");
                    generalDataSource.openDatabase();
                    String dataUpdatedPrefix = "dataUpdated_Library_";
                    // Overwrites the field, so a non-empty result is reused by later binds without
                    // another query.
                    notificationStrings = generalDataSource.queryGeneralDataIds(dataUpdatedPrefix, "", "");
                    generalDataSource.closeDatabase();

                    if(notificationStrings != null && !notificationStrings.isEmpty()){
                        for(int i = 0; i < notificationStrings.size(); i++){
                            try{
                                JSONObject notificationObject = new JSONObject(notificationStrings.get(i));
                                if(lastOpenBook.getString("bookId").equals(notificationObject.getString("bookId"))){
                                    holder.lastReadNotificationFlag.setVisibility(View.VISIBLE);
                                }
                            }catch(JSONException e){
                                Log.e(TAG, "error while getting notification object", e);
                            }
                        }
                    }else{
                        holder.lastReadNotificationFlag.setVisibility(View.GONE);
                    }
                }


            }

        }catch(JSONException e){
            // A missing title, coverImage or bookId key ends up here, and the row keeps the values
            // set before the failure.
            Log.e(TAG, "exception while getting last read books", e);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View mview = LayoutInflater.from(mContext).inflate(R.layout.last_read_item_view, parent, false);

        return new ViewHolder(mview);
    }

    @Override
    public int getItemCount() {
        return lastReadBooksArray.size();
    }





    public static class ViewHolder extends RecyclerView.ViewHolder{

        TextView lastReadBookName;
        ImageView lastReadBookCover;
        ImageView lastReadNotificationFlag;

        public ViewHolder(@NonNull View itemView) {

            super(itemView);
            lastReadBookName = (TextView) itemView.findViewById(R.id.booknametextlastread);
            lastReadBookCover = (ImageView) itemView.findViewById(R.id.bookcoverimagelastread);
            lastReadNotificationFlag = (ImageView) itemView.findViewById(R.id.notification_flag);

        }
    }
}
