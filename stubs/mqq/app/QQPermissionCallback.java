/* Stand-in for the host app's interface: the answer to BaseActivity.requestPermissions(callback, ...). */
package mqq.app;

public interface QQPermissionCallback {

    void grant(int requestCode, String[] permissions, int[] grantResults);

    void deny(int requestCode, String[] permissions, int[] grantResults);
}
