/*
 * Reports a failure with code -1 when no book list was given and the database has no quiz with the
 * ID.
 */
package com.android.wslibrary.assignments;

class QuizMissingTask implements Runnable {
    final QuizLoadTask loadTask;

    QuizMissingTask(final QuizLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    public void run() {
        this.loadTask.resultListener.onWSResultFailed("Something went wrong", -1);
    }
}
