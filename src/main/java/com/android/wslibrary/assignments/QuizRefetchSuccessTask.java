/*
 * Reports a refetched quiz with the reply's code and the JSON that QuizRefetchCallback stored on
 * the fetcher.
 */
package com.android.wslibrary.assignments;

class QuizRefetchSuccessTask implements Runnable {
    final int code;
    final QuizRefetchCallback callback;

    QuizRefetchSuccessTask(final QuizRefetchCallback callback, final int code) {
        this.callback = callback;
        this.code = code;
    }

    public void run() {
        this.callback.loadTask.resultListener.onWSResultSuccess(this.callback.loadTask.fetcher.quizJson, this.code);
    }
}
