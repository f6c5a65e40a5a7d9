/*
 * Passes the error text and code from a database-only quiz request to the result listener. It
 * covers transport failures and replies whose code is not 200.
 */
package com.android.wslibrary.assignments;

class QuizRefetchErrorTask implements Runnable {
    final int code;
    final String errorMessage;
    final QuizRefetchCallback callback;

    QuizRefetchErrorTask(final QuizRefetchCallback callback, final String errorMessage, final int code) {
        this.callback = callback;
        this.errorMessage = errorMessage;
        this.code = code;
    }

    public void run() {
        this.callback.loadTask.resultListener.onWSResultFailed(this.errorMessage, this.code);
    }
}
