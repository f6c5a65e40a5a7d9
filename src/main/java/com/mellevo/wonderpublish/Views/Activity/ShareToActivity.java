package com.mellevo.wonderpublish.Views.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.models.WonderBook;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Fragment.UserBooksFragment;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

/**
 * Receives a link shared into the app (the splash hands it over as "sharedUrl") and shows the
 * user's library in share mode: picking a book opens its chapter list with the link, where it is
 * added to a chapter.
 */
public class ShareToActivity extends BaseActivity implements UserBooksFragment.OnFragmentInteractionListener {

    private static final String TAG = "ShareToActivity";
    /**
     * The share screen on display. The library fragment asks for its books on a new instance of
     * this class, so the request is served by the screen that is showing.
     */
    private static ShareToActivity shareScreen;
    private UserBooksFragment userBooksFragment;
    private AVLoadingIndicatorView shareLoader;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_share_to;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareScreen = this;
        Toolbar toolbar = findViewById(R.id.shareToolbar);
        shareLoader = findViewById(R.id.shareLoader);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.share_to_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        userBooksFragment = UserBooksFragment.newInstance("share", getIntent().getStringExtra("sharedUrl"));
        getSupportFragmentManager().beginTransaction().add(R.id.shareContainer, userBooksFragment).commit();
    }

    @Override
    protected void onDestroy() {
        if (shareScreen == this) {
            shareScreen = null;
        }
        super.onDestroy();
    }

    /**
     * Loads the user's library into the share-mode list of the share screen on display.
     */
    public void onShareToBookRequest() {
        if (shareScreen != null) {
            shareScreen.loadLibraryBooks(false);
        }
    }

    private void loadLibraryBooks(boolean forceRefresh) {
        controlLibraryLoader(true);
        new BooksManager().getLibraryBooks(forceRefresh, new BookResultListener() {
            @Override
            public void onWSBookResultSuccess(List<WonderBook> books, int statusCode) {
                controlLibraryLoader(false);
                if (userBooksFragment != null) {
                    userBooksFragment.onRequestResponse(books);
                }
            }

            @Override
            public void onWSBookResultFailed(String message, int statusCode) {
                Log.e(TAG, "library books: " + statusCode + " " + message);
                controlLibraryLoader(false);
                customSnackBar.showError(statusCode);
            }
        });
    }

    @Override
    public void onFragmentInteraction(String tag) {
        loadLibraryBooks(false);
    }

    @Override
    public void libraryLoginBottomSheet() {
        startActivity(new Intent(this, NewLoginActivity.class));
        finish();
    }

    @Override
    public void showShop() {
        startActivity(new Intent(this, flavorSettings.getLandingScreenClass()));
        finish();
    }

    @Override
    public void onStartMultipleBooksTestGen() {
        // The test generator is not offered while a link is being shared.
    }

    @Override
    public void controlNotificationLoader(boolean isShow) {
        controlLibraryLoader(isShow);
    }

    @Override
    public void getLibraryContent(String tag, boolean showProgress) {
        loadLibraryBooks(true);
    }

    @Override
    public void controlLibraryLoader(boolean isShow) {
        if (shareLoader == null) {
            return;
        }
        if (isShow) {
            shareLoader.smoothToShow();
        } else {
            shareLoader.smoothToHide();
        }
    }

    @Override
    public void loaderControlProfile(boolean isShow) {
        controlLibraryLoader(isShow);
    }
}
