package com.prisaza.dm.android.engine;

/**
 * API Status Callback is for public API related status updates which should be called from UI Thread.
 */
public interface APIStatusCallback extends NativeAPICallback {

    /**
     * Triggered when loading completed successfully
     */
    void onFinishLoad();

    /**
     * Triggered when loading failed
     */
    void onFailLoad(int errorCode);

    /**
     * Triggered when destruction of the surface completed
     */
    void onFinishDestroy();

}
