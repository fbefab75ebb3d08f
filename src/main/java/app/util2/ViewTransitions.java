/*
 * Provides view animations: a cross fade between two views run by an AnimatorSet, and vertical
 * slides run by each view's ViewPropertyAnimator that hide or show the view. slideOutHide goes
 * through slideView with a listener that sets the view to GONE when the slide ends.
 */
package app.util2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public class ViewTransitions {
    /**
     * 交叉淡入淡出：旧视图在300ms内淡出，新视图延迟150ms后淡入，整组动画延迟 duration 后开始。
     */
    public static Animator crossFade(View oldView, View newView, long duration, Animator.AnimatorListener listener) {
        //自定义动画
        Interpolator interpolator = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 0.1f);
        ObjectAnimator fromAnim = ObjectAnimator.ofFloat(oldView, "alpha", 1f, 0);
        fromAnim.setDuration(300);
        fromAnim.setInterpolator(interpolator);
        fromAnim.setStartDelay(0);

        ObjectAnimator toAnim = ObjectAnimator.ofFloat(newView, "alpha", 0, 1f);
        toAnim.setDuration(300);
        toAnim.setInterpolator(interpolator);
        toAnim.setStartDelay(150);

        //两个动画一起播放
        AnimatorSet animatorSet = new AnimatorSet();
        // duration is a start delay, not a length; with duration 1000 the old view fades from 1000
        // to 1300 ms and the new one from 1150 to 1450 ms.
        animatorSet.setStartDelay(duration);
        animatorSet.addListener(listener);
        animatorSet.playTogether(fromAnim, toAnim);
        animatorSet.start();

        return animatorSet;
    }

    /**
     * 从下方滑出并隐藏
     *
     * @param view view
     */
    public static void slideOutHide(final View view, final int translationY, final int visibility) {
        // The end listener is attached only in slideView's GONE branch with a non-zero offset; any
        // other visibility shows the view, and the listener is never used.
        slideView(view, translationY, visibility, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * 移动视图  从下方滑出并显示，或则隐藏
     *
     * @param view    view
     * @param visibility 是否显示
     * @param listener   变换实现回调
     */
    public static void slideView(View view, int translationY, int visibility, Animator.AnimatorListener listener) {
        if (view == null) return;
        if (visibility == View.GONE) {
            // With no offset there is nothing to slide, so the view is hidden at once and the
            // listener is not called.
            if (translationY == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.animate().translationY(translationY).setDuration(400);
                view.animate().setListener(listener);
            }
        } else {
            view.animate().translationY(translationY).setDuration(400);
            // view.animate() returns the same animator for a view each time, so clearing the
            // listener stops an earlier hide listener from setting GONE when this show slide ends.
            view.animate().setListener(null);
            // Made visible right away so the slide is seen; the translation starts on a later
            // frame.
            view.setVisibility(View.VISIBLE);
        }
    }
}
