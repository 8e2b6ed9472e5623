/*
 * Slides a BottomNavigationView out of sight while nested content scrolls toward its end, and
 * slides it back when the content scrolls the other way. It does this as the view's
 * CoordinatorLayout behavior. Each layout pass records the bar's height, and hide() later uses
 * that height as the slide distance.
 */
package com.lanravex.android.emergency.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewBehavior
    extends CoordinatorLayout.Behavior<BottomNavigationView> {

    /**
     * Bar height in pixels, refreshed on every layout. It is zero before the first layout, so a
     * hide before then moves the bar by nothing.
     */
    private int bottomNavHeight;

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                               @NonNull BottomNavigationView child,
                               @NonNull View target,
                               int dxConsumed,
                               int dyConsumed,
                               int dxUnconsumed,
                               int dyUnconsumed,
                               int type) {
        // Only the vertical distance the target consumed decides the outcome. A positive value
        // hides the bar, a negative one shows it, and zero leaves it as it is.
        if (dyConsumed > 0) {
            hide(child);
        } else if (dyConsumed < 0) {
            show(child);
        }
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       BottomNavigationView child,
                                       @NonNull View directTargetChild,
                                       @NonNull View target,
                                       int axes,
                                       int type) {
        // Returning true only for a purely vertical axis is what enables onNestedScroll for this
        // view. Horizontal or mixed-axis scrolls never reach it.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, BottomNavigationView child, int layoutDirection) {
        bottomNavHeight = child.getHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    private void hide(BottomNavigationView view) {
        view.clearAnimation();
        // Translating by the full height moves the bar just below its laid-out position. show()
        // undoes this by returning the translation to zero.
        view.animate().translationY(bottomNavHeight).setDuration(200);
    }

    private void show(BottomNavigationView view) {
        view.clearAnimation();
        view.animate().translationY(0).setDuration(200);
    }
}
