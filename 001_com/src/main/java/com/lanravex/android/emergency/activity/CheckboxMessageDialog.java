/*
 * A message dialog that also shows a checkbox labelled from the options. Each toggle is written at
 * once to preferences under the options' key.
 */
package com.lanravex.android.emergency.activity;

import android.view.View;
import android.widget.CompoundButton;

import app.util.PrefUtils;

public class CheckboxMessageDialog extends MessageDialog {

    @Override
    protected void configure() {
        super.configure();

        // The checkbox text resource must be set in the options; its default of 0 is not a valid
        // string resource.
        checkboxView.setText(options.getShowCheckboxTextResId());
        checkboxView.setVisibility(View.VISIBLE);
        checkboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every change rather than on OK, so the value persists even if the
                // dialog is cancelled.
                PrefUtils.put(CheckboxMessageDialog.this.getContext(), options.getPrefKey(), isChecked);
            }
        });
    }
}
