/*
 * Base activity that turns accelerometer readings into a shake callback: subclasses override
 * shakeDetected, which the sensor listener calls. The listener is registered in onCreate and
 * onResume and unregistered in onPause, so readings stop while paused. mAccelCurrent and
 * mAccelLast start at Earth's gravity, so a device at rest gives a delta near zero on its first
 * reading.
 */
package net.dalrino.cnh.Activities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class ShakeActionBarActivity extends ActionBarActivity {

    private SensorManager mSensorManager;
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(mSensorListener, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
    }

    private final SensorEventListener mSensorListener = new SensorEventListener() {

        public void onSensorChanged(final SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // mAccel is a decaying sum of changes in magnitude: each step keeps 90% of the old
            // value and adds the new delta, so steady gravity fades away and only quick jumps
            // build up. Example: from 0, a reading jumping from 9.81 to 24.81 gives a delta of 15,
            // which passes 12 and fires.
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter
            if (mAccel > 12) {
                // Reset so the next shake has to build the sum up again from zero.
                mAccel = 0;
                shakeDetected();
            }
        }

        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }
    };

    public void shakeDetected() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(mSensorListener, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(mSensorListener);
        super.onPause();
    }
}
