/*
 * Runs a looping pulse animation over seven stacked image views inflated from item_common_anim.
 * Six scale-and-alpha steps are built once. A Handler on the constructing thread's looper then
 * plays them as a wave: message 10 schedules twelve step messages (11 to 22) 150 ms apart and
 * reposts itself every 1800 ms. Each step message passes one step per view to startAnimations,
 * which pairs them with imageViews by position and skips any view given the idleAnim sentinel.
 * startAnim and stopAnim flip the running flag and post 5 or 6, which start the chain or cancel
 * its queued messages.
 */
package com.tencent.qlink.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.mobileqq.R;
import com.tencent.qlink.util.QlinkAppUtil;

import java.util.ArrayList;

public class QlinkCommonAnim extends RelativeLayout {

    private static String TAG = "QlinkCommonAnim";
    ImageView headImage;
    ImageView faceImage;
    ImageView ringImage;
    ImageView dotImage;
    ImageView outerImage;
    ImageView shadowImage;
    ImageView centerImage;
    /**
     * The order here is outer, shadow, center, head, face, ring, dot. startAnimations maps its
     * parameters to views by this index, so a new view must be added at the same position in both.
     */
    ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
    private Context context;

    /**
     * Never played on any view. startAnimations compares each entry to this instance by identity,
     * and a view that gets it keeps the pose its last step left behind.
     */
    private AnimationSet idleAnim = new AnimationSet(true);
    /**
     * Steps shared by every view. Large, MediumLarge and Medium shrink from 1.0 to 0.5 scale while
     * fading, and Small, SmallMedium and SmallLarge grow back from 0.5 to 1.0 while brightening.
     */
    private AnimationSet scaleLarge;
    private AnimationSet scaleMediumLarge;
    private AnimationSet scaleMedium;
    private AnimationSet scaleSmallLarge;
    private AnimationSet scaleSmallMedium;
    private AnimationSet scaleSmall;

    public QlinkCommonAnim(Context context) {
        this(context, null);
    }

