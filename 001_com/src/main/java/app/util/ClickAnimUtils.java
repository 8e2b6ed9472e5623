/*
 * Gives views press feedback by dimming their alpha while they are touched. A touch listener
 * restores full opacity on release, on cancel or, optionally, when the finger slides off the view.
 * The listener never consumes events, so the view's own click handling still runs. Two factory
 * methods build fixed-alpha animations.
 */
package app.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.apache.log4j.Logger;

public class ClickAnimUtils {
    private final static Logger logger = Logger.getLogger(ClickAnimUtils.class);

    public static void setClickAnimAlpha(final View btn, final float animAlpha) {
        setClickAnimAlpha(btn, animAlpha, false);
    }

    /**
     * setOnTouchListener replaces any listener already on the view. clearClickAnimAlpha removes it
     * again, along with any other touch listener set since.
     */
    public static void setClickAnimAlpha(final View btn, final float animAlpha, final boolean checkValidActionMove) {
        btn.setOnTouchListener(new View.OnTouchListener() {
            // Holds the view bounds captured at press time, in parent coordinates; it stays null
            // when checkValidActionMove is false, which turns off the slide-off check.
            Rect outRect = null;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final View btn = view;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        btn.setAlpha(animAlpha);
                        if (checkValidActionMove) {
                            // Example: a view at left 100 and top 50, sized 200 by 80 pixels,
                            // gives the rectangle 100,50 to 300,130.
                            outRect = new Rect(btn.getLeft(), btn.getTop(), btn.getRight(), btn.getBottom());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        btn.setAlpha(1.0f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                            // Event x and y are view-local, so adding left and top converts them
                            // to outRect's parent coordinates; a move to x = -10 on the view above
                            // gives 90, which is outside, so the alpha is restored.
                            if (outRect != null && !outRect.contains(btn.getLeft() + (int) motionEvent.getX(), btn.getTop() + (int) motionEvent.getY())) {
                                btn.setAlpha(1.0f);
                                btn.clearFocus();
                                return false;
                            }
                        }
                        break;
                }
                // Returning false leaves every event for the view's own handlers.
                return false;
            }
        });
    }

    public static void clearClickAnimAlpha(View btn) {
        btn.setOnTouchListener(null);
    }

    public static Animation createAlphaDownAnimation() {
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
        alphaAnimation.setFillBefore(true);
        return alphaAnimation;
    }

    public static Animation createAlphaUpAnimation() {
        final float anim_alpha = 0.45f;
        final AlphaAnimation alphaAnimation = new AlphaAnimation(anim_alpha, anim_alpha);
        // fillAfter keeps the 0.45 alpha applied after the animation ends, while the down
        // animation uses fillBefore to apply its start alpha before it begins.
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }
}
