/*
 * Sets the toolbar title and subtitle from the extras, configures a WebView and loads one address.
 * It takes resourceUrl_View first and search_query only when that is null or empty; with neither,
 * it shows an invalid-URL snackbar and loads nothing. A loader follows each page load through the
 * WebViewClient and WebChromeClient callbacks. The WebView is stopped and destroyed together with
 * the activity.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.mellevo.winners.R;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * Shows a web page inside the app: a resource's web link or video page ("resourceUrl_View"), or a
 * search for related material ("search_query", with the chapter it was made for). Links followed
 * on the page stay in this view; back goes back through the pages first.
 */
public class WebLinkResourceWebView extends BaseActivity {

    private WebView mWebView;
    private AVLoadingIndicatorView mLoader;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_web_link_resource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.webLinkToolbar);
        mLoader = findViewById(R.id.webLinkLoader);
        mWebView = findViewById(R.id.webLinkWebView);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // "videos" pages are videos or a video search; everything else ("webref") is a web
            // reference or a search for one.
            if ("videos".equalsIgnoreCase(getIntent().getStringExtra("intent"))
                    || "video".equalsIgnoreCase(getIntent().getStringExtra("resourceContext"))) {
                getSupportActionBar().setTitle(R.string.videos_chapter);
            } else {
                getSupportActionBar().setTitle(R.string.solutions_chapter);
            }
            String chapterName = getIntent().getStringExtra("chapterName");
            // The literal text "null" is treated like a missing chapter name, so no subtitle is
            // shown for it.
            if (chapterName != null && !chapterName.isEmpty() && !chapterName.equalsIgnoreCase("null")) {
                getSupportActionBar().setSubtitle(chapterName);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String url = getIntent().getStringExtra("resourceUrl_View");
        if (url == null || url.isEmpty()) {
            // The search query goes to loadUrl as it stands, with no encoding or search address
            // added here.
            url = getIntent().getStringExtra("search_query");
        }
        // Settings and clients are set before the empty check, so they are already in place when
        // the first page starts and that load gets the loader callbacks.
        configureWebView();
        if (url == null || url.isEmpty()) {
            mLoader.hide();
            customSnackBar.showWithAction(getString(R.string.invalid_url), "OK", Snackbar.LENGTH_INDEFINITE, customSnackBar::dismiss);
            return;
        }
        mLoader.smoothToShow();
        mWebView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Setting a WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoader.smoothToShow();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoader.smoothToHide();
            }
        });
        // The loader is hidden both at progress 100 and in onPageFinished, so whichever of the two
        // callbacks comes first hides it.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    mLoader.smoothToHide();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike the back key, the toolbar's up arrow closes the screen at once, without going
        // back through the page history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Loading is stopped and the WebView destroyed before super.onDestroy, so its
            // resources are released while the activity still exists.
            mWebView.stopLoading();
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
