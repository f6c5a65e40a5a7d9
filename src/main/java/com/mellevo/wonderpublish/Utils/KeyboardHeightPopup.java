package com.mellevo.wonderpublish.Utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard's height for screens that leave the keyboard over their layout
 * (SOFT_INPUT_ADJUST_NOTHING): an invisible, zero-width popup that the keyboard resizes. Every change
 * of its visible frame goes to the listener as the keyboard height (0 when hidden) and the screen
 * orientation. show() once the activity's window is laid out; release() when done.
 */
public class KeyboardHeightPopup extends PopupWindow {

    public interface KeyboardHeightListener {
        void onKeyboardHeightChanged(int height, int orientation);
    }

    private final Activity activity;
    private final View popupView;
    private final View parentView;
    private KeyboardHeightListener keyboardListener;

    public KeyboardHeightPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        this.popupView = new View(activity);
        setContentView(popupView);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        parentView = activity.findViewById(android.R.id.content);
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(this::onPopupLayout);
    }

    /**
     * Starts measuring; does nothing while the popup shows or before the activity has a window.
     */
    public void show() {
        if (!isShowing() && parentView != null && parentView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Stops measuring and forgets the listener.
     */
    public void release() {
        keyboardListener = null;
        dismiss();
    }

    public void setKeyboardListener(KeyboardHeightListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    private void onPopupLayout() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect visibleFrame = new Rect();
        popupView.getWindowVisibleDisplayFrame(visibleFrame);
        int keyboardHeight = Math.max(0, screenSize.y - visibleFrame.bottom);
        int orientation = activity.getResources().getConfiguration().orientation;
        if (keyboardListener != null) {
            keyboardListener.onKeyboardHeightChanged(keyboardHeight, orientation == Configuration.ORIENTATION_UNDEFINED
                    ? Configuration.ORIENTATION_PORTRAIT : orientation);
        }
    }
}
