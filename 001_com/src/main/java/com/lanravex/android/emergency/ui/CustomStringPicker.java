/*
 * A NumberPicker over a list of string labels, where the picker value is an index into that list.
 * It tracks the chosen label so callers can read or set it by text. When the EditText child is
 * added it is configured like CustomNumberPicker's. The difference is that typed text is matched
 * against the labels instead of parsed as a number.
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

public class CustomStringPicker extends NumberPicker {

    private boolean editable;

    /**
     * Mirrors the picker value through setValue and is bounds-checked before use, because it can
     * point outside the current labels.
     */
    private int selectedIndex = 0;
    /**
     * Stays null until setDisplayedValues is given an array, and while it is null there is no
     * selected value.
     */
    private String[] displayedValues;

    public CustomStringPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void configureEditText(View child) {
        if (child instanceof EditText) {
            EditText editText = (EditText) child;

            if (!isEditable()) {
                editText.setFocusable(false);
                editText.setClickable(false);
            }

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The match must be exact. With labels ["Low","Mid","High"], typing "Mid"
                    // selects index 1. The first matching label wins, and text with no match
                    // leaves the value as it is.
                    if (displayedValues != null) {
                        String newData = s.toString();
                        for (int i = 0; i < displayedValues.length; i++) {
                            if (displayedValues[i].equals(newData)) {
                                setValue(i);
                                break;
                            }
                        }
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

    public String getSelectedValue() {
        // Returns null when there are no labels or the index falls outside them.
        if (displayedValues != null && selectedIndex >= 0 && selectedIndex < displayedValues.length) {
            return displayedValues[selectedIndex];
        } else {
            return null;
        }
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setDisplayedValues(String[] displayedValues) {
        this.displayedValues = displayedValues;

        // A null or empty array is stored but leaves the picker's range and labels unchanged. For
        // ["Low","Mid","High"], the range becomes 0 to 2.
        if (displayedValues != null && displayedValues.length > 0) {
            // The range is set before the labels so that it covers one value per label.
            setMinValue(0);
            setMaxValue(displayedValues.length - 1);

            super.setDisplayedValues(displayedValues);
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setSelectedValue(String selectedValue) {
        if (displayedValues != null && selectedValue != null) {
            for (int i = 0; i < displayedValues.length; i++) {
                if (selectedValue.equals(displayedValues[i])) {
                    // Duplicate labels resolve to the first occurrence. An unknown label changes
                    // nothing.
                    selectedIndex = i;

                    setValue(selectedIndex);

                    break;
                }
            }
        }
    }

    @Override
    public void setValue(int value) {
        super.setValue(value);

        // Keeps selectedIndex in step with every call through setValue, including calls from the
        // text watcher and setSelectedValue.
        selectedIndex = value;
    }
}
