package com.android.wslibrary.assignments;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.listeners.UserResourceListener;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderBook;
import com.android.wslibrary.models.WonderBookChapter;
import com.android.wslibrary.models.WonderQuiz;
import com.android.wslibrary.parsing.OfflineChecker;
import com.android.wslibrary.prefs.PublishSharedPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads a book's chapters, a chapter's resources and quizzes. Each load runs on a worker thread of
 * its own, which ends when the load sends its empty completion message; listeners hear back on the
 * main thread. It also sends what the reader does in a chapter: last read places, study sets,
 * removed resources and revision answers.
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
     * The resources of a book's chapter: stored ones when there are, else the server's. fromBooks
     * (the shop view) reads the book from the store's table instead of the library's; forceReload
     * drops the stored details of the chapter while online, so the server is asked again.
     */
    public void getChapterDetails(String bookId, Integer chapterIndex, String chapterId, boolean fromBooks, boolean forceReload, ChapterListener listener) {
        if (forceReload && new OfflineChecker().isOnline(Mellevo.getInstance().getContext())) {
            PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext()).setUserChaptersDetails(chapterId, "");
        }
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
     * A quiz with its answers, from the database (useStored; the answer then has status 0) or the
     * server. Shop and demo views (isFunlearn) read it from the public endpoint.
     */
    public void fetchQuiz(BookListResult bookList, String quizId, Boolean useStored, boolean isFunlearn, ResultListener listener) {
        Handler worker = newWorker();
        worker.post(new QuizLoadTask(this, quizId, mainHandler, listener, worker, bookList, isFunlearn, useStored));
    }

    /**
     * The quizzes of a test-series book (quizDetails[] with quizId, resName, chapterId, testStartDate,
     * testEndDate).
     */
    public void fetchQuizDetails(String bookId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        send(0, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.testSeriesDtlId, params), null, listener);
    }

    /**
     * A quiz with the user's recorded attempt (quizRecorder, holding userAnswers) for the review.
     */
    public void fetchResult(String quizRecorderId, String resId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("quizRecorderId", quizRecorderId);
        params.put("resId", resId);
        send(0, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.quizQuestionAnswersId, params), null, listener);
    }

    /**
     * Checks the resources the user added to a chapter against the stored details of the chapter.
     * availabilityStatus tells first whether the chapter was just reloaded with them
     * (refreshNeeded). When the server's list differs from the stored one, the stored details are
     * dropped so the next load asks the server, and the answer comes with its status code; an
     * unchanged list comes with status 0.
     */
    public void fetchUserAddedResources(final String chapterId, boolean refreshNeeded, final UserResourceListener listener) {
        listener.availabilityStatus(refreshNeeded);
        HashMap<String, String> params = new HashMap<>();
        params.put("chapterId", chapterId);
        String url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.userResourcesId, params);
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(0, url, null, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e("WSLib Chapter", "user resources are not a JSON object", e);
                    listener.onWSResultFailed(response, statusCode);
                    return;
                }
                PublishSharedPrefs prefs = PublishSharedPrefs.getInstance(Mellevo.getInstance().getContext());
                Set<String> storedIds = new HashSet<>();
                Set<String> storedUserIds = new HashSet<>();
                try {
                    JSONArray storedResults = new JSONObject(prefs.getUserChaptersDetails(chapterId)).optJSONArray("results");
                    for (int i = 0; storedResults != null && i < storedResults.length(); i++) {
                        JSONObject resource = storedResults.optJSONObject(i);
                        if (resource != null) {
                            storedIds.add(resource.optString("id"));
                            if ("createdbyuser".equalsIgnoreCase(resource.optString("sharing"))) {
                                storedUserIds.add(resource.optString("id"));
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("WSLib Chapter", "no stored details for chapter " + chapterId);
                }
                Set<String> userIds = new HashSet<>();
                JSONArray results = answer.optJSONArray("results");
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject resource = results.optJSONObject(i);
                    if (resource != null) {
                        userIds.add(resource.optString("id"));
                    }
                }
                boolean changed = !storedIds.containsAll(userIds) || !userIds.containsAll(storedUserIds);
                if (changed) {
                    prefs.setUserChaptersDetails(chapterId, "");
                    listener.onWSResultSuccess(answer, statusCode);
                } else {
                    listener.onWSResultSuccess(answer, 0);
                }
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        });
    }

    /**
     * The terms and definitions of a study set (keyValues). Shop and demo views (isFunlearn) read
     * them from the public endpoint.
     */
    public void getKeyValues(String resId, boolean isFunlearn, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("resId", resId);
        Integer endpointId = isFunlearn ? EndpointRegistry.funlearnFlashCardsId : EndpointRegistry.flashCardsId;
        send(0, EndpointRegistry.getInstance().buildUrlWithParams(endpointId, params), null, listener);
    }

    /**
     * A study set as multiple-choice questions (results[] with ps, op1.., ans1..): each term asks,
     * its definition is the right option. The revision quiz plays them.
     */
    public void getFlashCardMcq(String resId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("resId", resId);
        send(0, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.flashCardsMcqId, params), null, listener);
    }

    /**
     * Saves a study set of a chapter. With studySetResId "-1" and a title the server creates the
     * set and answers its resId; with that resId, the pairs term0/definition0 ... and their count
     * are stored in it.
     */
    public void saveKeyValues(String chapterId, HashMap<String, String> keyValues, int count, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>(keyValues);
        params.put("chapterId", chapterId);
        params.put("count", String.valueOf(count));
        send(1, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.addKeyValuesId, params), null, listener);
    }

    /**
     * Removes a resource the user added to a chapter.
     */
    public void deleteResource(String resId, String chapterId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("resId", resId);
        params.put("chapterId", chapterId);
        send(1, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.removeResourceId, params), null, listener);
    }

    /**
     * Records where the user is reading: the chapter, and the resource in it ("0" for the chapter
     * itself). The server keeps it as the book's last read place.
     */
    public void updateChapterAccess(String bookId, String chapterId, String resourceId, ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookId", bookId);
        params.put("chapterId", chapterId);
        params.put("resourceId", resourceId);
        send(1, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.updateChapterAccessId, params), null, listener);
    }

    /**
     * The books the user read last, newest first (lastReadBooks[] with bookId, chapterId,
     * resourceId, lastUpdated ...).
     */
    public void getLastReadBooks(ResultListener listener) {
        send(0, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.lastReadBooksId, new HashMap<String, String>()), null, listener);
    }

    /**
     * Logs that the user took a quiz, through the user log, which keeps it until it is sent.
     */
    public void sendQuizResult(String resId, String quizType, String takenAt) {
        HashMap<String, String> action = new HashMap<>();
        action.put("resId", resId);
        action.put("quizType", quizType);
        action.put("takenAt", takenAt);
        new UserLogHelper().logActions(action);
    }

    /**
     * Sends the answers of a revision quiz (quizId, resId, queData, counts, takenAt) as the body;
     * the server records and scores them.
     */
    public void submitRevisionQuiz(JSONObject quizData, ResultListener listener) {
        send(1, EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.keyValueRecorderId, new HashMap<String, String>()), quizData, listener);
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

    private void send(int method, String url, JSONObject body, final ResultListener listener) {
        HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(method, url, body, new HttpRequester.RequestCallback() {
            @Override
            public void onSuccess(String response, int statusCode, boolean cached) {
                JSONObject answer;
                try {
                    answer = new JSONObject(response);
                } catch (JSONException e) {
                    Log.e("WSLib Chapter", "answer is not a JSON object", e);
                    listener.onWSResultFailed(response, statusCode);
                    return;
                }
                listener.onWSResultSuccess(answer, statusCode);
            }

            @Override
            public void onFailure(String message, int statusCode) {
                listener.onWSResultFailed(message, statusCode);
            }
        });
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
