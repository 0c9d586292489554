/*
 * Estimates device tilt from the accelerometer alone. Each reading is smoothed into a gravity
 * vector, and getEulerAngles turns that vector into two angles.
 */
package com.quavonex.parallaxwp.orientation.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class AccelerometerOnlyProvider extends OrientationProvider {

    private final float[] gravity;

    public AccelerometerOnlyProvider(SensorManager sensorManager) {
        super(sensorManager);
        gravity=new float[3];
        sensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // low-pass filter to isolate gravity from the accelerometer readings
        final float alpha = 0.8f;
        // Each step keeps 80% of the old value and adds 20% of the new one. From 0, a steady
        // reading of 9.8 gives 1.96 after one event.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
    }

    @Override
    public void getEulerAngles(float[] toFill) {
        // The 2π terms cancel, leaving −atan2, in the range −π to π. Index 0 is never written.
        toFill[1] = (float) (Math.PI * 2 - Math.atan2(gravity[1], gravity[2]) - Math.PI * 2);
        toFill[2] = (float) (Math.PI * 2 - Math.atan2(gravity[0], gravity[2]) - Math.PI * 2);
    }
}
