/*
 * A listener for the start, the end and the failure of a load, where the failure comes with a
 * message.
 */
package com.prisaza.dm.android.engine;

public interface StatusCallback {
  void onStartLoad();
  void onFinishLoad();
  void onFailLoad(final String message);
}
