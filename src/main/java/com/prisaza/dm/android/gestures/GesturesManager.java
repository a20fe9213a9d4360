package com.prisaza.dm.android.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Hands every touch event to the tap, pinch, rotate, shove and move detectors, in that order,
 * so listeners of later detectors see the state set by earlier ones for the same event.
 */
public class GesturesManager {

    private final StandardGestureDetector standardGestureDetector;
    private final StandardScaleGestureDetector standardScaleGestureDetector;
    private final RotateGestureDetector rotateGestureDetector;
    private final ShoveGestureDetector shoveGestureDetector;
    private final MoveGestureDetector moveGestureDetector;

    /**
     * Must be created on a thread with a looper (the UI thread): taps and long presses are timed
     * on it.
     */
    public GesturesManager(Context context) {
        standardGestureDetector = new StandardGestureDetector(context);
        standardScaleGestureDetector = new StandardScaleGestureDetector(context);
        rotateGestureDetector = new RotateGestureDetector();
        shoveGestureDetector = new ShoveGestureDetector(context);
        moveGestureDetector = new MoveGestureDetector();
    }

    /**
     * @return true if any detector used the event
     */
    public boolean onTouchEvent(MotionEvent event) {
        // |= rather than || so every detector sees every event even after an earlier one handled
        // it.
        boolean handled = standardGestureDetector.onTouchEvent(event);
        handled |= standardScaleGestureDetector.onTouchEvent(event);
        handled |= rotateGestureDetector.onTouchEvent(event);
        handled |= shoveGestureDetector.onTouchEvent(event);
        // Move runs last, so its listener sees the state the pinch, rotate and shove detectors set
        // for this event.
        handled |= moveGestureDetector.onTouchEvent(event);
        return handled;
    }

    public void setStandardGestureListener(StandardGestureDetector.StandardOnGestureListener listener) {
        standardGestureDetector.setListener(listener);
    }

    public void setStandardScaleGestureListener(StandardScaleGestureDetector.StandardOnScaleGestureListener listener) {
        standardScaleGestureDetector.setListener(listener);
    }

    public void setRotateGestureListener(RotateGestureDetector.OnRotateGestureListener listener) {
        rotateGestureDetector.setListener(listener);
    }

    public void setShoveGestureListener(ShoveGestureDetector.OnShoveGestureListener listener) {
        shoveGestureDetector.setListener(listener);
    }

    public void setMoveGestureListener(MoveGestureDetector.OnMoveGestureListener listener) {
        moveGestureDetector.setListener(listener);
    }

    /**
     * These getters let callers tune the move threshold and shove angle.
     */
    public MoveGestureDetector getMoveGestureDetector() {
        return moveGestureDetector;
    }

    public ShoveGestureDetector getShoveGestureDetector() {
        return shoveGestureDetector;
    }
}
