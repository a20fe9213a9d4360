package com.prisaza.dm.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.engine.Engine;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the SDK as an app does, with the sample map from the assets, and waits for results that
 * arrive on the main looper.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * Loads the sample map and waits until the listener has it and the engine has started with it.
     * When the engine loads it anew, that includes the engine's report of the load, which it posts
     * to the main looper just before it runs: no view that the test makes next gets it late.
     */
    public static DeepMap startWithSampleMap() {
        // Before its first load the engine has no map (nor a core to ask).
        DeepMap before = MapSDK.isRoutingReady() ? Engine.getInstance().getCurrentDeepMap() : null;
        List<DeepMap> loaded = new ArrayList<>();
        MapSDK.initWithAssets(RuntimeEnvironment.getApplication(), null, loaded::add);
        // The listener alone is not enough: the engine may report the map before it has started
        // with it.
        awaitMain(() -> !loaded.isEmpty() && Engine.getInstance().isStarted());
        assertNotNull(loaded.get(0));
        // Only a map other than the one already loaded makes the engine load and report anew. With
        // the same map there is no report to wait for.
        if (!loaded.get(0).compareSame(before)) {
            awaitMain(() -> Engine.getInstance().isRunning());
            // Flushes the load report that the engine posted just before running, so a view made
            // next does not receive it late.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return loaded.get(0);
    }

    /**
     * Runs the main looper until the condition holds, as results posted there arrive only then.
     */
    public static void awaitMain(BooleanSupplier condition) {
        // Uses the wall clock, because idle() runs what is due without advancing the looper's
        // clock. The budget is 10 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Checked before each pass, so a condition that never holds fails the test instead of
            // spinning forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives work on other threads time to post to the looper between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
