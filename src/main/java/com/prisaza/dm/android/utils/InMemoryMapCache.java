/*
 * Tracks the state of map downloads that are in progress, in one process-wide LRU cache keyed by
 * string, so that a download can be paused, queried for progress and later resumed. MapDownloader
 * uses the local zip path from createPathToCacheForZip as the key. A lookup for a missing key logs
 * a message and returns null, -1 or false.
 */
package com.prisaza.dm.android.utils;

import android.util.Log;
import android.util.LruCache;

public class InMemoryMapCache {
    private static final String TAG = "sdk::InMemoryMapCache";
    private final LruCache<String, InMemoryMap> _inMemoryCache;
    private static final InMemoryMapCache INSTANCE = new InMemoryMapCache();
    private InMemoryMapCache(){
        // LruCache counts each entry as size one by default, so at most three downloads are
        // tracked. Adding a fourth drops the least recently used entry, and its resume state with
        // it.
        _inMemoryCache = new LruCache<>(3);
    }

    public static InMemoryMapCache getInstance(){
        return INSTANCE;
    }

    public void clearData(String url){
        _inMemoryCache.remove(url);
    }

    public InMemoryMap getMap(String url){
        if(_inMemoryCache.get(url) != null) {
            return _inMemoryCache.get(url);
        }else{
            Log.e(TAG,"The Map is not cached.");
        }
        return null;
    }

    public Integer getProgress(String url){

        InMemoryMap inMemoryMap = _inMemoryCache.get(url);
        if(inMemoryMap != null){
            return inMemoryMap.progress;
        }{
            Log.w(TAG,"The Map is not cached. There is no progress to be retrieved");
        }
        // -1 stands for "not cached". MapDownloader.getProgress unboxes this Integer, which is
        // safe because it is never null.
        return -1;
    }

    public boolean isMapInCache(String url){
        if(_inMemoryCache.get(url) != null) {
            return true;
        }else{
            Log.w(TAG,"The Map is not cached " + url);
        }
        return false;
    }

    public Boolean isPaused(String url){
        InMemoryMap inMemoryMap = _inMemoryCache.get(url);
        if(inMemoryMap != null){
            return inMemoryMap.isPaused;
        }{
            Log.w(TAG,"The Map is not cached, and therefore not paused " + url);
        }
        return false;
    }

    public void pauseDownLoad(String url){
        InMemoryMap inMemoryMap = _inMemoryCache.get(url);
        if(inMemoryMap != null){
            // This only sets the flag. The read loop in MapDownloader.download checks it after
            // each chunk and then stops.
            inMemoryMap.isPaused = true;
        }else{
            Log.w(TAG,"The Map is not downloading and therefore cannot be paused " + url);
        }
    }

    public void setMap(String url, InMemoryMap inMemoryMap){
        _inMemoryCache.put(url,inMemoryMap);
    }
}
