/*
 * Shows a divider with a title label, by inflating a layout into this vertical LinearLayout and
 * setting the label from the text attribute. The two constructors that take attributes differ only
 * in whether a default style is used to resolve the text. The one-argument constructor leaves the
 * inflated label text as it is. Callers can change the label with setText at any time after
 * construction.
 */
package com.lanravex.android.emergency.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.config.LayoutRes;
import app.config.StyleableIds;
import app.config.ViewIds;

public class TitleDividerView extends LinearLayout {
    private TextView label;

    public TitleDividerView(Context context) {
        super(context);
        initView();
    }

    public TitleDividerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
        applyAttributes(attrs);
    }

    public TitleDividerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        applyAttributesWithStyle(attrs, defStyleAttr);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.TitleDividerView);
        setTypeArray(typedArray);
    }

    private void applyAttributesWithStyle(AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.TitleDividerView, defStyleAttr, 0);
        setTypeArray(typedArray);
    }

    /**
     * Inflation attaches the children to this view, so findViews must come after it for label to
     * be found.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //noinspection ConstantConditions
        inflater.inflate(LayoutRes.custom_ui_title_divider_view, this, true);

        setOrientation(LinearLayout.VERTICAL);

        findViews();
    }

    private void findViews() {
        label = findViewById(ViewIds.labelText);
    }

    private void setTypeArray(TypedArray typedArray) {
        // A missing attribute yields null, which empties the label.
        String labelText = typedArray.getString(StyleableIds.TitleDividerView_text);
        setText(labelText);

        // The array is pooled and given back here; it must not be used after recycling.
        typedArray.recycle();
    }

    public void setText(CharSequence text) {
        this.label.setText(text);
    }
}
