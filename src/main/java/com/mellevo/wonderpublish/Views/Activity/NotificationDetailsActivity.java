/*
 * Reads the parcelable notification from the launching intent, fills the layout's title, time and
 * body views from it, and loads its image with Glide, hiding the image view when there is no
 * usable image name. The toolbar is set up before the extra is read, so it appears even when the
 * notification is absent and the detail views are never filled.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.models.NotificationModel;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.GlideApp;

/**
 * One notification in full: its title, sent time, body and image. Opened from the notification list
 * and from a tapped notification that has no deep link, with the NotificationModel in the extra
 * "notification".
 */
public class NotificationDetailsActivity extends BaseActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_notification_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
        NotificationModel notification = getIntent().getParcelableExtra("notification");
        if (notification != null) {
            showNotification(notification);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.notificationDetailsToolbar);
        // The toolbar is installed only when no action bar exists yet; if the theme already
        // supplies one, the title, back icon and back listener are all skipped.
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Notification");
                toolbar.setNavigationIcon(com.razorpay.R.drawable.abc_ic_ab_back_material);
                toolbar.setNavigationOnClickListener(view -> onBackPressed());
            }
        }
    }

    private void showNotification(NotificationModel notification) {
        TextView titleText = findViewById(R.id.notificationDetailTitle);
        TextView timeText = findViewById(R.id.notificationDetailTime);
        TextView bodyText = findViewById(R.id.notificationDetailBody);
        ImageView imageView = findViewById(R.id.notificationDetailImage);
        titleText.setText(notification.getTitle());
        bodyText.setText(notification.getBody());
        timeText.setText(notification.getTime());
        String imageUrl = notification.getImageUrl();
        // The literal text "null", in any case, counts as no image, just like a null or empty
        // value, so no request is made for it.
        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equalsIgnoreCase("null")) {
            // The image the push notification showed: fetched by notification id and the encoded
            // file name.
            String imagePath = String.format(EndpointRegistry.hostUrlA + "funlearn/showImage?id=%s&fileName=%s&imgType=notifications",
                    notification.getNotificationId(), imageUrl);
            // Visibility is set on both branches, so a view without an image collapses instead of
            // leaving empty space.
            imageView.setVisibility(View.VISIBLE);
            GlideApp.with(this).load(imagePath).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
