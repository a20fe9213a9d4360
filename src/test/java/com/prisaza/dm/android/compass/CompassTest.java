/*
 * Checks the compass from end to end with Robolectric's sensor shadows. The test starts the SDK
 * with the sample map, registers fake accelerometer and magnetometer sensors, and builds a MapView
 * inside a real activity, so that onResume attaches a sensor listener. The sensor values it sends
 * set the bearing of the user location. Setting the camera direction then turns the compass
 * needle, which needleAngle reads back, and a tap on the compass returns both to north. onPause
 * has to take the listener off again.
 */
package com.prisaza.dm.android.compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.prisaza.dm.android.SdkTestSupport;
import com.prisaza.dm.android.mapsdk.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The compass: sensor azimuth to the MapView, the compass view following the camera, tap to north.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    /** The angle the compass view's needle was last turned to. */
    private static float needleAngle(MapView mapView) {
        Animation turn = mapView.mCompassView.mRotatingView.getAnimation();
        Transformation t = new Transformation();
        // getTransformation needs initialize first. The sizes only place the pivot, and a rotation
        // about any pivot keeps the same scale and skew terms, so the angle read below does not
        // depend on them.
        turn.initialize(10, 10, 10, 10);
        turn.getTransformation(Long.MAX_VALUE / 2, t);    // long after it ran: its end angle
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        // A rotation by θ stores cos θ at MSCALE_X and sin θ at MSKEW_Y, so atan2 returns θ in the
        // range -180 to 180. For example, 120° stores -0.5 and 0.866, and atan2 of those gives
        // back 120.
        return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    @Test
    public void sensorsTurnTheUserBearingAndTheCameraTurnsTheCompass() {
        SdkTestSupport.startWithSampleMap();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are registered before the view resumes, and the count after onResume
        // expects a single listener for the pair.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);

        MapView mapView = new MapView(activity);
        activity.setContentView(mapView);
        mapView.onResume();
        assertEquals(1, sensors.getListeners().size());
        // Gives the view a user location, whose bearing the two sensor events then set.
        mapView.setUserLocation(new Location("gps"));

        // lying flat with magnetic north off the device's left side: the device faces east
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{-20f, 0f, -40f}).build());
        // The horizontal field points along -x only, so north lies 90° anticlockwise from the
        // device's top edge; measured clockwise from north, the top therefore faces 90.
        assertEquals(90f, mapView.getUserLocation().getBearing(), 0.01f);

        mapView.showCompass(true);
        mapView.setDirection(120, false);
        // The camera and the needle update asynchronously, so the loop runs the main looper until
        // both reach 120. The needle gets 0.01° of tolerance because it comes from float matrix
        // values.
        SdkTestSupport.awaitMain(() -> Math.abs(mapView.getCamera().getBearingAngle() - 120) < 1e-6
                && Math.abs(needleAngle(mapView) - 120) < 0.01);

        mapView.mCompassView.performClick();
        // The bearing must be exactly 0 after the tap, with no tolerance.
        SdkTestSupport.awaitMain(() -> mapView.getCamera().getBearingAngle() == 0
                && Math.abs(needleAngle(mapView)) < 0.01);

        mapView.onPause();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
