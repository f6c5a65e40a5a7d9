package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.models.NotificationModel;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.GlideApp;
import com.mellevo.wonderpublish.binding.BaseNotificationBinding;

import java.util.List;

/**
 * The notification list of NotificationFragment: one notification_item_view row per stored
 * notification (title, body, time, and the notification's image when it has one). The list is the
 * fragment's own, so a swiped row is removed from it here.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {
    private List<NotificationModel> notificationList;
    private Context mContext;

    public NotificationAdapter(List<NotificationModel> notificationList, Context context) {
        this.notificationList = notificationList;
        this.mContext = context;
    }

    @Override
    public int getItemCount() {
        return notificationList == null ? 0 : notificationList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseNotificationBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                R.layout.notification_item_view, parent, false);
        return new ViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(notificationList.get(position));
    }

    /**
     * Removes the swiped row; the fragment marks the stored notification deleted.
     */
    public void removeItemOnPosition(int position) {
        if (position < 0 || position >= notificationList.size()) return;
        notificationList.remove(position);
        notifyItemRemoved(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final BaseNotificationBinding binding;
        /**
         * The sent time of the bound notification: the key of its stored record
         * ("notification_" + sent time), still known after the row is removed.
         */
        private String sendTime;

        public ViewHolder(BaseNotificationBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(NotificationModel notification) {
            sendTime = notification.getSentTime();
            // variable id 4 is the notification model in the generated binding
            binding.setVariable(4, notification);
            binding.executePendingBindings();
            // An unread notification ("isRead" true, as the badge counts them) has a bold title.
            binding.titleView.setTypeface(null, "true".equals(notification.getIsRead()) ? Typeface.BOLD : Typeface.NORMAL);
            String imageUrl = notification.getImageUrl();
            if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equalsIgnoreCase("null")) {
                // The same image the push notification showed: fetched by notification id and the
                // encoded file name.
                String imagePath = String.format(EndpointRegistry.hostUrlA + "funlearn/showImage?id=%s&fileName=%s&imgType=notifications",
                        notification.getNotificationId(), imageUrl);
                binding.notificationImageView.setVisibility(View.VISIBLE);
                GlideApp.with(mContext).load(imagePath).into(binding.notificationImageView);
            } else {
                binding.notificationImageView.setVisibility(View.GONE);
            }
        }

        public String getSendTime() {
            return sendTime;
        }

        public LinearLayout getSwipeLayout() {
            return binding.swipeLayout;
        }
    }
}
