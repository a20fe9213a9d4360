/*
 * A marker interface with no methods, which RuntimeCallback extends.
 */
package com.prisaza.dm.android.engine;

public interface NativeAPICallback {

}
