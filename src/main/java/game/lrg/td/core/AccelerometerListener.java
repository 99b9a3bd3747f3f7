/*
 * Implements both SensorEventListener callbacks with empty bodies, so sensor events arrive and are
 * dropped; the stored midlet reference is not read here.
 */
package game.lrg.td.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * The accelerometer listener MainMidlet registers. Nothing in the game reads tilt, so it ignores
 * every reading.
 */
final class AccelerometerListener implements SensorEventListener {
    final MainMidlet midlet;

    AccelerometerListener(MainMidlet m) {
        midlet = m;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
