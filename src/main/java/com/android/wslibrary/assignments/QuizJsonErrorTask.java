/*
 * Reports that the stored quiz JSON failed to parse, using code -2 to set it apart from the -1
 * "not found" reports.
 */
package com.android.wslibrary.assignments;

class QuizJsonErrorTask implements Runnable {
    final QuizLoadTask loadTask;

    QuizJsonErrorTask(final QuizLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    public void run() {
        this.loadTask.resultListener.onWSResultFailed("error while getting quiz json from db", -2);
    }
}
