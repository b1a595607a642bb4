/*
 * Hides a view by shrinking its layout height from a known full height to zero over 150 ms, then
 * marks it GONE and puts the height back. show cancels any collapse in progress, restores height,
 * position and scale, and makes the view visible at once. The isHiding flag ignores repeated hide
 * calls during a collapse and is cleared when the animation ends or when show runs.
 */
package com.brivitor.trmpclient.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

public class AnimatedViewShowHideSlideDown
{
    private View view;
    private ObjectAnimator currentAnimation;
    private boolean isHiding = false;
    /**
     * Full height the view is given back after hiding. The caller supplies it, because a view that
     * is gone or collapsing cannot report it.
     */
    private int viewRealHeight = 0;

    public AnimatedViewShowHideSlideDown(View v, int viewRealHeight) {
        view = v;
        this.viewRealHeight = viewRealHeight;
    }

    public void hide() {

        if(isHiding)
            return;

        isHiding = true;

        currentAnimation = ObjectAnimator.ofInt(view, new HeightProperty(), new int[]{viewRealHeight, 0});
        currentAnimation.setDuration(150);
        currentAnimation.cancel();
        currentAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.setY(0);
                view.setScaleY(1.0f);
                // The height is reset after the view is set to GONE, so the next show starts at
                // full height without animating.
                view.getLayoutParams().height = viewRealHeight;
                isHiding = false;
            }
        });

        currentAnimation.start();
    }

    public void show() {

        view.clearAnimation();

        if (currentAnimation != null) {
            // Cancelling also runs onAnimationEnd, which sets the view GONE; setting VISIBLE at
            // the end of show must therefore come after this call.
            currentAnimation.cancel();
            view.setY(0);
            view.setScaleY(1.0f);
            view.getLayoutParams().height = viewRealHeight;
        }

        isHiding = false;

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Animates a view's layout height, not a scale. get returns the measured height, and set
     * writes the layout params back so that each frame requests a new layout.
     */
    private static class HeightProperty extends Property<View, Integer> {
        public HeightProperty() {
            super(Integer.class, "height");
        }

        @Override
        public Integer get(View object) {
            return object.getHeight();
        }

        @Override
        public void set(View object, Integer value) {
            object.getLayoutParams().height = value;
            object.setLayoutParams(object.getLayoutParams());
        }
    }
}
