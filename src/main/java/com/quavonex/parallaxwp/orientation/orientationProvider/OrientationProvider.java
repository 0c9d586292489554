/*
 * Base for sensor-driven orientation sources. Subclasses fill sensorList and work out angles from
 * sensor events. start and stop register and unregister this listener for each listed sensor, at
 * game rate.
 */
package com.quavonex.parallaxwp.orientation.orientationProvider;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public abstract class OrientationProvider implements SensorEventListener {

    protected final List<Sensor> sensorList = new ArrayList<>();

    protected final SensorManager sensorManager;

    public OrientationProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public void start() {
        for (Sensor sensor : sensorList) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        for (Sensor sensor : sensorList) {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    /**
     * Writes the current Euler angles into the array the caller passes in.
     */
    public abstract void getEulerAngles(float[] angles);

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
