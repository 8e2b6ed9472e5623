/*
 * Stores an integer setting and edits it in a dialog built around CustomNumberPicker. The
 * preference holds the value, persists it and shows it through its summary. Its bounds and
 * editable flag come from the NumberPickerPreference XML attributes. The nested dialog fragment
 * copies the value at creation, or restores it after recreation, and loads the bounds into the
 * picker. On OK, it writes the picker's value back through setValue, provided the change listener
 * accepts it.
 */
package com.lanravex.android.emergency.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.config.LayoutRes;
import app.config.StyleableIds;
import app.config.ViewIds;

import org.apache.log4j.Logger;

/**
 * A {@link androidx.preference.Preference} that shows a NumberPicker widget in a dialog and lets the user pick an integer value.
 */
public class NumberPickerPreference extends DialogPreference {

    private static final Logger LOG = Logger.getLogger(NumberPickerPreference.class);

    private final boolean editable;
    private final int maxValue;
    private final int minValue;
    private final String summaryFormat;

    private int value;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The summary given at construction is kept as a format string and must not be null. A
        // summary of "%d min" with a value of 5 displays "5 min".
        summaryFormat = getSummary().toString();

        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.NumberPickerPreference);
        try {
            // Both bounds default to 0 when the attribute is absent. Editing stays enabled unless
            // the attribute turns it off.
            maxValue = array.getInt(StyleableIds.NumberPickerPreference_maxValue, 0);
            minValue = array.getInt(StyleableIds.NumberPickerPreference_minValue, 0);
            editable = array.getBoolean(StyleableIds.NumberPickerPreference_editable, true);
        } finally {
            array.recycle();
        }

        setDialogLayoutResource(LayoutRes.numberpicker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    public int getValue() {
        return this.value;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the persisted int is read with the current field as the fallback. Otherwise
        // the XML default from onGetDefaultValue is used.
        setValue(restoreValue ? getPersistedInt(this.value) : (Integer) defaultValue);
    }

    /**
     * received value
     */
    public void setValue(int value) {
        // Each change is stored, persisted and reformatted into the summary together, so the
        // displayed summary always matches the stored value.
        this.value = value;

        persistInt(this.value);

        setSummary(String.format(summaryFormat, getValue()));
    }

    public static class NumberPickerDialogFragment extends PreferenceDialogFragmentCompat {

        /**
         * Starts at 1, but onCreate always replaces it before the dialog view is bound.
         */
        private int value = 1;

        private CustomNumberPicker picker;

        private NumberPickerPreference getNumberPreference() {
            return (NumberPickerPreference) getPreference();
        }

        public static NumberPickerDialogFragment newInstance(String key) {
            NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
            Bundle b = new Bundle(1);
            b.putString(ARG_KEY, key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);

            picker = view.findViewById(ViewIds.numpicker_pref);
            // The picker receives the preference's bounds before the value is applied.
            picker.setMaxValue(getNumberPreference().maxValue);
            picker.setMinValue(getNumberPreference().minValue);
            picker.setValue(this.value);
            picker.setEditable(getNumberPreference().editable);
        }

        @Override
        public void onCreate(Bundle paramBundle) {
            super.onCreate(paramBundle);

            // A fresh fragment reads the preference's current value. A recreated fragment reads
            // the value saved under the key in onSaveInstanceState.
            if (paramBundle == null) {
                this.value = getNumberPreference().getValue();
            } else {
                this.value = paramBundle.getInt("NumberPickerPreferenceDialogFragment.value");
            }
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            if (positiveResult) {
                int value = picker.getValue();

                // A change listener that returns false rejects the picked value, which is then
                // neither stored nor persisted.
                if (getPreference().callChangeListener(Integer.valueOf(value))) {
                    getNumberPreference().setValue(value);
                }
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            // Stores the fragment's value field under the same key that onCreate reads back.
            outState.putInt("NumberPickerPreferenceDialogFragment.value", value);
        }
    }
}
