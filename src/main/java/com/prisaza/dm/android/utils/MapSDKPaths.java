package com.prisaza.dm.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.prisaza.dm.android.engine.Engine;

import java.io.File;

/**
 * Both directories are resolved once, at construction. External storage is preferred, and internal
 * storage is used when the external directory is missing or not readable and writable.
 */
public class MapSDKPaths {

    private final String mapFilesPath;
    private final String mapCachePath;
    public final String MAPS_ROOT_FOLDER = "deepMaps";

    public MapSDKPaths(final Context context) {
        // the cache path is set first, the files path falls back to it
        mapCachePath = resolveMapCachePath(context);
        mapFilesPath = resolveMapFilesPath(context);
    }

    private String resolveMapCachePath(final Context context) {

        String mapCachePath;
        File dir = context.getExternalCacheDir();
        if (dir == null || !dir.canRead() || !dir.canWrite()) {
            dir = context.getCacheDir();

            if (dir == null || !dir.canRead() || !dir.canWrite()) {
                // An empty path here makes every path built from it start at the root, such as
                // "/map.zip".
                return "";
            }
        }
        File dirFile = new File(dir, "hdm");
        if (dirFile.exists()) {
            mapCachePath = dirFile.getAbsolutePath();
        } else {
            // If the "hdm" subdirectory cannot be created, the cache directory itself is used.
            if (!dirFile.mkdir()) {
                mapCachePath = dir.getAbsolutePath();
            } else {
                mapCachePath = dirFile.getAbsolutePath();
            }
        }
        return mapCachePath;
    }

    private String resolveMapFilesPath(final Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null || !dir.canRead() || !dir.canWrite()) {
            dir = context.getFilesDir();

            if (dir == null || !dir.canRead() || !dir.canWrite()) {
                // Always returns the cache path here, which is why the constructor resolves that
                // first. It may itself be "".
                return TextUtils.isEmpty("") ? getMapCachePath() : "";
            }
        }
        return dir.getAbsolutePath();
    }

    /**
     * Base path to all maps currently on device. Caution: Path may be different from map.databasePath!
     *
     * @return base {@link String} Path to all maps on device.
     */
    public String getMapFilesPath() {
        return mapFilesPath;
    }

    public String getCurrentDataPath() {
        // Needs the Engine to have a current map, and reads its database path again on each call.
        return Engine.getInstance().getCurrentDeepMap().getDeepMapInfo().databasePath;
    }

    public String getMapsRootFolder() {
        return getMapFilesPath() + File.separator + MAPS_ROOT_FOLDER;
    }

    /**
     * Path to directory where downloaded maps are stored.
     *
     * @return base {@link String} Path to downloaded maps on device.
     */
    public String getMapCachePath() {
        return mapCachePath;
    }
}
