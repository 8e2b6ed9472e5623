/*
 * Wraps an image in an inflated container whose background gives touch feedback, and offers a
 * disabled look that greys the image out. Reading the attributes sets the image from src and then
 * calls setDisabled. A view built from XML therefore gets either the grey filter or the theme's
 * selectable background. Callers can call setDisabled later to switch between the two looks.
 */
package com.lanravex.android.emergency.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import app.config.ColorRes;
import app.config.LayoutRes;
import app.config.StyleableIds;
import app.config.ThemeAttrIds;
import app.config.ViewIds;

import org.apache.log4j.Logger;

import app.util.DeviceUtils;

public class SelectorImageView extends LinearLayout {
    private static final Logger logger = Logger.getLogger(SelectorImageView.class);

    /**
     * Outer container whose background carries the touch feedback.
     */
    private LinearLayout layout;
    private ImageView imageView;

    public SelectorImageView(Context context) {
        super(context);
        initView();
    }

    public SelectorImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
        applyAttributes(attrs);
    }

    public SelectorImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        applyAttributesWithStyle(attrs, defStyleAttr);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.SelectorImageView);
        setTypeArray(typedArray);
    }

    private void applyAttributesWithStyle(AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.SelectorImageView,
                defStyleAttr, 0);
        setTypeArray(typedArray);
    }

    /**
     * Inflation must come before findViews, so layout and imageView exist by the time attributes
     * are applied.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(LayoutRes.custom_ui_selector_image_view, this, true);

        setOrientation(LinearLayout.VERTICAL);

        findViews();
    }

    private void findViews() {
        layout = findViewById(ViewIds.layout);
        imageView = findViewById(ViewIds.imageView);
    }

    private void setTypeArray(TypedArray typedArray) {
        // Without src, the drawable from the inflated layout stays.
        Drawable drawable = typedArray.getDrawable(StyleableIds.SelectorImageView_src);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }

        // read but not used
        boolean inverse = typedArray.getBoolean(StyleableIds.SelectorImageView_inverse, false);

        // Defaults to false, so XML without this attribute gets the enabled look.
        boolean disabled = typedArray.getBoolean(StyleableIds.SelectorImageView_disabled, false);
        setDisabled(disabled);

        typedArray.recycle();
    }

    /**
     * Switches only the appearance; click handling is not touched here.
     */
    public void setDisabled(boolean disabled) {
        if (disabled) {
            int color = getResources().getColor(ColorRes.image_disabled);
            // SRC_ATOP paints the color only where the image already has pixels, so the icon keeps
            // its shape but shows in the single disabled color.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            imageView.setColorFilter(colorFilter);
            // Removing the background also removes the touch highlight.
            DeviceUtils.setBackground(layout, null);
        } else {
            TypedValue outValue = new TypedValue();
            Context context = getContext();

            // With resolveRefs true, resourceId is set when the theme attribute points to a
            // drawable. Otherwise data holds a plain color value, which the else branch uses.
            context.getTheme().resolveAttribute(ThemeAttrIds.selectableItemBackground, outValue, true);
            // Clears any grey tint left from an earlier disabled state.
            imageView.setColorFilter(null);
            if (outValue.resourceId != 0) {
                layout.setBackgroundResource(outValue.resourceId);
            } else {
                layout.setBackgroundColor(outValue.data);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {}
}
