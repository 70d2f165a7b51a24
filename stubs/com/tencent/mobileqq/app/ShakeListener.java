/* Stand-in for the host app's interface: a sensor listener that reports shakes of the phone. */
package com.tencent.mobileqq.app;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public interface ShakeListener extends SensorEventListener {

    void onShake(int strength);

    /** A shake is an acceleration well beyond gravity; its excess is the strength. */
    @Override
    default void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double strength = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (strength > 10) {
            onShake((int) strength);
        }
    }

    @Override
    default void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
