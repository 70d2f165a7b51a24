/* Stand-in for the host app's class: the process's Application, holding its properties and the plug-in's runtime. */
package com.tencent.qphone.base.util;

import android.app.Application;
import android.content.Context;

import mqq.app.AppRuntime;

public class BaseApplication extends Application {

    private static BaseApplication context;

    private AppRuntime runtime;

    public static BaseApplication getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    /**
     * The phone's Wi-Fi radio is the stand-in StandInWifiManager.
     */
    @Override
    public Object getSystemService(String name) {
        return WIFI_SERVICE.equals(name) ? StandInWifiManager.forContext(this) : super.getSystemService(name);
    }

    /**
     * The runtime the host made for the plug-in (set by AppRuntime.init); activities reach it
     * through getAppRuntime().
     */
    public AppRuntime getRuntime() {
        return runtime;
    }

    public void setRuntime(AppRuntime runtime) {
        this.runtime = runtime;
    }

    public String getProperty(String key) {
        return getSharedPreferences("properties", MODE_PRIVATE).getString(key, null);
    }

    public void setProperty(String key, String value) {
        getSharedPreferences("properties", MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
