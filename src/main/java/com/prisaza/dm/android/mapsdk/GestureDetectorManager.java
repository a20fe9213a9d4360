/*
 * Turns raw touch events into map engine calls. onTouchEvent feeds each MotionEvent to a
 * GesturesManager, whose scale, rotate, standard, move and shove listeners turn gestures into
 * RuntimeAPI calls. The listeners share the _moving, _zooming, _rotation and _tiltRotation flags
 * to decide which of them sends the touch point that pans the map, so a pinch or rotation can also
 * pan. Taps, double taps and long presses are queued on the Engine, while pan, zoom, rotate and
 * tilt calls go straight to the API. Each enable flag can be changed at any time through the
 * setters.
 */
package com.prisaza.dm.android.mapsdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.prisaza.dm.android.engine.Engine;
import com.prisaza.dm.android.engine.NativeAPIProvider;
import com.prisaza.dm.android.engine.RuntimeAPI;
import com.prisaza.dm.android.gestures.GesturesManager;
import com.prisaza.dm.android.gestures.MoveGestureDetector;
import com.prisaza.dm.android.gestures.RotateGestureDetector;
import com.prisaza.dm.android.gestures.ShoveGestureDetector;
import com.prisaza.dm.android.gestures.StandardGestureDetector;
import com.prisaza.dm.android.gestures.StandardScaleGestureDetector;

public class GestureDetectorManager {

    /**
     * True if tapping/clicking is currently enabled.
     */
    private boolean _tapEnabled = true;

    /**
     * True if double tapping/double clicking is currently enabled.
     */
    private boolean _doubleTapEnabled = true;

    /**
     * True if long pressing is currently enabled.
     */
    private boolean _longPressEnabled = true;

    /**
     * True if zooming using two fingers is currently enabled.
     */
    private boolean _zoomEnabled = true;

    /**
     * True if rotating using two fingers is currently enabled.
     */
    private boolean _rotationEnabled = true;

    /**
     * True if tilting using two fingers is currently enabled.
     */
    private boolean _tiltRotationEnabled = true;

    /**
     * True if the map is currently rotating using two fingers.
     */
    private boolean _rotation = false;

    /**
     * True if the map is currently zooming using two fingers.
     */
    private boolean _zooming = false;

    /**
     * True if the map is currently tilting using two fingers.
     */
    private boolean _tiltRotation = false;

    /**
     * Provides access to the runtime and engine.
     */
    private final RuntimeAPI api = NativeAPIProvider.getInstance();

    /**
     * True between onMoveBegin and onMoveEnd. The scale and rotate listeners read it to decide
     * whether they, rather than onMove, send the touch point.
     */
    private boolean _moving = false;

    /**
     * Owns the gesture detectors; every event passed to onTouchEvent is dispatched through it.
     */
    private GesturesManager mGesturesManager;

