/*
 * Reports a fetched quiz to the result listener with the reply's code and the JSON stored on the
 * fetcher when this runs.
 */
package com.android.wslibrary.assignments;

class QuizFetchSuccessTask implements Runnable {
    final int code;
    final QuizFetchCallback callback;

    QuizFetchSuccessTask(final QuizFetchCallback callback, final int code) {
        this.callback = callback;
        this.code = code;
    }

    public void run() {
        this.callback.loadTask.resultListener.onWSResultSuccess(this.callback.loadTask.fetcher.quizJson, this.code);
    }
}
