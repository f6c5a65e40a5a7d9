/*
 * Package-private Runnable whose run method returns immediately, doing no work.
 */
package com.android.wslibrary.parsing;

class BackgroundTask implements Runnable {

    @Override
    public void run() {
    }
}
