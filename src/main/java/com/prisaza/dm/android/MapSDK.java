package com.prisaza.dm.android;

import android.content.Context;

import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.engine.Engine;
import com.prisaza.dm.android.mapsdk.tasks.DataInitTask;
import com.prisaza.dm.android.mapsdk.tasks.InitAssetsTask;
import com.prisaza.dm.android.mapsdk.tasks.InitDataPackageTask;
import com.prisaza.dm.android.mapsdk.tasks.InitDataPathTask;
import com.prisaza.dm.android.routing.jni.RouterAPIProvider;
import com.prisaza.dm.android.utils.MapSDKPaths;

/**
 * Entry point of the SDK: sets up the map paths, starts the engine and loads a map package.
 * The loaded map goes to the engine and then to the app's {@link DeepMapListener}.
 */
public class MapSDK {

    /**
     * Receives a loaded map, or null when loading failed.
     */
    public interface DeepMapListener {
        void onReady(DeepMap map);
    }

    /**
     * Receives the result of an update check: whether an update is available, and the map found.
     */
    public interface MapUpdateDelegate {
        void onResult(boolean updateAvailable, DeepMap map);
    }

    /**
     * Follows the download and installation of a map.
     */
    public interface MapInstallDelegate {
        void onStart(DeepMap map);

        void onFinish(DeepMap map);

        void onFailed(String message);
    }

    /**
     * OpenGL ES version of the engine's context.
     */
    private static final int GL_VERSION = 2;

    private static MapSDKPaths paths;
    private static DeepMapListener deepMapListener;
    /**
     * This is read and written only inside the synchronized start.
     */
    private static boolean engineStarted = false;

    /**
     * Starts the SDK with a map package from the app's assets; a null or empty name loads the
     * default DeepMap.zip.
     */
    public static void initWithAssets(Context context, String assetName, DeepMapListener listener) {
        start(context, new InitAssetsTask(listener, assetName));
    }

    /**
     * Starts the SDK with a map package zip file.
     */
    public static void initWithPackage(Context context, String zipPath, DeepMapListener listener) {
        start(context, new InitDataPackageTask(listener, zipPath));
    }

    /**
     * Starts the SDK with an unpacked map package folder.
     */
    public static void initWithPath(Context context, String folderPath, DeepMapListener listener) {
        start(context, new InitDataPathTask(listener, folderPath));
    }

    /**
     * The engine runs once per process: a later start only loads the new map, which the running
     * engine then takes.
     */
    private static synchronized void start(Context context, DataInitTask task) {
        // The application context is handed on instead of the caller's, so nothing kept depends on
        // an activity's lifetime.
        Context appContext = context.getApplicationContext();
        // The paths are rebuilt on every start, even when the engine is already running.
        paths = new MapSDKPaths(appContext);
        // The engine is started before the task runs, so a map that loads finds it started or
        // starting.
        if (!engineStarted) {
            engineStarted = true;
            Engine.getInstance().start();
        }
        task.execute(appContext);
    }

    public static MapSDKPaths getPaths() {
        return paths;
    }

    public static int getGlVersion() {
        return GL_VERSION;
    }

    /**
     * The listener that takes maps for the engine before it has started.
     */
    public static void setDeepMapListener(DeepMapListener listener) {
        deepMapListener = listener;
    }

    /**
     * Hands a map to the engine: a started engine reloads for a new map, one still starting takes
     * it as its first map.
     */
    public static void setDeepMapData(DeepMap map) {
        if (Engine.getInstance().isStarted()) {
            // Once the engine has started, the map goes to the engine's own listener and the one
            // set here is not called.
            Engine.getInstance().getDeepMapListener().onReady(map);
        } else if (deepMapListener != null) {
            deepMapListener.onReady(map);
        }
    }

    public static boolean isRoutingReady() {
        return RouterAPIProvider.getInstance().isInitialized();
    }
}
