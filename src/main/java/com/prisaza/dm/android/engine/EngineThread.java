package com.prisaza.dm.android.engine;

import android.graphics.SurfaceTexture;
import android.util.Log;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.deepmap.DeepMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This Thread handles the graphics core and the native core.
 * The state field shows the current state of the engine.
 */
public class EngineThread extends Thread implements MapSDK.DeepMapListener {

    /**
     * Receives the old state first and the new state second.
     */
    public abstract static class LifecycleListener {
        /**
         * Triggered when the engine is switching into another state
         */
        public abstract void onChange(Engine.State previousState, Engine.State currentState);
    }

    private static final String TAG = "sdk::EngineThread";

    private static final long FPS = 30;
    /**
     * 1,000,000,000 ns / 30 ≈ 33,333,333 ns, one frame at 30 FPS.
     */
    private static final long FPS_TIME = 33333333L;
    private final Object pauseLock = new Object();
    private volatile boolean coreSizeChanged = false;

    private volatile int currentWidth;
    private volatile int currentHeight;

    private GLCore glCore;
    private NativeCore nativeCore;

    private List<Runnable> eventQueue;

    private LifecycleListener listener;

    public volatile Engine.State state;
    public volatile Engine.State previousState;

    /**
     * FINISHING still counts as runnable so the loop can reach its own break and destroy the
     * cores.
     */
    private boolean canRun() {
        if (state == Engine.State.FINISHING) {
            logD("should finish now!");
        }
        return !(state == Engine.State.FINISHED || state == Engine.State.ERROR_SHUTDOWN
                || state == Engine.State.ERROR_START);
    }

