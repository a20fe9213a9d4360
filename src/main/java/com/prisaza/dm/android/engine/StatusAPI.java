package com.prisaza.dm.android.engine;

/**
 * Engine lifecycle: create, give data, render, destroy.
 */
public interface StatusAPI {
  void addCallback(APIStatusCallback callback);

  void removeCallback(APIStatusCallback callback);

  void setData(
      String cell_data,
      String release_data,
      String fonts,
      String icons,
      String cached_style,
      String loading_style,
      String tex_info);

  void onLowMemory();

  /**
   * Renders one frame and returns the engine's result.
   */
  boolean render();

  void create(int glVersion);

  void destroy();

  void resetCallback(APIStatusCallback callback);
}
