package com.prisaza.dm.android.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;

/**
 * Recognises a two-finger pinch with the framework's {@link ScaleGestureDetector} and adds the
 * focal point's velocity when the pinch ends.
 */
public class StandardScaleGestureDetector {

    /**
     * Receives the pinch. As with the framework detector, returning false from
     * {@link #onScale} keeps the reference span, so the next scale factor is measured from the last
     * accepted event.
     */
    public interface StandardOnScaleGestureListener {

        /**
         * @return true to start the pinch, false to ignore it
         */
        boolean onScaleBegin(StandardScaleGestureDetector detector);

        /**
         * @return true if the scale factor was consumed
         */
        boolean onScale(StandardScaleGestureDetector detector);

        /**
         * @param velocityX horizontal velocity in pixels per second when the pinch ended
         * @param velocityY vertical velocity in pixels per second when the pinch ended
         */
        void onScaleEnd(StandardScaleGestureDetector detector, float velocityX, float velocityY);
    }

    private final ScaleGestureDetector scaleGestureDetector;

    private StandardOnScaleGestureListener listener;

    private VelocityTracker velocityTracker;

    public StandardScaleGestureDetector(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Without a listener, no pinch begins.
                return listener != null && listener.onScaleBegin(StandardScaleGestureDetector.this);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return listener != null && listener.onScale(StandardScaleGestureDetector.this);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null) {
                    // The tracker is present here because onScaleEnd runs inside
                    // scaleGestureDetector.onTouchEvent, after addMovement and before the recycle.
                    velocityTracker.computeCurrentVelocity(1000);
                    listener.onScaleEnd(StandardScaleGestureDetector.this,
                            velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                }
            }
        });
        // Only a pinch scales; a double tap followed by a drag stays a double tap and a move.
        scaleGestureDetector.setQuickScaleEnabled(false);
    }

    public void setListener(StandardOnScaleGestureListener listener) {
        this.listener = listener;
    }

    /**
     * @return the ratio of the current finger span to the span of the last accepted event
     */
    public float getScaleFactor() {
        // A span growing from 200 to 220 pixels gives 1.1.
        return scaleGestureDetector.getScaleFactor();
    }

    /**
     * @return the point between the fingers, in view pixels
     */
    public PointF getFocalPoint() {
        return new PointF(scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
    }

    /**
     * @return true while a pinch is in progress
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // The tracker is fed before the framework detector, so the velocity at the end includes
        // the ending event.
        velocityTracker.addMovement(event);

        scaleGestureDetector.onTouchEvent(event);
        boolean inProgress = scaleGestureDetector.isInProgress();

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The tracker is recycled at the end of each gesture; the next event obtains a new
            // one.
            velocityTracker.recycle();
            velocityTracker = null;
        }
        return inProgress;
    }
}