    /**
     * The view supplies the context for the detectors and, later, its height for the two-finger
     * tilt check done in the standard listener.
     */
    public GestureDetectorManager(View view) {
        final Context context = view.getContext();

        mGesturesManager = new GesturesManager(context);

        mGesturesManager.setStandardScaleGestureListener(new StandardScaleGestureDetector.StandardOnScaleGestureListener() {
            @Override
            public boolean onScale (StandardScaleGestureDetector detector) {
                // Scale calls reach the engine only between an accepted onScaleBegin and its
                // onScaleEnd, because _zooming gates them even when zoom is enabled.
                if ( _zoomEnabled ) {
                    float delta = detector.getScaleFactor();

                    if (_zooming) {
                        // While panning, onMove skips its own point because _zooming is set, so
                        // the pinch focal point drives the pan here instead.
                        if (_moving) {
                            float y = detector.getFocalPoint().y;
                            float x = detector.getFocalPoint().x;
                            api.handleMoveTouch(x, y);
                        }
                        api.handleScale(delta);
                    }

                }

                return false;
            }

            @Override
            public boolean onScaleBegin (StandardScaleGestureDetector detector) {
                if ( _zoomEnabled ) {
                    // During a pan, a new touch is started at the pinch focal point, which onScale
                    // then keeps sending.
                    if(_moving) {
                        float x = detector.getFocalPoint().x;
                        float y = detector.getFocalPoint().y;
                        api.startTouch(x, y);
                    }
                    float delta = detector.getScaleFactor();
                        api.handleStartScale(delta);

                    _zooming = true;
                    return true;
                } else {
                    // Declining leaves _zooming false, so onScale and onScaleEnd ignore the rest
                    // of this pinch.
                    return false;
                }
            }

            @Override
            public void onScaleEnd (StandardScaleGestureDetector detector, float velocityX, float velocityY) {
                // This checks _zooming rather than _zoomEnabled, so turning zoom off mid-pinch
                // still sends handleStopScale and clears the flag, which lets onMove pan again.
                if ( _zooming ) {
                        api.handleStopScale();
                        _zooming = false;
                }
            }
        });

        mGesturesManager.setRotateGestureListener(new RotateGestureDetector.OnRotateGestureListener() {
            @Override
            public boolean onRotate(RotateGestureDetector detector, float deltaX, float deltaY) {
                if ( _rotationEnabled ) {
                    // The third argument, taken as degrees, is converted to radians and negated:
                    // 90 becomes about -1.571.
                    float rotation = (float) Math.toRadians(deltaY);
                    api.handleRotate(-rotation);


                    // Without a pan, the rotation's focal point stands in for the touch position.
                    // While panning, neither this nor onMove sends one, because _rotation is set.
                    if(!_moving){
                        float x = detector.getFocalPoint().x;
                        float y = detector.getFocalPoint().y;

                        api.handleMoveTouch(x, y);
                    }
                    return true;
                }
                else {
                    return false;
                }
            }

            @Override
            public boolean onRotateBegin (RotateGestureDetector detector) {


                if ( _rotationEnabled ) {


                    float rotation = (float) Math.toRadians(detector.getDeltaSinceStart());
                    // Applies the same degrees-to-radians conversion and sign flip as onRotate,
                    // here to getDeltaSinceStart.
                    api.handleRotateStart(-rotation);
                    // Passes 0 to startTilt, the same call onShoveEnd makes.
                    api.startTilt(0);

                    if(!_moving){
                        float x = detector.getFocalPoint().x;
                        float y = detector.getFocalPoint().y;
                        api.startTouch(x, y);
                    }

                    // Only onRotateEnd clears this; until then onMove sends no points and
                    // onShoveBegin declines.
                    _rotation = true;

                    return true;
                } else {

                    return false;
                }
            }

            @Override
            public void onRotateEnd (RotateGestureDetector detector, float startAngle, float endAngle, float velocityAngle) {


                // No engine call ends the rotation; clearing the flag lets onMove and onShoveBegin
                // act again.
                if ( _rotation )
                {

                    _rotation = false;

                }
            }
        });

        mGesturesManager.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
            // These fields persist across gestures, because one listener instance lives as long as
            // the manager.
            public int numTouches = 0;
            public boolean tiltCanBeStarted = false;

            private boolean isTiltRotation(MotionEvent e) {
                if (e.getPointerCount() != 2)
                    return false;

                // The vertical gap between the two pointers is taken as a fraction of view height.
                // On a 1000-high view, y values of 400 and 440 give 0.04, which counts as tilt,
                // while 400 and 460 give 0.06, which does not.
                float verticalSpread = Math.abs(e.getY(0) - e.getY(1)) / view.getHeight();
                return verticalSpread < .05;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if ( _doubleTapEnabled ) {
                    final float x = e.getX();
                    final float y = e.getY();

                    // Coordinates are copied into finals and the API call is queued on the Engine,
                    // unlike the move, scale and rotate calls made directly in their listeners.
                    Engine.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            api.handleDoubleTap(x, y);
                        }
                    });

                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Check if tilt rotation may be started (if new touch event has started)
                if (numTouches != e.getPointerCount()) {
                    // The check reruns only when the pointer count differs from the previous
                    // onDown, so repeated downs with the same count keep the earlier result.
                    numTouches = e.getPointerCount();
                    tiltCanBeStarted = isTiltRotation(e);
                }
                return super.onDown(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // When disabled, the press is dropped silently, since this callback returns
                // nothing.
                if ( _longPressEnabled ) {
                    final float x = e.getX();
                    final float y = e.getY();

                    Engine.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            api.handleLongPressTap(x, y);
                        }
                    });
                }
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Returns false when tapping is disabled; the tap is queued only when enabled.
                if ( _tapEnabled ) {
                    final float x = e.getX();
                    final float y = e.getY();

                    Engine.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            api.handleSingleTap(x, y);
                        }
                    });

                    return true;
                } else {
                    return false;
                }
            }

        });

        mGesturesManager.setMoveGestureListener(new MoveGestureDetector.OnMoveGestureListener() {

            @Override
            public boolean onMove(MoveGestureDetector detector, float deltaX, float deltaY) {
                // Sends pointer 0's current position, not the deltas and not the focal point that
                // onMoveBegin started the touch with.
                final float x = detector.getMoveObject(0).getCurrentX();
                final float y = detector.getMoveObject(0).getCurrentY();

                // Skipped while a pinch or rotation is active, since onScale or onRotate may
                // supply the point then.
                if ( ! _zooming && ! _rotation ) {

                    api.handleMoveTouch(x, y);
                }
                // Always returns true, whether or not a point was sent.
                return true;
            }

            @Override
            public boolean onMoveBegin(MoveGestureDetector detector) {

                float x = detector.getFocalPoint().x;
                float y = detector.getFocalPoint().y;

                _moving = true;
                api.startTouch(x, y);
                return true;
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
                // Also clears _tiltRotation, which stops onShove until the next onShoveBegin.
                _moving = false;
                _tiltRotation = false;
                api.stopTouch();
            }

        });

        // A move begins only once the detector's threshold of 10 is passed, so small jitters stay
        // taps.
        mGesturesManager.getMoveGestureDetector().setMoveThreshold(10);

        mGesturesManager.setShoveGestureListener(new ShoveGestureDetector.OnShoveGestureListener() {

            /**
             * Tilts the map by the sum of the deltas, scaled down by 8.
             */
            @Override
            public boolean onShove(ShoveGestureDetector detector, float deltaX, float deltaY) {
                // With deltas of 16 and 8, the tilt step is (16 + 8) / 8 = 3.0.
                if(_tiltRotationEnabled && _tiltRotation){
                    api.moveTilt((deltaX + deltaY)/8.0f);
                    return true;
                }else{
                    return false;
                }
            }

            @Override
            public boolean onShoveBegin(ShoveGestureDetector detector) {
                // Tilting cannot start while a pinch or rotation is active, and _tiltRotation then
                // unlocks onShove.
                if(_tiltRotationEnabled && !_zooming && !_rotation) {
                    _tiltRotation = true;
                    api.startTilt(detector.getDeltaPixelSinceLast());
                    return true;
                }else
                    return false;
            }

            @Override
            public void onShoveEnd(ShoveGestureDetector detector, float velocityX, float velocityY) {
                // If tilting was disabled mid-shove, _tiltRotation stays set until onMoveEnd
                // clears it, though onShove still refuses to tilt.
                if(_tiltRotationEnabled) {
                    _tiltRotation = false;
                    api.startTilt(0);
                }
            }
        });

        mGesturesManager.getShoveGestureDetector().setMaxShoveAngle(45.0f);

    }

    /**
     * The owning view must forward each touch event here, or no gesture reaches the engine.
     * Returns the GesturesManager's result.
     */
    public boolean onTouchEvent(MotionEvent e) {
        return mGesturesManager.onTouchEvent(e);
    }

    /**
     * Each enable flag is read on the next callback. A gesture already begun still ends through
     * its end callback, which checks the state flags rather than these.
     */
    public void setDoubleTapEnabled ( boolean enabled ) {
        _doubleTapEnabled = enabled;
    }

    public void setLongPressEnabled ( boolean enabled ) {
        _longPressEnabled = enabled;
    }

    public void setRotationEnabled ( boolean enabled ) {
        _rotationEnabled = enabled;
    }

    public void setTapEnabled ( boolean enabled ) {
        _tapEnabled = enabled;
    }

    public void setTiltRotationEnabled(boolean enabled) {
        _tiltRotationEnabled = enabled;
    }

    public void setZoomEnabled ( boolean enabled ) {
        _zoomEnabled = enabled;
    }
}
