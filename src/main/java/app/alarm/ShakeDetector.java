/*
 * Counts shakes from the default accelerometer and reports the running count to OnShakeListener.
 * The constructor looks up the sensor once. start() and stop() register and unregister the inner
 * listener, and both do nothing when isAvailable() is false, that is, when there is no sensor
 * service or accelerometer.
 */
package app.alarm;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

public class ShakeDetector {
    private final SensorManager sensorManager;
    private Sensor sensor;
    private ShakeListener listener;

    public ShakeDetector(@NonNull Context context, OnShakeListener callback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                listener = new ShakeListener(callback);
            }
        }
    }


    public boolean isAvailable() {
        return sensorManager != null && sensor != null;
    }

    public void start() {
        if (isAvailable()) {
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (isAvailable()) {
            sensorManager.unregisterListener(listener);
        }
    }

    /**
     * Created once per detector, so its count and last shake time carry over between stop() and
     * start().
     */
    static class ShakeListener implements SensorEventListener {
        private final OnShakeListener callback;
        private int shakeCount;
        private long lastShakeTime;

        ShakeListener(OnShakeListener callback) {
            this.callback = callback;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // With no callback every event is ignored.
            if (callback != null) {
                float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
                float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
                float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
                // Acceleration in multiples of gravity; a device at rest reads about 1. Example:
                // (20, 15, 10) m/s² gives about 2.75, just above the 2.7 threshold.
                float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
                if (gForce > 2.7f) {
                    long now = System.currentTimeMillis();
                    // Ignore shakes closer than 500 ms; restart counting after 3 s without one
                    if (lastShakeTime + 500 > now) {
                        return;
                    }
                    // lastShakeTime starts at 0, so the first shake always resets the count and
                    // reports 1.
                    if (lastShakeTime + 3_000 < now) {
                        shakeCount = 0;
                    }
                    lastShakeTime = now;
                    shakeCount++;
                    // The count keeps rising with each accepted shake until a gap of over 3 s
                    // resets it.
                    callback.onShake(shakeCount);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }


    public interface OnShakeListener {
        void onShake(int count);
    }
}
