/*
 * Loads a map from the app's bundled assets in the background and installs it. The result then
 * goes through DataInitTask's post-execute handling. An empty or null path takes the default
 * assets map; any other path names a specific assets map.
 */
package com.prisaza.dm.android.mapsdk.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.deepmap.util.MapUtil;
import com.prisaza.dm.android.utils.MapSDKUtil;

public class InitAssetsTask extends DataInitTask {

    private String assetsPath;

    public InitAssetsTask(MapSDK.DeepMapListener dataCallback, String assetsPath) {
        super(dataCallback);

        this.assetsPath = assetsPath;
    }

    @Override
    public TaskResult doInBackground(Context... contexts) {
        // With no context there is nothing to read from, so the result is null and the listener
        // gets null.
        if (contexts == null || contexts.length == 0) {
            return null;
        }

        Context context = contexts[0];
        DeepMap deepMap;

        if (TextUtils.isEmpty(assetsPath)) {
            deepMap = MapSDKUtil.getAssetsDeepMap(context);
        } else {
            deepMap = MapSDKUtil.getAssetsMap(context, assetsPath);
        }

        // Only a loaded map is installed, but a null map still yields a result that carries the
        // context.
        if (deepMap != null) {
            MapUtil.installMap(context, deepMap);
        }

        TaskResult result = new TaskResult();
        result.deepMap = deepMap;
        result.context = context;
        return result;
    }
}
