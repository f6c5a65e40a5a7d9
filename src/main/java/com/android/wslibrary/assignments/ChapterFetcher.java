package com.android.wslibrary.assignments;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderQuiz;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Loads a book's chapters, a chapter's resources and quizzes. Each load runs on a worker thread of
 * its own, which ends when the load sends its empty completion message; listeners hear back on the
 * main thread.
 */
public class ChapterFetcher {

    public interface ChapterListener {
        void onWSChapterCallBack(JSONObject response, BookListResult bookListResult, int statusCode);

        void onWSChapterFailedCallBack(String message, int statusCode);
    }

    /** The details of the chapter loaded last. */
    JSONObject chapterJson = new JSONObject();
    /** The quiz loaded last. */
    JSONObject quizJson = new JSONObject();
    /** The index of the chapter being loaded within its book. */
    int chapterIndex;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The resources of a book's chapter: stored ones when there are, else the server's.
     */
    public void getChapterDetails(String bookId, Integer chapterIndex, String chapterId, boolean fromBooks, ChapterListener listener) {
        this.chapterIndex = chapterIndex;
        Handler worker = newWorker();
        worker.post(new ChapterDetailsLoader(this, bookId, fromBooks, chapterId, chapterIndex, mainHandler, listener, worker));
    }

    /**
     * A book's chapter list; forceFetch skips the stored one.
     */
    public void fetchChapters(String bookId, boolean forceFetch, boolean bookMode, ResultListener listener) {
        Handler worker = newWorker();
        worker.post(new ChapterListLoader(this, bookId, forceFetch, bookMode, mainHandler, listener, worker));
    }

    /**
     * A quiz with its answers, from the database or the server. Shop and demo views (isFunlearn) read
     * it from the public endpoint.
     */
    public void fetchQuiz(BookListResult bookList, String quizId, boolean isFunlearn, ResultListener listener) {
        Handler worker = newWorker();
        worker.post(new QuizLoadTask(this, quizId, mainHandler, listener, worker, bookList, isFunlearn));
    }

    void saveChapter(WonderBookChapter chapter) {
        WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
        dataSource.openDatabase();
        dataSource.saveChapter(chapter);
    }

    void saveQuiz(WonderQuiz quiz, String databaseId) {
        WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), databaseId);
        dataSource.openDatabase();
        dataSource.saveQuiz(quiz);
    }

    /**
     * What every resource of a chapter carries besides its own keys.
     */
    HashMap<String, String> buildResourceParams(String bookId, String chapterName, WonderBook book, boolean eBook) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        params.put("topicName", chapterName);
        params.put("eBook", String.valueOf(eBook));
        if (book != null) {
            params.put("syllabus", book.getSyllabus());
            params.put("grade", book.getGrade());
            params.put("subject", book.getSubject());
            params.put("level", book.getLevel());
        }
        return params;
    }

    private static Handler newWorker() {
        final HandlerThread thread = new HandlerThread("WSLib Chapter");
        thread.start();
        return new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                thread.quitSafely();
            }
        };
    }
}
