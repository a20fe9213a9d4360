/*
 * Both accessors return NativeAPIImpl.getInstance(), typed as either RuntimeAPI or StatusAPI.
 */
package com.prisaza.dm.android.engine;

public class NativeAPIProvider {
  public static RuntimeAPI getInstance() {
    return NativeAPIImpl.getInstance();
  }

  public static StatusAPI getStatusInstance() {
    return NativeAPIImpl.getInstance();
  }
}
