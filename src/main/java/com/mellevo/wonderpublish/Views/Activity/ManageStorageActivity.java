package com.mellevo.wonderpublish.Views.Activity;

import android.os.Bundle;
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
 * database) and the space each takes: the stored chapters and their details, plus the book's
 * downloaded videos. ManageStorageAdapter shows a book's size from its list price field, so the
 * size in bytes is put there.
 */
public class ManageStorageActivity extends BaseActivity {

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
        RecyclerView recyclerView = findViewById(R.id.manageStorageRecyclerView);
        TextView emptyTxt = findViewById(R.id.manageStorageEmptyTxt);
        List<WonderBook> downloadedBooks = getDownloadedBooks();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ManageStorageAdapter(downloadedBooks, this, false));
        emptyTxt.setVisibility(downloadedBooks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
            long size = record.length();
            size += prefs.getUserChapters(book.getID()).length();
            size += prefs.getUserChaptersDetails(book.getID()).length();
            size += videoBytes(book.getID());
            book.setListPrice(String.valueOf(size));
            downloaded.add(book);
        }
        dataSource.closeDatabase();
        return downloaded;
    }

    /**
     * The videos of a book are stored under .Videos with names starting with the book's id.
     */
    private long videoBytes(String bookId) {
        long bytes = 0;
        File dir = new File(getExternalFilesDir(null) + "/.Videos/");
        File[] files = dir.listFiles((file, name) -> name.startsWith(bookId));
        if (files != null) {
            for (File file : files) {
                bytes += file.length();
            }
        }
        return bytes;
    }
}
