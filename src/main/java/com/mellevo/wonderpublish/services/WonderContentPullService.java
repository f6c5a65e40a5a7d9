package com.mellevo.wonderpublish.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.wslibrary.assignments.BooksManager;
import com.android.wslibrary.assignments.ChapterFetcher;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.mellevo.wonderpublish.Views.WonderPublishBroadcastReceiver;
import com.mellevo.wonderpublish.WonderPublishApplication;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Refreshes the user's library data for the screens that wait on it. The "opcode" extra names the
 * work:
 * <ul>
 * <li>"readDatabase": the library stored in the user database becomes the Application's primary
 * book list (an empty store leaves the list as it is);</li>
 * <li>"bookList": the library is fetched from the server, stored, and becomes the primary book
 * list;</li>
 * <li>"quiz": the quiz "quizId" of the primary book list is fetched with its questions and stored
 * ("updateDatabase" asks the server even when the quiz is stored).</li>
 * </ul>
 * When the work is done a local broadcast tells the screens, with the action "readDatabase",
 * "getBookList" or "getQuiz" and the status code in the "status" extra (2xx: done; else the failed
 * request's code, 0 when the server was not reached). WonderPublishBroadcastReceiver hands it on.
 */
public class WonderContentPullService extends Service {

    private static final int STATUS_OK = 200;

    private final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String opcode = intent != null ? intent.getStringExtra("opcode") : null;
        if ("readDatabase".equals(opcode)) {
            readDatabase(startId);
        } else if ("bookList".equals(opcode)) {
            getBookList(startId);
        } else if ("quiz".equals(opcode)) {
            getQuiz(intent.getStringExtra("quizId"), intent.getBooleanExtra("updateDatabase", false), startId);
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        databaseExecutor.shutdown();
        super.onDestroy();
    }

    private void readDatabase(final int startId) {
        databaseExecutor.execute(() -> {
            WonderDataSource dataSource = new WonderDataSource(getApplicationContext(), "WonderLibraryUserDB");
            dataSource.openDatabase();
            List<WonderBook> books = dataSource.loadUserBooks(new ArrayList<>());
            dataSource.closeDatabase();
            if (!books.isEmpty()) {
                WonderPublishApplication.getInstance().setModelForSlot(new BookListResult(books), WonderPublishApplication.primarySlot);
            }
            finish("readDatabase", STATUS_OK, startId);
        });
    }

    private void getBookList(final int startId) {
        new BooksManager().getLibraryBooks(true, new BookResultListener() {
            @Override
            public void onWSBookResultSuccess(List<WonderBook> books, int statusCode) {
                WonderPublishApplication.getInstance().setModelForSlot(new BookListResult(books), WonderPublishApplication.primarySlot);
                finish("getBookList", STATUS_OK, startId);
            }

            @Override
            public void onWSBookResultFailed(String message, int statusCode) {
                finish("getBookList", statusCode, startId);
            }
        });
    }

    private void getQuiz(String quizId, boolean updateDatabase, final int startId) {
        BookListResult library = WonderPublishApplication.getInstance().getModelForSlot(WonderPublishApplication.primarySlot);
        new ChapterFetcher().fetchQuiz(library, quizId, !updateDatabase, false, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject response, int statusCode) {
                finish("getQuiz", STATUS_OK, startId);
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                finish("getQuiz", statusCode, startId);
            }
        });
    }

    private void finish(String broadcastName, int statusCode, int startId) {
        Intent statusIntent = new Intent(broadcastName);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(WonderPublishBroadcastReceiver.EXTRA_STATUS, statusCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusIntent);
        stopSelf(startId);
    }
}
