/*
 * A vertical LinearLayout that inflates a fixed layout holding a label, a description and a
 * colored oval, and exposes setters for their text and colors. The XML attributes of the
 * ItemDividerView styleable supply the initial label, description, a required flag and text sizes.
 * The two constructors that take attributes read them through setTypeArray after the layout is
 * inflated, because setTypeArray writes into the views that bindViews finds.
 */
package com.lanravex.android.emergency.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.config.ColorRes;
import app.config.LayoutRes;
import app.config.StyleableIds;
import app.config.ViewIds;

public class ItemDividerView extends LinearLayout {

    private ImageView ovalImage;
    private TextView descriptionText;
    private TextView labelText;

    public ItemDividerView(Context context) {
        super(context);

        // Without attributes, the inflated layout's own text and sizes stay in place.
        initLayout();
    }

    public ItemDividerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initLayout();
        readAttributes(attrs);
    }

    public ItemDividerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initLayout();
        readStyledAttributes(attrs, defStyleAttr);
    }

    private void bindViews() {
        labelText = findViewById(ViewIds.labelText);
        descriptionText = findViewById(ViewIds.descriptionText);
        ovalImage = findViewById(ViewIds.ovalImageView);
    }

    private void initLayout() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's views directly under this
        // LinearLayout, which is what lets bindViews find them on this.
        li.inflate(LayoutRes.custom_ui_item_divider_view, this, true);

        setOrientation(LinearLayout.VERTICAL);

        bindViews();
    }

    private void readAttributes(AttributeSet attrs) {
        setTypeArray(getContext().obtainStyledAttributes(attrs, StyleableIds.ItemDividerView));
    }

    private void readStyledAttributes(AttributeSet attrs, int defStyleAttr) {
        setTypeArray(getContext().obtainStyledAttributes(attrs, StyleableIds.ItemDividerView, defStyleAttr, 0));
    }

    public void setDescriptionText(CharSequence text) {
        descriptionText.setText(text);

        // A null description collapses the view with GONE so it takes no space. Any non-null text,
        // even empty, shows it.
        if (text != null) {
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }
    }

    /**
     * description(ext.) text color
     */
    public void setDescriptionTextColor(String color) {
        if (color == null) {
            // A null color falls back to a color string held in resources. Both branches use
            // Color.parseColor, which throws IllegalArgumentException on a string it cannot parse.
            descriptionText.setTextColor(Color.parseColor(getResources().getString(ColorRes.divider_description_text_color)));
        } else {
            descriptionText.setTextColor(Color.parseColor(color));
        }
    }

    /**
     * oval image color
     */
    public void setOvalColor(String color) {
        // mutate() gives this view its own drawable state, so recoloring does not change other
        // views that share the same background. The background must be a GradientDrawable for the
        // cast to succeed.
        GradientDrawable gd = (GradientDrawable) ovalImage.getBackground().mutate();

        if (color == null) {
            gd.setColor(Color.parseColor(getResources().getString(ColorRes.divider_text_color)));
        } else {
            gd.setColor(Color.parseColor(color));
        }
    }

    public void setOvalColor(int color) {
        GradientDrawable gd = (GradientDrawable) ovalImage.getBackground().mutate();

        gd.setColor(color);
    }

    /**
     * text
     */
    public void setText(CharSequence text) {
        labelText.setText(text);
    }

    private void setTypeArray(TypedArray a) {
        String text = a.getString(StyleableIds.ItemDividerView_text);
        String description = a.getString(StyleableIds.ItemDividerView_description);

        setDescriptionText(description);

        if (a.getBoolean(StyleableIds.ItemDividerView_required, false)) {
            // A required item gets a red asterisk before its label. A required item with no text
            // shows just the asterisk and a space.
            setText(Html.fromHtml("<font color='#ff0000'>*</font> " + (text == null ? "" : text) + ""));
        } else {
            setText(text);
        }

        // text size
        int textSize = a.getDimensionPixelSize(StyleableIds.ItemDividerView_textSize, 0);

        if (textSize > 0) {
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // description text size
        textSize = a.getDimensionPixelSize(StyleableIds.ItemDividerView_descriptionTextSize, 0);

        if (textSize > 0) {
            descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // The TypedArray must not be read after it is recycled, so every value is taken before
        // this line.
        a.recycle();
    }
}
