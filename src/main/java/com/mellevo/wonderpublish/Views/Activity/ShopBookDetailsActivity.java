/*
 * Loads one store book by id and shows its details with a single action button. The flow is
 * loadDetails, then showDetails, then checkOwnership, and showAction runs again at each step.
 * isOwned and isFree decide the button: Open, Add to My Courses, or Buy Now. A tap branches to
 * openBook, addFreeBook, or the checkout in startPayment. A successful checkout calls back
 * onPaymentSuccess, which confirms the purchase with the server. Both the free path and the paid
 * path end in onBookOwned, which sets isOwned and the static flag, then refreshes the button.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.assignments.BookPurchaser;
import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.parsing.BookResponseParser;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Utils;
import com.mellevo.wonderpublish.WonderPublishApplication;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * A store book's details (extra "bookId"): cover, title, publisher, prices and description, with
 * one action. A book the user owns opens in its chapter list; a free one is added to the library;
 * a paid one goes through checkout, and only a payment the checkout reports as done is confirmed
 * to the server (BookPurchaser.confirmPurchase), after which the book is owned. Buying needs a
 * signed-in user; a signed-out user is sent to login. isPaymentSuccess tells the lists behind this
 * screen to reload their purchase marks. The chapters of a non-print book not owned open in the
 * shop view.
 */
public class ShopBookDetailsActivity extends BaseActivity implements PaymentResultListener {

    private static final String TAG = "ShopBookDetails";

    /**
     * Set when a purchase (or a free book) went through on this screen; the course lists read it
     * in onResume to reload, and clear it.
     */
    public static boolean isPaymentSuccess = false;

    /**
     * book stays null until the details response is parsed, and showAction and onActionClicked do
     * nothing while it is. isOwned starts false and is set only by checkOwnership and onBookOwned.
     */
    private String bookId;
    private WonderBook book;
    private boolean isOwned;
    private FirebaseAnalytics mFirebaseAnalytics;

    private NestedScrollView detailsScrollView;
    private ImageView bookCoverImg;
    private TextView bookTitleTxt, bookPublisherTxt, bookFinalPriceTxt, bookListPriceTxt, bookDescriptionTxt, errorMsgTxt;
    private Button bookActionBtn, bookChaptersBtn;
    private AVLoadingIndicatorView detailsLoader;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_shop_book_details;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        bookId = getIntent().getStringExtra("bookId");

