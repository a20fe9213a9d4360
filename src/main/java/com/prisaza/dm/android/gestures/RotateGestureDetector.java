package com.prisaza.dm.android.gestures;

import android.view.MotionEvent;

/**
 * Recognises two fingers turning around each other. Angles are those of the line from the first
 * to the second finger, in degrees, growing clockwise on screen.
 */
public class RotateGestureDetector extends TwoFingerGestureDetector {

    /**
     * Receives the rotation. Returning false from {@link #onRotate} keeps the reference angle, so
     * the next rotation since last is measured from the last accepted event.
     */
    public interface OnRotateGestureListener {

        /**
         * Called once the fingers turned by the start threshold.
         *
         * @return true to start the rotation, false to ignore it for now
         */
        boolean onRotateBegin(RotateGestureDetector detector);

        /**
         * @param rotationDegreesSinceLast rotation since the last accepted event
         * @param rotationDegreesSinceStart rotation since both fingers touched down
         * @return true if the rotation was consumed
         */
        boolean onRotate(RotateGestureDetector detector, float rotationDegreesSinceLast,
                         float rotationDegreesSinceStart);

        /**
         * @param startAngle angle of the fingers when they touched down
         * @param endAngle angle of the fingers when the rotation ended
         * @param angularVelocity degrees per second at the last move
         */
        void onRotateEnd(RotateGestureDetector detector, float startAngle, float endAngle,
                         float angularVelocity);
    }

    /**
     * Degrees the fingers must turn before the rotation begins, so a pinch does not turn the map.
     */
    private static final float START_THRESHOLD_DEGREES = 10f;

    private OnRotateGestureListener listener;

    private float startAngle;
    private float currentAngle;
    private float deltaSinceStart;
    private float deltaSinceLast;
    private float angularVelocity;
    private long lastEventTime;

    public void setListener(OnRotateGestureListener listener) {
        this.listener = listener;
    }

    /**
     * @return degrees the fingers turned since they touched down
     */
    public float getDeltaSinceStart() {
        return deltaSinceStart;
    }

    @Override
    void onTrackStart(MotionEvent event) {
        startAngle = angleOf(event);
        currentAngle = startAngle;
        deltaSinceStart = 0f;
        deltaSinceLast = 0f;
        angularVelocity = 0f;
        lastEventTime = event.getEventTime();
    }

    @Override
    void onTrackMove(MotionEvent event) {
        float angle = angleOf(event);
        // Worked example: a turn from 170 to -170 gives a raw step of -340, which the wrap turns
        // into +20.
        float step = angle - currentAngle;
        // Crossing the +-180 boundary is a small turn, not a full one.
        if (step > 180f) {
            step -= 360f;
        } else if (step < -180f) {
            step += 360f;
        }
        currentAngle = angle;
        // The unwrapped sum can pass 360 after more than a full turn.
        deltaSinceStart += step;
        deltaSinceLast += step;

        long elapsed = event.getEventTime() - lastEventTime;
        // An event with the same time as the last one keeps the previous velocity instead of
        // dividing by zero.
        if (elapsed > 0) {
            // This is the velocity of the last step only: 2 degrees in 16 ms gives 125 degrees per
            // second.
            angularVelocity = step * 1000f / elapsed;
        }
        lastEventTime = event.getEventTime();

        if (listener == null) {
            return;
        }
        if (!inProgress) {
            // The threshold counts the total turn since touch down, in either direction, so -10
            // also starts the rotation.
            if (Math.abs(deltaSinceStart) >= START_THRESHOLD_DEGREES && listener.onRotateBegin(this)) {
                inProgress = true;
                // This is reset so the first onRotate gets only the turn after the begin.
                deltaSinceLast = 0f;
            }
        } else if (listener.onRotate(this, deltaSinceLast, deltaSinceStart)) {
            deltaSinceLast = 0f;
        }
    }

    @Override
    void onTrackStop() {
        if (listener != null) {
            // This is called whenever tracking stops, whether or not the rotation began.
            listener.onRotateEnd(this, startAngle, currentAngle, angularVelocity);
        }
    }

    private static float angleOf(MotionEvent event) {
        // Screen y grows downward, so atan2 gives angles growing clockwise, from -180 to 180,
        // using pointers 0 and 1 only.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
