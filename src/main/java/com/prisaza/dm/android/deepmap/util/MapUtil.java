/*
 * Installs a map by copying its source directory to the map's installed path, then adding the map
 * to the saved list of installed maps. A quick installed-and-exists check runs first without
 * locking. The check is repeated after taking a static lock with a two second wait, so a map
 * installed by another lock holder in the meantime returns true without being copied again. Every
 * failure is logged and returns false.
 */
package com.prisaza.dm.android.deepmap.util;

import android.content.Context;
import android.util.Log;

import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.utils.MapSDKUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MapUtil {
    private static final String TAG = "sdk::MapUtil";
    /**
     * Static and shared by every call, so only one install of any map runs at a time.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public static boolean installMap(Context context, DeepMap deepMap) {
        if (deepMap.isInstalled(context) && deepMap.isExist()) {
            Log.d(TAG, "Map was already installed: " + deepMap.getInstalledPath());
            return true;
        }
        // Checked before locking, so a map without a source fails without waiting for the lock.
        if (deepMap.sourcePath == null) {
            Log.e(TAG, "Map failed to install: SourcePath is null ");
            return false;
        }

        try {
            // A timeout returns false without copying anything.
            if (lock.tryLock(2, TimeUnit.SECONDS)) {
                if (deepMap.isInstalled(context) && deepMap.isExist()) {
                    Log.d(TAG, "Map is already installed");
                    return true;
                }
                File sourceFile = new File(deepMap.sourcePath);
                // listFiles returns null when the path is not a readable directory, so a
                // plain-file source is rejected here.
                if (!sourceFile.exists() || sourceFile.listFiles() == null) {
                    Log.e(TAG, "Map failed to install: Failed to list files in " + deepMap.sourcePath);
                    return false;
                }

                String targetPath = deepMap.getInstalledPath();
                File targetFile = new File(targetPath);
                // The map is registered only if the target directory exists or could be created and
                // every file was copied.
                if (targetFile.exists() || targetFile.mkdirs()) {
                    Log.d(TAG, "installMap: files from " + sourceFile + " to " + targetFile);
                    if (!FileUtil.copyDirectoryToDirectory(sourceFile, targetFile)) {
                        Log.e(TAG, "Map failed to install: Failed to copy files to " + targetPath);
                        return false;
                    }
                } else {
                    Log.e(TAG, "Map failed to install: Can't create " + targetPath);
                    return false;
                }
                // The list is read, extended and saved while holding the lock, so two installs
                // here cannot drop each other's entry.
                List<DeepMap> maps = MapSDKUtil.getInstalledMaps(context);
                maps.add(deepMap);
                MapSDKUtil.saveInstalledMaps(context, maps);
                return true;
            } else {
                Log.d(TAG, "installing failed");
                return false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The finally block also runs after a timed-out tryLock or an interrupt; calling
            // unlock without holding the lock would throw IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        // Reached only after an interrupt, which is reported as failure.
        return false;
    }
}
