/*
 * Notified when a test button is pressed for a book, optionally with a message.
 */
package com.mellevo.wonderpublish.callbacks;

import com.android.wslibrary.models.WonderBook;

public interface TestButtonListener {

        void onTestBtnPressed(WonderBook book);
        void onTestBtnPressed(String msg,WonderBook book);
}
