/*
 * Handles the quiz answers reply for a quiz found in the database when the load task had no book
 * list. A 200 body is parsed into the quiz, kept as fetcher.quizJson, saved to the user database
 * and reported through QuizRefetchSuccessTask. Transport failures and other codes post
 * QuizRefetchErrorTask, while an unparseable body posts QuizRefetchFailTask with the raw text.
 */
package com.android.wslibrary.assignments;

import android.os.Message;
import android.util.Log;

import com.android.wslibrary.api.HttpRequester;
import com.android.wslibrary.models.WonderQuiz;
import com.android.wslibrary.parsing.BookResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

class QuizRefetchCallback implements HttpRequester.RequestCallback {
    final WonderQuiz quiz;
    final QuizLoadTask loadTask;

    QuizRefetchCallback(final QuizLoadTask loadTask, final WonderQuiz quiz) {
        this.loadTask = loadTask;
        this.quiz = quiz;
    }

    @Override
    public void onFailure(final String s, final int n) {
        this.loadTask.mainHandler.post(new QuizRefetchErrorTask(this, s, n));
        this.loadTask.workHandler.sendMessage(new Message());
    }

    @Override
    public void onSuccess(final String s, final int n, final boolean b) {
        // Codes other than 200 are reported as a failure and the work handler is still messaged.
        if (n != 200) {
            this.loadTask.mainHandler.post(new QuizRefetchErrorTask(this, s, n));
            this.loadTask.workHandler.sendMessage(new Message());
            return;
        }
        try {
            final JSONObject fetcher = new JSONObject(s);
            BookResponseParser.parseQuizDetails(this.quiz, fetcher);
            // This must be set before the success task is posted, since that task reads the JSON
            // from the fetcher when it runs.
            this.loadTask.fetcher.quizJson = fetcher;
            this.loadTask.fetcher.saveQuiz(this.quiz, "WonderLibraryUserDB");
            this.loadTask.mainHandler.post(new QuizRefetchSuccessTask(this, n));
            // workHandler gets one message on each of the four outcomes: failure, other code,
            // success and JSON error.
            this.loadTask.workHandler.sendMessage(new Message());
        }
        catch (JSONException ex) {
            Log.e("WSLib Chapter", ex.getMessage());
            this.loadTask.mainHandler.post(new QuizRefetchFailTask(this, s, n));
            this.loadTask.workHandler.sendMessage(new Message());
        }
    }
}
