package com.prisaza.dm.android.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognises fingers dragged over the view. The move begins once the point between all fingers
 * has travelled the move threshold, and lasts until the last finger lifts. When a finger touches
 * down or lifts, the reference point is reset, so the jump of the focal point is not a move.
 */
public class MoveGestureDetector {

    /**
     * Receives the move. Returning false from {@link #onMove} keeps the reference point, so the
     * next deltas are measured from the last accepted event.
     */
    public interface OnMoveGestureListener {

        /**
         * @return true to start the move, false to ignore it for now
         */
        boolean onMoveBegin(MoveGestureDetector detector);

        /**
         * @param deltaX horizontal pixels the focal point moved since the last accepted event
         * @param deltaY vertical pixels the focal point moved since the last accepted event
         * @return true if the deltas were consumed
         */
        boolean onMove(MoveGestureDetector detector, float deltaX, float deltaY);

        /**
         * @param velocityX horizontal velocity in pixels per second when the last finger lifted
         * @param velocityY vertical velocity in pixels per second when the last finger lifted
         */
        void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY);
    }

    /**
     * The position of one finger at the latest event.
     */
    public static class MoveObject {

        private final float currentX;
        private final float currentY;

        MoveObject(float currentX, float currentY) {
            this.currentX = currentX;
            this.currentY = currentY;
        }

        public float getCurrentX() {
            return currentX;
        }

        public float getCurrentY() {
            return currentY;
        }
    }

    private OnMoveGestureListener listener;

    /**
     * With zero, the move begins at the first ACTION_MOVE, since any travel is at least 0.
     */
    private float moveThreshold = 0f;

    private boolean inProgress = false;

    private final List<MoveObject> moveObjects = new ArrayList<>();
    private final PointF focalPoint = new PointF();
    private final PointF startFocal = new PointF();
    private final PointF lastAcceptedFocal = new PointF();

    private VelocityTracker velocityTracker;

    public void setListener(OnMoveGestureListener listener) {
        this.listener = listener;
    }

    /**
     * @param moveThreshold pixels the focal point must travel before the move begins
     */
    public void setMoveThreshold(float moveThreshold) {
        this.moveThreshold = moveThreshold;
    }

    /**
     * @param index the finger's index in the latest event, 0 for the first finger down
     */
    public MoveObject getMoveObject(int index) {
        return moveObjects.get(index);
    }

    /**
     * @return the point between all fingers down, in view pixels
     */
    public PointF getFocalPoint() {
        // A copy is returned so callers cannot change the detector's state.
        return new PointF(focalPoint.x, focalPoint.y);
    }

    /**
     * @return true when the event starts touches or belongs to a move in progress
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The tracker is obtained on the first event after the last one was recycled at up or
        // cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Every event, including the down, is fed so the velocity at lift covers the whole
        // gesture.
        velocityTracker.addMovement(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                update(event, -1);
                // Returning true for the down keeps the rest of the gesture coming to this view.
                startFocal.set(focalPoint);
                lastAcceptedFocal.set(focalPoint);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // On POINTER_UP the lifting finger is still in the event, so it is skipped; at
                // least one finger remains, so the focal point never divides by zero.
                update(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
                // The reference is reset so the focal point's jump is not reported as a delta.
                lastAcceptedFocal.set(focalPoint);
                // Before the move begins, the threshold is measured from the new focal point.
                if (!inProgress) {
                    startFocal.set(focalPoint);
                }
                return inProgress;
            case MotionEvent.ACTION_MOVE:
                update(event, -1);
                return onMove();
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final event is claimed only if it ended a move.
                boolean wasInProgress = inProgress;
                if (inProgress && listener != null) {
                    // 1000 gives pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    listener.onMoveEnd(this, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                }
                inProgress = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return wasInProgress;
            default:
                return false;
        }
    }

    private boolean onMove() {
        if (listener == null) {
            return false;
        }
        // Worked example: with a threshold of 10, a focal point that is 6 right and 8 down of the
        // start has travelled 10, so the move begins.
        if (!inProgress) {
            float travel = (float) Math.hypot(focalPoint.x - startFocal.x, focalPoint.y - startFocal.y);
            // onMoveBegin is asked only once the threshold is met; returning false asks again at
            // the next move.
            if (travel >= moveThreshold && listener.onMoveBegin(this)) {
                inProgress = true;
                // The reference is reset at begin, so the threshold travel is not delivered as the
                // first delta.
                lastAcceptedFocal.set(focalPoint);
            }
        } else if (listener.onMove(this, focalPoint.x - lastAcceptedFocal.x, focalPoint.y - lastAcceptedFocal.y)) {
            lastAcceptedFocal.set(focalPoint);
        }
        return inProgress;
    }

    /**
     * Reads the fingers of the event into the move objects and the focal point.
     *
     * @param skipIndex the index of a finger that is lifting, or -1
     */
    private void update(MotionEvent event, int skipIndex) {
        moveObjects.clear();
        float sumX = 0f;
        float sumY = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                moveObjects.add(new MoveObject(event.getX(i), event.getY(i)));
                sumX += event.getX(i);
                sumY += event.getY(i);
            }
        }
        // The focal point is the mean of the fingers kept: fingers at (100,200) and (300,400) give
        // (200,300).
        focalPoint.set(sumX / moveObjects.size(), sumY / moveObjects.size());
    }
}
