package com.branelor.util;

/**
 * Receives the result of background work on the UI thread.
 */
public interface AsyncTaskCallback {
    void asyncTaskFinished(Object result);
}
