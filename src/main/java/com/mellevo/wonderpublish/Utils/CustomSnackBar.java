package com.mellevo.wonderpublish.Utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Utils;

/**
 * The snackbar of a screen, anchored to one view (usually the content view). A new message
 * replaces the one on screen; messages of several lines are shown whole.
 */
public class CustomSnackBar {

    private static final int MAX_LINES = 5;

    private final Context context;
    private final View view;
    private Snackbar snackbar;

    public CustomSnackBar(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Shows a message for the duration, one of Snackbar.LENGTH_SHORT, LENGTH_LONG or
     * LENGTH_INDEFINITE.
     */
    public void show(String message, int duration) {
        snackbar = make(message, duration);
        snackbar.show();
    }

    /**
     * Shows a message with an action button; tapping the button runs the action.
     */
    public void showWithAction(String message, String actionText, int duration, Runnable action) {
        snackbar = make(message, duration);
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        snackbar.setAction(actionText, v -> action.run());
        snackbar.show();
    }

    /**
     * Shows what went wrong with a request that failed with this status code.
     */
    public void showError(int statusCode) {
        show(Utils.getErrorMessage(statusCode), Snackbar.LENGTH_LONG);
    }

    /**
     * Takes the message on screen away, if there is one.
     */
    public void dismiss() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    private Snackbar make(String message, int duration) {
        Snackbar newSnackbar = Snackbar.make(view, message, duration);
        TextView messageTxt = newSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        messageTxt.setMaxLines(MAX_LINES);
        return newSnackbar;
    }
}
