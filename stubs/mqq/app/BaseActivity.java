/* Stand-in for the host app's class: the base of the host's activities; it reaches the running runtime and tells it when the app goes to and from the background. */
package mqq.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.tencent.qphone.base.util.BaseApplication;

public class BaseActivity extends Activity {

    /** Activities of the process between onStart and onStop. */
    private static int startedCount;

    private final SparseArray<QQPermissionCallback> permissionCallbacks = new SparseArray<QQPermissionCallback>();

    public AppRuntime getAppRuntime() {
        return BaseApplication.getContext().getRuntime();
    }

    /**
     * Requests the runtime permissions; the result goes to callback.grant when all were granted,
     * otherwise to callback.deny.
     */
    public void requestPermissions(QQPermissionCallback callback, int requestCode, String... permissions) {
        permissionCallbacks.put(requestCode, callback);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        QQPermissionCallback callback = permissionCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        permissionCallbacks.remove(requestCode);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.deny(requestCode, permissions, grantResults);
                return;
            }
        }
        callback.grant(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppRuntime runtime = getAppRuntime();
        if (startedCount++ == 0 && runtime != null && runtime.isBackground_Stop) {
            runtime.isBackground_Stop = false;
            runtime.onRunningForeground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppRuntime runtime = getAppRuntime();
        if (runtime != null) {
            runtime.isBackground_Pause = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppRuntime runtime = getAppRuntime();
        if (runtime != null) {
            runtime.isBackground_Pause = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppRuntime runtime = getAppRuntime();
        if (--startedCount == 0 && runtime != null) {
            runtime.isBackground_Stop = true;
            runtime.onRunningBackground();
        }
    }
}
