/*
 * Lists revision titles with revise, delete, share and popup-menu actions, reporting each action
 * with the row position to an onItemClicked listener. shareList, indexed alongside revisionList,
 * hides the delete and options controls for shared rows; for other rows they show only when a
 * login was detected at construction. The share control's visibility is decided last on each bind
 * by BookContentActivity.enableShareDeeplink, and a share tap is reported through
 * onMenuItemClicked with the share view's id.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.BookContentActivity;

import java.util.List;

public class RevisionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<String> revisionList;
    private onItemClicked listener;
    /**
     * Must hold at least as many entries as revisionList, since binding reads it at the same
     * position.
     */
    private List<Boolean> shareList;
    private boolean isLoggedin;


    public interface onItemClicked {
        void onRevisionClicked(int position);

        void onDeleteClicked(int position);

        void onMenuItemClicked(int itemId, int position);
    }

    public RevisionRecyclerAdapter(Context context, List<String> revisionList, List<Boolean> shareList, onItemClicked onItemClicked) {
        this.mContext = context;
        this.revisionList = revisionList;
        this.listener = onItemClicked;
        this.shareList = shareList;
        // Read once here, so a later login or logout shows only in a new adapter; any access token
        // other than "nil", compared ignoring case, counts as logged in.
        isLoggedin = !PublishSharedPrefs.getInstance(context).getAccessToken().equalsIgnoreCase("nil");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.revision_list_item_view, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView revisionTitleTxt, creatorNameTxt, reviseBtnTxt, shareView, showdeleteview;
        CardView revisionBtnCard;
        ImageView editImgView;
        PopupMenu popup;
        RelativeLayout optionsLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            revisionTitleTxt = (TextView) itemView.findViewById(R.id.revisionTitleTxt);
            revisionBtnCard = (CardView) itemView.findViewById(R.id.revisionBtnCard);
            creatorNameTxt = (TextView) itemView.findViewById(R.id.creatorNameTxt);
            reviseBtnTxt = (TextView) itemView.findViewById(R.id.reviseBtnTxt);
            editImgView = (ImageView) itemView.findViewById(R.id.editImgView);
            shareView = (TextView) itemView.findViewById(R.id.showshareview);
            optionsLayout = (RelativeLayout) itemView.findViewById(R.id.optionslayout);
            showdeleteview = (TextView) itemView.findViewById(R.id.showdeleteview);
            // One popup per holder, built once; its item listener is replaced on each bind so that
            // it reports the current row.
            popup = new PopupMenu(mContext, editImgView);
            popup.inflate(R.menu.edit_menu);
            editImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.show();//showing popup menu
                }
            });
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder c, int position) {
        ViewHolder viewHolder = (ViewHolder) c;
        viewHolder.revisionTitleTxt.setText(revisionList.get(position));

        if (shareList.get(position)) {
            viewHolder.optionsLayout.setVisibility(View.GONE);
            viewHolder.shareView.setVisibility(View.GONE);
            viewHolder.showdeleteview.setVisibility(View.GONE);
        } else {
            viewHolder.showdeleteview.setVisibility(isLoggedin ? View.VISIBLE : View.GONE);
            // The options layout follows the delete view, shown or hidden with it.
            viewHolder.optionsLayout.setVisibility(viewHolder.showdeleteview.getVisibility());
            viewHolder.shareView.setVisibility(View.GONE);
        }

        viewHolder.showdeleteview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click listeners capture the position from this bind, so they report the row
                // index as of the latest bind of this holder.
                listener.onDeleteClicked(position);
            }
        });

        viewHolder.reviseBtnTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRevisionClicked(position);
            }
        });


        viewHolder.popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                listener.onMenuItemClicked(item.getItemId(), position);
                // Returning false marks the menu click as not consumed after the listener has run.
                return false;
            }
        });

        // Overrides the share view visibility set in both branches above.
        if (BookContentActivity.enableShareDeeplink) {
            viewHolder.shareView.setVisibility(View.VISIBLE);
            // Reuses the menu callback, so the listener tells a share apart from menu items by the
            // showshareview id.
            viewHolder.shareView.setOnClickListener(view -> listener.onMenuItemClicked(R.id.showshareview, position));
        } else {
            viewHolder.shareView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return revisionList != null ? revisionList.size() : 0;
    }

    /**
     * Does not notify the adapter, so rows pick up the new list only when they are next bound.
     */
    public void setShareableList(List<Boolean> shareList) {
        this.shareList = shareList;
    }
}
