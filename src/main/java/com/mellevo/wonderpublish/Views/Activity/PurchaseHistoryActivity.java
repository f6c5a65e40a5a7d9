/*
 * Lists the user's orders. onCreate wires the toolbar, empty-message text, loader and a
 * RecyclerView whose inner adapter reads the shared orders list, then loadOrders fetches the data.
 * A stored access token equal to "nil" (any case) ends the load before any request and shows a
 * login message. On success the list is cleared, refilled from the response's "orders" array and
 * only then announced to the adapter; on failure the status code becomes the empty message.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.models.PurchaseHistoryModel;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The signed-in user's orders (api/getUserOrdersList): for each, the book's title, the amount
 * paid and the date. A signed-out user has none.
 */
public class PurchaseHistoryActivity extends BaseActivity {

    private static final String TAG = "PurchaseHistory";

    /**
     * Shared by the request callback, which rebuilds it, and the adapter, which binds from it; it
     * is final, so both always see the same list, and any change to it needs an adapter notify
     * call.
     */
    private final List<PurchaseHistoryModel> orders = new ArrayList<>();
    private PurchaseAdapter adapter;
    private TextView emptyTxt;
    private AVLoadingIndicatorView loader;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_purchase_history;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.purchaseHistoryToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Purchase History");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        RecyclerView recyclerView = findViewById(R.id.purchaseHistoryRecyclerView);
        emptyTxt = findViewById(R.id.purchaseHistoryEmptyTxt);
        loader = findViewById(R.id.purchaseHistoryLoader);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PurchaseAdapter();
        recyclerView.setAdapter(adapter);
        loadOrders();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadOrders() {
        // Signed-out check: with a "nil" token no request is sent, the loader never shows and the
        // list stays empty.
        if (WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil")) {
            showEmpty("Please login to see your purchases.");
            return;
        }
        loader.smoothToShow();
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", "");
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.userOrdersId, params);
        HttpRequester.getInstance(this).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                loader.smoothToHide();
                // Cleared before parsing, so a repeated load does not append duplicates.
                orders.clear();
                try {
                    JSONArray array = new JSONObject(response).optJSONArray("orders");
                    // A missing or non-array "orders" yields null, which ends the loop at once and
                    // leads to the "not bought anything" message. Keys absent from an order become
                    // empty strings through optString.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject order = array.getJSONObject(i);
                        PurchaseHistoryModel model = new PurchaseHistoryModel();
                        model.setPurchaseId(order.optString("purchaseId"));
                        model.setBookId(order.optString("bookId"));
                        model.setTitle(order.optString("title"));
                        model.setPublisherName(order.optString("publisherName"));
                        model.setImageUrl(order.optString("imageUrl"));
                        model.setPrice(order.optString("price"));
                        model.setPaidAmount(order.optString("paidAmount"));
                        model.setPaymentId(order.optString("paymentId"));
                        model.setBoughtChapters(order.optString("boughtChapters"));
                        model.setTime(order.optString("time"));
                        orders.add(model);
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON object, or a malformed entry, ends parsing here;
                    // orders parsed before the error stay in the list and are shown.
                    Log.e(TAG, "orders: ", e);
                }
                // Called whether parsing succeeded or not, so rows from an earlier load never
                // remain after the list was cleared.
                adapter.notifyDataSetChanged();
                if (orders.isEmpty()) {
                    showEmpty("You have not bought anything yet.");
                } else {
                    // Hides a message left visible by an earlier state.
                    emptyTxt.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String message, int statusCode) {
                loader.smoothToHide();
                // Only the status code decides the text shown; the message argument is not used.
                showEmpty(Utils.getErrorMessage(statusCode));
            }
        });
    }

    private void showEmpty(String message) {
        emptyTxt.setText(message);
        emptyTxt.setVisibility(View.VISIBLE);
    }

    private class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleTxt, amountTxt, dateTxt;

            ViewHolder(View itemView) {
                super(itemView);
                titleTxt = itemView.findViewById(R.id.purchaseTitleTxt);
                amountTxt = itemView.findViewById(R.id.purchaseAmountTxt);
                dateTxt = itemView.findViewById(R.id.purchaseDateTxt);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_history_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The position indexes the same list getItemCount measures, so it is always within
            // range.
            PurchaseHistoryModel order = orders.get(position);
            holder.titleTxt.setText(order.getTitle());
            // The paid amount is preferred, and an empty one falls back to the list price:
            // paidAmount "" with price "199" shows "₹ 199", while paidAmount "150" shows "₹ 150".
            String paid = order.getPaidAmount().isEmpty() ? order.getPrice() : order.getPaidAmount();
            holder.amountTxt.setText("\u20B9 " + paid);
            holder.dateTxt.setText(order.getTime());
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }
    }
}
