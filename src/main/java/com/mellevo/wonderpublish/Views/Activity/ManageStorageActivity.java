package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.prefs.PublishSharedPrefs;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Adapters.ManageStorageAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The books downloaded for offline reading (those with a "downloadedBook_<id>" record in the user
 * database, which lists the stored chapters) and the space each takes: the stored chapters and
 * their details, plus the book's downloaded videos. ManageStorageAdapter shows a book's size from
 * its list price field, so the size in bytes is put there. "Select" lets the user tick books and
 * "Delete" removes their stored data and videos from the device.
 */
public class ManageStorageActivity extends BaseActivity {

    private static final int SELECT_ITEM = 1;

    private RecyclerView recyclerView;
    private TextView emptyTxt;
    private List<WonderBook> downloadedBooks;
    private ManageStorageAdapter adapter;
    private boolean isSelecting;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_manage_storage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.manageStorageToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Manage Storage");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = findViewById(R.id.manageStorageRecyclerView);
        emptyTxt = findViewById(R.id.manageStorageEmptyTxt);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        showBooks();
    }

    private void showBooks() {
        downloadedBooks = getDownloadedBooks();
        adapter = new ManageStorageAdapter(downloadedBooks, this, false);
        recyclerView.setAdapter(adapter);
        emptyTxt.setVisibility(downloadedBooks.isEmpty() ? View.VISIBLE : View.GONE);
        isSelecting = false;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!downloadedBooks.isEmpty()) {
            menu.add(0, SELECT_ITEM, 0, isSelecting ? "Delete" : "Select").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == SELECT_ITEM) {
            if (isSelecting) {
                deleteSelectedBooks();
            } else {
                isSelecting = true;
                adapter.enableSelection(true);
                invalidateOptionsMenu();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the ticked books' stored chapters, quizzes and download record, and their videos.
     */
    private void deleteSelectedBooks() {
        List<String> bookIds = new ArrayList<>(adapter.getSelectedIds());
        for (String bookId : bookIds) {
            for (File file : videoFiles(bookId)) {
                file.delete();
            }
        }
        WonderDataSource dataSource = new WonderDataSource(this, "WonderLibraryUserDB");
        dataSource.openDatabase();
        dataSource.deleteBooksData(bookIds);
        dataSource.closeDatabase();
        showBooks();
    }

    private List<WonderBook> getDownloadedBooks() {
        List<WonderBook> downloaded = new ArrayList<>();
        PublishSharedPrefs prefs = PublishSharedPrefs.getInstance(this);
        WonderDataSource dataSource = new WonderDataSource(this, "WonderLibraryUserDB");
        dataSource.openDatabase();
        for (WonderBook book : dataSource.getAllUserBooks()) {
            String record = dataSource.getGeneralData("downloadedBook_" + book.getID());
            if (record == null) {
                continue;
            }
            long size = prefs.getUserChapters(book.getID()).length();
            for (String chapterId : record.split(",")) {
                size += prefs.getUserChaptersDetails(chapterId).length();
            }
            for (File video : videoFiles(book.getID())) {
                size += video.length();
            }
            book.setListPrice(String.valueOf(size));
            downloaded.add(book);
        }
        dataSource.closeDatabase();
        return downloaded;
    }

    /**
     * The videos of a book are stored under .Videos with names starting with the book's id.
     */
    private File[] videoFiles(String bookId) {
        File dir = new File(getExternalFilesDir(null) + "/.Videos/");
        File[] files = dir.listFiles((file, name) -> name.startsWith(bookId)
                && (name.length() == bookId.length() || !Character.isDigit(name.charAt(bookId.length()))));
        return files != null ? files : new File[0];
    }
}
