package com.mellevo.wonderpublish.Views.Activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderNotes;
import com.google.android.material.snackbar.Snackbar;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.ResourceKeys;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.List;

/**
 * The reader: shows one reading resource (a chapter's notes section, shared notes, an e-book or an
 * independent resource). Its HTML comes from the server's htmls endpoint by resource id (the public
 * one in shop view); a web address opens as it is; a pdf goes to the device's pdf viewer. When the
 * book of the resource comes along ("book", "selectedChapter", "selectedReadSection"), previous
 * and next move through the sections of that chapter. The page's notes and highlights reach the
 * reader through AnnotationInterface (a selection's Highlight item is one) and wait in the
 * annotation queue, which home sends.
 */
public class ReadChapterActivity extends BaseActivity {

    private static final String TAG = "ReadChapterActivity";

    private WebView mReaderWebView;
    private AVLoadingIndicatorView mLoader;
    private TextView mPreviousBtn, mNextBtn;
    private View mPagingLayout;

    private String resId, resLink, resName, fileType, bookId;
    private boolean shopView;
    /** The sections of the chapter the resource belongs to, when the book came along; else null. */
    private List<WonderNotes> sections;
    private int sectionIndex;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_read_chapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.readChapterToolbar);
        mLoader = findViewById(R.id.readChapterLoader);
        mReaderWebView = findViewById(R.id.readChapterWebView);
        mPagingLayout = findViewById(R.id.readChapterPagingLayout);
        mPreviousBtn = findViewById(R.id.readPreviousBtn);
        mNextBtn = findViewById(R.id.readNextBtn);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        configureWebView();

        Intent intent = getIntent();
        resId = intent.getStringExtra(ResourceKeys.RESOURCE_ID);
        resLink = intent.getStringExtra(ResourceKeys.RESOURCE_LINK);
        resName = intent.getStringExtra(ResourceKeys.RESOURCE_NAME);
        fileType = intent.getStringExtra("fileType");
        shopView = intent.getBooleanExtra("shopView", false);
        sectionIndex = intent.getIntExtra("selectedReadSection", 0);
        if (intent.getSerializableExtra("book") instanceof WonderBook) {
            bookId = ((WonderBook) intent.getSerializableExtra("book")).getID();
        }
        findSections(intent);

        mPreviousBtn.setOnClickListener(v -> openSection(sectionIndex - 1));
        mNextBtn.setOnClickListener(v -> openSection(sectionIndex + 1));
        showResource();
    }

    /**
     * The chapter's notes list (or its shared notes) that holds the resource at selectedReadSection.
     */
    private void findSections(Intent intent) {
        Object bookExtra = intent.getSerializableExtra("book");
        if (!(bookExtra instanceof WonderBook) || resId == null) {
            return;
        }
        List<WonderBookChapter> chapters = ((WonderBook) bookExtra).getChapters();
        int chapterIndex = intent.getIntExtra("selectedChapter", 0);
        if (chapters == null || chapterIndex < 0 || chapterIndex >= chapters.size()) {
            return;
        }
        WonderBookChapter chapter = chapters.get(chapterIndex);
        if (holdsResource(chapter.getNotes())) {
            sections = chapter.getNotes();
        } else if (holdsResource(chapter.getShareableNotes())) {
            sections = chapter.getShareableNotes();
        }
    }

    private boolean holdsResource(List<WonderNotes> notes) {
        return notes != null && sectionIndex >= 0 && sectionIndex < notes.size()
                && notes.get(sectionIndex) != null && resId.equalsIgnoreCase(notes.get(sectionIndex).getID());
    }

    private void openSection(int index) {
        if (sections == null || index < 0 || index >= sections.size() || sections.get(index) == null) {
            return;
        }
        WonderNotes section = sections.get(index);
        sectionIndex = index;
        resId = section.getID();
        resLink = section.getReference();
        resName = section.getRescName();
        fileType = section.getFileType();
        Mellevo.getInstance().getLibraryDb().addSeenResource(resId);
        showResource();
    }

    private void showResource() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resName != null ? resName : "");
        }
        if (sections != null && sections.size() > 1) {
            mPagingLayout.setVisibility(View.VISIBLE);
            mPreviousBtn.setEnabled(sectionIndex > 0);
            mNextBtn.setEnabled(sectionIndex < sections.size() - 1);
        } else {
            mPagingLayout.setVisibility(View.GONE);
        }

        if ("pdf".equalsIgnoreCase(fileType)) {
            openPdf();
        } else if (resLink != null && (resLink.startsWith("http://") || resLink.startsWith("https://"))) {
            mLoader.smoothToShow();
            mReaderWebView.loadUrl(resLink);
        } else if (resId != null && !resId.isEmpty()) {
            loadHtml();
        } else {
            showReadError();
        }
    }

    /**
     * The resource's HTML from the server; shop views read the public endpoint.
     */
    private void loadHtml() {
        mLoader.smoothToShow();
        String url = EndpointRegistry.hostUrlC + (shopView ? EndpointRegistry.funlearnHtmlsPath : EndpointRegistry.htmlsPath)
                + Uri.encode(resId);
        final String requestedId = resId;
        HttpRequester.getInstance(this).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                if (isFinishing() || !requestedId.equals(resId)) {
                    return;
                }
                mLoader.smoothToHide();
                mReaderWebView.loadDataWithBaseURL(EndpointRegistry.hostUrlC, response, "text/html", "UTF-8", null);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                if (isFinishing() || !requestedId.equals(resId)) {
                    return;
                }
                Log.e(TAG, "could not load resource " + requestedId + ": " + message);
                mLoader.smoothToHide();
                customSnackBar.showError(statusCode);
            }
        });
    }

    /**
     * A pdf opens in the device's pdf viewer: its own address, or the server's download of the
     * resource.
     */
    private void openPdf() {
        mLoader.smoothToHide();
        String link = resLink != null && (resLink.startsWith("http://") || resLink.startsWith("https://"))
                ? resLink : EndpointRegistry.downloadPrefix + Uri.encode(resId);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(Uri.parse(link), "application/pdf");
        try {
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no pdf viewer", e);
            showReadError();
        }
    }

    private void showReadError() {
        mLoader.smoothToHide();
        customSnackBar.showWithAction(getString(R.string.reader_no_content), "OK", Snackbar.LENGTH_INDEFINITE, customSnackBar::dismiss);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        mReaderWebView.getSettings().setJavaScriptEnabled(true);
        mReaderWebView.getSettings().setBuiltInZoomControls(true);
        mReaderWebView.getSettings().setDisplayZoomControls(false);
        mReaderWebView.addJavascriptInterface(new AnnotationInterface(), "AnnotationInterface");
        mReaderWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoader.smoothToHide();
            }
        });
        mReaderWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    mLoader.smoothToHide();
                }
            }
        });
    }

    /**
     * The page's side of notes and highlights: annotator JSON (quote, text, ranges, tags; a changed
     * or removed one carries its id), queued in AnnotationActionTable for the resource shown.
     */
    public class AnnotationInterface {

        /** Queues a new note or highlight; returns the local id the page keeps until the server's. */
        @JavascriptInterface
        public String annotationCreated(String annotationJson) {
            return queue(annotationJson, "create");
        }

        @JavascriptInterface
        public void annotationUpdated(String annotationJson) {
            queue(annotationJson, "update");
        }

        @JavascriptInterface
        public void annotationDeleted(String annotationJson) {
            queue(annotationJson, "delete");
        }

        /** One still waiting in the queue is changed there, or dropped when it never reached the server. */
        private String queue(String annotationJson, String action) {
            String queuedId = "";
            WonderDataSource dataSource = new WonderDataSource(ReadChapterActivity.this, "WonderLibraryUserDB");
            dataSource.openDatabase();
            try {
                JSONObject annotation = new JSONObject(annotationJson);
                annotation.put("uri", resId);
                annotation.put("bookId", bookId);
                String id = annotation.optString("id");
                boolean waiting = !id.isEmpty() && dataSource.getAnnotationAction(id, resId) != null;
                if (waiting && action.equals("update")) {
                    dataSource.updateAnnotation(id, resId, annotation);
                    queuedId = id;
                } else {
                    if (waiting) {
                        dataSource.deleteAnnotation(id, resId);
                    }
                    if (!(waiting && id.startsWith("local"))) {
                        queuedId = dataSource.insertAnnotationAction(resId, annotation, action);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "annotation is not a JSON object", e);
            }
            dataSource.closeDatabase();
            return queuedId;
        }
    }

    /**
     * A selection on the page starts the WebView's selection menu; its Highlight item hands the
     * selected text to annotationCreated, as a highlight of the resource shown.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        mode.getMenu().add(R.string.reader_highlight).setOnMenuItemClickListener(item -> {
            mReaderWebView.evaluateJavascript("window.getSelection().toString()", quote -> {
                try {
                    new AnnotationInterface().annotationCreated(new JSONObject().put("quote", new JSONTokener(quote).nextValue()).toString());
                } catch (JSONException e) {
                    Log.e(TAG, "selection is not a JSON value", e);
                }
                mode.finish();
            });
            return true;
        });
        super.onActionModeStarted(mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (mReaderWebView != null) {
            mReaderWebView.stopLoading();
            mReaderWebView.destroy();
        }
        super.onDestroy();
    }
}
