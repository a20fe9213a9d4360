/*
 * Base for tasks that load a map in the background and hand it on. Subclasses build a TaskResult
 * off the main thread. onPostExecute then records the map as the latest one for the result's
 * context and passes it to the listener. A null result or null map still reaches the listener, as
 * null.
 */
package com.prisaza.dm.android.mapsdk.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.utils.MapSDKUtil;

public abstract class DataInitTask extends AsyncTask<Context, Void, TaskResult> {
    private static final String TAG = "sdk::DataInitTask";

    private final MapSDK.DeepMapListener dataCallback;

    public DataInitTask(MapSDK.DeepMapListener dataCallback) {
        this.dataCallback = dataCallback;
    }

    @Override
    public void onPostExecute(TaskResult taskResult) {
        super.onPostExecute(taskResult);

        // A cancelled task returns before recording or notifying, so its listener is never called.
        if (isCancelled()) {
            return;
        }

        Log.i(TAG, "DataInit: " + this.getClass().getSimpleName() + " setData");

        DeepMap deepMap = taskResult != null ? taskResult.deepMap : null;

        // Only a real map is recorded as latest, while the listener below hears about every
        // non-cancelled outcome.
        if (deepMap != null) {
            MapSDKUtil.setLatestDeepMap(taskResult.context, deepMap);
        }

        if (dataCallback != null) {
            dataCallback.onReady(deepMap);
        }

        Log.i(TAG, "MapData created.");
    }
}
