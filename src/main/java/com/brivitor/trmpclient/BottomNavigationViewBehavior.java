/*
 * Hides the bottom navigation bar by sliding it down by its own height when nested content scrolls
 * down, and slides it back to its place when the content scrolls up. The height is refreshed on
 * every layout pass. Only vertical nested scrolls are accepted.
 */
package com.brivitor.trmpclient;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Скрывает нижнюю навигационную панель при прокрутке вниз
 * и показывает её снова при прокрутке вверх.
 */
public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {

    /**
     * Zero until the first layout pass, so a slide-down before then does not move the bar.
     */
    private int height;

    public BottomNavigationViewBehavior() {

        super();

    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, BottomNavigationView child, int layoutDirection) {

        height = child.getHeight();

        return super.onLayoutChild(parent, child, layoutDirection);

    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {

        // Only the consumed vertical distance decides the direction, so a scroll that the content
        // does not consume has no effect.
        if( dyConsumed > 0 ){

            slideDown( child );

        }

        else if( dyConsumed < 0 ){

            slideUp( child );

        }

    }

    private void slideUp( BottomNavigationView child ) {

        child.clearAnimation();
        child.animate().translationY( 0 ).setDuration( 200 );

    }

    private void slideDown( BottomNavigationView child ) {

        child.clearAnimation();
        // Translating by the full height puts the bar just below its laid-out position.
        child.animate().translationY( height ).setDuration( 200);

    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, BottomNavigationView child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Returning false for horizontal scrolls means onNestedScroll is never called for them.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;

    }

}