        Toolbar toolbar = findViewById(R.id.bookDetailsToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Course Details");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        detailsScrollView = findViewById(R.id.bookDetailsScroll);
        bookCoverImg = findViewById(R.id.bookDetailsCoverImg);
        bookTitleTxt = findViewById(R.id.bookDetailsTitleTxt);
        bookPublisherTxt = findViewById(R.id.bookDetailsPublisherTxt);
        bookFinalPriceTxt = findViewById(R.id.bookDetailsFinalPriceTxt);
        bookListPriceTxt = findViewById(R.id.bookDetailsListPriceTxt);
        bookDescriptionTxt = findViewById(R.id.bookDetailsDescriptionTxt);
        errorMsgTxt = findViewById(R.id.bookDetailsErrorTxt);
        bookActionBtn = findViewById(R.id.bookDetailsActionBtn);
        bookChaptersBtn = findViewById(R.id.bookDetailsChaptersBtn);
        detailsLoader = findViewById(R.id.bookDetailsLoader);

        bookActionBtn.setOnClickListener(v -> onActionClicked());
        bookChaptersBtn.setOnClickListener(v -> openShopView());
        // Checkout is preloaded at startup, before any Buy tap.
        Checkout.preload(getApplicationContext());
        loadDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A stored token of "nil" means signed out; this is the same check ScoreReviewActivity uses.
     */
    private boolean isLoggedIn() {
        return !WonderPublishApplication.getInstance().getPreferences().getAccessToken().equalsIgnoreCase("nil");
    }

    /**
     * Only these five forms of the offer price count as free. Any other value is shown with a
     * rupee sign and sent to checkout.
     */
    private static boolean isFree(WonderBook book) {
        String price = book.getOfferPrice();
        return price == null || price.isEmpty() || price.equalsIgnoreCase("null")
                || price.equalsIgnoreCase("0") || price.equalsIgnoreCase("0.0");
    }

    private void loadDetails() {
        // With no id there is no request, and the error text shows straight away.
        if (bookId == null || bookId.isEmpty()) {
            showError(getString(R.string.no_result_found));
            return;
        }
        detailsLoader.smoothToShow();
        // The content stays hidden until a response arrives, so a half-filled page never shows.
        detailsScrollView.setVisibility(View.GONE);
        errorMsgTxt.setVisibility(View.GONE);
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.singleBookDetailId, params);
        HttpRequester.getInstance(this).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                // A response that arrives after the user has left is dropped, so views of a
                // closing screen are not touched.
                if (isFinishing()) {
                    return;
                }
                try {
                    JSONObject answer = new JSONObject(response);
                    List<WonderBook> books = BookResponseParser.parseBookList(answer);
                    if (books == null || books.isEmpty()) {
                        detailsLoader.smoothToHide();
                        showError(getString(R.string.no_result_found));
                        return;
                    }
                    // Only the first parsed book is used; the endpoint is asked for a single id.
                    book = books.get(0);
                    // The details are drawn with isOwned still false, so the first button reflects
                    // "not owned". checkOwnership then corrects it and hides the loader.
                    showDetails(answer.optJSONObject("bookDetails"));
                    checkOwnership();
                } catch (JSONException e) {
                    Log.e(TAG, "book details: ", e);
                    detailsLoader.smoothToHide();
                    showError(getString(R.string.no_result_found));
                }
            }

