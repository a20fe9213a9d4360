// Stand-in for Google Play services' OnSuccessListener (com.google.android.gms:play-services-tasks):
// called with the result of a task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
