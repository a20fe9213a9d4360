/*
 * Lifecycle calls for the native engine. NativeCore calls create, then setData, then render until
 * loading finishes, and later destroy, while status callbacks report the progress.
 */
package com.prisaza.dm.android.engine;

public interface StatusAPI {
  void addCallback(APIStatusCallback callback);

  void removeCallback(APIStatusCallback callback);

  void setData(
      String cellFolder,
      String atlasFile,
      String fontFile,
      String sdfIconFile,
      String styleFile,
      String settingPath,
      String databasePath);

  void onLowMemory();

  boolean render();

  void create(int glVersion);

  void destroy();

  void resetCallback(APIStatusCallback callback);
}
