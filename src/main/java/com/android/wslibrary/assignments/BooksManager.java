package com.android.wslibrary.assignments;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.BookResultListener;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.parsing.BookResponseParser;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The books of the store and of the user's library: the library itself, the store lists, paging,
 * banners, search, access codes and removal. Book lists reach a BookResultListener parsed with
 * BookResponseParser; the other answers reach a ResultListener as JSON. Everything is answered on
 * the main thread.
 */
public class BooksManager {

    private static final String TAG = "WSLib Books";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The user's library, with the ids of its paid books. The copy in the user database answers
     * (status 0) unless forceRefresh is set or nothing is stored; a server answer replaces that
     * copy and the stored list of purchased book ids.
     */
    public void getLibraryBooks(boolean forceRefresh, final BookResultListener listener) {
        if (!forceRefresh) {
            WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
            dataSource.openDatabase();
            final List<String> purchasedBookIds = new ArrayList<>();
            final List<WonderBook> storedBooks = dataSource.loadUserBooks(purchasedBookIds);
            dataSource.closeDatabase();
            if (!storedBooks.isEmpty()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onWSBookResultSuccess(storedBooks, purchasedBookIds, 0);
                    }
                });
                return;
            }
        }
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.userBooksId, new HashMap<String, String>());
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                List<String> purchasedBookIds = new ArrayList<>();
                List<WonderBook> books;
                try {
                    books = BookResponseParser.parseBookListWithPrices(new JSONObject(response), purchasedBookIds);
                } catch (JSONException e) {
                    Log.e(TAG, "library answer is not a JSON object", e);
                    books = null;
                }
                if (books == null) {
                    listener.onWSBookResultFailed(response, statusCode);
                    return;
                }
                WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
                dataSource.openDatabase();
                dataSource.clearUserBooks();
                for (WonderBook book : books) {
                    dataSource.insertUserBook(book);
                }
                dataSource.closeDatabase();
                PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext()).setPurchasedBookIds(purchasedBookIds);
                listener.onWSBookResultSuccess(books, purchasedBookIds, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSBookResultFailed(message, statusCode);
            }
        });
    }

    /**
     * The user's books that the test generator can use. The last answer to the same request is
     * reused unless forceRefresh is set.
     */
    public void getTestGenBooks(boolean forceRefresh, BookResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.booksForUserId, new HashMap<String, String>());
        sendForBooks(0, url, forceRefresh, listener);
    }

    /**
     * The store's books of a course: level, syllabus, grade and gradeId as the caller chose them.
     */
    public void fetchBooks(String level, String syllabus, String grade, String gradeId, BookResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("level", level);
        params.put("syllabus", syllabus);
        params.put("grade", grade);
        params.put("gradeId", gradeId);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.booksListId, params);
        sendForBooks(0, url, true, listener);
    }

    /**
     * The latest books of a level, as JSON for BookResponseParser.parseBookList. The last answer to
     * the same request is reused unless forceRefresh is set. The store's books are kept in the
     * store's table, where a store book's chapters (the shop view) are looked up.
     */
    public void getLatestBooks(String level, boolean forceRefresh, final ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("level", level);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.latestBooksListId, params);
        send(0, url, null, forceRefresh, new ResultListener() {
            @Override
            public void onWSResultSuccess(JSONObject answer, int statusCode) {
                List<WonderBook> books = BookResponseParser.parseBookList(answer);
                WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
                dataSource.openDatabase();
                for (int i = 0; books != null && i < books.size(); i++) {
                    if (dataSource.getBookById(books.get(i).getID()) == null) {
                        dataSource.insertBook(books.get(i));
                    }
                }
                dataSource.closeDatabase();
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onWSResultFailed(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }

    /**
     * One page of the store: rows books from startRow on.
     */
    public void fetchShopBooks(int startRow, int rows, BookResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("startIndex", String.valueOf(startRow));
        params.put("count", String.valueOf(rows));
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.booksListId, params);
        sendForBooks(0, url, true, listener);
    }

    /**
     * The store's banners (banners[] with id, bookId, imageName, imagePath).
     */
    public void fetchBanners(ResultListener listener) {
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.bannerDetailsId, new HashMap<String, String>());
        send(0, url, null, true, listener);
    }

    /**
     * The store's books that match the search text.
     */
    public void searchBooks(String searchKey, BookResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("searchKey", searchKey);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.discoverSearchId, params);
        sendForBooks(0, url, true, listener);
    }

    /**
     * Completions of the search text (searchList).
     */
    public void getSearchSuggestions(String searchKey, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("searchKey", searchKey);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.discoverSearchListId, params);
        send(0, url, null, true, listener);
    }

    /**
     * Adds the book an access code stands for to the user's library.
     */
    public void redeemAccessCode(String accessCode, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookCd", accessCode);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.bookCdValidateId, params);
        send(1, url, null, true, listener);
    }

    /**
     * Takes a book out of the user's library on the server; the local copy is the caller's part.
     */
    public void removeBook(String bookId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.removeBookFromLibraryId, params);
        send(1, url, null, true, listener);
    }

    private void sendForBooks(int method, String url, boolean fresh, final BookResultListener listener) {
        HttpRequester.RequestCallback callback = new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                List<WonderBook> books;
                try {
                    books = BookResponseParser.parseBookList(new JSONObject(response));
                } catch (JSONException e) {
                    Log.e(TAG, "book list answer is not a JSON object", e);
                    books = null;
                }
                if (books == null) {
                    listener.onWSBookResultFailed(response, statusCode);
                    return;
                }
                listener.onWSBookResultSuccess(books, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSBookResultFailed(message, statusCode);
            }
        };
        HttpRequester requester = HttpRequester.getInstance(Mellevo.getInstance().getContext());
        if (fresh) {
            requester.request(method, url, null, callback);
        } else {
            requester.sendCached(method, url, null, callback);
        }
    }

    private void send(int method, String url, JSONObject body, boolean fresh, final ResultListener listener) {
        HttpRequester.RequestCallback callback = new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e(TAG, "answer is not a JSON object", e);
                    listener.onWSResultFailed(response, statusCode);
                    return;
                }
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        };
        HttpRequester requester = HttpRequester.getInstance(Mellevo.getInstance().getContext());
        if (fresh) {
            requester.request(method, url, body, callback);
        } else {
            requester.sendCached(method, url, body, callback);
        }
    }
}
