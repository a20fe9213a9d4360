// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): a finished
// task that either succeeded with a result or failed. Success listeners run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final boolean successful;
    private final TResult result;

    /**
     * Play services' Task is abstract, with no such constructor.
     */
    public Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    /**
     * Posts listener to the main looper if the task succeeded; a failed task never calls it.
     */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (successful) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }
}
