package app.config;

import com.lanravex.android.emergency.R;

/**
 * Styleable identifiers: attribute arrays and their indices.
 */
public abstract class StyleableIds {

    public static final int[] ItemDividerView = R.styleable.ItemDividerView;
    public static final int ItemDividerView_description = R.styleable.ItemDividerView_description;
    public static final int ItemDividerView_descriptionTextSize = R.styleable.ItemDividerView_descriptionTextSize;
    public static final int ItemDividerView_required = R.styleable.ItemDividerView_required;
    public static final int ItemDividerView_text = R.styleable.ItemDividerView_text;
    public static final int ItemDividerView_textSize = R.styleable.ItemDividerView_textSize;
    public static final int[] NumberPickerPreference = R.styleable.NumberPickerPreference;
    public static final int NumberPickerPreference_editable = R.styleable.NumberPickerPreference_editable;
    public static final int NumberPickerPreference_maxValue = R.styleable.NumberPickerPreference_maxValue;
    public static final int NumberPickerPreference_minValue = R.styleable.NumberPickerPreference_minValue;
    public static final int[] OvalTextView = R.styleable.OvalTextView;
    public static final int OvalTextView_ovalColor = R.styleable.OvalTextView_ovalColor;
    public static final int OvalTextView_text = R.styleable.OvalTextView_text;
    public static final int OvalTextView_textColor = R.styleable.OvalTextView_textColor;
    public static final int OvalTextView_textSize = R.styleable.OvalTextView_textSize;
    public static final int[] SelectorImageView = R.styleable.SelectorImageView;
    public static final int SelectorImageView_disabled = R.styleable.SelectorImageView_disabled;
    public static final int SelectorImageView_inverse = R.styleable.SelectorImageView_inverse;
    public static final int SelectorImageView_src = R.styleable.SelectorImageView_src;
    public static final int[] SelectorTextView = R.styleable.SelectorTextView;
    public static final int SelectorTextView_text = R.styleable.SelectorTextView_text;
    public static final int SelectorTextView_textColor = R.styleable.SelectorTextView_textColor;
    public static final int SelectorTextView_textSize = R.styleable.SelectorTextView_textSize;
    public static final int[] StringPickerPreference = R.styleable.StringPickerPreference;
    public static final int StringPickerPreference_entries = R.styleable.StringPickerPreference_entries;
    public static final int StringPickerPreference_entryValues = R.styleable.StringPickerPreference_entryValues;
    public static final int StringPickerPreference_stringPickerEditable = R.styleable.StringPickerPreference_stringPickerEditable;
    public static final int[] TitleDividerView = R.styleable.TitleDividerView;
    public static final int TitleDividerView_text = R.styleable.TitleDividerView_text;
}
