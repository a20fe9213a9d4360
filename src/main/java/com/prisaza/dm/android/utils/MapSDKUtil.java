/*
 * Keeps DeepMap records as Gson JSON in the private shared preferences file "installed", and
 * checks for, downloads and installs map updates through MapDownloader. The stored latest map is
 * written by setLatestDeepMap, removed by resetLatestDeepMap and read by getLatestDeepMap, which
 * is the starting point for every update check and install. Each check and install comes in two
 * forms: one runs the work on a new thread and posts callbacks through a Handler on the caller's
 * looper, and the other runs the work and callbacks on the calling thread. When nothing is stored,
 * installMapUpdateSync falls back to the DeepMap.zip bundled in the APK assets, which is unzipped
 * into the map cache path.
 */
package com.prisaza.dm.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.deepmap.SerializableDeepMap;
import com.prisaza.dm.android.deepmap.util.MapUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonIOException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.google.gson.stream.JsonReader;

public class MapSDKUtil {

    private static final String TAG = "sdk::MapSDKUtil";

    /**
     * Preferences key for the JSON of the latest map, inside the file named by MAPS_INSTALLED.
     */
    private static final String MAP_VERSION = "mapVersion";
    /**
     * Base URL passed to MapDownloader by the overloads that take no baseUrl argument.
     */
    public static final String BASE_URL = "http://downloads.example/map/v2/";

    /**
     * Preferences key for the cached JSON of the bundled assets map, so the zip is only unpacked
     * while nothing is stored under it.
     */
    private static final String MAP_ASSETS_VERSION = "mapAssetsVersion";
    /**
     * Used both as the preferences file name and as the key for the JSON array of installed maps.
     */
    private static final String MAPS_INSTALLED = "installed";

    public static final String CUSTOMER_HDMI_NAME = "hdmi";

    public static final String MAPS_CONFIG_LIVE = "live";

    public static final String MAPS_CONFIG_TEST = "testing";

    private static final String DEFAULT_MAP_FOLDER = "DeepMap";

    public static final String DEFAULT_MAP_FILENAME = "DeepMap.zip";

    public static final String DEFAULT_MAP_CONFIG_FILENAME = "map.json";

    public static final String MAPS_CONFIG_FILENAME = "map.json";

