/*
 * Fetches the customer's map catalogue as JSON, turns it into DeepMap objects, and downloads,
 * unzips and installs a chosen map package. fetchAvailableMaps parses the catalogue through
 * MapList and keeps the result for getAvailableMaps and checkForUpdate. downloadAndInstallMap
 * streams the package into the map cache directory and records progress and a pause flag in
 * InMemoryMapCache, under the same key that getProgress, isPaused and pauseDownload derive. A
 * paused download returns early, and a later call for the same map appends to the partial file.
 */
package com.prisaza.dm.android.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.deepmap.util.MapUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Use this class for all actions necessary for remote map.
 */
public class MapDownloader {
    private final static String TAG = "sdk::MapDownloader";
    private final static String MAPS_CONFIG_FILENAME = "maps.json";

    /**
     * Holds the result of the last successful fetchAvailableMaps. It stays empty until a fetch
     * succeeds and is left as it was when a fetch fails.
     */
    private List<DeepMap> _availableMaps = new ArrayList<>();
    private String _baseUrl;
    private boolean _isLive;
    private String _customerName;

    public MapDownloader(String url, String customerName, boolean isLiveInstance) {
        _baseUrl = url;
        _customerName = customerName;
        _isLive = isLiveInstance;
    }

    public MapDownloader(String customerName, boolean isLiveInstance) {
        this("http://update.mapservice.example/map/v2/", customerName, isLiveInstance);
    }

    /**
     * Gson target for the catalogue JSON: one entry per project, each listing its map versions as
     * DeepMap objects.
     */
    public static class MapList {
        @SerializedName("customer_name")
        public String customer_name;
        @SerializedName("instance")
        public String instance;
        @SerializedName("maps")
        public ArrayList<RemoteMap> maps;

        private MapList() {}

        public List<DeepMap> getDeepMaps() {
            String path = MapSDK.getPaths().getMapCachePath() + File.separator;
            List<DeepMap> deepMaps = new ArrayList<>();
            for (RemoteMap remoteMap : maps) {
                for (DeepMap deepMap : remoteMap.versions) {
                    // Each version takes the catalogue's customer name, its project's name, and a
                    // live flag that is true only when instance is exactly "live". A null maps or
                    // versions list throws here, and fetchAvailableMaps catches it.
                    deepMap.init(customer_name, remoteMap.project_name, "live".equals(instance), deepMap.mapComment, deepMap.size);
                    deepMap.sourcePath = path + DeepMap.getUniqueDirectoryID();
                    deepMaps.add(deepMap);
                }
            }
            return deepMaps;
        }

        public class RemoteMap {
            @SerializedName("current_map_file")
            public String current_map;

            @SerializedName("current_map_comment")
            public String current_map_comment;

            @SerializedName("current_map_updated")
            public String current_map_updated;

            @SerializedName("project_name")
            public String project_name;

            @SerializedName("versions")
            public ArrayList<DeepMap> versions;

        }
    }

    private List<DeepMap> checkForUpdates() {
        List<DeepMap> updateNeeded = new ArrayList<>();
        List<DeepMap> originalMapList = fetchAvailableMaps();
        List<DeepMap> newMapList = fetchAvailableMaps();
        for (DeepMap oDm : originalMapList) {
            for (DeepMap nDm : newMapList) {
                if (oDm.creationDate > nDm.creationDate) {
                    updateNeeded.add(oDm);
                }
            }
        }
        return updateNeeded;

    }

    /**
     * Helper to determine the path to the zipped file.
     *
     * @param deepMap passed deepMap
     * @param url     BaseUrl
     * @return String indicating the full path to the cached file.
     */
    private static String createPathToCacheForZip(DeepMap deepMap, String url) {
        // Gives the same key that download derives from its URL. For example, cache path "/c" and
        // remote path "p/m.zip" give "/c/m.zip". Only the last segment counts, so remote paths
        // ending in the same file name share one entry and one file.
        String urlOfDeepMap = url + File.separator + deepMap.getRemotePath();
        return MapSDK.getPaths().getMapCachePath() + File.separator + Uri.parse(urlOfDeepMap).getLastPathSegment();

    }

