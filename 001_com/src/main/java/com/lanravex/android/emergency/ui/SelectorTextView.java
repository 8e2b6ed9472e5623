/*
 * Wraps a text label in an inflated container and styles the label from XML attributes.
 * Constructors that take attributes inflate the layout, find the container and the label, then
 * read text, color and size. The one-argument constructor only inflates. A color of 0 and a size
 * that isn't positive are treated as absent, leaving the layout's own values.
 */
package com.lanravex.android.emergency.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.config.LayoutRes;
import app.config.StyleableIds;
import app.config.ViewIds;

import org.apache.log4j.Logger;

public class SelectorTextView extends LinearLayout {
    private static final Logger logger = Logger.getLogger(SelectorTextView.class);

    private LinearLayout layout;
    private TextView textView;

    public SelectorTextView(Context context) {
        super(context);
        initView();
    }

    public SelectorTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
        applyAttributes(attrs);
    }

    public SelectorTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        applyAttributesWithStyle(attrs, defStyleAttr);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.SelectorTextView);
        setTypeArray(typedArray);
    }

    private void applyAttributesWithStyle(AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.SelectorTextView, defStyleAttr, 0);
        setTypeArray(typedArray);
    }

    /**
     * The inflated children attach to this view, so findViewById finds them right away.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(LayoutRes.custom_ui_selector_text_view, this, true);

        setOrientation(LinearLayout.VERTICAL);

        findViews();
    }

    private void findViews() {
        layout = findViewById(ViewIds.layout);
        textView = findViewById(ViewIds.textView);
    }

    private void setTypeArray(TypedArray typedArray) {
        // A missing text attribute gives null, which empties the label.
        String text = typedArray.getString(StyleableIds.SelectorTextView_text);
        textView.setText(text);

        int textColor = typedArray.getColor(StyleableIds.SelectorTextView_textColor, 0);
        if (textColor != 0) {
            textView.setTextColor(textColor);
        }

        // Pixels from getDimensionPixelSize are already scaled: 14sp at scale 3.0 gives 42.
        // COMPLEX_UNIT_PX stops a second scaling.
        int textSize = typedArray.getDimensionPixelSize(StyleableIds.SelectorTextView_textSize, 0);
        if (textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // Arrays from obtainStyledAttributes are pooled. This one is given back here and must not
        // be used afterwards.
        typedArray.recycle();
    }
}
