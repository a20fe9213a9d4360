package com.prisaza.dm.android.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Recognises two fingers moving up or down together. The shove begins once the point between
 * the fingers has travelled the touch slop, both fingers went the same vertical way, and the
 * travel is within the maximum shove angle of the vertical.
 */
public class ShoveGestureDetector extends TwoFingerGestureDetector {

    /**
     * Receives the shove. Returning false from {@link #onShove} keeps the reference point, so the
     * next deltas are measured from the last accepted event.
     */
    public interface OnShoveGestureListener {

        /**
         * @return true to start the shove, false to ignore it for now
         */
        boolean onShoveBegin(ShoveGestureDetector detector);

        /**
         * @param deltaX horizontal pixels the fingers moved since the last accepted event
         * @param deltaY vertical pixels the fingers moved since the last accepted event
         * @return true if the deltas were consumed
         */
        boolean onShove(ShoveGestureDetector detector, float deltaX, float deltaY);

        /**
         * @param velocityX horizontal velocity in pixels per second at the last move
         * @param velocityY vertical velocity in pixels per second at the last move
         */
        void onShoveEnd(ShoveGestureDetector detector, float velocityX, float velocityY);
    }

    private final float touchSlop;

    /**
     * The default is 20 degrees until setMaxShoveAngle changes it.
     */
    private float maxShoveAngle = 20f;

    private OnShoveGestureListener listener;

    private final PointF startFocal = new PointF();
    private final PointF lastAcceptedFocal = new PointF();
    private final PointF lastFocal = new PointF();
    private float startY0;
    private float startY1;
    private float deltaPixelSinceLast;
    private float velocityX;
    private float velocityY;
    private long lastEventTime;

    public ShoveGestureDetector(Context context) {
        // The touch slop is the platform's scaled value, in pixels for this display.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(OnShoveGestureListener listener) {
        this.listener = listener;
    }

    /**
     * @param degrees the largest angle between the fingers' common travel and the vertical
     */
    public void setMaxShoveAngle(float degrees) {
        maxShoveAngle = degrees;
    }

    /**
     * @return vertical pixels the fingers moved since the last accepted event (or since they
     * touched down, before the shove began)
     */
    public float getDeltaPixelSinceLast() {
        return deltaPixelSinceLast;
    }

    @Override
    void onTrackStart(MotionEvent event) {
        PointF focal = getFocalPoint();
        startFocal.set(focal);
        lastAcceptedFocal.set(focal);
        lastFocal.set(focal);
        startY0 = event.getY(0);
        startY1 = event.getY(1);
        deltaPixelSinceLast = 0f;
        velocityX = 0f;
        velocityY = 0f;
        lastEventTime = event.getEventTime();
    }

    @Override
    void onTrackMove(MotionEvent event) {
        PointF focal = getFocalPoint();
        long elapsed = event.getEventTime() - lastEventTime;
        if (elapsed > 0) {
            // This is the velocity of the last step, in pixels per second; events with the same
            // time keep the previous value.
            velocityX = (focal.x - lastFocal.x) * 1000f / elapsed;
            velocityY = (focal.y - lastFocal.y) * 1000f / elapsed;
        }
        lastFocal.set(focal);
        lastEventTime = event.getEventTime();
        // Before the shove begins, lastAcceptedFocal is still the touch-down point, so this is the
        // travel since touch down.
        deltaPixelSinceLast = focal.y - lastAcceptedFocal.y;

        if (listener == null) {
            return;
        }
        if (!inProgress) {
            if (isShove(event, focal) && listener.onShoveBegin(this)) {
                inProgress = true;
                // The reference is reset at begin, so the slop travel is not delivered as the
                // first delta.
                lastAcceptedFocal.set(focal);
            }
        } else if (listener.onShove(this, focal.x - lastAcceptedFocal.x, deltaPixelSinceLast)) {
            lastAcceptedFocal.set(focal);
        }
    }

    @Override
    void onTrackStop() {
        if (listener != null) {
            // This is called on every stop, even if the shove never began; with no move the
            // velocities are 0.
            listener.onShoveEnd(this, velocityX, velocityY);
        }
    }

    private boolean isShove(MotionEvent event, PointF focal) {
        float travelX = focal.x - startFocal.x;
        float travelY = focal.y - startFocal.y;
        // The product is positive only when both fingers moved the same vertical way: -5 and -8
        // give 40, both moving up, and a finger that has not moved gives 0.
        boolean sameWay = (event.getY(0) - startY0) * (event.getY(1) - startY1) > 0;
        // atan2(|x|, |y|) is the angle from the vertical: travel (5, 20) gives about 14 degrees,
        // within the default 20.
        double angleFromVertical = Math.toDegrees(Math.atan2(Math.abs(travelX), Math.abs(travelY)));
        // The slop is compared with the vertical travel only.
        return Math.abs(travelY) >= touchSlop && sameWay && angleFromVertical <= maxShoveAngle;
    }
}
