/*
 * Keeps the coupon dialog's positive button enabled only while the trimmed coupon text is longer
 * than six characters, checking again on every change; the before and after callbacks do nothing.
 */
package com.lanravex.android.emergency.activity.user;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class CaptchaTextWatcher implements TextWatcher {

	final DialogShowListener listener;
	final Button button;

	CaptchaTextWatcher(DialogShowListener listener, Button button) {
		this.listener = listener;
		this.button = button;
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		String code = s.toString().trim();
		// For example, " AB12345 " trims to 7 characters and enables the button, while "AB1234"
		// has 6 and disables it.
		if (code.length() > 6) {
			button.setEnabled(true);
		} else {
			button.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

};
