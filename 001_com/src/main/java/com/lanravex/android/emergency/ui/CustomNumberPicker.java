/*
 * A NumberPicker that catches its EditText child as it is added. When editing is off, it makes
 * that field unfocusable and unclickable. Whatever the setting, it lets typed digits set the
 * picker value directly.
 */
package com.lanravex.android.emergency.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class CustomNumberPicker extends NumberPicker {

    /**
     * Defaults to false. It is read only in configureEditText, so it affects only EditText
     * children added after it is set.
     */
    private boolean editable;

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void configureEditText(View child) {
        if (child instanceof EditText) {
            EditText editText = (EditText) child;

            if (!isEditable()) {
                editText.setFocusable(false);
                editText.setClickable(false);
            }

            // The watcher is attached whatever editable is set to.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Typing "12" sets the value to 12. Text that does not parse, such as an
                        // empty field or a lone "-", leaves the value unchanged.
                        setValue(Integer.parseInt(s.toString()));
                    } catch (NumberFormatException e) {

                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // Every addView overload adds the child first and then passes it through
        // configureEditText, so no path of adding an EditText skips the setup.
        configureEditText(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        configureEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        configureEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        configureEditText(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        configureEditText(child);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
