/*
 * Handles the coupon dialog's confirm button. It reads the coupon and captcha fields from the
 * activity and, if they pass the checks below, asks the activity to validate the coupon with the
 * open dialog.
 */
package com.lanravex.android.emergency.activity.user;

import android.text.TextUtils;
import android.view.View;

import app.config.StringRes;

import app.util.DialogUtils;

class ConfirmClickListener implements View.OnClickListener {

	final DialogShowListener listener;
	
	ConfirmClickListener(DialogShowListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v) {
		
		String code = UserLicenseActivity.getCouponEdit(listener.activity).getText().toString();
		String captcha = UserLicenseActivity.getCaptchaEdit(listener.activity).getText().toString();
		// An empty coupon returns without any message and leaves the dialog open.
		if (TextUtils.isEmpty(code)) {
			return ;
		}

		// A captcha is required only while its layout is visible; otherwise an empty captcha is
		// passed through.
		if (UserLicenseActivity.getCaptchaLayout(listener.activity).getVisibility() == View.VISIBLE) {
			if (TextUtils.isEmpty(captcha)) {
				DialogUtils.showSnackbar(UserLicenseActivity.getCaptchaEdit(listener.activity), listener.activity.getString(StringRes.enter_captcha));
				return ;
			}
		}
		
		UserLicenseActivity.callValidateCoupon(listener.activity, listener.dialog, code, captcha);
	}

}
