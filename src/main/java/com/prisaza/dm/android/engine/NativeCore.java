package com.prisaza.dm.android.engine;

import android.util.Log;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.deepmap.DeepMapInfo;
import com.prisaza.dm.android.routing.jni.RouterAPIProvider;

/**
 * Drives native engine startup and shutdown, blocking the caller until each stage reports back
 * through callbacks.
 */
public class NativeCore implements APIStatusCallback, MapSDK.DeepMapListener {
  private static final String TAG = "sdk::NativeCore";

  /**
   * Starts true so the first createEngine does not wait; destroy() sets it false until
   * onFinishDestroy.
   */
  private volatile boolean isDestroyed = true;
  private volatile boolean finishedLoading;
  private volatile boolean failedLoading;
  private volatile DeepMap deepMap;

  public NativeCore() {
    NativeAPIProvider.getStatusInstance().addCallback(this);
    MapSDK.setDeepMapListener(this);
  }

  private static void logD(String str) {
    Log.d(TAG, str);
  }

  /**
   * Blocks the calling thread: waits for the previous destroy, then for the DeepMap, then for
   * loading to finish. Each wait logs at most once per second and never times out; a load that
   * the native engine reports as failed throws.
   */
  public void createEngine() {
    long ts = (long) (System.nanoTime() + 1E9);
    // Busy-waits with no sleep until onFinishDestroy runs.
    while (!this.isDestroyed) {
      if (ts < System.nanoTime()) {
        logD("waiting for the old engine to get destroyed");
        ts = (long) (System.nanoTime() + 1E9);
      }
    }
    logD("creating Engine");
    // Registers again after a destroy, whose onFinishDestroy removed this callback.
    NativeAPIProvider.getStatusInstance().addCallback(this);
    NativeAPIProvider.getStatusInstance().create(MapSDK.getGlVersion());

    ts = (long) (System.nanoTime() + 1E9);
    while (deepMap == null) {
      if (ts < System.nanoTime()) {
        logD("waiting for DeepMap.");
        ts = (long) (System.nanoTime() + 1E9);
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    DeepMapInfo info = new DeepMapInfo(deepMap);
    NativeAPIProvider.getStatusInstance().setData(info.cellFolder, info.atlasFile, info.fontFile, info.sdfIconFile, info.styleFile,
        info.settingPath, info.databasePath);

    ts = (long) (System.nanoTime() + 1E9);
    // Reset before rendering so a finish or failure from an earlier load is not taken as this one.
    finishedLoading = false;
    failedLoading = false;
    while (!finishedLoading && !failedLoading) {
      if (ts < System.nanoTime()) {
        logD("waiting to finish loading surfaces and polygons");
        ts = (long) (System.nanoTime() + 1E9);
      }
      // Rendering keeps loading moving; the loop ends only once onFinishLoad or onFailLoad sets
      // its flag.
      NativeAPIProvider.getStatusInstance().render();
    }
    if (failedLoading) {
      throw new IllegalStateException("loading the map failed");
    }
    logD("creating Engine done");

    // Routing starts only after map loading completes, using the same database path.
    RouterAPIProvider.getInstance().init(info.databasePath, MapSDK.getPaths().getMapCachePath());
    logD("init of Routing done");
  }

  public void destroy() {
    this.isDestroyed = false;
    NativeAPIProvider.getStatusInstance().destroy();
  }

  public DeepMap getCurrentDeepMap() {
    return deepMap;
  }

  /**
   * True once the native side has finished destroying, or before any destroy.
   */
  public boolean isFinished() {
    return this.isDestroyed;
  }

  @Override
  public void onFailLoad(int error_code) {
    failedLoading = true;
  }

  @Override
  public void onFinishDestroy() {
    // Removed first, so a createEngine released by the flag registers again after it.
    NativeAPIProvider.getStatusInstance().removeCallback(this);
    this.isDestroyed = true;
  }

  @Override
  public void onFinishLoad() {
    finishedLoading = true;
  }

  public void onLowMemory() {
    NativeAPIProvider.getStatusInstance().onLowMemory();
  }

  @Override
  public void onReady(final DeepMap map) {
    deepMap = map;
  }

  public void resize(int width, int height) {
    NativeAPIProvider.getInstance().resize(width, height);
  }

  public boolean update() {
    return NativeAPIProvider.getStatusInstance().render();
  }
}
