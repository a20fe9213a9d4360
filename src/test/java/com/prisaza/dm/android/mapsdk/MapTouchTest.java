/*
 * Sends synthetic MotionEvents to a 1000 x 800 MapView and checks the engine's camera afterwards.
 * Taps and long presses resolve to features through a TapDelegate, and pinches and double taps
 * change the distance. One-finger drags pan the camera, two-finger turns rotate it and two-finger
 * shoves tilt it. setUp saves the map state and fixes a known 2D view at direction 0 around
 * feature 2, and tearDown restores that state so later tests start from the same map. syncEngine
 * acts as a barrier wherever an engine-thread change must have run before a read.
 */
package com.prisaza.dm.android.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.prisaza.dm.android.SdkTestSupport;
import com.prisaza.dm.android.engine.Engine;
import com.prisaza.dm.android.engine.NativeAPIProvider;
import com.prisaza.dm.android.mapsdk.types.Feature;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Touches on a laid-out MapView reach the engine through the gesture detectors.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTouchTest {

    private MapView mapView;
    /**
     * Handle from saveMapState; it is loaded and then erased in tearDown.
     */
    private long savedState;
    /**
     * Set on each ACTION_DOWN and reused by every later event of that gesture, as MotionEvent
     * requires one down time per gesture.
     */
    private long downTime;

    /**
     * A started SDK and a 1000 x 800 MapView in an activity, whose size the engine has taken.
     */
    static MapView showMapView() {
        SdkTestSupport.startWithSampleMap();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity);
        // measure and layout are then called explicitly with the same 1000 x 800, so the view has
        // that size at once.
        activity.setContentView(mapView, new ViewGroup.LayoutParams(1000, 800));
        mapView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 1000, 800);
        // The engine applies a new size at the start of a frame: two queued events later it has.
        syncEngine();
        syncEngine();
        return mapView;
    }

    /**
     * Returns once a no-op queued to the engine thread has run. Callers use it to wait for work
     * they queued before it.
     */
    static void syncEngine() {
        AtomicBoolean ran = new AtomicBoolean();
        Engine.getInstance().queueEvent(() -> ran.set(true));
        SdkTestSupport.awaitMain(ran::get);
    }

    /**
     * The tests read index 0 as the value a horizontal pan shifts, 3 as the one a rotation changes
     * and 11 as the pitch.
     */
    static double[] camera() {
        return NativeAPIProvider.getInstance().getCameraValues();
    }

    @Before
    public void setUp() {
        mapView = showMapView();
        savedState = mapView.saveMapState();
        mapView.set3DMode(false, false);
        // setDirection is queued to the engine thread: wait until it has run.
        mapView.setDirection(0, false);
        syncEngine();
        // The Cafe (40, 10) on level 0 in the middle of a 60 m wide view.
        mapView.moveToFeature(2, 30, false);
    }

    @After
    public void tearDown() {
        // The state is erased after it is loaded, so its saved slot does not outlive the test.
        mapView.loadMapState(savedState);
        mapView.eraseMapState(savedState);
        mapView.onPause();
    }

    /** Sends a touch event; xy holds x, y of each finger down. */
    private void touch(int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        // Two floats per finger; an odd trailing value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        // For pointer down and up, the acting pointer is finger 1, encoded in the index bits:
        // ACTION_POINTER_DOWN 5 | 1 << 8 gives 261. This helper therefore fits two-finger gestures
        // only.
        int pointerAction = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
                ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        MotionEvent event = MotionEvent.obtain(downTime, now, pointerAction, count, properties, coords, 0, 0, 1, 1,
                0, 0, 0, 0);
        mapView.dispatchTouchEvent(event);
        // obtain takes the event from a pool, so it is recycled once dispatch returns.
        event.recycle();
    }

    private static void waitMillis(long millis) {
        // Advances Robolectric's main-looper clock and runs the messages that fall due, such as
        // gesture timeouts, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tapAndLongPressOnAFeatureReachTheTapDelegate() {
        List<Feature> tapped = new ArrayList<>();
        List<Feature> pressed = new ArrayList<>();
        List<MapCoordinate> tapPoint = new ArrayList<>();
        mapView.setTapDelegate(new MapView.TapDelegate() {
            @Override
            public void onSingleTap(List<Feature> features, MapCoordinate coordinate) {
                tapped.addAll(features);
                tapPoint.add(coordinate);
            }

            @Override
            public void onLongPress(List<Feature> features, MapCoordinate coordinate) {
                pressed.addAll(features);
            }
        });
        // The Stair (20, 10), 20 m west of the Cafe.
        MapCoordinate[] stair = {new MapCoordinate(20, 10, 0)};
        // Converts in place: x and y become screen pixels.
        mapView.projectCoordinateToScreenPoints(stair);
        float x = (float) stair[0].getX(), y = (float) stair[0].getY();
        // With 60 m across 1000 px centred on x 40, x 20 lands at 500 - 20 × 1000 / 60 ≈ 166.7 px,
        // which is 1000 / 6.
        assertEquals(1000 / 6.0, x, 1);

        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Waiting past the double-tap timeout lets the detector report a confirmed single tap
        // instead of waiting for a second one.
        waitMillis(ViewConfiguration.getDoubleTapTimeout() + 50);
        SdkTestSupport.awaitMain(() -> !tapped.isEmpty());
        assertEquals(1, tapped.size());
        assertEquals(3, tapped.get(0).getFeatureId());
        assertEquals(20, tapPoint.get(0).getX(), 0.5);
        assertEquals(10, tapPoint.get(0).getY(), 0.5);

        touch(MotionEvent.ACTION_DOWN, x, y);
        // Holding past the long-press timeout before lifting turns this touch into a long press.
        waitMillis(ViewConfiguration.getLongPressTimeout() + 50);
        touch(MotionEvent.ACTION_UP, x, y);
        SdkTestSupport.awaitMain(() -> !pressed.isEmpty());
        assertEquals(3, pressed.get(0).getFeatureId());
        // Still one tap, so the long press did not also count as a single tap.
        assertEquals(1, tapped.size());
    }

    /**
     * Two fingers on the row y 400, centred on x 500, spread from fromSpan to toSpan with one move
     * midway. For 200 to 400 the spans run 200, 300, 400.
     */
    private void pinch(float fromSpan, float toSpan) {
        touch(MotionEvent.ACTION_DOWN, 500 - fromSpan / 2, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN, 500 - fromSpan / 2, 400, 500 + fromSpan / 2, 400);
        float middle = (fromSpan + toSpan) / 2;
        touch(MotionEvent.ACTION_MOVE, 500 - middle / 2, 400, 500 + middle / 2, 400);
        touch(MotionEvent.ACTION_MOVE, 500 - toSpan / 2, 400, 500 + toSpan / 2, 400);
        touch(MotionEvent.ACTION_POINTER_UP, 500 - toSpan / 2, 400, 500 + toSpan / 2, 400);
        touch(MotionEvent.ACTION_UP, 500 - toSpan / 2, 400);
    }

    @Test
    public void pinchAndDoubleTapZoomUnlessZoomIsOffOrAMapLoads() {
        double distance = mapView.getDistance();
        // The scale counts from the span where the pinch began (300), not where the fingers landed.
        pinch(200, 400);
        // The scale is 400 / 300, which divides the distance; a distance of 60 would become 45.
        assertEquals(distance * 300 / 400, mapView.getDistance(), 0.01);

        mapView.setZoomEnabled(false);
        // With zoom off, the reverse pinch leaves the distance where the first pinch put it.
        pinch(400, 200);
        assertEquals(distance * 300 / 400, mapView.getDistance(), 0.01);

        // While a map loads, touches are ignored; once it has loaded they count again.
        mapView.setZoomEnabled(true);
        // Between onStartLoad and onFinishLoad, the pinch has no effect on the distance.
        mapView.onStartLoad();
        pinch(400, 200);
        assertEquals(distance * 300 / 400, mapView.getDistance(), 0.01);
        mapView.onFinishLoad();
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        touch(MotionEvent.ACTION_UP, 500, 400);
        // 100 ms is inside the platform's default double-tap timeout, so the second tap makes a
        // double tap at the centre.
        waitMillis(100);
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        touch(MotionEvent.ACTION_UP, 500, 400);
        // Waits until the distance is clearly below the pinched value. The exact check then
        // expects it halved again: 300 / 400 × 1/2 = 300 / 800.
        SdkTestSupport.awaitMain(() -> mapView.getDistance() < distance * 300 / 400 - 1);
        assertEquals(distance * 300 / 800, mapView.getDistance(), 0.01);
    }

    @Test
    public void movesRotationsAndShovesTurnTheCamera() {
        // The distance is taken as the metres spanned by the 1000 px view width.
        double metresPerPixel = mapView.getDistance() / 1000;
        double[] start = camera();
        // A one-finger move pans once it has passed the threshold, from where it began.
        touch(MotionEvent.ACTION_DOWN, 500, 400);
        // Neither the 5 px nor the 100 px move pans, as the assert below shows.
        touch(MotionEvent.ACTION_MOVE, 505, 400);
        touch(MotionEvent.ACTION_MOVE, 600, 400);
        assertEquals(start[0], camera()[0], 1e-9);
        touch(MotionEvent.ACTION_MOVE, 700, 400);
        touch(MotionEvent.ACTION_UP, 700, 400);
        // Only the 100 px from 600 to 700 pans, not the full 200 px from 500, and the camera value
        // falls as the fingers move right.
        assertEquals(start[0] - 100 * metresPerPixel, camera()[0], 1e-6);
        assertEquals(start[1], camera()[1], 1e-6);

        // Two fingers turning clockwise by 30 degrees turn the map with them: 10 degrees start it.
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN, 400, 400, 600, 400);
        // The fingers sit on a 100 px radius about (500, 400), opposite each other, turned to 5,
        // 15 and then 30 degrees.
        for (double degrees : new double[]{5, 15, 30}) {
            float dx = (float) (100 * Math.cos(Math.toRadians(degrees)));
            float dy = (float) (100 * Math.sin(Math.toRadians(degrees)));
            touch(MotionEvent.ACTION_MOVE, 500 - dx, 400 - dy, 500 + dx, 400 + dy);
        }
        // The lift points are the 30-degree positions rounded: 100 × cos 30 ≈ 87 and 100 × sin 30
        // = 50.
        touch(MotionEvent.ACTION_POINTER_UP, 413, 350, 587, 450);
        touch(MotionEvent.ACTION_UP, 413, 350);
        // The turn counts from the 15-degree move to 30 degrees, 15 degrees in all, so bearing 0
        // becomes 360 - 15 = 345.
        assertEquals(360 - 15, camera()[3], 1e-3);

        // Two fingers shoved up by 80 px tilt a 3D map by 10 degrees, 8 px a degree.
        mapView.set3DMode(true, false);
        double pitch = camera()[11];
        touch(MotionEvent.ACTION_DOWN, 400, 500);
        touch(MotionEvent.ACTION_POINTER_DOWN, 400, 500, 600, 500);
        // The fingers move up 20 px and then to 420, 80 px in all from 500. That is 10 degrees at
        // 8 px a degree, which lowers the pitch value.
        touch(MotionEvent.ACTION_MOVE, 400, 480, 600, 480);
        touch(MotionEvent.ACTION_MOVE, 400, 420, 600, 420);
        touch(MotionEvent.ACTION_POINTER_UP, 400, 420, 600, 420);
        touch(MotionEvent.ACTION_UP, 400, 420);
        assertEquals(pitch - 10, camera()[11], 1e-3);
    }
}
