/*
 * Builds and launches view animations in two styles. The legacy Animation classes (translate,
 * scale and alpha) start on the view at once and only change what is drawn. ObjectAnimator sets
 * write the view's real translationX, translationY and alpha properties. Every method is static
 * and builds fresh animation objects on each call, so calls share no state. Only the AnimatorSet
 * overloads hand the animation back: one already started, one left for the caller to start.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.torbedor.iReader.ui.animation.TranslateYAnimation;

public class AnimUtil {

    public AnimUtil() {
    }

    //---TranslateAnimation---------------------------------------------------------------

    /**
     * @param fromXType see
     *                  {@link TranslateAnimation#TranslateAnimation(int, float, int, float, int, float, int, float)}
     * @param toXType   see
     *                  {@link TranslateAnimation#TranslateAnimation(int, float, int, float, int, float, int, float)}
     * @param fromYType see
     *                  {@link TranslateAnimation#TranslateAnimation(int, float, int, float, int, float, int, float)}
     * @param toYType   see
     *                  {@link TranslateAnimation#TranslateAnimation(int, float, int, float, int, float, int, float)}
     */
    public static void translateView(View v, int fromXType, float fromXValue, int toXType, float toXValue,
              int fromYType, float fromYValue, int toYType, float toYValue, long duration, Animation.AnimationListener listener) {
        // The four type arguments set how each paired value is read, as absolute pixels or as a
        // fraction of the view or its parent; a RELATIVE_TO_SELF value of 1.0 moves by one full
        // view width or height.
        TranslateAnimation t = new TranslateAnimation(fromXType, fromXValue, toXType, toXValue, fromYType,
                  fromYValue, toYType, toYValue);
        t.setDuration(duration);
        t.setAnimationListener(listener);
        v.startAnimation(t);
    }

    /**
     * dy的坐标系是屏幕坐标系向下为正向上为负
     */
    public static void translateViewY(View v, float dyFrom, float dyTo, long duration,
                                      Boolean fillafter, Animation.AnimationListener listener) {
        // Only vertical offsets are passed, along with the view itself; a positive dy moves down
        // and a negative one moves up, in screen coordinates.
        TranslateYAnimation t = new TranslateYAnimation(v, dyFrom, dyTo);
        t.setDuration(duration);
        // fillafter is a Boolean unboxed here, so null throws a NullPointerException before the
        // animation starts; true keeps the last frame after the end.
        t.setFillAfter(fillafter);
        t.setAnimationListener(listener);
        v.startAnimation(t);
    }

    /**
     * 以阻碍的方式的x，y偏移，from和to都是相对与自身位置的偏移，先由父view偏移后，子view也会进行同样的偏移
     *
     * @param view onAnimationEnd动画结束不会重置自身的translation
     */
    public static AnimatorSet translateView(View view, float dxFrom, float dxTo, float dyFrom, float dyTo, Boolean fillafter) {
        // The property names resolve to the view's setTranslationX and setTranslationY, so the
        // view stays offset after the set ends until something resets it.
        ObjectAnimator p1 = ObjectAnimator.ofFloat(view, "translationX", dxFrom, dxTo);
        ObjectAnimator p2 = ObjectAnimator.ofFloat(view, "translationY", dyFrom, dyTo);

        AnimatorSet localAnimatorSet = new AnimatorSet();
        // No duration is set and start is not called, so the caller must start the returned set,
        // and it runs with the library default duration unless one is set.
        localAnimatorSet.playTogether(p1, p2);
        return localAnimatorSet;
    }

    public static AnimatorSet translateView(View rechargeView, float alphaFrom, float alphaTo, float dyFrom, float dyTo, long duration, Animator.AnimatorListener listener) {
        ObjectAnimator p1 = ObjectAnimator.ofFloat(rechargeView, "alpha", alphaFrom, alphaTo);
        ObjectAnimator p2 = ObjectAnimator.ofFloat(rechargeView, "translationY", dyFrom, dyTo);

        AnimatorSet localAnimatorSet = new AnimatorSet();
        localAnimatorSet.playTogether(p1, p2);
        // Setting the duration on the set applies it to both children, so the fade and the
        // vertical move finish together.
        localAnimatorSet.setDuration(duration);
        if (listener != null)
            localAnimatorSet.addListener(listener);
        localAnimatorSet.start();
        return localAnimatorSet;
    }

    public static void translateView(View v, float dxFrom, float dxTo, float dyFrom, float dyTo, long duration,
                                     Boolean fillafter, Animation.AnimationListener listener) {
        // This constructor reads all four values as absolute pixel offsets from the view's layout
        // position; for example, dxFrom 0 and dxTo 100 slide it 100 pixels right.
        TranslateAnimation t = new TranslateAnimation(dxFrom, dxTo, dyFrom, dyTo);
        t.setDuration(duration);
        t.setFillAfter(fillafter);
        t.setAnimationListener(listener);
        v.startAnimation(t);
    }

    //---ScaleAnimation-------------------------------------------------------------------

    /**
     * {@link ScaleAnimation#ScaleAnimation(float, float, float, float, int, float, int, float)}
     */
    public static void scaleView(View view, float scaleFromX, float scaleToX, float scaleFromY, float scaleToY,
                                 long duration, Boolean fillafter, Animation.AnimationListener listener) {
        // Both pivots are RELATIVE_TO_SELF 0.5, so the view scales around its centre; scaling from
        // 1 to 0 shrinks it into its middle point.
        ScaleAnimation anim = new ScaleAnimation(scaleFromX, scaleToX, scaleFromY, scaleToY,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        anim.setFillAfter(fillafter);
        anim.setAnimationListener(listener);
        view.startAnimation(anim);
    }

    //---AlphaAnimation-------------------------------------------------------------------

    /**
     * {@link AlphaAnimation#AlphaAnimation(float, float)}
     */
    public static void alphaView(View view, float fromAlpha, float toAlpha, long duration,
                                 Boolean fillafter, Animation.AnimationListener listener) {

        AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(duration);
        // With fillafter false, the view shows its own alpha again once the animation ends,
        // because only the drawing was faded.
        anim.setFillAfter(fillafter);
        anim.setAnimationListener(listener);
        view.startAnimation(anim);
    }

}
