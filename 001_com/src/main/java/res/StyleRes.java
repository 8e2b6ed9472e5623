package res;

import com.lanravex.android.emergency.R;

/**
 * Style resource identifiers.
 */
public abstract class StyleRes {

    public static final int AppTheme = R.style.AppTheme;
}
