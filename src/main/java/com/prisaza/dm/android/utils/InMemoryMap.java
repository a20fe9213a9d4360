package com.prisaza.dm.android.utils;

import java.io.File;

/**
 * State of one map download: the partial zip file, the bytes written so far, whether it was paused
 * and its progress in percent.
 */
public class InMemoryMap {
    public final File file;
    public long currentSize;
    public boolean isPaused;
    public int progress;

    public InMemoryMap(File file, long currentSize, boolean isPaused, int progress) {
        this.file = file;
        this.currentSize = currentSize;
        this.isPaused = isPaused;
        this.progress = progress;
    }
}
