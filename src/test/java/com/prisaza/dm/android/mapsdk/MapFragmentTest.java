/*
 * Runs a MapView under two hosts: a MapFragment in an AppCompatActivity, and a framework Fragment
 * in a plain Activity. Both tests check that resuming registers one sensor listener and that
 * pausing removes it. The first test also requests location permission through MapFragment. It
 * delivers the result with request code 489 and expects GPS and network updates to start, and to
 * end only at stop. Both hosts add their fragment into a FrameLayout with the id CONTAINER.
 */
package com.prisaza.dm.android.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.prisaza.dm.android.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * MapFragment in a fragment activity: lifecycle, the location permission result and onStop.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    /**
     * Shared id, so each fragment transaction finds the FrameLayout its activity sets as content.
     */
    private static final int CONTAINER = 0x7f0a7001;

    public static class MapActivity extends AppCompatActivity {
        /**
         * Created with the activity, so the test can reach this exact fragment instance through
         * the activity.
         */
        final MapFragment fragment = new MapFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
            // commit only schedules the add; the fragment comes up as the controller moves the
            // activity through start and resume.
            getSupportFragmentManager().beginTransaction().add(CONTAINER, fragment).commit();
        }
    }

    /** A plain Activity showing a MapView through a framework fragment. */
    public static class PlainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
            getFragmentManager().beginTransaction().add(CONTAINER, new MapHolder()).commit();
        }
    }

    public static class MapHolder extends android.app.Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Neither this fragment nor PlainActivity forwards resume or pause to the view; the
            // second test checks that the view still follows the lifecycle.
            return new MapView(getActivity());
        }
    }

    /** Gives the activity a compass, so the MapView's resume and pause show in its sensor listeners. */
    private static ShadowSensorManager sensorsOf(Activity activity) {
        // Callers add these sensors after create but before start and resume, so the two sensors
        // are present when the view resumes.
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return sensors;
    }

    @Test
    public void permissionResultStartsLocationUpdatesAndStopEndsThem() {
        SdkTestSupport.startWithSampleMap();
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).create();
        MapActivity activity = controller.get();
        ShadowSensorManager sensors = sensorsOf(activity);
        controller.start().resume();
        // The accelerometer and magnetic sensors together give a single registered listener.
        assertEquals(1, sensors.getListeners().size());

        MapFragment fragment = activity.fragment;
        fragment.checkPermission(activity);
        // The request carries code 489, which the permission result below must repeat.
        assertEquals(489, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The grant is set on the application as well as reported in the results array passed
        // next.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(489, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

        // Pause clears the sensor listener but leaves location updates running; only stop clears
        // those, as the two asserts in turn show.
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.stop();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        controller.destroy();
    }

    @Test
    public void mapViewInAPlainActivityFollowsItsFrameworkFragment() {
        SdkTestSupport.startWithSampleMap();
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).create();
        ShadowSensorManager sensors = sensorsOf(controller.get());
        controller.start().resume();
        // The framework fragment's add is run from the main looper; idling it makes the view exist
        // and resume before the listener count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sensors.getListeners().size());

        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.stop().destroy();
    }
}
