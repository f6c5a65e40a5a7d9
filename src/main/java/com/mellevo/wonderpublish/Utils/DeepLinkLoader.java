package com.mellevo.wonderpublish.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.mellevo.winners.R;

/**
 * A loader that covers the screen while a deep link or a notification is being opened: a spinner
 * and a message in a dialog that cannot be cancelled, so it goes away only through hideLoader.
 */
public class DeepLinkLoader {

    private final Activity activity;
    private Dialog dialog;
    private TextView messageTxt;

    public DeepLinkLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the loader. "deepLink" and "notification" show the message for opening a link or a
     * notification; any other text is shown as the message itself.
     */
    public void showLoader(String message) {
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.deep_link_loader);
            dialog.setCancelable(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            messageTxt = dialog.findViewById(R.id.deepLinkMessageTxt);
        }
        setMessage(message);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Changes the message; the loader stays as it is, shown or hidden.
     */
    public void setMessage(String message) {
        if (messageTxt == null) {
            return;
        }
        if ("deepLink".equals(message)) {
            messageTxt.setText(R.string.loading_deep_link);
        } else if ("notification".equals(message)) {
            messageTxt.setText(R.string.loading_notification);
        } else {
            messageTxt.setText(message);
        }
    }

    public void hideLoader() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
