package app;

import com.lanravex.android.emergency.R;

/**
 * Animation resource identifiers.
 */
public abstract class AnimRes {

    public static final int click = R.anim.click;
}
