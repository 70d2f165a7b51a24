/*
 * Shared setup for tests that need a live plug-in runtime. start clears the cached preferences
 * instance and points the plug-in's files, head server and own address at fresh temporary values
 * through system properties. Only then does it build the runtime, because init and onCreate run
 * after all of these are set.
 */
package com.tencent.qlink;

import static org.robolectric.Shadows.shadowOf;

import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.data.QlinkSharedPref;
import com.tencent.qphone.base.util.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Starts the plug-in's runtime for account 10001 as the host does (see QlinkStart). The Wi-Fi
 * stand-in and the transport it starts get an air file and an address of the tests' own, and the
 * host a head server of their own, so no other instance on this machine is disturbed.
 */
public final class QlinkTestHost {

    public static QlinkAppInterface start() {
        try {
            // A new process: no preferences cached by an earlier test's runtime.
            Field prefs = QlinkSharedPref.class.getDeclaredField("sInstance");
            prefs.setAccessible(true);
            // Nulling the static sInstance field drops the cached object, so the next lookup
            // builds a new one.
            prefs.set(null, null);
            // createTempFile makes a new empty file on every call, deleted when the JVM exits, so
            // each test starts from an empty file.
            File air = File.createTempFile("qlink-air", ".txt");
            air.deleteOnExit();
            System.setProperty("qlink.air.file", air.getPath());
            // A fresh temporary directory per call, so heads written by an earlier test are not
            // seen.
            System.setProperty("qlink.head.server", Files.createTempDirectory("qlink-heads").toString());
        } catch (IOException | ReflectiveOperationException e) {
            // Either failure aborts setup with an unchecked exception, failing the test before it
            // starts.
            throw new IllegalStateException(e);
        }
        System.setProperty("qlink.self.address", "127.0.0.3");
        // The host's commands reach the plug-in's own QlinkService, as in QlinkStart.
        System.setProperty("robolectric.bindRealServices", "true");
        BaseApplication context = BaseApplication.getContext();
        shadowOf(context).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA");
        QlinkAppInterface runtime = new QlinkAppInterface();
        runtime.init(context, "10001", "Me");
        runtime.onCreate(null);
        return runtime;
    }
}
