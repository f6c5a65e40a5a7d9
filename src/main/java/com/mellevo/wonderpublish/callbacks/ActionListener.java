package com.mellevo.wonderpublish.callbacks;

/**
 * Reports whether the user accepted or dismissed the action.
 */
public interface ActionListener {
    /**
     * Callback to be fired when the listened action happens.
     */
    void onDismiss();
    void onAccept();
}
