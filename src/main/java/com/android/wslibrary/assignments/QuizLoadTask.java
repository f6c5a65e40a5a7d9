/*
 * Loads a quiz's question and answer JSON, preferring the copy stored in the user database and
 * otherwise asking the server. Results reach the result listener through tasks posted to
 * mainHandler. Paths that finish here message workHandler themselves, while paths that start a
 * request leave that to QuizFetchCallback or QuizRefetchCallback. Those callbacks share the
 * fetcher, storing the parsed JSON and saving the quiz through it.
 */
package com.android.wslibrary.assignments;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.wslibrary.Mellevo;
import com.android.wslibrary.database.TableColumns;
import com.android.wslibrary.database.WonderDataSource;
import com.android.wslibrary.listeners.ResultListener;
import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.models.BookListResult;
import com.android.wslibrary.models.WonderQuiz;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class QuizLoadTask implements Runnable {
    /**
     * This optional list is searched first for the quiz. When it is null, lookup goes only to the
     * database and the reply is handled by QuizRefetchCallback.
     */
    final BookListResult bookList;
    final ChapterFetcher fetcher;
    final Handler mainHandler;
    final String quizId;
    final ResultListener resultListener;
    final Handler workHandler;
    /**
     * This flag chooses the funlearn answers endpoint over the quiz question-answers endpoint,
     * with the same resId parameter either way.
     */
    final boolean isFunlearn;
    final boolean useStored;

    QuizLoadTask(final ChapterFetcher fetcher, final String quizId, final Handler mainHandler, final ResultListener
            resultListener, final Handler workHandler, final BookListResult bookList, boolean isFunlearn, boolean useStored) {
        this.fetcher = fetcher;
        this.quizId = quizId;
        this.mainHandler = mainHandler;
        this.resultListener = resultListener;
        this.workHandler = workHandler;
        this.bookList = bookList;
        this.isFunlearn = isFunlearn;
        this.useStored = useStored;
    }

    public void run() {
        final WonderDataSource dataSource = new WonderDataSource(Mellevo.getInstance().getContext(), "WonderLibraryUserDB");
        dataSource.openDatabase();
        // The quiz is looked up by quizId. A null result leaves quizJsonString null, which forces
        // a fetch.
        final WonderQuiz quizByQuery = dataSource.getQuizByQuery(TableColumns.quizColumns, "quizId=?", new String[]{
                this.quizId
        });
        String quizJsonString = null;
        if (quizByQuery != null) {
            quizJsonString = quizByQuery.getQuizJsonString();
        }
        // Only a non-empty string whose first non-blank character is '{' counts as cached JSON;
        // anything else triggers a fetch. Without useStored the server is always asked.
        if (useStored && quizJsonString != null && !quizJsonString.equals("") && quizJsonString.trim().charAt(0) == '{') {
            dataSource.closeDatabase();
            try {
                // A string that starts with '{' but is malformed, such as "{abc", passes the check
                // above and lands in the catch below.
                final JSONObject object = new JSONObject(quizByQuery.getQuizJsonString());
                this.mainHandler.post(new QuizJsonSuccessTask(this, object));
                this.workHandler.sendMessage(new Message());
            }
            catch (JSONException ex) {
                Log.e("WSLib Chapter", "error while getting quiz json from db", ex);
                this.mainHandler.post(new QuizJsonErrorTask(this));
                this.workHandler.sendMessage(new Message());
            }
            return;
        }
        dataSource.closeDatabase();
        BookListResult list;
        // With a book list, the quiz is taken from it when present and otherwise looked up by
        // quizId.
        if ((list = this.bookList) != null) {
            WonderQuiz quiz;
            if (list.getQuizById(this.quizId) != null) {
                quiz = this.bookList.getQuizById(this.quizId);
            }
            else {
                quiz = dataSource.getQuizByQuery(TableColumns.quizColumns, "quizId=?", new String[]{
                        this.quizId
                });
            }
            if (quiz != null) {
                final HashMap<String, String> map = new HashMap<String, String>();
                map.put("resId", this.quizId);
                String url;
                if(isFunlearn) {
                    url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.funlearnQuizAnswersId, map);
                } else {
                    url = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.quizQuestionAnswersId, map);
                }
                // The request is sent as type 1 with no body. No workHandler message is sent here
                // because QuizFetchCallback sends one on each outcome.
                HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(1, url, null, new QuizFetchCallback(this, quiz));
            }
            else {
                // When the quiz is in neither the list nor the database, it is reported as a
                // failure with code -1.
                this.mainHandler.post(new QuizNotFoundTask(this));
                this.workHandler.sendMessage(new Message());
            }
        }
        else {
            final WonderQuiz quizByQuery2 = dataSource.getQuizByQuery(TableColumns.quizColumns, "quizId=?", new String[]{
                    this.quizId
            });
            if (quizByQuery2 != null) {
                HashMap<String, String> map2 = new HashMap<String, String>();
                map2.put("resId", this.quizId);
                String url1;
                if(isFunlearn) {
                    url1 = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.funlearnQuizAnswersId, map2);
                } else {
                    url1 = EndpointRegistry.getInstance().buildUrlWithParams(EndpointRegistry.quizQuestionAnswersId, map2);
                }
                // QuizRefetchCallback treats the reply as QuizFetchCallback does but reports
                // through the Refetch tasks.
                HttpRequester.getInstance(Mellevo.getInstance().getContext()).request(1, url1, null, new QuizRefetchCallback(this, quizByQuery2));
            }
            else {
                this.mainHandler.post(new QuizMissingTask(this));
                this.workHandler.sendMessage(new Message());
            }
        }
    }
}
