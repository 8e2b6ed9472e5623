/*
 * Sets up the coupon dialog's buttons once it is shown. The positive button starts disabled and
 * validates on click, the neutral button opens the scanner, and a watcher on the coupon field
 * turns the positive button on and off.
 */
package com.lanravex.android.emergency.activity.user;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class DialogShowListener implements DialogInterface.OnShowListener {

	final UserLicenseActivity activity;
	final AlertDialog dialog;
	
	DialogShowListener(UserLicenseActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}
	
	@Override
	public void onShow(DialogInterface dialogInterface) {

		// Buttons are fetched here because AlertDialog creates them only when shown. A listener
		// set directly on the button replaces the default dismiss on click.
		Button pb = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		pb.setEnabled(false);
		
		pb.setOnClickListener(new ConfirmClickListener(DialogShowListener.this));

		final Button dialogButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		dialogButton.setOnClickListener(new CouponScanClickListener(DialogShowListener.this));

		UserLicenseActivity.getCouponEdit(activity).addTextChangedListener(new CaptchaTextWatcher(DialogShowListener.this, pb));
	}
	
}