            @Override
            public void onFailure(String message, int statusCode) {
                if (isFinishing()) {
                    return;
                }
                detailsLoader.smoothToHide();
                showError(isNetworkAvailable() ? Utils.getErrorMessage(statusCode) : getString(R.string.no_connection_msg));
            }
        });
    }

    private void showError(String message) {
        detailsScrollView.setVisibility(View.GONE);
        errorMsgTxt.setText(message);
        errorMsgTxt.setVisibility(View.VISIBLE);
    }

    private void showDetails(JSONObject details) {
        detailsScrollView.setVisibility(View.VISIBLE);
        bookTitleTxt.setText(book.getTitle());
        String publisher = book.getPublisher();
        // A publisher name in bookDetails overrides the book's own publisher. If the publisher
        // object lacks "name", optString keeps the book's value.
        if (details != null && details.optJSONObject("publisher") != null) {
            publisher = details.optJSONObject("publisher").optString("name", publisher);
        }
        bookPublisherTxt.setText(publisher);
        if (isFree(book)) {
            bookFinalPriceTxt.setText("Free");
            bookListPriceTxt.setVisibility(View.GONE);
        } else {
            bookFinalPriceTxt.setText("\u20B9 " + book.getOfferPrice());
            String listPrice = book.getListPrice();
            // The list price appears struck through only when present and different from the offer
            // text. For example, offer "299" and list "499" show "₹ 299" over a struck "₹ 499";
            // equal strings hide it.
            if (listPrice != null && !listPrice.isEmpty() && !listPrice.equalsIgnoreCase("null")
                    && !listPrice.equalsIgnoreCase(book.getOfferPrice())) {
                bookListPriceTxt.setText("\u20B9 " + listPrice);
                bookListPriceTxt.setPaintFlags(bookListPriceTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                bookListPriceTxt.setVisibility(View.VISIBLE);
            } else {
                bookListPriceTxt.setVisibility(View.GONE);
            }
        }
        // A missing or "null" description becomes empty. Otherwise HTML is stripped before
        // display.
        String description = details != null ? details.optString("bookDesc") : "";
        bookDescriptionTxt.setText(description.isEmpty() || description.equalsIgnoreCase("null")
                ? "" : Utils.stripHtml(description));
        // The cover is requested by file name and book id. The placeholder shows while loading and
        // on error, and Glide caches both the source and the resized image on disk.
        String imageUrl = EndpointRegistry.profileImageBooksUrl + "&fileName=" + book.getDisplayImage() + "&id=" + book.getID();
        Glide.with(this).load(imageUrl).placeholder(R.drawable.book_cover_placeholder)
                .error(R.drawable.book_cover_placeholder).diskCacheStrategy(DiskCacheStrategy.ALL).into(bookCoverImg);
        showAction();
    }

    /**
     * Owned books are asked of the server only for a signed-in user; a signed-out user owns none.
     */
    private void checkOwnership() {
        // Signed-out users are not asked about ownership; the button goes straight to the
        // not-owned state.
        if (!isLoggedIn()) {
            isOwned = false;
            detailsLoader.smoothToHide();
            showAction();
            return;
        }
        new BookPurchaser().checkBookPurchased(book.getID(), new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                // A null response or a missing flag counts as not owned.
                isOwned = response != null && response.optBoolean("bookAlreadyPurchased");
                detailsLoader.smoothToHide();
                showAction();
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                // On failure isOwned keeps its previous value, and the button is still redrawn so
                // the loader does not leave it stale.
                detailsLoader.smoothToHide();
                Utils.showErrorToast(ShopBookDetailsActivity.this, statusCode);
                showAction();
            }
        });
    }

    private void showAction() {
        if (book == null) {
            return;
        }
        // The chapters of a book not owned are shown in the shop view; print books have none.
        bookChaptersBtn.setVisibility(!isOwned && !"print".equalsIgnoreCase(book.getBookType()) ? View.VISIBLE : View.GONE);
        if (isOwned) {
            bookActionBtn.setText("Open");
        } else if (isFree(book)) {
            bookActionBtn.setText("Add to My Courses");
        } else {
            bookActionBtn.setText("Buy Now");
        }
    }

    private void onActionClicked() {
        if (book == null) {
            return;
        }
        // Ownership is checked before login, so an owned book opens without the login check. Login
        // is required only to add or buy.
        if (isOwned) {
            openBook();
            return;
        }
        if (!isLoggedIn()) {
            customSnackBar.show("Please login to continue.", Snackbar.LENGTH_SHORT);
            startActivity(new Intent(this, NewLoginActivity.class));
            return;
        }
        if (isFree(book)) {
            addFreeBook();
        } else {
            startPayment();
        }
    }

    /** The chapters load with the book from the user's library: it is stored anew, as the book may have just joined it. */
    private void openBook() {
        // The library is refreshed with forceRefresh true, and the chapters open only if that
        // succeeds. The intent carries this screen's book, not an entry from the returned list.
        new BooksManager().getLibraryBooks(true, new BookResultListener() {
            @Override
            public void onWSBookResultSuccess(List<WonderBook> books, int statusCode) {
                Intent intent = new Intent(ShopBookDetailsActivity.this, ChaptersListActivity.class);
                intent.putExtra("library book", book);
                startActivity(intent);
            }

            @Override
            public void onWSBookResultFailed(String message, int statusCode) {
                Utils.showErrorToast(ShopBookDetailsActivity.this, statusCode);
            }
        });
    }

    /** The chapter list in the shop view, with the extras the home screen's getBookDetails sets. */
    private void openShopView() {
        Intent chaptersActivity = new Intent(this, ChaptersListActivity.class);
        chaptersActivity.putExtra("shop view", true);
        chaptersActivity.putExtra("book id", book.getID());
        chaptersActivity.putExtra("bookName", book.getTitle());
        // The same isFree rule decides "free" or "paid" here and on the button.
        chaptersActivity.putExtra("bookValue", isFree(book) ? "free" : "paid");
        chaptersActivity.putExtra("bookAuthor", book.getAuthor());
        chaptersActivity.putExtra("bookCoverImage", book.getDisplayImage());
        startActivity(chaptersActivity);
    }

    private void onBookOwned() {
        isOwned = true;
        // isPaymentSuccess is static, so the course lists can read it after this screen has
        // closed.
        isPaymentSuccess = true;
        WonderPublishApplication.isInitialized = true;
        Mellevo.getInstance().getLibraryDb().setForceUpdateLibraryOnce(true);
        showAction();
        customSnackBar.show("The course is added to your library.", Snackbar.LENGTH_SHORT);
    }

    private void addFreeBook() {
        detailsLoader.smoothToShow();
        // This runs only for a signed-in user whose book passed isFree; onActionClicked checks
        // both.
        new BookPurchaser().addFreeBook(book.getID(), new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                detailsLoader.smoothToHide();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BookId: " + book.getID());
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_book");
                mFirebaseAnalytics.logEvent("Buy_Free_Book_Complete", bundle);
                onBookOwned();
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                detailsLoader.smoothToHide();
                Utils.showErrorToast(ShopBookDetailsActivity.this, statusCode);
            }
        });
    }

    /**
     * Opens checkout for the offer price (in paise). The answer comes to onPaymentSuccess or
     * onPaymentError.
     */
    private void startPayment() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Begin_Checkout");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_book");
        mFirebaseAnalytics.logEvent("Buy_Book_Checkout_Start", bundle);
        Checkout checkout = new Checkout();
        checkout.setImage(R.mipmap.ic_launcher);
        try {
            JSONObject options = new JSONObject();
            options.put("name", getResources().getString(R.string.organization_name));
            options.put("description", book.getTitle());
            options.put("currency", "INR");
            // Checkout takes paise, so the rupee price is multiplied by 100: "299" becomes
            // 29900.0, sent as the text "29900.0". A non-numeric price throws
            // NumberFormatException, which the catch below handles.
            double price = Double.parseDouble(book.getOfferPrice()) * 100;
            options.put("amount", price + "");
            JSONObject preFill = new JSONObject();
            preFill.put("name", WonderPublishApplication.getInstance().getPreferences().getUserName());
            preFill.put("email", WonderPublishApplication.getInstance().getPreferences().getUserEmail());
            preFill.put("contact", WonderPublishApplication.getInstance().getPreferences().getUserMobile());
            options.put("prefill", preFill);
            checkout.open(this, options);
        } catch (Exception e) {
            Log.e(TAG, "Error in payment process", e);
            Utils.showErrorToast(this, -3);
        }
    }

    @Override
    public void onPaymentSuccess(String paymentId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "PaymentId: " + paymentId);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "buy_book");
        mFirebaseAnalytics.logEvent("Buy_Book_Completed", bundle);
        detailsLoader.smoothToShow();
        // The book becomes owned only when the server accepts this confirmation. On failure an
        // indefinite snackbar shows and isOwned stays false, although checkout reported the
        // payment.
        new BookPurchaser().confirmPurchase(book.getID(), "null", book.getOfferPrice(), "INR", paymentId, "book", "mobile", new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                detailsLoader.smoothToHide();
                onBookOwned();
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                detailsLoader.smoothToHide();
                customSnackBar.showWithAction("Sorry, we are facing some problems regarding payment.\nPlease try again later.",
                        "OK", Snackbar.LENGTH_INDEFINITE, () -> customSnackBar.dismiss());
            }
        });
    }

    @Override
    public void onPaymentError(int code, String message) {
        Log.e(TAG, "Payment failure: " + message + " code: " + code);
        // Nothing is sent to the server and isOwned is unchanged, so Buy Now stays available for
        // another try.
        Toast.makeText(this, "Payment was not completed.", Toast.LENGTH_SHORT).show();
    }
}
