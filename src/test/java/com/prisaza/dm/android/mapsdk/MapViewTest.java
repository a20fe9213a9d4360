package com.prisaza.dm.android.mapsdk;

import static com.prisaza.dm.android.SdkTestSupport.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import com.prisaza.dm.android.SdkTestSupport;
import com.prisaza.dm.android.deepmap.DeepMap;
import com.prisaza.dm.android.engine.Engine;
import com.prisaza.dm.android.engine.EngineThread;
import com.prisaza.dm.android.engine.NativeAPIImpl;
import com.prisaza.dm.android.mapsdk.types.MapCoordinate;
import com.prisaza.dm.android.mapsdk.types.MapCoordinateRegion;
import com.prisaza.dm.android.mapsdk.types.Vector2;
import com.prisaza.dm.android.routing.Router;
import com.prisaza.dm.android.utils.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import javax.microedition.khronos.egl.EGLContext;

/**
 * A MapView shown in an activity, on the engine running the sample map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    /** An app's screen: the MapView is its content and follows its resume and pause. */
    public static class MapActivity extends Activity {
        MapView mapView;
        /**
         * Counts ready-delegate calls. Each resume on a started engine and each map load adds one.
         */
        int ready;
        float floorHeight;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mapView = new MapView(this);
            mapView.setReadyDelegate(() -> {
                ready++;
                // Read inside the delegate, so it is the value the map had set by the time it was
                // ready.
                floorHeight = Router.FLOOR_HEIGHT;
            });
            setContentView(mapView);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // The map view resumes after the activity and pauses before it.
            mapView.onResume();
        }

        @Override
        protected void onPause() {
            mapView.onPause();
            super.onPause();
        }
    }

    /** The same installed map under another version, as a parcelled map handed to the view. */
    private static DeepMap otherVersionOf(DeepMap map) {
        // A parcel round trip gives a separate DeepMap. The position is rewound to 0 before
        // reading it back.
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DeepMap other = DeepMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Only the changed updated value tells the two maps apart, and that makes setData load
        // again.
        other.updated = map.updated + "-next";
        return other;
    }

    @Test
    public void mapViewShowsTheLoadedMapAndKeepsItsStateOverPauseAndResume() {
        DeepMap sample = SdkTestSupport.startWithSampleMap();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        MapView mapView = activity.mapView;

        // attached: its texture view holds the engine's surface; the engine had started, so the
        // view was ready at once on resume
        assertSame(GLTextureViewHelper.getInstance().getTextureView(), mapView.getChildAt(0));
        assertEquals(1, activity.ready);

        // taken out of the window and put back: the engine, paused meanwhile, runs again
        ViewGroup content = (ViewGroup) mapView.getParent();
        content.removeView(mapView);
        // Detaching the view pauses the shared engine, and attaching it again resumes it and takes
        // the texture view back.
        assertFalse(Engine.getInstance().isRunning());
        content.addView(mapView);
        assertTrue(Engine.getInstance().isRunning());
        assertSame(GLTextureViewHelper.getInstance().getTextureView(), mapView.getChildAt(0));

        // a map loading while the view is shown: ready again, with the map's floor height taken
        // (none yet for a view made before any map had loaded), and the progress bar hidden
        Router.FLOOR_HEIGHT = 0;
        mapView.setData(otherVersionOf(sample));
        awaitMain(() -> activity.ready == 2);
        assertEquals(4, activity.floorHeight, 0);
        assertEquals(View.GONE, mapView.mProgress.getVisibility());

        // a camera from the view sends its changes back to the engine
        MapCamera camera = mapView.getCamera();
        camera.setLookAt(new MapCoordinate(20, 10, 4));
        camera.setBearingAngle(90);
        // A camera fetched again shows what the first camera sent to the engine.
        MapCamera back = mapView.getCamera();
        assertEquals(20, back.getLookAt().getX(), 1e-9);
        assertEquals(10, back.getLookAt().getY(), 1e-9);
        assertEquals(90, back.getBearingAngle(), 1e-9);
        assertEquals(20, mapView.getClonedCamera().getLookAt().getX(), 1e-9);
        assertEquals(1, mapView.getLevel());

        // pause saves the map state, resume restores it over a change made meanwhile
        controller.pause();
        // This zoom is made while paused, and the state restored on resume overwrites it.
        mapView.zoomToDistance(camera.getDistance() + 300, false);
        controller.resume();
        assertEquals(camera.getDistance(), mapView.getDistance(), 1e-3);
        assertEquals(90, mapView.getCamera().getBearingAngle(), 1e-9);
        assertEquals(3, activity.ready);

        // logo and legal info open the browser
        mapView.mDeepMapLogo.performClick();
        assertEquals(AndroidUtils.DEEPMAP_TM_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        mapView.mOSMLegalInfo.performClick();
        assertEquals("https://www.openstreetmap.org/copyright",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // back to the sample map for the other tests
        mapView.setData(sample);
        // Loading the sample again is one more ready call, the fourth.
        awaitMain(() -> activity.ready == 4);
    }

    @Test
    public void pauseDuringAFrameIsKept() throws Exception {
        SdkTestSupport.startWithSampleMap();
        Engine engine = Engine.getInstance();
        engine.resume();
        awaitMain(engine::isRunning);
        Thread thread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof EngineThread && t.isAlive()).findFirst().get();
        // The engine thread is held in its frame past its pause check, where it asks EGL for the
        // current context, while the view pauses.
        synchronized (EGLContext.getEGL()) {
            awaitMain(() -> thread.getState() == Thread.State.BLOCKED);
            engine.pause();
        }
        Thread.sleep(200);
        assertFalse(engine.isRunning());
        engine.resume();
        assertTrue(engine.isRunning());
    }

    @Test
    public void boundsCentreAndCentringAreInApiCoordinates() {
        SdkTestSupport.startWithSampleMap();
        MapView mapView = Robolectric.buildActivity(MapActivity.class).setup().get().mapView;
        long state = mapView.saveMapState();

        // the sample map's features span x 5..40, y 5..30 metres
        MapCoordinateRegion bounds = mapView.getMapBounds();
        Vector2 centre = mapView.getMapCenter();
        assertEquals(centre.getX(), bounds.getCenter().getX(), 1e-9);
        assertEquals(centre.getY(), bounds.getCenter().getY(), 1e-9);
        // Points just inside and just outside the corners of the 5..40 by 5..30 span. Each is
        // taken from display space into API coordinates first.
        assertTrue(mapView.isInsideMap(mapView.projectDisplayToApiCoordinate(new MapCoordinate(39.9, 29.9, 0))));
        assertTrue(mapView.isInsideMap(mapView.projectDisplayToApiCoordinate(new MapCoordinate(5.1, 5.1, 0))));
        assertFalse(mapView.isInsideMap(mapView.projectDisplayToApiCoordinate(new MapCoordinate(40.1, 29.9, 0))));
        assertFalse(mapView.isInsideMap(mapView.projectDisplayToApiCoordinate(new MapCoordinate(5.1, 4.9, 0))));

        mapView.getCamera().setLookAt(new MapCoordinate(0, 0, 0));
        mapView.setRegion(bounds, false);
        MapCoordinate lookAt = mapView.getCamera().getLookAt();
        // The centre of x 5..40 is 22.5, and of y 5..30 is 17.5.
        assertEquals(22.5, lookAt.getX(), 1e-6);
        assertEquals(17.5, lookAt.getY(), 1e-6);

        mapView.getCamera().setLookAt(new MapCoordinate(0, 0, 0));
        mapView.moveToCenter(false);
        lookAt = mapView.getCamera().getLookAt();
        assertEquals(22.5, lookAt.getX(), 1e-6);
        assertEquals(17.5, lookAt.getY(), 1e-6);

        mapView.loadMapState(state);
        mapView.eraseMapState(state);
    }

    @Test
    public void labelLocaleShorterThanALanguageCodeFallsBackToEnglish() {
        SdkTestSupport.startWithSampleMap();
        MapView mapView = Robolectric.buildActivity(MapActivity.class).setup().get().mapView;
        NativeAPIImpl engine = NativeAPIImpl.getInstance();
        String before = engine.getMapLabelLocale();

        mapView.setMapLabelLocale("de");
        assertEquals("de", engine.getMapLabelLocale());
        // One letter is shorter than a two-letter language code, so English is used.
        mapView.setMapLabelLocale("d");
        assertEquals("en", engine.getMapLabelLocale());

        // The engine keeps the label locale across tests, so it is put back.
        mapView.setMapLabelLocale(before);
    }
}
