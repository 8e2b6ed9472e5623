package app.config;

import com.lanravex.android.emergency.R;

/**
 * Theme attribute identifiers.
 */
public abstract class ThemeAttrIds {

    public static final int actionOverflowMenuStyle = R.attr.actionOverflowMenuStyle;
    public static final int selectableItemBackground = R.attr.selectableItemBackground;
    public static final int selectableItemBackgroundBorderless = R.attr.selectableItemBackgroundBorderless;
}
