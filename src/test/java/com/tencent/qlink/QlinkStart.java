/*
 * A Robolectric runner that drives the plug-in through a scripted session. start builds the
 * runtime and the first screen, then loops, advancing the main looper in 50 ms steps. On each
 * step, follow mirrors the framework's activity stack: it builds activities that were started and
 * tears down those that finished. click and save act on whichever controller is on top of stack.
 * stack and requestCodes are pushed and removed together so their iterators stay aligned, and open
 * is the only place entries are added.
 */
package com.tencent.qlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.tencent.qlink.activity.QlinkProxyActivity;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qphone.base.util.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;

/**
 * Starts the plug-in as its host does: creates the plug-in's runtime for an account, then opens
 * QlinkProxyActivity with the host's "string_bundle". Every activity the plug-in starts is opened in
 * turn, and the screen on top has window focus; the main looper runs for qlink.seconds, the view
 * ids in qlink.clicks are clicked one by one (qlink.pause ms apart, each once it is shown and
 * clickable; see click), and the screen that shows is saved as a PNG (qlink.png) every half second
 * and at the end; each screen's last picture is also kept beside it, under the
 * screen's name ("QlinkTransferActivity-" + the name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QlinkStart {

    /**
     * Controllers of the open activities, newest first; peek gives the screen that has focus and
     * receives clicks and screenshots.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Request code of each entry in stack, in the same order. -1 marks an activity opened without
     * a result; follow passes a result down only for a code of 0 or more.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        // Set before the runtime is created, so any service binding made during its onCreate
        // already sees it.
        System.setProperty("robolectric.bindRealServices", "true");
        BaseApplication context = BaseApplication.getContext();
        // Granted up front so location and camera permission checks pass without a prompt.
        shadowOf(context).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.CAMERA");

        QlinkAppInterface runtime = new QlinkAppInterface();
        // init must run before onCreate. qlink.uin and qlink.nick default to 10001 and Me.
        runtime.init(context, System.getProperty("qlink.uin", "10001"), System.getProperty("qlink.nick", "Me"));
        runtime.onCreate(null);

        Bundle bundle = new Bundle();
        // string_from is the entry code, from qlink.from with a default of 0.
        bundle.putInt("string_from", Integer.getInteger("qlink.from", 0));
        String files = System.getProperty("qlink.files", "");
        // qlink.files is a comma list: "/a.txt,/b.jpg" becomes a two-element string_filepaths. An
        // empty property leaves the key out entirely.
        if (!files.isEmpty()) {
            bundle.putStringArrayList("string_filepaths", new ArrayList<>(Arrays.asList(files.split(","))));
        }
        bundle.putString("_SELF_NICK_", System.getProperty("qlink.nick", "Me"));
        // Boolean.getBoolean is true only when the property equals "true" (ignoring case), so an
        // absent qlink.sendIos gives false.
        bundle.putBoolean("_INIT_SEND_IOS_", Boolean.getBoolean("qlink.sendIos"));
        // Each key is copied only when qlink.<key> is set, so an unset one stays absent from the
        // bundle instead of being stored as null.
        for (String key : new String[] {"key", "peerUin", "peerNick", "peerOS", "apSSID"}) {
            if (System.getProperty("qlink." + key) != null) {
                bundle.putString(key, System.getProperty("qlink." + key));
            }
        }
        // Request code -1: the proxy is not opened for a result, so nothing below it receives one
        // when it finishes.
        open(new Intent(context, QlinkProxyActivity.class).putExtra("string_bundle", bundle), -1);

        // The loop runs past this deadline while clicks remain. For example, with 3 seconds, two
        // clicks and a 2000 ms pause, the second click comes no earlier than about 4 s, so the
        // loop ends then.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("qlink.seconds", 3);
        String clicks = System.getProperty("qlink.clicks", "");
        // An empty property gives no clicks. Otherwise "a,b@Send,back" gives three entries,
        // handled in that order.
        ArrayDeque<String> toClick = new ArrayDeque<>(clicks.isEmpty() ? new ArrayList<>() : Arrays.asList(clicks.split(",")));
        long pause = Long.getLong("qlink.pause", 2000);
        // The first click also waits a full pause after startup, giving the first screen time to
        // lay out.
        long nextClick = System.currentTimeMillis() + pause;
        String shown = null;
        File png = new File(System.getProperty("qlink.png", "target/qlink-screen.png"));
        // Zero so the very first pass already saves a picture.
        long nextSave = 0;
        while (System.currentTimeMillis() < end || !toClick.isEmpty()) {
            // Sleeping in real time as well as idling the looper lets background threads make
            // progress, since every deadline here is measured on the wall clock, not the looper's
            // clock.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            // The screen name is the top activity's simple class name, or "none" once every
            // activity has finished. It is logged only when it changes.
            String now = stack.isEmpty() ? "none" : stack.peek().get().getClass().getSimpleName();
            if (!now.equals(shown)) {
                System.out.println("QlinkStart: screen " + now);
                shown = now;
            }
            if (System.currentTimeMillis() >= nextSave && !stack.isEmpty()) {
                // Saved twice: the fixed path always holds the latest screen, and a copy prefixed
                // with the screen name keeps each screen's last picture, e.g.
                // QlinkTransferActivity-qlink-screen.png in the same directory.
                save(stack.peek().get(), png);
                save(stack.peek().get(), new File(png.getAbsoluteFile().getParentFile(), now + "-" + png.getName()));
                nextSave = System.currentTimeMillis() + 500;
            }
            // Evaluation order matters: click runs only after the pause has passed and while a
            // screen is open. The head is removed when the click succeeded, or after the deadline
            // even when it failed. Either way the next click waits another full pause.
            if (!toClick.isEmpty() && System.currentTimeMillis() >= nextClick && !stack.isEmpty()
                    && (click(stack.peek().get(), toClick.peek()) || System.currentTimeMillis() >= end)) {
                toClick.poll();
                nextClick = System.currentTimeMillis() + pause;
            }
        }
        System.out.println("QlinkStart: showing " + shown + ", last toast: " + ShadowToast.getTextOfLatestToast());
        if (!stack.isEmpty()) {
            // The final save after the loop makes the PNG match the screen named in the log line
            // above.
            save(stack.peek().get(), png);
            System.out.println("QlinkStart: saved " + png.getAbsolutePath());
        }
    }

    /** Opens the activities that were started, and closes those that finished. */
    private void follow() {
        ShadowActivity.IntentForResult next;
        // Drains every activity the top screen started, in order. Each one opened becomes the new
        // top, so the loop then reads what that one started, and a chain such as proxy then page
        // is followed in a single pass.
        while (!stack.isEmpty() && (next = shadowOf(stack.peek().get()).getNextStartedActivityForResult()) != null) {
            open(next.intent, next.requestCode);
        }
        // Walks stack from top to bottom with requestCodes in step. A finishing activity is
        // removed from both, and its controller is held in result so the next live activity below
        // can receive its result.
        Iterator<ActivityController<? extends Activity>> it = stack.iterator();
        Iterator<Integer> codes = requestCodes.iterator();
        ActivityController<? extends Activity> result = null;
        boolean topGone = false;
        while (it.hasNext()) {
            ActivityController<? extends Activity> done = it.next();
            int requestCode = codes.next();
            if (!done.get().isFinishing()) {
                // The activity below one that finished gets its result.
                if (result != null) {
                    // Hands over the finished activity's start intent, result code and result
                    // data, as onActivityResult would receive them.
                    shadowOf(done.get()).receiveResult(result.getIntent(), shadowOf(result.get()).getResultCode(),
                            shadowOf(result.get()).getResultIntent());
                    result = null;
                }
                continue;
            }
            // Only the top activity is still running, so it alone is paused and stopped before
            // destroy. Lower ones were already stopped when something opened above them.
            boolean top = done == stack.peek();
            it.remove();
            codes.remove();
            (top ? done.pause().stop() : done).destroy();
            // A code of -1 clears result, so a finished proxy passes nothing down. If several
            // consecutive activities finish, only the lowest one's result reaches the survivor.
            result = requestCode >= 0 ? done : null;
            topGone |= top;
        }
        // When the top went away, the new top is brought back through restart and resume and
        // regains focus, mirroring the pause and stop in open.
        if (topGone && !stack.isEmpty()) {
            stack.peek().restart().resume().windowFocusChanged(true);
        }
    }

    private void open(Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            // The current top loses focus and stops first, the order the framework uses when a new
            // screen covers it.
            stack.peek().windowFocusChanged(false).pause().stop();
        }
        try {
            // The intent must name its component explicitly. The class is loaded by that name and
            // must extend Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, resume and visible. Focus is then
            // given so the new top behaves as the foreground window.
            stack.push(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
            // Pushed right after the controller so both deques keep the same order.
            requestCodes.push(requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Clicks the view once it is shown and clickable; until then (or qlink.seconds end) it waits.
     * "id@text" also waits until a shown view's text contains that text. "back" presses the
     * phone's back key.
     */
    private static boolean click(Activity activity, String id) {
        // "send@Go" splits into the id "send" and the text "Go". Only parts[0] and parts[1] are
        // used.
        String[] parts = id.split("@");
        if (parts[0].equals("back")) {
            // For back, the optional text condition is the only wait. There is no view to find.
            if (parts.length > 1 && !showsText(activity, parts[1])) {
                return false;
            }
            System.out.println("QlinkStart: click " + id);
            // A down event followed by an up event, the pair an activity handles as one back
            // press.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        // An all-digit id such as "123" is used as the id itself. Any other name is looked up as
        // an id resource in the activity's package, and getIdentifier returns 0 for an unknown
        // name.
        int res = parts[0].matches("\\d+") ? Integer.parseInt(parts[0])
                : activity.getResources().getIdentifier(parts[0], "id", activity.getPackageName());
        // A showing dialog is searched first because it covers the activity. The activity is used
        // when the dialog has no view with that id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() && dialog.findViewById(res) != null
                ? dialog.findViewById(res) : activity.findViewById(res);
        // Any unmet condition returns false, and the caller retries on a later pass until the
        // deadline.
        if (view == null || !view.isShown() || !view.isClickable() || parts.length > 1 && !showsText(activity, parts[1])) {
            return false;
        }
        System.out.println("QlinkStart: click " + id);
        view.performClick();
        return true;
    }

    private static boolean showsText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Searches only the activity's own view tree, not a dialog's. FIND_VIEWS_WITH_TEXT matches
        // views whose text contains the given text, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            // A matching view that is hidden, by itself or through an ancestor, does not count.
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. An unmeasured view with width or height
        // 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is drawn on top, centred by half the size difference. For example, a
        // 1080x1920 screen with a 900x600 dialog shifts the canvas by (90, 660).
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // Creates missing parent directories so a path such as target/qlink-screen.png works
        // before target exists.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
