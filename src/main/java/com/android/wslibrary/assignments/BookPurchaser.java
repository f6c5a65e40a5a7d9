package com.android.wslibrary.assignments;

import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.listeners.ResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Ownership and purchase of books: whether the user owns a book, adding a free one, and reporting
 * a completed payment so that the server records the purchase. Answers reach the caller's
 * ResultListener on the main thread.
 */
public class BookPurchaser {

    private static final String TAG = "WSLib Purchase";

    /**
     * Asks whether the user already owns the book; the answer carries bookAlreadyPurchased.
     */
    public void checkBookPurchased(String bookId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.bookPurchasedId, params);
        send(0, url, listener);
    }

    /**
     * Adds a free book to the user's library.
     */
    public void addFreeBook(String bookId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.addFreeBookId, params);
        send(1, url, listener);
    }

    /**
     * Reports a payment the payment provider completed, so that the server records the purchase
     * and puts the book in the user's library.
     */
    public void confirmPurchase(String bookId, String cartId, String price, String currency, String paymentId,
                                String paymentMethod, String digitalAssets, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        params.put("cartId", cartId);
        params.put("price", price);
        params.put("currency", currency);
        params.put("paymentId", paymentId);
        params.put("paymentMethod", paymentMethod);
        params.put("digitalAssets", digitalAssets);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.appPurchaseId, params);
        send(1, url, listener);
    }

    private void send(int method, String url, final ResultListener listener) {
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(method, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "answer is not a JSON object", e);
                    listener.onWSResultFailed(response, statusCode);
                    return;
                }
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }
}
