/*
 * Shows chat messages in a RecyclerView, one row per id in the id list, with each row's data
 * looked up in the id-to-message map. Each row binds a NotificationModel into a data-bound layout
 * and shows a marker icon for admin messages. When option customization is allowed, each row gets
 * a popup menu whose picks go to the hosting CustomMediaPlayer along with that row's message. The
 * allow flag is fixed at construction and is read both when holders are built and when they are
 * bound.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.models.NotificationModel;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Activity.CustomMediaPlayer;
import com.mellevo.wonderpublish.binding.BaseNotificationDetailBinding;

import java.util.HashMap;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {
    private Context mContext;
    private List<String> idList;
    private PopupMenu adminPopUpMenu;
    private HashMap<String, NotificationModel> messageMap;
    private boolean allowAdminAccess;


    /**
     * When the flag is true, the context must be the CustomMediaPlayer activity, because menu
     * clicks cast it to that class.
     */
    public ChatMessageAdapter(HashMap<String, NotificationModel> messageMapData, List<String> idListData, ContextThemeWrapper context, boolean allowMessageOptionCustomization) {
        mContext = context;
        idList = idListData;
        messageMap = messageMapData;
        allowAdminAccess = allowMessageOptionCustomization;
    }

    @Override
    public int getItemCount() {
        // A null id list gives an empty list instead of an exception.
        return idList == null ? 0 : idList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Each id in the list must have an entry in the map; a missing one gives null, and the
        // admin check below then throws.
        final NotificationModel notificationModel = messageMap.get(idList.get(position));
        // variable id 4 is the notification model in the generated binding
        holder.binding.setVariable(4, notificationModel);
        // Applies the binding now instead of on the next frame, so a recycled row does not briefly
        // show the previous message.
        holder.binding.executePendingBindings();
        // The match ignores case, so "TRUE" or "True" also show the marker; any other value,
        // including null, hides it.
        if("true".equalsIgnoreCase(notificationModel.getAdminUser())) {
            holder.binding.notificationImageView.setVisibility(View.VISIBLE);
        } else {
            holder.binding.notificationImageView.setVisibility(View.GONE);
        }
        // The listener is reset on every bind because holders are recycled, so it must capture
        // this row's model and not the one the holder first showed. Returning false leaves the
        // menu click unconsumed.
        if(allowAdminAccess) {
            holder.popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ((CustomMediaPlayer) mContext).optionItemCLicked(item, notificationModel);
                    return false;
                }
            });
        } else {
            holder.popup.setOnMenuItemClickListener(null);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        BaseNotificationDetailBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.chat_message_item_view, parent, false);
        return new ViewHolder(binding);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private final BaseNotificationDetailBinding binding;
        private PopupMenu popup;

        public ViewHolder(BaseNotificationDetailBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // The popup is always created, but it only gets menu items and a tap trigger when
            // admin access is allowed.
            popup = new PopupMenu(mContext, binding.optionsImageView);
            if(allowAdminAccess) {
                binding.optionsImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.show();
                    }
                });
                popup.inflate((R.menu.chat_option_menu));
                binding.optionsImageView.setVisibility(View.VISIBLE);
            } else {
                binding.optionsImageView.setVisibility(View.GONE);
            }
        }

        /**
         * Exposes the row's swipe container to callers that handle swipe gestures on rows.
         */
        public View getSwipeLayout() {
            return binding.swipeLayout;
        }
    }

}
