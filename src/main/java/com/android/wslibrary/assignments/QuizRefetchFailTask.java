/*
 * Reports a database-only quiz reply that failed JSON parsing. The listener gets the raw body as
 * the message and the reply code, which is always 200 here.
 */
package com.android.wslibrary.assignments;

class QuizRefetchFailTask implements Runnable {
    final int code;
    final String responseString;
    final QuizRefetchCallback callback;

    QuizRefetchFailTask(final QuizRefetchCallback callback, final String responseString, final int code) {
        this.callback = callback;
        this.responseString = responseString;
        this.code = code;
    }

    public void run() {
        this.callback.loadTask.resultListener.onWSResultFailed(this.responseString, this.code);
    }
}
