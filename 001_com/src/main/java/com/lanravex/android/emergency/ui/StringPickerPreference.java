/*
 * A preference that lets the user pick one string from a list in a dialog, and stores the choice
 * as a String under its key. Two parallel arrays drive it, matched by index: entries are the
 * labels shown, and entryValues are the values stored. When no entryValues are given, the entries
 * are used as values. The preference reads and writes the stored value and keeps its summary in
 * step. The nested dialog fragment loads the current value, shows the labels in a picker and, on
 * OK, maps the chosen label back to a value and runs it through the change listener before saving.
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

public class StringPickerPreference extends DialogPreference {
    private static final Logger logger = Logger.getLogger(StringPickerPreference.class);

    /**
     * Captured once from the summary set in XML. It is used as a format string with the chosen
     * label as its single argument, and the "%s" default shows the label alone.
     */
    private final String summaryFormat;
    private final boolean editable;
    /**
     * Stays null when no entries resource is given.
     */
    private String[] entries;
    /**
     * This is the same array object as entries when no entryValues resource is given, so the
     * labels also serve as stored values.
     */
    private final String[] entryValues; // user's selection values
    /**
     * Cached current value. It stays null until getValue, onSetInitialValue or setValue fills it.
     */
    private String value;

    public StringPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        summaryFormat = (getSummary() == null) ? "%s" : getSummary().toString();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.StringPickerPreference);
        try {
            int entriesResId = typedArray.getResourceId(StyleableIds.StringPickerPreference_entries, 0);
            if (entriesResId != 0) {
                entries = context.getResources().getStringArray(entriesResId);
            }

            int entryValuesResId = typedArray.getResourceId(StyleableIds.StringPickerPreference_entryValues, 0);
            if (entryValuesResId != 0) {
                entryValues = context.getResources().getStringArray(entryValuesResId);
            } else {
                entryValues = entries;
            }

            // Defaults to true when the attribute is absent.
            editable = typedArray.getBoolean(StyleableIds.StringPickerPreference_stringPickerEditable, true);
        } finally {
            typedArray.recycle();
        }

        setDialogLayoutResource(LayoutRes.stringpicker_dialog);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    /**
     * Returns the stored value as a String, converting other stored types along the way. getString
     * throws ClassCastException when the key holds another type, so the code tries int, then
     * float, then boolean, and on the first match rewrites the key in its String form. For
     * example, a stored int 45 comes back as "45" and is saved again as the string "45". If no
     * type matches, the key is overwritten with defaultValue. With no SharedPreferences or no key,
     * defaultValue is returned and nothing is written.
     */
    private String readValue(String defaultValue) {
        //noinspection ConstantConditions
        if (getSharedPreferences() == null) {
            return defaultValue;
        }
        //noinspection ConstantConditions
        if (getKey() == null) {
            return defaultValue;
        }
        try {
            //noinspection ConstantConditions
            return getSharedPreferences().getString(getKey(), defaultValue);
        } catch (ClassCastException e0) {
            try {
                //noinspection ConstantConditions
                String value = String.valueOf(getSharedPreferences().getInt(getKey(), Integer.parseInt(defaultValue)));
                //noinspection ConstantConditions
                getSharedPreferences().edit().remove(getKey()).apply();
                //noinspection ConstantConditions
                getSharedPreferences().edit().putString(getKey(), value).apply();

                return value;
            } catch (ClassCastException | NumberFormatException e1) {
                try {
                    //noinspection ConstantConditions
                    String value = String.valueOf(getSharedPreferences().getFloat(getKey(), Float.parseFloat(defaultValue)));
                    //noinspection ConstantConditions
                    getSharedPreferences().edit().remove(getKey()).apply();
                    //noinspection ConstantConditions
                    getSharedPreferences().edit().putString(getKey(), value).apply();

                    return value;
                } catch (ClassCastException | NumberFormatException e3) {
                    try {
                        //noinspection ConstantConditions
                        String value = String.valueOf(getSharedPreferences().getBoolean(getKey(), Boolean.parseBoolean(defaultValue)));
                        //noinspection ConstantConditions
                        getSharedPreferences().edit().remove(getKey()).apply();
                        //noinspection ConstantConditions
                        getSharedPreferences().edit().putString(getKey(), value).apply();

                        return value;
                    } catch (ClassCastException e5) {
                        //noinspection ConstantConditions
                        getSharedPreferences().edit().remove(getKey()).apply();
                        //noinspection ConstantConditions
                        getSharedPreferences().edit().putString(getKey(), defaultValue).apply();
                        return defaultValue;
                    }
                }
            }
        }
    }

    /**
     * Finds value in entryValues and uses the entry at the same index as the summary label.
     * Example: with entryValues {"15","30"}, entries {"15 s","30 s"}, value "30" and format "%s",
     * the summary is "30 s". If value is null, not found, or its index has no matching entry, the
     * first entry is shown instead. With no entries at all, the raw value (or "" for null) is
     * formatted.
     */
    private void updateSummary() {
        if (entries != null && entryValues != null && value != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.equals(entryValues[i])) {
                    if (i < entries.length) {
                        setSummary(String.format(summaryFormat, entries[i]));
                        return;
                    }

                    // A match past the end of entries stops the search and drops to the fallback
                    // below.
                    break;
                }
            }
        }

        if (entries != null && entries.length > 0) {
            setSummary(String.format(summaryFormat, entries[0]));
        } else {
            setSummary(String.format(summaryFormat, value == null ? "" : value));
        }
    }

    public String[] getEntries() {
        return entries;
    }

    public String[] getEntryValues() {
        return entryValues;
    }

    /**
     * Reads from storage on the first call, with "30" as the default, and caches the result for
     * later calls.
     */
    public String getValue() {
        if (value == null) {
            value = readValue("30");
        }
        return value;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Takes android:defaultValue from XML as a string.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /**
     * When restoring, the stored value wins and the default computed above is not used. Otherwise
     * the default becomes the value, "30" when none is given, and is written to storage at once.
     * In both cases the summary is refreshed.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        String value;
        if (defaultValue != null) {
            if (defaultValue instanceof Integer) {
                value = String.valueOf(defaultValue);
            } else if (defaultValue instanceof String) {
                value = (String) defaultValue;
            } else {
                value = defaultValue.toString();
            }
        } else {
            value = "30";
        }

        if (restorePersistedValue) {
            this.value = readValue("30");
            updateSummary();
        } else {
            this.value = value;
            //noinspection ConstantConditions
            if ((getSharedPreferences() != null) && (getKey() != null)) {
                //noinspection ConstantConditions
                getSharedPreferences().edit().remove(getKey()).apply();
                //noinspection ConstantConditions
                getSharedPreferences().edit().putString(getKey(), this.value).apply();
            }

            updateSummary();
        }
    }

    /**
     * Caches the value, persists it as a String when both storage and key exist, then refreshes
     * the summary. No change listener runs here; onDialogClosed calls it before coming here.
     */
    public void setValue(String value) {
        this.value = value;

        //noinspection ConstantConditions
        if ((getSharedPreferences() != null) && (getKey() != null)) {
            //noinspection ConstantConditions
            getSharedPreferences().edit().remove(getKey()).apply();
            //noinspection ConstantConditions
            getSharedPreferences().edit().putString(getKey(), this.value).apply();
        }
        updateSummary();
    }

    /**
     * Dialog for the preference. Its value field holds the stored value, loaded in onCreate or
     * restored from saved state, and seeds the picker. The picker itself holds the user's current
     * choice until the dialog closes.
     */
    public static class StringPickerDialogFragment extends PreferenceDialogFragmentCompat {
        /**
         * Bundle key that carries the value across fragment recreation.
         */
        private static final String SAVE_STATE_VALUE     = "StringPickerPreferenceDialogFragment.value";

        private CustomStringPicker picker;
        /**
         * Starts at "30" so the field has a usable value before onCreate runs.
         */
        private String value = "30";

        /**
         * Maps a stored value to its label by index. Example: value "15" with entryValues
         * {"15","30"} and entries {"15 s","30 s"} gives "15 s". An unmatched value maps to the
         * first label, or to itself when there are no entries.
         */
        private String toEntry(String value) {
            StringPickerPreference pref = getStringPickerPreference();
            String[] entries = pref.getEntries();
            String[] entryValues = pref.getEntryValues();

            if (entries != null && entryValues != null && value != null) {
                for (int i = 0; i < entryValues.length; i++) {
                    if (value.equals(entryValues[i])) {
                        if (i < entries.length) {
                            return entries[i];
                        }

                        break;
                    }
                }
            }
            if (entries != null && entries.length > 0) {
                return entries[0];
            }
            return value;
        }

        /**
         * The reverse of toEntry: maps the picked label to the stored value at the same index. If
         * there is no match it falls back to the first value, and then to the label itself.
         */
        private String toEntryValue(String entry) {
            StringPickerPreference pref = getStringPickerPreference();
            String[] entries = pref.getEntries();
            String[] entryValues = pref.getEntryValues();
            if (entries != null && entryValues != null && entry != null) {
                for (int i = 0; i < entries.length; i++) {
                    if (entry.equals(entries[i])) {
                        if (i < entryValues.length) {
                            return entryValues[i];
                        }

                        break;
                    }
                }
            }
            if (entryValues != null && entryValues.length > 0) {
                return entryValues[0];
            }
            return entry;
        }

        /**
         * The base class finds the preference by the key passed to newInstance. The cast holds
         * only when that key belongs to a StringPickerPreference.
         */
        private StringPickerPreference getStringPickerPreference() {
            return (StringPickerPreference) getPreference();
        }

        public static StringPickerDialogFragment newInstance(String key) {
            final StringPickerDialogFragment fragment = new StringPickerDialogFragment();

            final Bundle bundle = new Bundle(1);
            // ARG_KEY is the argument the base class reads to locate the preference.
            bundle.putString(ARG_KEY, key);
            fragment.setArguments(bundle);

            return fragment;
        }

        /**
         * The picker is filled only when there are labels; with none, it keeps whatever the layout
         * gives it. An empty value is first replaced by the first entry value, and then the
         * matching label is selected.
         */
        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            picker = view.findViewById(ViewIds.stringpicker_pref);

            StringPickerPreference pref = getStringPickerPreference();
            String[] entries = pref.getEntries();
            if (entries != null && entries.length > 0) {
                picker.setDisplayedValues(entries);
                String value = this.value;
                if (value == null || value.isEmpty()) {
                    String[] entryValues = pref.getEntryValues();
                    if (entryValues != null && entryValues.length > 0) {
                        value = entryValues[0];
                        this.value = value;
                    }
                }
                picker.setSelectedValue(toEntry(value));
                picker.setEditable(pref.isEditable());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                try {
                    StringPickerPreference pref = getStringPickerPreference();
                    String value = pref.getValue();
                    if (value == null) {
                        String key = pref.getKey();
                        if (key != null && pref.getSharedPreferences() != null) {
                            try {
                                this.value = pref.getSharedPreferences().getString(key, "30");
                            } catch (ClassCastException e0) {
                                try {
                                    this.value = String.valueOf(pref.getSharedPreferences().getInt(key, 30));
                                } catch (Exception e1) {
                                    this.value = "30";
                                }
                            }
                        } else {
                            this.value = "30";
                        }
                    } else {
                        this.value = value;
                    }
                } catch (Exception e9) {
                    this.value = "30";
                }
            } else {
                this.value = savedInstanceState.getString(SAVE_STATE_VALUE, "30");
            }
        }

        /**
         * Only OK saves. The chosen label is mapped back to a value, and setValue runs only if
         * callChangeListener accepts it, so a listener that returns false leaves storage
         * unchanged.
         */
        @Override
        public void onDialogClosed(boolean positiveResult) {
            if (positiveResult) {
                String entry = picker.getSelectedValue();

                String value = toEntryValue(entry);
                if (getPreference().callChangeListener(value)) {
                    StringPickerPreference pref = getStringPickerPreference();
                    pref.setValue(value);
                }
            }
        }

        /**
         * Saves the value field so that onCreate can restore it after recreation.
         */
        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(SAVE_STATE_VALUE, value);
        }

    }
}
