/*
 * Builds a compound view of an oval image and a text label by inflating a layout into itself, then
 * styles both from XML attributes. Each attributed constructor inflates first, because the
 * attribute pass writes to the children that findViews looks up. The one-argument constructor
 * applies no attributes. Text color, text size and oval fill are changed only when given;
 * otherwise the inflated layout's values stay.
 */
package com.lanravex.android.emergency.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.config.LayoutRes;
import app.config.StyleableIds;
import app.config.ViewIds;

public class OvalTextView extends LinearLayout {
    private TextView textView;
    private ImageView imageView;

    public OvalTextView(Context context) {
        super(context);
        initView();
    }

    public OvalTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
        applyAttributes(attrs);
    }

    public OvalTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        applyAttributesWithStyle(attrs, defStyleAttr);
    }

    /**
     * Reads attributes without a default style.
     */
    private void applyAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.OvalTextView);
        setTypeArray(typedArray);
    }

    /**
     * Also resolves values from the given default style attribute.
     */
    private void applyAttributesWithStyle(AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.OvalTextView, defStyleAttr, 0);
        setTypeArray(typedArray);
    }

    /**
     * Attaches the inflated children directly to this layout (attachToRoot true), so findViewById
     * can reach them right after inflation.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //noinspection ConstantConditions
        inflater.inflate(LayoutRes.custom_ui_oval_text_view, this, true);

        setOrientation(LinearLayout.VERTICAL);

        findViews();
    }

    private void findViews() {
        imageView = findViewById(ViewIds.ovalImageView);
        textView = findViewById(ViewIds.ovalTextView);
    }

    /**
     * Consumes the array and recycles it at the end; the array must not be touched after this
     * call.
     */
    private void setTypeArray(TypedArray typedArray) {
        String text = typedArray.getString(StyleableIds.OvalTextView_text);
        setText(text);

        // A color of 0 counts as unset, so a fully transparent text color can't be chosen through
        // this attribute.
        int textColor = typedArray.getColor(StyleableIds.OvalTextView_textColor, 0);
        if (textColor != 0) {
            textView.setTextColor(textColor);
        }

        // The pixel size already includes density scaling: 16sp at scale 2.0 gives 32. Passing it
        // with COMPLEX_UNIT_PX keeps it at 32 instead of scaling it a second time.
        int textSize = typedArray.getDimensionPixelSize(StyleableIds.OvalTextView_textSize, 0);
        if (textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        int ovalColor = typedArray.getColor(StyleableIds.OvalTextView_ovalColor, 0);
        if (ovalColor != 0) {
            // Only a GradientDrawable fill can be recolored this way; any other image is left as
            // is.
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(ovalColor);
            }
        }

        typedArray.recycle();
    }

    /**
     * Replaces the label text; null shows an empty label.
     */
    public void setText(CharSequence text) {
        this.textView.setText(text);
    }
}
