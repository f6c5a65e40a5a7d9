/*
 * Shows flash cards by embedding the JSON from the flashcardobject extra into an HTML template and
 * loading that page in a WebView. onCreate reads the extra first, then init wires the toolbar and
 * either starts processFlashCards or shows an error snackbar when the extra is missing or empty.
 * processFlashCards turns the JSON into a script literal, writes it into the template's
 * displayFlashCards call, and hands the page to a WebView configured with JavaScript enabled. The
 * WebView and loader are held in static fields, so onDestroy releases them only when they still
 * belong to this instance.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.android.wslibrary.parsing.QuizTemplateRepository;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.tabs.TabLayout;
import com.wang.avi.AVLoadingIndicatorView;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.BottomNavigation;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FlashCardActivity extends BaseActivity {

    private static final String TAG = "FlashCardActivity";
    /**
     * Static, so this reference is shared across every instance of the activity and a newer
     * instance overwrites it in init.
     */
    private static WebView flashCardWebview;
    private String flashCardObject;
    public static AVLoadingIndicatorView flashCardLoader;
    public Toolbar flashCardToolBar;
    private QuizTemplateRepository dataRepo;
    private Context mContext;

    /**
     * Disables zoom, consumes long presses, routes console output to the log, and hides the loader
     * once the page finishes loading.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Returning true consumes the long press, so the WebView's default long-press handling
        // does not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // In a debuggable build remote debugging is switched on for every WebView in the
            // process, not only this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // The first 10 characters of sourceId are skipped; a shorter id is skipped
                // whole.
                if (consoleMessage != null && consoleMessage.sourceId().length() > 0) {
                    Log.e(TAG, consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId().substring(Math.min(10, consoleMessage.sourceId().length())));
                } else if (consoleMessage != null) {
                    Log.e(TAG, consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber());
                }
                // Returning true marks the console message as handled after it is logged.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view,progress);
                // The loader is hidden only at 100 percent; earlier progress steps leave it
                // showing.
                if(progress == 100) {
                    flashCardLoader.smoothToHide();
                }
            }
        });
    }

    /**
     * Needs flashCardObject set beforehand, which is why onCreate reads the extra before calling
     * this.
     */
    private void init() {
        flashCardToolBar = (Toolbar) findViewById(R.id.flashcardtoolbar);
        flashCardLoader = (AVLoadingIndicatorView) findViewById(R.id.flashcardloader);
        flashCardWebview = (WebView) findViewById(R.id.flashcardwebview);
        if (getSupportActionBar() == null) {
            setSupportActionBar(flashCardToolBar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Flash Cards");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(com.razorpay.R.drawable.abc_ic_clear_material);
            }else {
                // If no action bar can be installed, the method returns here and no flash cards
                // are loaded.
                return;
            }
        }

        if (flashCardObject != null && !flashCardObject.isEmpty()) {
            processFlashCards(flashCardObject);
        } else {
            customSnackBar.showWithAction("There was an error getting the data\nPlease try again.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE,  () -> {
                customSnackBar.dismiss();
            });
        }
    }

    private void processFlashCardsWeb(String data) {
        configureWebView(flashCardWebview);
        // The HTML is loaded from a string rather than fetched, with about:blank as the history
        // URL.
        flashCardWebview.loadDataWithBaseURL("null", data, "text/html", "UTF-8", "about:blank");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Left null when the extra is absent, which init treats the same as an empty string and
        // answers with the error snackbar.
        if (getIntent()!=null && getIntent().getStringExtra("flashcardobject")!=null) {
            flashCardObject = getIntent().getStringExtra("flashcardobject");
        }
        init();
        try {
            new BottomNavigation(mContext, this, (TabLayout) findViewById(R.id.bottom_navigation_tabLayout));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        WebView webView = (WebView) findViewById(R.id.flashcardwebview);
        // The static fields are cleared only if they still point at this instance's views, so an
        // instance created later keeps its own.
        if (flashCardWebview == webView) {
            flashCardWebview = null;
        }
        if (flashCardLoader == (AVLoadingIndicatorView) findViewById(R.id.flashcardloader)) {
            flashCardLoader = null;
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_flash_card;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen directly; returning false leaves nothing for the default up handling
        // to do.
        finish();
        return false;
    }

    private static String toScriptLiteral(String json) throws JSONException {
        Object value = new JSONTokener(json).nextValue();
        String literal = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        return literal.replace("<", "\\u003c")
                .replace(">", "\\u003e")
                .replace("&", "\\u0026")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public void processFlashCards(String mJson) {
        String literal;
        try {
            literal = toScriptLiteral(mJson);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
            customSnackBar.showWithAction("There was an error getting the data\nPlease try again.", "OK", BaseTransientBottomBar.LENGTH_INDEFINITE,  () -> {
                customSnackBar.dismiss();
            });
            return;
        }
        dataRepo = new QuizTemplateRepository();
        String data = dataRepo.getFlashCardHtml();
        // Only the exact text displayFlashCards(data); in the template is rewritten, so the cards
        // are passed as an inline argument; if the template lacks that text the page loads without
        // the data.
        String handlebarsData = data.replace("displayFlashCards(data);", "displayFlashCards(" + literal + ");");
        // Every backslash-slash pair in the whole page, template and literal alike, becomes a
        // plain slash.
        handlebarsData = handlebarsData.replace("\\/", "/");
        processFlashCardsWeb(handlebarsData);
    }
}
