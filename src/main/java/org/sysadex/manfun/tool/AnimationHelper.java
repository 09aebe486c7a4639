/*
 * Four helpers set a ViewAnimator's paired in and out animations from the push_* animation
 * resources, one pair for each slide direction. Each call loads both animations from the given
 * Context and replaces whatever the animator had before, so the last call made before a child
 * switch decides how that switch looks.
 */
package org.sysadex.manfun.tool;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import org.sysadex.manfun.R;

public class AnimationHelper {
    /**
     * ViewAnimation 设置从右到左切换动画<br>
     * 注意，一定要在ViewAnimation的addView或者setDisPlayedChild等相关方法前设置
     * 
     * @param viewAnimator
     *            需要设置的ViewAnimation
     */
    public static void setSlideLeftAnimation(ViewAnimator viewAnimator, Context cxt) {
        // The in animation runs on the child being shown and the out animation on the child being
        // hidden; loadAnimation inflates a new Animation on each call, so separate calls never
        // share an instance.
        viewAnimator.setInAnimation(AnimationUtils.loadAnimation(cxt, R.anim.push_left_in));
        viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(cxt, R.anim.push_left_out));
    }

    /**
     * ViewAnimation 设置从左到右切换动画<br>
     * 注意，一定要在ViewAnimation的addView或者setDisPlayedChild等相关方法前设置
     * 
     * @param viewAnimator
     *            需要设置的ViewAnimation
     */
    public static void setSlideRightAnimation(ViewAnimator viewAnimator, Context cxt) {
        // Same pattern as the left slide, using the push_right_* resources.
        viewAnimator.setInAnimation(AnimationUtils.loadAnimation(cxt, R.anim.push_right_in));
        viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(cxt, R.anim.push_right_out));
    }

    /**
     * ViewAnimation 设置从上到下切换动画<br>
     * 注意，一定要在ViewAnimation的addView或者setDisPlayedChild等相关方法前设置
     * 
     * @param viewAnimator
     *            需要设置的ViewAnimation
     */
    public static void setSlideTopAnimation(ViewAnimator viewAnimator, Context cxt) {
        viewAnimator.setInAnimation(AnimationUtils.loadAnimation(cxt, R.anim.push_top_in));
        viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(cxt, R.anim.push_top_out));
    }

    /**
     * ViewAnimation 设置从下到上切换动画<br>
     * 注意，一定要在ViewAnimation的addView或者setDisPlayedChild等相关方法前设置
     * 
     * @param viewAnimator
     *            需要设置的ViewAnimation
     */
    public static void setSlideBottomAnimation(ViewAnimator viewAnimator, Context cxt) {
        viewAnimator.setInAnimation(AnimationUtils.loadAnimation(cxt, R.anim.push_bottom_in));
        viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(cxt, R.anim.push_bottom_out));
    }
}
