/*
 * Unpacks a zipped map package into a new directory under the SDK's map cache. It then builds a
 * DeepMap from that directory, installs it and returns it for DataInitTask to publish. A missing
 * file, a missing context or a failed unzip each return null, so the listener receives null.
 */
package com.prisaza.dm.android.mapsdk.tasks;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.deepmap.util.MapUtil;
import com.prisaza.dm.android.utils.Decompress;

import java.io.File;

public class InitDataPackageTask extends DataInitTask {

    public String dataPackagePath;

    public InitDataPackageTask(MapSDK.DeepMapListener dataCallback, String dataPackagePath) {
        super(dataCallback);

        this.dataPackagePath = dataPackagePath;

        // An empty or null path falls back to the relative name "DeepMap.zip", which File resolves
        // against the process working directory.
        if (TextUtils.isEmpty(dataPackagePath)) {
            this.dataPackagePath = "DeepMap.zip";
        }
    }

    @Override
    public TaskResult doInBackground(Context... contexts) {
        File file = new File(dataPackagePath);
        // Both checks share one log message, so an empty context array is also logged as a missing
        // file.
        if (!file.exists() || (contexts == null || contexts.length == 0)) {
            Log.e("sdk::loading", "Error loading map: File doesn't exist " + dataPackagePath);
            return null;
        }

        Context context = contexts[0];
        // The target is the cache path, a separator, then a directory id from DeepMap, so each
        // package gets its own folder.
        String outPath = MapSDK.getPaths().getMapCachePath() + File.separator +
                DeepMap.getUniqueDirectoryID();

        // An unzip failure gives no result, as a missing file does, so nothing is installed.
        if (!Decompress.getInstance().unzip(context, file.getAbsolutePath(), outPath)) {
            Log.e("sdk::loading", "Error loading map: Can't unzip mapPackage " + dataPackagePath +
                    " into " + outPath);
            return null;
        } else {
            Log.d("sdk::loading", "Unzipped file " + dataPackagePath);
        }

        TaskResult taskResult = new TaskResult();
        taskResult.context = context;
        // Unlike the other tasks, the map here is never null once the unzip succeeds, so it is
        // always installed.
        taskResult.deepMap = new DeepMap();
        taskResult.deepMap.initWithPackageInfo(outPath);
        MapUtil.installMap(taskResult.context, taskResult.deepMap);

        return taskResult;
    }
}
