/*
 * Gets tap and long-press results as feature ids with coordinates, and is told when the camera
 * changes.
 */
package com.prisaza.dm.android.engine;

public interface RuntimeCallback extends NativeAPICallback {
  void onSingleTap(final long[] ids, final double[] coords);

  void onLongPress(final long[] ids, final double[] coords);

  void onCameraChanged();
}
