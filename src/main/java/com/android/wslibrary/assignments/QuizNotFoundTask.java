/*
 * Reports with code -1 that the quiz was found in neither the book list nor the database.
 */
package com.android.wslibrary.assignments;

class QuizNotFoundTask implements Runnable {
    final QuizLoadTask loadTask;

    QuizNotFoundTask(final QuizLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    public void run() {
        this.loadTask.resultListener.onWSResultFailed("Something went wrong", -1);
    }
}
