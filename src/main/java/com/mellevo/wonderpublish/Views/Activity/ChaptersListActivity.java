/*
 * Lists one book's chapters and opens the chosen one in BookContentActivity. onCreate resolves the
 * book and its id from the extras or the user database, then loadChapters fetches the chapter list
 * through ChapterFetcher. showChapters fills the parallel chapterIds and chapterNames lists, which
 * click positions index into. A click either asks to attach the shared link first, through a
 * background request in addSharedLink, or goes straight to openChapter, which passes the chapter's
 * id, name, position and updated flag along.
 */
package com.mellevo.wonderpublish.Views.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.Chapter;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.network.ApiRequest;
import com.google.android.material.snackbar.Snackbar;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Utils.RecyclerItemClickListener;
import com.mellevo.wonderpublish.Views.Adapters.ChapterListAdapter;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The chapters of one book; a chapter opens in BookContentActivity. A library book comes as the
 * "library book" extra; a store book ("shop view") as its "book id", read from the store's table.
 * Chapters with news ("updatedChapter": the book's update notices) carry a flag and open with their
 * stored details reloaded. With a "sharedResourceLink" (a link shared into the app), picking a
 * chapter first adds that link to it as a web link.
 */
public class ChaptersListActivity extends BaseActivity {

    private static final String TAG = "ChaptersListActivity";

    private RecyclerView mChaptersRecyclerView;
    private AVLoadingIndicatorView mLoader;
    private TextView mEmptyText;

    private boolean shopView;
    private WonderBook book;
    /**
     * Taken from the book when there is one, else from the "book id" extra; when null no chapters
     * are fetched.
     */
    private String bookId;
    /**
     * Parsed update notices; stays null when the extra is absent or malformed.
     */
    private JSONArray updatedChapters;
    private String sharedResourceLink;
    /**
     * chapterIds and chapterNames stay the same length and order as the adapter's rows, so a row
     * position indexes both.
     */
    private final List<String> chapterIds = new ArrayList<>();
    private final List<String> chapterNames = new ArrayList<>();

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_chapters_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.chaptersListToolbar);
        mChaptersRecyclerView = findViewById(R.id.chaptersListRecyclerView);
        mLoader = findViewById(R.id.chaptersListLoader);
        mEmptyText = findViewById(R.id.chaptersListEmptyTxt);

        Intent intent = getIntent();
        shopView = intent.getBooleanExtra("shop view", false);
        if (intent.getSerializableExtra("library book") instanceof WonderBook) {
            book = (WonderBook) intent.getSerializableExtra("library book");
        }
        // A passed library book wins over the "book id" extra; otherwise the id alone is used and
        // the book is looked up below.
        bookId = book != null ? book.getID() : intent.getStringExtra("book id");
        if (book == null && bookId != null) {
            WonderDataSource dataSource = new WonderDataSource(this, "WonderLibraryUserDB");
            dataSource.openDatabase();
            // The shop flag picks the table: a store book comes from getBookById, a library book
            // from getUserBookById.
            book = shopView ? dataSource.getBookById(bookId) : dataSource.getUserBookById(bookId);
            dataSource.closeDatabase();
        }
        if (intent.getStringExtra("updatedChapter") != null) {
            try {
                updatedChapters = new JSONArray(intent.getStringExtra("updatedChapter"));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }
        sharedResourceLink = intent.getStringExtra("sharedResourceLink");

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(book != null ? book.getTitle() : intent.getStringExtra("bookName"));
            String author = book != null ? book.getAuthor() : intent.getStringExtra("bookAuthor");
            // The author may arrive as the literal text "null", which is not shown as a subtitle,
            // just like a missing or empty author.
            if (author != null && !author.isEmpty() && !author.equalsIgnoreCase("null")) {
                getSupportActionBar().setSubtitle(author);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mChaptersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Row taps carry only a position; onChapterClicked checks it against the lists before
        // using it.
        mChaptersRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> onChapterClicked(position)));
        loadChapters();
    }

    private void loadChapters() {
        // Without an id nothing can be fetched, so the empty message shows and the loader is never
        // started.
        if (bookId == null) {
            mEmptyText.setVisibility(View.VISIBLE);
            return;
        }
        mLoader.smoothToShow();
        new ChapterFetcher().fetchChapters(bookId, false, shopView, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int responseCode) {
                // The callback can arrive after the screen has started closing; it then returns
                // without touching any views.
                if (isFinishing()) {
                    return;
                }
                mLoader.smoothToHide();
                // optJSONArray gives null when "chapters" is missing or not an array, and
                // showChapters treats that as no chapters.
                showChapters(response.optJSONArray("chapters"));
            }

            @Override
            public void onWSResultFailed(String message, int responseCode) {
                if (isFinishing()) {
                    return;
                }
                mLoader.smoothToHide();
                mEmptyText.setVisibility(View.VISIBLE);
                customSnackBar.showError(responseCode);
            }
        });
    }

    private void showChapters(JSONArray chapters) {
        // Clearing first keeps a reload from appending to the old lists and shifting positions.
        chapterIds.clear();
        chapterNames.clear();
        List<Chapter> chapterList = new ArrayList<>();
        if (chapters != null) {
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject chapterObject = chapters.optJSONObject(i);
                if (chapterObject == null) {
                    // Entries that are not objects are skipped without taking a position, so
                    // positions stay aligned with the lists.
                    continue;
                }
                Chapter chapter = new Chapter();
                chapter.setChapterId(chapterObject.optString("chapterId"));
                chapter.setName(chapterObject.optString("name"));
                // Every chapter of a library book is open; a store book's chapters open after the
                // book is added.
                chapter.setUnlocked(!shopView);
                chapterList.add(chapter);
                chapterIds.add(chapter.getChapterId());
                chapterNames.add(chapter.getName());
            }
        }
        String[] titles = new String[chapterNames.size()];
        for (int i = 0; i < titles.length; i++) {
            // Numbers count from 1, so a second chapter named "Algebra" is shown as "2. Algebra".
            titles[i] = (i + 1) + ". " + chapterNames.get(i);
        }
        mEmptyText.setVisibility(titles.length == 0 ? View.VISIBLE : View.GONE);
        mChaptersRecyclerView.setAdapter(new ChapterListAdapter(this, titles, chapterList, updatedChapters, shopView));
    }

    private void onChapterClicked(int position) {
        // Ignores positions outside the lists, for example a tap that arrives before the chapters
        // are loaded.
        if (position < 0 || position >= chapterIds.size()) {
            return;
        }
        // A shared link is offered only for library books; a store book or an empty link opens the
        // chapter directly.
        if (sharedResourceLink != null && !sharedResourceLink.isEmpty() && !shopView) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.share_to_title)
                    .setMessage(getString(R.string.add_shared_link_to_chapter, chapterNames.get(position)))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> addSharedLink(position))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            openChapter(position, isUpdated(chapterIds.get(position)));
        }
    }

    /**
     * Adds the shared link to the chapter as a web link, then opens the chapter with its details
     * reloaded, so the link shows.
     */
    private void addSharedLink(int position) {
        mLoader.smoothToShow();
        // The link and the chapter id are copied before the thread starts, so the request uses the
        // values current at the time of the tap.
        final String link = sharedResourceLink;
        final String chapterId = chapterIds.get(position);
        // ApiRequest.execute runs on its own thread here, and the result is handed back to the UI
        // thread.
        new Thread(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("link", link);
            params.put("resourceType", "Reference Web Links");
            params.put("chapterId", chapterId);
            params.put("resourceName", link);
            params.put("from", "app");
            // siteId is filled with the user token from Mellevo.
            params.put("siteId", Mellevo.getInstance().getUserToken());
            ApiRequest request = new ApiRequest(EndpointRegistry.addLinkId, params, "POST");
            request.execute();
            JSONObject response = request.getResponseJson();
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                mLoader.smoothToHide();
                // Only a response that has "resId" counts as success; a null response or any other
                // body shows the invalid-url snackbar, which stays up until OK is pressed.
                if (response != null && response.has("resId")) {
                    // Clearing the link makes later taps open chapters directly, instead of
                    // offering to attach the same link again.
                    sharedResourceLink = null;
                    // The chapter opens with the updated flag set to true, so its stored details
                    // are reloaded and the new link shows.
                    openChapter(position, true);
                } else {
                    customSnackBar.showWithAction(getString(R.string.invalid_url), "OK", Snackbar.LENGTH_INDEFINITE, customSnackBar::dismiss);
                }
            });
        }).start();
    }

    private boolean isUpdated(String chapterId) {
        if (updatedChapters == null) {
            return false;
        }
        for (int i = 0; i < updatedChapters.length(); i++) {
            JSONObject notice = updatedChapters.optJSONObject(i);
            // Each notice's "chapterId" is compared as text; null entries and notices for other
            // chapters are skipped.
            if (notice != null && chapterId.equals(notice.optString("chapterId"))) {
                return true;
            }
        }
        return false;
    }

    private void openChapter(int position, boolean chapterUpdated) {
        Intent contentIntent = new Intent(this, BookContentActivity.class);
        contentIntent.putExtra("shop view", shopView);
        contentIntent.putExtra("book id", bookId);
        // The book object is passed only for library books; a store book goes with its id and the
        // shop flag alone.
        if (!shopView && book != null) {
            contentIntent.putExtra("library book", book);
        }
        // selectedChapter is the zero-based list position, unlike the one-based number shown in
        // the title.
        contentIntent.putExtra("selectedChapter", position);
        contentIntent.putExtra("chapterId", chapterIds.get(position));
        contentIntent.putExtra("chapterName", chapterNames.get(position));
        contentIntent.putExtra("chapterUpdated", chapterUpdated);
        startActivity(contentIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow closes the screen rather than navigating to a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
