package com.prisaza.dm.android.engine;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.prisaza.dm.android.MapSDK;
import com.prisaza.dm.android.deepmap.DeepMap;

/**
 * This singleton handles {@link EngineThread} and it's status.
 */
public class Engine {

    /**
     * Basic Engine states
     */
    public enum State {
        /**
         * Engine is starting
         */
        STARTING,
        /**
         * Engine is started
         */
        STARTED,
        /**
         * Engine is running
         */
        RUNNING,
        /**
         * Engine is finishing
         */
        FINISHING,
        /**
         * Engine is finished
         */
        FINISHED,
        /**
         * Engine is paused
         */
        PAUSED,
        /**
         * Engine encountered an error and is shutting down
         */
        ERROR_SHUTDOWN,
        /**
         * Engine encountered an error while starting
         */
        ERROR_START
    }

    private static final String TAG = "sdk::Engine";
    /**
     * Single engine instance shared by the whole process.
     */
    private static final Engine INSTANCE = new Engine();

    /**
     * Callbacks are keyed by hashCode, so two callbacks with equal hash codes replace each other.
     */
    private SparseArray<StatusCallback> statusCallback = new SparseArray<>();

    /**
     * Replaced by a new thread after an error shutdown, since a finished Thread cannot be started
     * again.
     */
    private volatile EngineThread engineThread = new EngineThread();

    /**
     * Turns engine state changes into UI-thread status callbacks and restarts the engine after an
     * error shutdown.
     */
    private EngineThread.LifecycleListener listener = new EngineThread.LifecycleListener() {

        @Override
        public void onChange(State previousState, State currentState) {
            // Restarts only when FINISHED follows ERROR_SHUTDOWN, so a normal finish is not
            // restarted.
            if (currentState == State.FINISHED && previousState == State.ERROR_SHUTDOWN) {
                // restart the engine
                engineThread = new EngineThread();
                Engine.this.start();
            }

            // State changes arrive on the engine thread; callbacks are posted to the main looper
            // so listeners always run on the UI thread.
            if (currentState == State.STARTING) {
                // Ensure that it is always called from UI Thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < statusCallback.size(); i++) {
                            statusCallback.get(statusCallback.keyAt(i)).onStartLoad();
                        }
                    }
                });
            }

            if (currentState == State.STARTED) {
                // Ensure that it is always called from UI Thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < statusCallback.size(); i++) {
                            statusCallback.get(statusCallback.keyAt(i)).onFinishLoad();
                        }
                    }
                });
            }

            if (currentState == State.ERROR_START) {
                // Ensure that it is always called from UI Thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < statusCallback.size(); i++) {
                            // An empty string is passed as the failure detail.
                            statusCallback.get(statusCallback.keyAt(i)).onFailLoad("");
                        }
                    }
                });
            }
        }
    };

    public static Engine getInstance() {
        return INSTANCE;
    }

    /**
     * Add a {@link StatusCallback} to the engine
     * The callback will be called on the UI Thread
     *
     * @param statusCallback - {@link StatusCallback}
     */
    public void addStatusCallback(StatusCallback statusCallback) {
        // Adding the same callback twice keeps a single entry.
        this.statusCallback.append(statusCallback.hashCode(), statusCallback);
    }

    /**
     * Set the engine to finish internally
     */
    public void finish() {
        engineThread.finishInternal();
    }

    /**
     * Get the map that is currently set on the native core
     *
     * @return map as {@link DeepMap}
     */
    public DeepMap getCurrentDeepMap() {
        return engineThread.getCurrentDeepMap();
    }

    /**
     * Get an instance of the {@link com.prisaza.dm.android.MapSDK.DeepMapListener}.
     */
    public MapSDK.DeepMapListener getDeepMapListener() {
        return engineThread.getDeepMapListener();
    }

    /**
     * Get the {@link android.graphics.SurfaceTexture}.
     */
    public SurfaceTexture getSurfaceTexture() {
        return engineThread.getSurface();
    }

    /**
     * Check if the engine encountered an error while starting or is shutting down.
     *
     * @return true when the engine in state {@link State} ERROR_SHUTDOWN or ERROR_START
     */
    public boolean isInErrorState() {
        // Read once into a local so both comparisons see the same value of the volatile field.
        State state = engineThread.state;
        return (state == State.ERROR_SHUTDOWN || state == State.ERROR_START);
    }

    /**
     * Checks if the engine is NOT currently started.
     * This is the inverse of {@link Engine#isStarted()}.
     *
     * @return true when the engine is in state STARTING, FINISHING, FINISHED or an error state
     */
    public boolean isNotStarted() {
        return !isStarted();
    }

    /**
     * Checks if the engine is currently running. This not only means that the engine is in a started state but that it is actively executing the run()
     * function.
     *
     * @return true when the engine in state {@link State} RUNNING
     */
    public boolean isRunning() {
        return (engineThread.state == State.RUNNING);
    }

    /**
     * Checks if the engine has been started. This includes all states in which the
     * Engine can still be active.
     *
     * @return true if the engine is not in a state {@link State} STARTING/FINISHING/FINISHED or an error state
     */
    public boolean isStarted() {
        State state = engineThread.state;
        // PAUSED, STARTED and RUNNING count as started; null, before the thread has begun, also
        // counts.
        return (state != State.STARTING && state != State.FINISHING && state != State.FINISHED
                && !isInErrorState());
    }

    /**
     * Notify the memory manager we are low on memory
     */
    public void onLowMemory() {
        engineThread.onLowMemory();
    }

    /**
     * Set the engine to pause
     */
    public void pause() {
        // The listener is removed after pausing, so status callbacks are not delivered while
        // paused.
        engineThread.pauseInternal();
        engineThread.setListener(null);
    }

    /**
     * Adds a {@link Runnable} to the engine's event queue.
     *
     * @param runnable the task to queue
     */
    public void queueEvent(Runnable runnable) {
        engineThread.queueEvent(runnable);
    }

    /**
     * Removes {@link StatusCallback}
     *
     * @param statusCallback - {@link StatusCallback}
     */
    public void removeStatusCallback(StatusCallback statusCallback) {
        this.statusCallback.remove(statusCallback.hashCode());
    }

    /**
     * Redefine the dimension of thread after changing size of SurfaceTexture.
     * This will make the engine only re-size once
     *
     * @param width  - width in Pixel
     * @param height - height in Pixel
     */
    public void resize(int width, int height) {
        engineThread.resize(width, height);
    }

    /**
     * Set the engine to resume
     */
    public void resume() {
        // The listener is set before resuming so the transition to RUNNING is reported.
        engineThread.setListener(listener);
        engineThread.resumeInternal();
    }

    /**
     * This method starts the engine's main thread.
     * The main thread initiates various core objects and manages the rendering loop.
     * Upon startup the engine will set itself in a running state once its initialization has finished successfully.
     * While running the Engine will process input events and render a new frame about every 33 milliseconds (approx. 30 FPS).
     */
    public void start() {
        Log.d(TAG, "Engine.start: " + engineThread.isAlive() + " " + engineThread.isInterrupted() + " " + engineThread.state);
        // The first load is reported too, even before a view has resumed the engine.
        engineThread.setListener(listener);
        // Throws IllegalThreadStateException if this thread was already started.
        engineThread.start();
    }
}
