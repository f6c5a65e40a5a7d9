/*
 * Shows either the privacy policy or the terms and conditions in a WebView, depending on the
 * boolean "privacypolicybool" extra. onCreate picks the URL extra and the toolbar title and wires
 * the toolbar's up arrow to back navigation; loadWebViewLoad then sets up the WebView and loads
 * the chosen URL.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mellevo.winners.R;

public class WonderTermsAndCondition extends AppCompatActivity {

    boolean privacypolicy;
    String globalUrl;
    private String title;

    private void loadWebViewLoad(WebView mWebview) {
        WebSettings webSettings = mWebview.getSettings();
        // JavaScript and multiple windows are enabled for the page, and the plain WebViewClient
        // keeps link navigation inside this WebView instead of handing it to another app.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWebview.setWebViewClient(new WebViewClient());

        mWebview.loadUrl(globalUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wonder_terms_and_condition);
        privacypolicy = getIntent().getBooleanExtra("privacypolicybool", false);

        if (privacypolicy) {
            // The extra read depends on the flag, "privacypolicy" or "terms&conditions"; if that
            // extra is absent, globalUrl stays null.
            globalUrl = getIntent().getStringExtra("privacypolicy");
            title = "Privacy Policy";
        } else {
            globalUrl = getIntent().getStringExtra("terms&conditions");
            title = "Terms & Conditions";

        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar's own title is hidden, and the text is instead set directly on the
        // toolbar below.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setTitle(title);

        WebView webView = findViewById(R.id.mWebView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadWebViewLoad(webView);

    }
}
