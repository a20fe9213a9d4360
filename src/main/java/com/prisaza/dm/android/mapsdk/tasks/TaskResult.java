/*
 * Carries the map and its context from background work to post-execute handling.
 */
package com.prisaza.dm.android.mapsdk.tasks;

import android.content.Context;

import com.prisaza.dm.android.deepmap.DeepMap;

public class TaskResult {

    public Context context;
    public DeepMap deepMap;
}