    /**
     * Returns at once; the update query runs on a new thread, and the delegate receives
     * (updateAvailable, latest) on the caller's looper, where updateAvailable is true when the
     * stored map does not equal the one MapDownloader returns.
     */
    public static void checkForMapUpdate(Context context, final MapSDK.MapUpdateDelegate delegate) {
        if (context == null || delegate == null) { logDebug("argument is null");return; }

        // The stored map is read on the calling thread, before the worker starts, so the worker
        // only holds this final copy.
        final DeepMap deepMap = getLatestDeepMap(context);

        if (deepMap != null) {
            // A Handler needs a Looper on the current thread; the posted result runs only when
            // this thread's looper is looping, as on the main thread.
            if (Looper.myLooper() == null) Looper.prepare(); // otherwise you get a RuntimeException
            final Handler handler = new Handler(Looper.myLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {

                    DeepMap latest = new MapDownloader(deepMap.customerName, deepMap.isLive).checkForUpdate(deepMap);
                    final boolean updateAvailable = !deepMap.equals(latest);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            logDebug("checkForMapUpdate: " + updateAvailable + " DeepMap is " + latest);
                            if (delegate != null) delegate.onResult(updateAvailable, latest);
                        }
                    });
                }
            }).start();
        } else {
            logError("can't call checkForMapUpdate: DeepMap is null");
            // With no stored map, the delegate is called synchronously on the caller's thread with
            // no update and a null map.
            delegate.onResult(false, null);
        }
    }

    private static void logDebug(String message) {
        Log.d(MapSDKUtil.TAG, message);
    }

    private static void logInfo(String message) {

        Log.i(MapSDKUtil.TAG, message);
    }

    private static void logWarning(String message) {

        Log.w(MapSDKUtil.TAG, message);
    }

    private static void logError(String message) {

        Log.e(MapSDKUtil.TAG, message);
    }

    /**
     * Blocking form of checkForMapUpdate: the MapDownloader query and the delegate call both
     * happen on the calling thread, and a missing stored map yields (false, null).
     */
    public static void checkForMapUpdateSync(Context context, final MapSDK.MapUpdateDelegate delegate) {
        if (delegate == null) return;

        boolean updateAvailable = false;
        DeepMap latest = null;

        DeepMap deepMap = getLatestDeepMap(context);
        if (deepMap != null) {
            latest = new MapDownloader(deepMap.customerName, deepMap.isLive).checkForUpdate(deepMap);
            updateAvailable = !deepMap.equals(latest);
        } else {
            logError("can't call checkForMapUpdate: DeepMap is null");
        }

        delegate.onResult(updateAvailable, latest);
    }

    /**
     * On the first call the bundled zip is unpacked and its JSON saved under MAP_ASSETS_VERSION;
     * later calls only deserialize that JSON. If unpacking fails, nothing is saved, so the next
     * call tries the assets again.
     */
    public static DeepMap getAssetsDeepMap(Context context) {
        DeepMap deepMap;
        SharedPreferences sharedPref = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
        String string = sharedPref.getString(MAP_ASSETS_VERSION, "");
        if (!TextUtils.isEmpty(string)) {
            deepMap = new Gson().fromJson(string, DeepMap.class);
        } else {
            deepMap = getDefaultMap(context);
            if (deepMap != null) {
                String asString = new Gson().toJson(deepMap);
                sharedPref.edit().putString(MAP_ASSETS_VERSION, asString).apply();
            }
        }
        return deepMap;
    }

    /**
     * Returns null when the asset cannot be opened, when unzipping into the map cache path fails,
     * or when initWithPackageInfo rejects the unpacked files; otherwise returns a DeepMap
     * initialised from that path.
     */
    public static DeepMap getAssetsMap(final Context context, String assetId) {
        long startTime = System.currentTimeMillis();

        DeepMap deepMap = new DeepMap();
        String uri;

        try {
            // The stream is opened only to test that the asset exists, and closed at once.
            context.getAssets().open(assetId).close();
            // The asset name is turned into this URI form for Decompress.unzip.
            uri = "assets://" + assetId;
        } catch (IOException e) {
            e.printStackTrace();
            uri = null;
        }

        if (uri != null && !TextUtils.isEmpty(uri)) {
            String path = MapSDK.getPaths().getMapCachePath();

            if (Decompress.getInstance().unzip(context, uri, path)) {
                if (deepMap.initWithPackageInfo(path)) {
                    logError("DeepMap.getDefaultMap took: " + (System.currentTimeMillis() - startTime) + " milliseconds");
                } else {
                    deepMap = null;
                }
            } else {
                deepMap = null;
            }
        } else {
            logError("Can't find data " + assetId);
            deepMap = null;
        }

        return deepMap;
    }

    /**
     * Loads the DEFAULT_MAP_FILENAME asset through getAssetsMap and logs how long it took; it is
     * null on any failure there.
     */
    public static DeepMap getDefaultMap(final Context context) {
        long startTime = System.currentTimeMillis();
        DeepMap result = getAssetsMap(context, DEFAULT_MAP_FILENAME);
        logError("DeepMap.getDefaultMap took: " + (System.currentTimeMillis() - startTime) + " milliseconds");
        return result;
    }

    /**
     * Reads the JSON array written by saveInstalledMaps and always returns a new mutable list,
     * which is empty when Gson yields null.
     */
    public static List<DeepMap> getInstalledMaps(Context context) {
        List<DeepMap> list = new ArrayList<>();

        SharedPreferences sharedPref = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
        String string = sharedPref.getString(MAPS_INSTALLED, "");
        DeepMap[] deepMaps = new Gson().fromJson(string, DeepMap[].class);
        if (deepMaps != null) {
            list.addAll(Arrays.asList(deepMaps));
        }
        return list;
    }

    /**
     * Returns null when nothing is stored under MAP_VERSION, for example before setLatestDeepMap
     * or after resetLatestDeepMap.
     */
    public static DeepMap getLatestDeepMap(Context context) {

        // Get latest map from shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
        String string = sharedPref.getString(MAP_VERSION, "");

        if (TextUtils.isEmpty(string)) return null;

        return new Gson().fromJson(string, DeepMap.class);
    }

    public static int getProgress(DeepMap deepMap) {
        return getProgress(deepMap, BASE_URL);
    }

    /**
     * Progress comes from MapDownloader for this map and base URL; the one-argument form uses
     * BASE_URL.
     */
    public static int getProgress(DeepMap deepMap, String baseUrl) {
        return MapDownloader.getProgress(deepMap, baseUrl);
    }

    /**
     * Reads a file holding a SerializableDeepMap as JSON and unwraps its DeepMap; a missing file,
     * a read error or malformed JSON gives null.
     */
    public static DeepMap getUsedMap(String filename) {

        if (TextUtils.isEmpty(filename)) return null;

        DeepMap deepMap;
        try (JsonReader reader = new JsonReader(
                new InputStreamReader(new FileInputStream(filename)))) {
            deepMap = ((SerializableDeepMap) new Gson().fromJson(reader, SerializableDeepMap.class)).getDeepMap();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (JsonIOException e) {
            e.printStackTrace();
            return null;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return deepMap;
    }

    /**
     * If no map is stored, this does nothing and the delegate is never called. Otherwise the
     * update query runs on the calling thread before the threaded overload starts.
     */
    public static void installMapUpdate(Context context, final MapSDK.MapInstallDelegate delegate) {

        DeepMap latest = getLatestDeepMap(context);
        if (latest != null) {
            latest = new MapDownloader(latest.customerName, latest.isLive).checkForUpdate(latest);
            installMapUpdate(context, latest, delegate);
        }

    }

    /**
     * Works on a background thread. onStart, onFinish and onFailed are posted to the caller's
     * looper.
     */
    public static void installMapUpdate(final Context context, final DeepMap deepMap, final MapSDK.MapInstallDelegate delegate) {

        // The null check comes first because every outcome is reported only through the delegate.
        if (delegate == null) {
            logDebug("delegate is null");
                return;
        }

        if (Looper.myLooper() == null) Looper.prepare(); // otherwise you get a RuntimeException
        final Handler handler = new Handler(Looper.myLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {

                // onStart is posted before the download begins, and the Handler runs posts in
                // order, so onStart always runs before onFinish or onFailed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onStart(deepMap);
                    }
                });

                try {
                    // A true result gives onFinish and false gives onFailed with the map's text;
                    // an IOException gives onFailed with the exception message.
                    if (MapDownloader.downloadAndInstallMap(context, deepMap)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onFinish(deepMap);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                delegate.onFailed("Can't Download or Install map " + deepMap);
                            }
                        });
                    }
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onFailed("Error while downloading and installing map: " + e.getMessage());
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * When no latest map is stored, the bundled assets map is loaded and installed with
     * MapUtil.installMap, and that map becomes the base for the update query. If it is also null,
     * the overload below reports the failure.
     */
    public static void installMapUpdateSync(Context context, final MapSDK.MapInstallDelegate delegate) {

        DeepMap latest = getLatestDeepMap(context);

        if (latest == null) {
            // Get assets map
            latest = getAssetsDeepMap(context);
            // Install the assets map
            if (latest != null) MapUtil.installMap(context, latest);
        }

        // No map available: the overload below reports the failure to the delegate
        latest = latest == null ? null : new MapDownloader(latest.customerName, latest.isLive).checkForUpdate(latest);
        installMapUpdateSync(context, latest, delegate);
    }

    /**
     * Every callback runs on the calling thread in the order onStart, then onFinish or onFailed. A
     * null map gives only onFailed, without onStart. The delegate is not null-checked here.
     */
    public static void installMapUpdateSync(final Context context, final DeepMap deepMap, final MapSDK.MapInstallDelegate delegate) {

        if (deepMap == null) {
            delegate.onFailed("Can't Download or Install map is null");
            return;
        }
        delegate.onStart(deepMap);
        try {
            if (MapDownloader.downloadAndInstallMap(context, deepMap)) {
                delegate.onFinish(deepMap);
            } else {
                delegate.onFailed("Can't Download or Install map " + deepMap);
            }
        } catch (IOException e) {
            delegate.onFailed("Error while downloading and installing map: " + e.getMessage());
        }
    }

    /**
     * Cache state is looked up against BASE_URL only.
     */
    public static boolean isMapInCache(DeepMap deepMap) {
        return MapDownloader.isMapInCache(deepMap, BASE_URL);
    }

    /**
     * Pause state is tracked by MapDownloader per map and base URL; this form uses BASE_URL.
     */
    public static boolean isPaused(DeepMap deepMap) {
        return MapDownloader.isPaused(deepMap, BASE_URL);
    }

    public static boolean isPaused(DeepMap deepMap, String baseUrl) {
        return MapDownloader.isPaused(deepMap, baseUrl);
    }

    /**
     * Pausing with BASE_URL matches the default used by getProgress and isPaused.
     */
    public static void pauseDownload(DeepMap deepMap) {
        pauseDownload(deepMap, BASE_URL);
    }

    public static void pauseDownload(DeepMap deepMap, String baseUrl) {
        MapDownloader.pauseDownload(deepMap, baseUrl);
    }

    /**
     * Remove the stored latest map version
     */
    public static void resetLatestDeepMap(Context context) {
        // After this, getLatestDeepMap returns null, so the update and install methods that start
        // from the stored map report no map or do nothing until setLatestDeepMap runs again.
        SharedPreferences sharedPref = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
        sharedPref.edit().remove(MAP_VERSION).apply();
    }

    /**
     * Replaces the whole stored list with this one; getInstalledMaps reads it back.
     */
    public static void saveInstalledMaps(Context context, List<DeepMap> deepMaps) {
        String string = new Gson().toJson(deepMaps);
        SharedPreferences sharedPref = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
        sharedPref.edit().putString(MAPS_INSTALLED, string).apply();
    }

    /**
     * Null arguments are logged and ignored. Otherwise the map is handed to MapSDK first, then
     * persisted as JSON under MAP_VERSION with apply(), which writes to disk in the background.
     */
    public static void setLatestDeepMap(Context context, DeepMap map) {
        if (context == null || map == null) {
            logDebug("argument is null");
        } else {
            // Write new map version shared preferences
            logDebug("setLatestDeepMap() called with: map = [" + map + "]");
            MapSDK.setDeepMapData(map);

            SharedPreferences sharedPref = context.getSharedPreferences(MAPS_INSTALLED, Context.MODE_PRIVATE);
            String s = new Gson().toJson(map);
            sharedPref.edit().putString(MAP_VERSION, s).apply();
        }
    }
}
