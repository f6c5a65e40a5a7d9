package com.android.wslibrary.listeners;

import com.android.wslibrary.models.WonderBook;

import java.util.List;

/**
 * Receives a list of books parsed from the server's answer, or the failure with its status code.
 * Library lists come with the ids of the paid books among them; a listener that needs only the
 * books overrides the two-argument form, which the three-argument one hands on to.
 */
public interface BookResultListener {

    default void onWSBookResultSuccess(List<WonderBook> books, List<String> purchasedBookIds, int statusCode) {
        onWSBookResultSuccess(books, statusCode);
    }

    default void onWSBookResultSuccess(List<WonderBook> books, int statusCode) {
    }

    void onWSBookResultFailed(String message, int statusCode);
}
