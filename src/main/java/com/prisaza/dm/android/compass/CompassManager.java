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

    private final SensorManager mSensorManager;
    private CompassListener mCompassListener;
    /**
     * This is the default until setCompassListener gives another rate.
     */
    private int mRate = SensorManager.SENSOR_DELAY_UI;

    /**
     * Latest readings; an azimuth is computed only once both sensors have reported.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientation = new float[3];

    private final SensorEventCallback mSensorCallback = new SensorEventCallback() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The values are copied because the framework may reuse the event and its array
                // for later readings.
                mGravity = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = event.values.clone();
            }
            // A reading from either sensor recomputes the azimuth with the latest reading of the
            // other.
            updateAzimuth();
        }
    };

    public CompassManager(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Starts listening to the sensors. A device without either sensor gives no azimuth.
     */
    public void onResume() {
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors or neither are registered, since one alone never gives an azimuth.
        if (accelerometer != null && magnetometer != null) {
            mSensorManager.registerListener(mSensorCallback, accelerometer, mRate);
            mSensorManager.registerListener(mSensorCallback, magnetometer, mRate);
        }
    }

    /**
     * Stops listening to the sensors; readings from before the pause are dropped.
     */
    public void onPause() {
        mSensorManager.unregisterListener(mSensorCallback);
        // These are cleared so a reading from before the pause is never paired with a fresh one.
        mGravity = null;
        mGeomagnetic = null;
    }

    /**
     * @param rate Sensor rate handed to SensorManager.registerListener: one of the
     *             SensorManager.SENSOR_DELAY_* values or a sampling period in microseconds. It is
     *             used from the next onResume.
     */
    public void setCompassListener(CompassListener listener, int rate) {
        mCompassListener = listener;
        mRate = rate;
    }

    private void updateAzimuth() {
        if (mGravity == null || mGeomagnetic == null || mCompassListener == null) {
            return;
        }
        // Fails while the device is in free fall or the field is too weak to give a direction.
        if (!SensorManager.getRotationMatrix(mRotationMatrix, null, mGravity, mGeomagnetic)) {
            return;
        }
        SensorManager.getOrientation(mRotationMatrix, mOrientation);
        // orientation[0] is the azimuth in radians, from -pi to pi.
        float azimuth = (float) Math.toDegrees(mOrientation[0]);
        // This maps -180..180 to 0..360: -90 becomes 270, and 90 stays 90.
        mCompassListener.onAzimuthChanged((azimuth + 360f) % 360f);
    }
}
