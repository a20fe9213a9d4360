/*
 * Loads a map and installs it, then returns it for DataInitTask to publish. The map comes from an
 * already unpacked directory, or from the bundled assets map when no path is given. The
 * constructor fixes that choice through useAssets.
 */
package com.prisaza.dm.android.mapsdk.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.deepmap.util.MapUtil;
import com.prisaza.dm.android.utils.MapSDKUtil;

public class InitDataPathTask extends DataInitTask {

    private String dataPath;
    private boolean useAssets = false;

    public InitDataPathTask(MapSDK.DeepMapListener dataCallback, String dataPath) {
        super(dataCallback);

        this.dataPath = dataPath;

        if (TextUtils.isEmpty(dataPath)) {
            this.useAssets = true;
        }
    }

    @Override
    public TaskResult doInBackground(Context... contexts) {
        // With no context, the task returns null and the listener receives null.
        if (contexts == null || contexts.length == 0) {
            return null;
        }

        TaskResult taskResult = new TaskResult();
        taskResult.context = contexts[0];

        if (useAssets) {
            taskResult.deepMap = MapSDKUtil.getAssetsDeepMap(taskResult.context);
        } else {
            // A directory path always yields a new DeepMap, which is installed. The assets branch
            // may give null, which skips installation but still returns the result.
            taskResult.deepMap = new DeepMap();
            taskResult.deepMap.initWithPackageInfo(dataPath);
        }
        if (taskResult.deepMap != null) {
            MapUtil.installMap(taskResult.context, taskResult.deepMap);
        }

        return taskResult;
    }
}
