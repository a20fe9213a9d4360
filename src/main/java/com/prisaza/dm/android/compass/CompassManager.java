package com.prisaza.dm.android.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventCallback;
import android.hardware.SensorManager;

/**
 * Turns the accelerometer and magnetic field readings into the device azimuth, in degrees
 * clockwise from magnetic north (0 to 360), and hands it to the compass listener. The sensors are
 * listened to only between onResume and onPause.
 */
public class CompassManager {

    public interface CompassListener {
        void onAzimuthChanged(float azimuth);
    }

    private final SensorManager sensorManager;
    private CompassListener compassListener;
    private int rate = SensorManager.SENSOR_DELAY_UI;

    /**
     * Latest readings; an azimuth is computed only once both sensors have reported.
     */
    private float[] gravity;
    private float[] geomagnetic;
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    private final SensorEventCallback sensorCallback = new SensorEventCallback() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values.clone();
            }
            updateAzimuth();
        }
    };

    public CompassManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Starts listening to the sensors. A device without either sensor gives no azimuth.
     */
    public void onResume() {
        if (sensorManager == null) {
            return;
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(sensorCallback, accelerometer, rate);
            sensorManager.registerListener(sensorCallback, magnetometer, rate);
        }
    }

    /**
     * Stops listening to the sensors; readings from before the pause are dropped.
     */
    public void onPause() {
        if (sensorManager == null) {
            return;
        }
        sensorManager.unregisterListener(sensorCallback);
        gravity = null;
        geomagnetic = null;
    }

    /**
     * @param rate Sensor rate handed to SensorManager.registerListener: one of the
     *             SensorManager.SENSOR_DELAY_* values or a sampling period in microseconds. It is
     *             used from the next onResume.
     */
    public void setCompassListener(CompassListener listener, int rate) {
        this.compassListener = listener;
        this.rate = rate;
    }

    private void updateAzimuth() {
        if (gravity == null || geomagnetic == null || compassListener == null) {
            return;
        }
        // Fails while the device is in free fall or the field is too weak to give a direction.
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            return;
        }
        SensorManager.getOrientation(rotationMatrix, orientation);
        float azimuth = (float) Math.toDegrees(orientation[0]);
        compassListener.onAzimuthChanged((azimuth + 360f) % 360f);
    }
}
