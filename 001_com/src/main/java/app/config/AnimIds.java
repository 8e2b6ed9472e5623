package app.config;

import com.lanravex.android.emergency.R;

/**
 * Animation resource identifiers.
 */
public abstract class AnimIds {

    public static final int click = R.anim.click;
    public static final int shake = R.anim.shake;
    public static final int slide_in_up_short = R.anim.slide_in_up_short;
    public static final int slide_out_up_short = R.anim.slide_out_up_short;
}