    private static String download(String url) throws IOException {
        String pathToCacheForZip = MapSDK.getPaths().getMapCachePath() + File.separator + Uri.parse(url).getLastPathSegment();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = client.newCall(request);

        Response response = call.execute();
        // On a status outside 2xx the body is closed before throwing, since nothing else will read
        // it.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }

        BufferedSink sink;

        InMemoryMap inMemoryMap = InMemoryMapCache.getInstance().getMap(pathToCacheForZip);
        BufferedSource source = response.body().source();
        // An existing entry means an earlier call stopped partway. The whole file is requested
        // again, so the bytes already on disk are skipped in the stream and the rest is appended.
        if (inMemoryMap != null) {
            // resume a paused download by appending to the partial file
            inMemoryMap.isPaused = false;
            source.skip(inMemoryMap.currentSize);
            sink = Okio.buffer(Okio.appendingSink(inMemoryMap.file));

        } else {
            // The new entry is registered before reading begins, so pauseDownload and getProgress
            // can reach it while the loop runs. Okio.sink overwrites any older file at this path.
            inMemoryMap = new InMemoryMap(new File(pathToCacheForZip), 0, false, 0);
            InMemoryMapCache.getInstance().setMap(pathToCacheForZip, inMemoryMap);
            sink = Okio.buffer(Okio.sink(inMemoryMap.file));
        }

        Buffer sinkBuffer = new Buffer();
        // -1 when the server sends no length: the progress then stays where it is
        long totalLength = response.body().contentLength();
        try {
            // Reads up to 1024 bytes per pass, and the pause flag is tested only after each read.
            // The chunk from the pass that sees the flag is neither written nor counted, so
            // currentSize still matches the file for a resume.
            for (long readCount; (readCount = source.read(sinkBuffer, 1024)) != -1 && !inMemoryMap.isPaused; ) {
                inMemoryMap.currentSize = inMemoryMap.currentSize + readCount;
                sink.write(sinkBuffer, readCount);
                // Gives a truncated percent of the whole body, and skipped bytes count because
                // currentSize includes them. For example, 512000 of 1024000 bytes gives 50.
                if (totalLength > 0)
                    inMemoryMap.progress = (int) (((inMemoryMap.currentSize * 100) / totalLength));

            }
        } finally {
            source.close();
            sink.close();
        }

        // The empty string tells downloadAndInstallMap that the download was paused. The cache
        // entry stays in place so the download can resume.
        if(inMemoryMap.isPaused){
            call.cancel();
            return "";
        }else{
            return inMemoryMap.file.getAbsolutePath();
        }


    }

    public static boolean downloadAndInstallMap(Context context, DeepMap deepMap) throws IOException {
        return downloadAndInstallMap(context, "http://update.mapservice.example/map/v2/", deepMap);
    }

    public static boolean downloadAndInstallMap(Context context, String baseUrl, DeepMap deepMap) throws IOException {
        if (context == null || deepMap == null) {
            Log.d(TAG, "argument is null");
            return false;
        }

        // An invalid map is replaced by the map bundled in assets, after the stored latest map has
        // been reset.
        if(!deepMap.isValid()){
            MapSDKUtil.resetLatestDeepMap(context);
            deepMap = MapSDKUtil.getAssetsDeepMap(context);
        }
        String
                urlOfDeepMap = baseUrl + File.separator + deepMap.getRemotePath();
        String mapPackage = download(urlOfDeepMap);
        if (mapPackage.isEmpty()) {
            logDebug("Stopped downloading map: " + deepMap.sourcePath);
            return false;
        }

        // Failures from here on throw and leave the cache entry in place. A repeat call then skips
        // the whole stream and reuses the zip already on disk.
        if (!Decompress.getInstance().unzip(context, mapPackage, deepMap.sourcePath)) {
            String errString = "Error loading map: Can't unzip mapPackage " + mapPackage + " into" + deepMap.sourcePath;
            logError(errString);
            throw new IOException(errString);
        }
        logDebug("Unzipped file " + mapPackage);

        deepMap.initWithPackageInfo(deepMap.sourcePath);
        logDebug("try to install map ");
        if (!MapUtil.installMap(context, deepMap)) {
            String errString = "Installation failed for map " + urlOfDeepMap;
            logError(errString);
            throw new IOException(errString);
        }


        MapSDKUtil.setLatestDeepMap(context, deepMap);

        // The entry is removed only after a full install, so the next download of this file starts
        // from zero and overwrites the file instead of appending to it.
        InMemoryMapCache.getInstance().clearData(createPathToCacheForZip(deepMap, baseUrl));

        logDebug("Downloaded and installed map " + urlOfDeepMap);
        return true;
    }

