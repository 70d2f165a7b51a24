/* Stand-in for the host app's class: the base of the plug-in's screens, with a plain title bar and the host's lifecycle hooks. */
package cooperation.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mqq.app.BaseActivity;

public class PluginIphoneTitleBarActivity extends BaseActivity {

    protected boolean mNeedStatusTrans = false;

    protected float mDensity;

    protected TextView leftView;

    protected TextView centerView;

    private boolean resumed;

    public PluginIphoneTitleBarActivity() {
        // The host's save hook follows the activity's own state saving.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostSaveInstanceState(Activity activity, Bundle outState) {
                IOnSaveInstanceState(outState);
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public Activity getActivity() {
        return this;
    }

    /** No proxy activity hosts the plug-in here, so the outer activity is this one. */
    public Activity getOutActivity() {
        return this;
    }

    public boolean isResume() {
        return resumed;
    }

    /**
     * Inflates the layout as the content, under the title bar.
     */
    public void setContentViewNoTitle(int layoutResID) {
        FrameLayout content = new FrameLayout(this);
        LayoutInflater.from(this).inflate(layoutResID, content, true);
        setContentView(content, true);
    }

    /**
     * Sets the view as the content, under the title bar when withTitleBar is true; then binds the
     * title bar.
     */
    public void setContentView(View view, boolean withTitleBar) {
        if (!withTitleBar) {
            setContentView(view);
        } else {
            float density = getResources().getDisplayMetrics().density;
            RelativeLayout titleBar = new RelativeLayout(this);
            titleBar.setBackgroundColor(Color.rgb(0x12, 0xb7, 0xf5));
            leftView = new TextView(this);
            leftView.setTextColor(Color.WHITE);
            leftView.setGravity(Gravity.CENTER_VERTICAL);
            leftView.setPadding((int) (12 * density), 0, (int) (12 * density), 0);
            RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            titleBar.addView(leftView, leftParams);
            centerView = new TextView(this);
            centerView.setTextColor(Color.WHITE);
            centerView.setTextSize(18);
            RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleBar.addView(centerView, centerParams);

            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(titleBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            setContentView(root);
        }
        init(getIntent());
    }

    /**
     * Binds the title bar: leftView shows the "leftViewText" extra and goes back when clicked.
     * Without a title bar in the content, leftView and centerView are plain views outside it.
     */
    protected void init(Intent intent) {
        if (leftView == null) {
            leftView = new TextView(this);
        }
        if (centerView == null) {
            centerView = new TextView(this);
        }
        String leftText = intent == null ? null : intent.getStringExtra("leftViewText");
        if (leftText != null) {
            leftView.setText(leftText);
        }
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackEvent();
            }
        });
    }

    protected boolean onBackEvent() {
        finish();
        return false;
    }

    public void IOnWindowFocusChanged(boolean hasFocus) {
    }

    public void IOnRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void IOnSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        IOnWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) {
            IOnRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }
}