    public QlinkCommonAnim(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QlinkCommonAnim(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The string is the value of Context.LAYOUT_INFLATER_SERVICE. Inflating with this view as
        // root attaches the children before init looks them up by id.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService("layout_inflater");
        inflater.inflate(R.layout.item_common_anim, this);
        this.context = context;
        init();
    }

    /**
     * The sets must exist before scaleLarge is started below. Each first start leaves a view at
     * the end pose of one step: outer and dot at 0.5 scale and 0.2 alpha, as scaleMedium ends;
     * shadow and ring at 0.67 and 0.4, as scaleMediumLarge ends; center and face at 0.83 and 0.8
     * through scaleLarge itself. Head is not animated here.
     */
    private void init() {
        // init
        initAnimationSets();
        headImage = (ImageView) findViewById(R.id.anim_item_head);
        faceImage = (ImageView) findViewById(R.id.anim_item_face);
        ringImage = (ImageView) findViewById(R.id.anim_item_ring);
        dotImage = (ImageView) findViewById(R.id.anim_item_dot);
        outerImage = (ImageView) findViewById(R.id.anim_item_outer);
        shadowImage = (ImageView) findViewById(R.id.anim_item_shadow);
        centerImage = (ImageView) findViewById(R.id.anim_item_center);

        // start
        outerImage.startAnimation(createAnimationSet(1.0f, 0.5f, 1.0f, 0.2f,
                0.5f));
        shadowImage.startAnimation(createAnimationSet(1.0f, 0.67f, 1.0f, 0.4f,
                0.5f));
        centerImage.startAnimation(scaleLarge);
        faceImage.startAnimation(scaleLarge);
        ringImage.startAnimation(createAnimationSet(1.0f, 0.67f, 1.0f, 0.4f,
                0.5f));
        dotImage.startAnimation(createAnimationSet(1.0f, 0.5f, 1.0f, 0.2f,
                0.5f));

        // add
        imageViews.add(outerImage);
        imageViews.add(shadowImage);
        imageViews.add(centerImage);
        imageViews.add(headImage);
        imageViews.add(faceImage);
        imageViews.add(ringImage);
        imageViews.add(dotImage);

    }

    /**
     * Argument i goes to imageViews.get(i). A view given idleAnim is not restarted, so it holds
     * the pose that fillAfter kept from its previous step.
     */
    private void startAnimations(AnimationSet outer, AnimationSet shadow,
            AnimationSet center, AnimationSet head, AnimationSet face,
            AnimationSet ring, AnimationSet dot) {
        AnimationSet[] animationSets = new AnimationSet[] { outer, shadow, center,
                head, face, ring, dot };
        for (int i = 0; i < animationSets.length; i++) {
            if (idleAnim != animationSets[i]) {
                ImageView imageView = imageViews.get(i);
                imageView.startAnimation(animationSets[i]);
            }
        }
    }

    /**
     * Removing the animation also drops the filled-after pose, and invalidate makes each view
     * redraw without it.
     */
    private void clearAnimations() {
        for (ImageView imageView : imageViews) {
            imageView.clearAnimation();
            imageView.invalidate();
        }
    }

    /**
     * Builds one step: a uniform scale on both axes about a pivot at scaleanchor of the view's own
     * size (0.5 is the center), plus an alpha fade. The 5 ms duration set on the AnimationSet
     * applies to both children, so each step changes almost at once and the 150 ms message spacing
     * sets the visible pace. setFillAfter holds the end values until the next step starts.
     */
    private AnimationSet createAnimationSet(float scalefromount,
            float scaletoamount, float alphaformount, float alphatoamount,
            float scaleanchor) {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        animationSet
                .setInterpolator(new AccelerateInterpolator());
        animationSet.setDuration(5);
        ScaleAnimation scaleAnimation = new ScaleAnimation(scalefromount,
                scaletoamount, scalefromount, scaletoamount, Animation.RELATIVE_TO_SELF,
                scaleanchor, Animation.RELATIVE_TO_SELF, scaleanchor);
        animationSet.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(alphaformount,
                alphatoamount);
        animationSet.addAnimation(alphaAnimation);
        return animationSet;
    }

    private void initAnimationSets() {

        // Alpha targets are written as differences: 1.0f - 0.2f gives 0.8, and 0.8f - 0.4f gives
        // 0.4. Each shrink step therefore ends where the next one begins, and each grow step
        // reverses one shrink step.
        scaleLarge = createAnimationSet(1.0f, 0.83f, 1.0f, 1.0f - 0.2f, 0.5f);
        scaleMediumLarge = createAnimationSet(0.83f, 0.67f, 0.8f, 0.8f - 0.4f,
                0.5f);
        scaleMedium = createAnimationSet(0.67f, 0.5f, 0.4f, 0.4f - 0.2f, 0.5f);
        scaleSmallLarge = createAnimationSet(0.83f, 1.00f, 0.8f, 1.0f, 0.5f);
        scaleSmallMedium = createAnimationSet(0.67f, 0.83f, 0.4f, 0.8f, 0.5f);
        scaleSmall = createAnimationSet(0.5f, 0.67f, 0.2f, 0.4f, 0.5f);
    }

    /**
     * The running guard stops a second call from posting another 5, which would start a second,
     * overlapping chain of message 10.
     */
    public void startAnim(){
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: startAnim.");
        if(running){
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: startAnim. had runing");
            return;
        }
        running = true;
        stopped = false;
        animHandler.sendEmptyMessage(5);
    }

    boolean running;
    /**
     * Message 6 calls clearAnimations only while this is true. startAnim resets it to false, and
     * with it false a stop leaves every view at its last pose.
     */
    boolean stopped = false;
    /**
     * Only flips running and posts 6. That message cancels queued step messages; a step that is
     * already playing runs on.
     */
    public void stopAnim() {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: stopAnim.");
        if (!running) {
            QlinkAppUtil.Log.warn(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: startAnim. had stop");
            return;
        }
        running = false;
        animHandler.sendEmptyMessage(6);
    }

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs the view, and every step runs on that thread.
     */
    Handler animHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 7:
                clearAnimations();
                break;
            case 5: {
                animHandler.sendEmptyMessage(10);
            }
                break;

            // Removes every queued step message and the pending 10. Message 10 is the only message
            // that reposts itself, so this ends the loop.
            case 6: {
                removeMessages(11);
                removeMessages(12);
                removeMessages(13);
                removeMessages(14);
                removeMessages(15);
                removeMessages(16);
                removeMessages(17);
                removeMessages(18);
                removeMessages(19);
                removeMessages(20);
                removeMessages(21);
                removeMessages(22);
                removeMessages(10);
                if (stopped) {
                    clearAnimations();
                }
            }
                break;

            // One cycle posts twelve steps 150 ms apart, then 10 again at 1800 ms. Message 22 is
            // queued before the new 10 with the same delay, so 22 runs first. The next cycle's 11
            // then fires at 1950 ms, which keeps the 150 ms gap.
            case 10: {
                animHandler.sendEmptyMessageDelayed(11, 150L);
                animHandler.sendEmptyMessageDelayed(12, 300L);
                animHandler.sendEmptyMessageDelayed(13, 450L);
                animHandler.sendEmptyMessageDelayed(14, 600L);
                animHandler.sendEmptyMessageDelayed(15, 750L);
                animHandler.sendEmptyMessageDelayed(16, 900L);
                animHandler.sendEmptyMessageDelayed(17, 1050L);
                animHandler.sendEmptyMessageDelayed(18, 1200L);
                animHandler.sendEmptyMessageDelayed(19, 1350L);
                animHandler.sendEmptyMessageDelayed(20, 1500L);
                animHandler.sendEmptyMessageDelayed(21, 1650L);
                animHandler.sendEmptyMessageDelayed(22, 1800L);
                animHandler.sendEmptyMessageDelayed(10, 1800L);
            }
                break;
            // Each view walks the same ring of steps, with each view shifted one message from its
            // neighbour. Head, for example, gets Large, MediumLarge and Medium at 11 to 13, then
            // Small, SmallMedium and SmallLarge at 14 to 16, and repeats from 17. Outer holds
            // still through 11 to 16, and dot holds still through 17 to 22.
            case 11:
                startAnimations(idleAnim, scaleMedium, scaleMediumLarge,
                        scaleLarge, scaleSmallLarge, scaleSmallMedium,
                        scaleSmall);
                break;
            case 12:
                startAnimations(idleAnim, idleAnim, scaleMedium,
                        scaleMediumLarge, scaleLarge, scaleSmallLarge,
                        scaleSmallMedium);
                break;
            case 13:
                startAnimations(idleAnim, idleAnim, idleAnim, scaleMedium,
                        scaleMediumLarge, scaleLarge, scaleSmallLarge);
                break;
            case 14:
                startAnimations(idleAnim, idleAnim, idleAnim, scaleSmall,
                        scaleSmallMedium, scaleSmallLarge, scaleLarge);
                break;
            case 15:
                startAnimations(idleAnim, idleAnim, scaleSmall,
                        scaleSmallMedium, scaleSmallLarge, scaleLarge,
                        scaleMediumLarge);
                break;
            case 16:
                startAnimations(idleAnim, scaleSmall, scaleSmallMedium,
                        scaleSmallLarge, scaleLarge, scaleMediumLarge,
                        scaleMedium);
                break;
            case 17:
                startAnimations(scaleSmall, scaleSmallMedium, scaleSmallLarge,
                        scaleLarge, scaleMediumLarge, scaleMedium, idleAnim);
                break;
            case 18:
                startAnimations(scaleSmallMedium, scaleSmallLarge, scaleLarge,
                        scaleMediumLarge, scaleMedium, idleAnim, idleAnim);
                break;
            case 19:
                startAnimations(scaleSmallLarge, scaleLarge, scaleMediumLarge,
                        scaleMedium, idleAnim, idleAnim, idleAnim);
                break;
            case 20:
                startAnimations(scaleLarge, scaleSmallLarge, scaleSmallMedium,
                        scaleSmall, idleAnim, idleAnim, idleAnim);
                break;
            case 21:
                startAnimations(scaleMediumLarge, scaleLarge, scaleSmallLarge,
                        scaleSmallMedium, scaleSmall, idleAnim, idleAnim);
                break;
            case 22:
                startAnimations(scaleMedium, scaleMediumLarge, scaleLarge,
                        scaleSmallLarge, scaleSmallMedium, scaleSmall, idleAnim);
                break;
            }
        }

    };
}
