/*
 * Reports a quiz read from the database with its parsed stored JSON. It uses code 0 instead of an
 * HTTP reply code.
 */
package com.android.wslibrary.assignments;

import org.json.JSONObject;

class QuizJsonSuccessTask implements Runnable {
    final JSONObject json;
    final QuizLoadTask loadTask;

    QuizJsonSuccessTask(final QuizLoadTask loadTask, final JSONObject json) {
        this.loadTask = loadTask;
        this.json = json;
    }

    public void run() {
        this.loadTask.resultListener.onWSResultSuccess(this.json, 0);
    }
}