    /**
     * Requests gzip and, when the response carries Content-Encoding gzip, wraps the body so that
     * the reader yields decoded UTF-8 text. The caller must close the returned reader to release
     * the response.
     */
    private static JsonReader getJsonReaderResponse(String url) throws IOException {
        String contentEncodingField = "Content-Encoding";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept-Encoding", "gzip")
                .build();
        Call call = client.newCall(request);
        Response response = call.execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
        String encoding = response.headers().get(contentEncodingField);
        for (String key : response.headers().names())
            Log.v(TAG, "fetchAvailableMaps: " + key + " : " + response.headers().get(key));
        InputStream respBody = response.body().byteStream();
        if (encoding != null && encoding.equals("gzip")) {
            respBody = new GZIPInputStream(respBody);
        }
        return new JsonReader(new InputStreamReader(respBody, "UTF-8"));

    }

    public static int getProgress(DeepMap deepMap, String baseURL) {
        return InMemoryMapCache.getInstance().getProgress(createPathToCacheForZip(deepMap, baseURL));
    }

    public static boolean isMapInCache(DeepMap deepMap, String baseUrl) {
        return InMemoryMapCache.getInstance().isMapInCache(createPathToCacheForZip(deepMap, baseUrl));
    }

    public static boolean isPaused(DeepMap deepMap, String baseUrl) {
        return InMemoryMapCache.getInstance().isPaused(createPathToCacheForZip(deepMap, baseUrl));
    }

    private static void logDebug(String log) {
        Log.d(TAG, log);
    }

    private static void logError(String log) {
        Log.e(TAG, log);
    }

    public static void pauseDownload(DeepMap deepMap, String baseURL) {
        InMemoryMapCache.getInstance().pauseDownLoad(createPathToCacheForZip(deepMap, baseURL));
    }

    /**
     * Returns the first catalogue entry with the same customer and project and a later
     * creationDate, which is not necessarily the newest one. Because && binds tighter than ||, a
     * map with an empty project name gets the first entry whatever its dates. A failed fetch
     * returns the given map.
     */
    public DeepMap checkForUpdate(DeepMap deepMap) {
        List<DeepMap> workingList = fetchAvailableMaps();
        if (workingList != null) {
            for (DeepMap dm : workingList) {
                if (dm.customerName.equals(deepMap.customerName) && dm.projectName.equals(deepMap.projectName)
                        && dm.creationDate > deepMap.creationDate || TextUtils.isEmpty(deepMap.projectName)) {
                    return dm;
                }
            }
        }
        return deepMap;
    }

    public List<DeepMap> fetchAvailableMaps() {
        // With customer "acme" and isLive true this gives "/acme/live/maps.json", which is
        // appended to the base URL.
        String jsonName = "/" + _customerName + "/" +
                (_isLive ? "live" : "testing") + "/" + MAPS_CONFIG_FILENAME;


        Gson gson = new Gson();
        ArrayList<DeepMap> availableMaps;
        try {
            try (JsonReader mapsResponse = getJsonReaderResponse(_baseUrl + jsonName)) {
                MapList mapList = gson.fromJson(mapsResponse, MapList.class);
                availableMaps = new ArrayList<>(mapList.getDeepMaps());
            }
        } catch (JsonParseException | NullPointerException |
                UnsupportedEncodingException ex) {
            ex.printStackTrace();
            // Any failure returns null and leaves _availableMaps untouched, so callers must check
            // for null.
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        _availableMaps.clear();
        _availableMaps.addAll(availableMaps);
        return availableMaps;
    }

    /**
     * Returns the last fetched maps, filtered by project name if one is given.
     */
    public List<DeepMap> getAvailableMaps(String projectName) {
        // Without a project name the internal list itself is returned, so its contents change on
        // the next successful fetch. With a project name, a new filtered list is returned.
        if (!TextUtils.isEmpty(projectName)) {
            ArrayList<DeepMap> out = new ArrayList<>();
            for (DeepMap deepMap : _availableMaps) {
                if (projectName.equals(deepMap.projectName)) {
                    out.add(deepMap);
                }
            }
            return out;
        } else
            return _availableMaps;
    }


}
