/*
 * Handles the quiz answers reply for a quiz found in the load task's book list or in the database.
 * A 200 body is parsed into the quiz, kept as fetcher.quizJson, saved to the user database and
 * reported as a success. Transport failures and other codes post QuizFetchErrorTask, while an
 * unparseable body posts QuizFetchFailTask with the raw body. Each shown outcome messages
 * workHandler after posting.
 */
package com.android.wslibrary.assignments;

import android.os.Message;
import android.util.Log;

import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.models.WonderQuiz;
import com.android.wslibrary.parsing.BookResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

class QuizFetchCallback implements HttpRequester.RequestCallback {
    final WonderQuiz quiz;
    final QuizLoadTask loadTask;

    QuizFetchCallback(final QuizLoadTask loadTask, final WonderQuiz quiz) {
        this.loadTask = loadTask;
        this.quiz = quiz;
    }

    @Override
    public void onFailure(final String s, final int n) {
        this.loadTask.mainHandler.post(new QuizFetchErrorTask(this, s, n));
        this.loadTask.workHandler.sendMessage(new Message());
    }

    /**
     * Any code other than 200 is reported as an error and still sends the completion message.
     */
    @Override
    public void onSuccess(final String s, final int n, final boolean b) {
        if (n != 200) {
            this.loadTask.mainHandler.post(new QuizFetchErrorTask(this, s, n));
            this.loadTask.workHandler.sendMessage(new Message());
            return;
        }
        try {
            final JSONObject fetcher = new JSONObject(s);
            BookResponseParser.parseQuizDetails(this.quiz, fetcher);
            // This must be set before the success task is posted, because QuizFetchSuccessTask
            // reads fetcher.quizJson when it runs rather than holding the JSON itself.
            this.loadTask.fetcher.quizJson = fetcher;
            this.loadTask.fetcher.saveQuiz(this.quiz, "WonderLibraryUserDB");
            this.loadTask.mainHandler.post(new QuizFetchSuccessTask(this, n));
            this.loadTask.workHandler.sendMessage(new Message());
        }
        catch (JSONException ex) {
            Log.e("WSLib Chapter", ex.getMessage());
            this.loadTask.mainHandler.post(new QuizFetchFailTask(this, s, n));
            this.loadTask.workHandler.sendMessage(new Message());
        }
    }
}