    /**
     * Manages framerate to be about {@link #FPS_TIME}
     *
     * @param startTime time from the {@link System#nanoTime()} from loop start
     */
    private void checkFPS(long startTime) {
        // Sleeps for the rest of the frame; with a 13,333,333 ns frame the remaining 20,000,000 ns
        // become 20 ms and 0 ns.
        long diff = System.nanoTime() - startTime;
        if (diff < FPS_TIME) {
            double time = FPS_TIME - diff;
            long millis = (long) (time / 1000000);
            int nanos = (int) (time % 1000000);
            try {
                Thread.sleep(millis, nanos);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the engine thread while PAUSED; resumeInternal changes the state and notifies under
     * the same lock.
     */
    private void checkPause() {
        synchronized (pauseLock) {
            while (state == Engine.State.PAUSED) {
                try {
                    logD("Pause Thread");
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates all Core objects which are needed by the engine.
     */
    private void createAll() {
        logD("create all");
        glCore.create();
        nativeCore.createEngine();
    }

    /**
     * Destroys all cores to free their resources
     */
    private void destroyAll() {
        logD("destroy engine");
        glCore.destroy();
        nativeCore.destroy();
    }

    /**
     * Log a debug message to the console
     *
     * @param text message text
     */
    private void logD(String text) {
        Log.d(TAG, text);
    }

    private void logE(String text) {
        Log.e(TAG, text);
    }

    /**
     * Runs at most one queued event per frame, so a backlog of n events takes n frames.
     */
    private void runEvents() {
        if (eventQueue.size() > 0) {
            eventQueue.remove(0).run();
        }
    }

    /**
     * Repeated states are ignored, so listeners see only real changes; previousState records the
     * prior value.
     */
    private void setState(Engine.State state) {
        if (this.state == state) {
            return;
        }
        logD("setState: " + this.state + ", " + state);
        previousState = this.state;
        this.state = state;
        LifecycleListener listener = this.listener;
        if (listener != null) {
            listener.onChange(previousState, this.state);
        }
    }

    /**
     * Moves the engine thread on from one state to the next, unless another thread has changed
     * the state meanwhile; under pauseLock, as the other threads' changes are.
     */
    private void advanceState(Engine.State from, Engine.State to) {
        synchronized (pauseLock) {
            if (state == from) {
                setState(to);
            }
        }
    }

    /**
     * Applies a pending resize, runs one queued event, updates the native core and swaps
     * the GL buffers when the native core requests it.
     */
    private void updateAndSwapBuffers() {
        if (coreSizeChanged) {
            logD("size update, resize nativeCore and glCore");
            // Cleared before the size is read, so a resize arriving meanwhile is applied next frame.
            coreSizeChanged = false;
            nativeCore.resize(currentWidth, currentHeight);
            glCore.resize(currentWidth, currentHeight);
        }
        runEvents();

        boolean shouldSwap = nativeCore.update();
        if (shouldSwap) {
            try {
                glCore.swapBuffers();
            } catch (RuntimeException e) {
                logE("swap GL buffers failed, need to shut down and restart the engine");
                setState(Engine.State.ERROR_SHUTDOWN);
                throw e;
            }
        }
    }

    public void finishInternal() {
        // A paused thread is woken first, or it would stay in wait and never see FINISHING.
        synchronized (pauseLock) {
            if (state == Engine.State.PAUSED) {
                resumeInternal();
            }
            setState(Engine.State.FINISHING);
        }
    }

    public DeepMap getCurrentDeepMap() {
        return nativeCore.getCurrentDeepMap();
    }

    /**
     * Get the listener from EngineThread.
     */
    public MapSDK.DeepMapListener getDeepMapListener() {
        return this;
    }

    public SurfaceTexture getSurface() {
        return glCore.getSurface();
    }

    @Override
    public void interrupt() {
        // Finishes the loop, which destroys both cores on this thread, before interrupting it.
        finishInternal();
        super.interrupt();
    }

    public boolean isFinished() {
        logD("nativeCore: " + (nativeCore == null));
        if (nativeCore != null) {
            logD("isFinished " + nativeCore.isFinished());
        }
        return nativeCore == null || nativeCore.isFinished();
    }


    public void onLowMemory() {
        nativeCore.onLowMemory();
    }

    @Override
    public void onReady(DeepMap map) {
        // The same map is ignored; a null map reloads the current one. Either change moves the
        // state to STARTING so the loop rebuilds the native engine.
        if (map != null) {
            if (map.compareSame(getCurrentDeepMap())) {
                return;
            } else {
                nativeCore.onReady(map);
            }
        } else {
            // Reload map
            nativeCore.onReady(map);
        }

        synchronized (pauseLock) {
            if (state == Engine.State.PAUSED) {
                resumeInternal();
            }
            setState(Engine.State.STARTING);
        }
    }

    /**
     * Pause the logic of the engine and engine-thread.
     */
    public void pauseInternal() {
        // Only a RUNNING engine can pause; the change happens under pauseLock so checkPause cannot
        // miss it.
        synchronized (pauseLock) {
            if (state != Engine.State.RUNNING) {
                return;
            }
            setState(Engine.State.PAUSED);
        }
    }

    /**
     * Adds an event to the request queue, the queue is processed every frame.
     *
     * @param runnable the {@link Runnable} to be added to queue.
     */
    public void queueEvent(Runnable runnable) {
        eventQueue.add(runnable);
    }

    /**
     * Change the GL viewport's dimensions. This leads to related components of the graphic and native core to be
     * changed.
     *
     * @param width  new width of the viewport in px
     * @param height new height of the viewport in px
     */
    public void resize(int width, int height) {
        // Only records the new size; the cores are resized on the engine thread at the next frame.
        if (width != currentWidth || height != currentHeight) {
            logD("changeSize");
            currentHeight = height;
            currentWidth = width;
            coreSizeChanged = true;
        }
    }

    /**
     * Resume all logic and rendering processes. This is the equivalent to the onResume()
     * function from the Android activity life cycle.
     */
    public void resumeInternal() {
        synchronized (pauseLock) {
            if (state != Engine.State.PAUSED) {
                return;
            }
            setState(Engine.State.RUNNING);
            pauseLock.notifyAll();
        }
    }

    /**
     * Main loop of the engine thread. Creates the cores, then updates and renders frames
     * until the engine is finishing or fails, and finally destroys the cores.
     */
    @Override
    public void run() {
        setState(Engine.State.STARTING);

        try {
            createAll();
            advanceState(Engine.State.STARTING, Engine.State.STARTED);
        } catch (Exception e) {
            logE(String.valueOf(e.getMessage()));
            // After a start error canRun is false, so the loop is skipped and the cores are
            // destroyed.
            setState(Engine.State.ERROR_START);
        }

        while (canRun()) {
            long startTime = System.nanoTime();
            checkPause();

            if (this.state == Engine.State.FINISHING) {
                logD("finishing detected, going over to destroy the engine");
                break;
            }

            try {
                // A lost GL context is recreated instead of ending the loop.
                glCore.checkCurrent();
            } catch (RuntimeException e) {
                logD("GL Core check current failed, recreating GLCore");
                glCore.destroy();
                glCore.create();
            }

            if (this.state == Engine.State.STARTING) {
                // recreate native core
                logD("recreate native core engine. Probably new map");
                try {
                    nativeCore.createEngine();
                } catch (RuntimeException e) {
                    // The failed load is reported, then the engine shuts down and restarts to
                    // wait for the next map; a finish asked for meanwhile stays a finish.
                    advanceState(Engine.State.STARTING, Engine.State.ERROR_START);
                    advanceState(Engine.State.ERROR_START, Engine.State.ERROR_SHUTDOWN);
                    break;
                }
                // Forces the rebuilt native engine to receive the current viewport size.
                coreSizeChanged = true;
                advanceState(Engine.State.STARTING, Engine.State.STARTED);
            }

            advanceState(Engine.State.STARTED, Engine.State.RUNNING);
            try {
                updateAndSwapBuffers();
            } catch (RuntimeException e) {
                // If swapping the buffers failed we still have to destroy the cores
                break;
            }
            checkFPS(startTime);
        }

        // Reached on every exit path of the loop, so the cores are always destroyed before
        // FINISHED is reported.
        destroyAll();
        setState(Engine.State.FINISHED);
    }

    public void setListener(LifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * All fields get initiated and the thread is started.
     */
    @Override
    public synchronized void start() {
        // The cores and queue are created here instead of in the constructor, before the thread
        // starts, so they exist when run() begins; state is reset to null.
        glCore = new GLCore();
        nativeCore = new NativeCore();
        eventQueue = Collections.synchronizedList(new ArrayList<>());
        state = null;
        super.start();
    }
}
