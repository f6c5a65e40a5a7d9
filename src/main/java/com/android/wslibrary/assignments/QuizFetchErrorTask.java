/*
 * Passes a quiz request's error text and code to the load task's result listener. It is used both
 * for transport failures and for replies whose code is not 200.
 */
package com.android.wslibrary.assignments;

class QuizFetchErrorTask implements Runnable {
    final int code;
    final String errorMessage;
    final QuizFetchCallback callback;

    QuizFetchErrorTask(final QuizFetchCallback callback, final String errorMessage, final int code) {
        this.callback = callback;
        this.errorMessage = errorMessage;
        this.code = code;
    }

    public void run() {
        this.callback.loadTask.resultListener.onWSResultFailed(this.errorMessage, this.code);
    }
}
