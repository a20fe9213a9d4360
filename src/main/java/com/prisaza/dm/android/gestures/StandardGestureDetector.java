package com.prisaza.dm.android.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Recognises single taps (confirmed once no second tap follows), double taps and long presses
 * with the framework's {@link GestureDetector}.
 */
public class StandardGestureDetector {

    /**
     * Receives the down, tap, double tap, long press, scroll and fling callbacks of the framework
     * detector.
     */
    public interface StandardOnGestureListener extends GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener {
    }

    /**
     * A listener that handles nothing; extend it and override only the callbacks needed.
     */
    public static class SimpleStandardOnGestureListener extends GestureDetector.SimpleOnGestureListener
            implements StandardOnGestureListener {
    }

    private final Context context;

    /**
     * Created when a listener is set, because the framework detector takes its listener at
     * construction.
     */
    private GestureDetector gestureDetector;

    public StandardGestureDetector(Context context) {
        this.context = context;
    }

    /**
     * Sets the listener; taps and long presses are reported on the thread that calls this.
     */
    public void setListener(StandardOnGestureListener listener) {
        // Each call builds a new framework detector, so a gesture in progress is not carried over.
        gestureDetector = new GestureDetector(context, listener);
    }

    /**
     * @return true if the listener handled the event
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Before any listener is set, no event is handled.
        return gestureDetector != null && gestureDetector.onTouchEvent(event);
    }
}
