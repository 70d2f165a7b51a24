// Stands in for the host app's privacy monitor of sensors: passes straight through to SensorManager.
package com.tencent.qmethod.pandoraex.monitor;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorMonitor {

    public static Sensor getDefaultSensor(SensorManager sensorManager, int type) {
        return sensorManager.getDefaultSensor(type);
    }

    public static boolean registerListener(SensorManager sensorManager, SensorEventListener listener, Sensor sensor,
                                           int samplingPeriodUs) {
        return sensorManager.registerListener(listener, sensor, samplingPeriodUs);
    }
}
