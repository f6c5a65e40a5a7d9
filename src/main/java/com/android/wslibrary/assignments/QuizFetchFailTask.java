/*
 * Reports a quiz reply whose body was not valid JSON. The result listener gets the raw body as the
 * message and the reply code, which is 200 here.
 */
package com.android.wslibrary.assignments;

class QuizFetchFailTask implements Runnable {
    final int code;
    final String responseString;
    final QuizFetchCallback callback;

    QuizFetchFailTask(final QuizFetchCallback callback, final String responseString, final int code) {
        this.callback = callback;
        this.responseString = responseString;
        this.code = code;
    }

    public void run() {
        this.callback.loadTask.resultListener.onWSResultFailed(this.responseString, this.code);
    }
}
