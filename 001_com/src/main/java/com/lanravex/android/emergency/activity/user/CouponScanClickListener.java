/*
 * Opens the barcode scanner for a coupon QR code. The scanner is titled with the coupon label plus
 * " QR" and is given a single pattern for the codes the coupon flow looks for.
 */
package com.lanravex.android.emergency.activity.user;

import android.content.Intent;
import android.view.View;

import com.lanravex.android.emergency.activity.BarCodeScannerActivity;

import app.config.StringRes;

class CouponScanClickListener implements View.OnClickListener {

	final DialogShowListener listener;

	CouponScanClickListener(DialogShowListener listener) {
		this.listener =  listener;
	}

	@Override
	public void onClick(View v) {

		final String[] regexs = new String[] { "sosea://user/coupon/.*" };

		Intent intent = new Intent(listener.activity.context, BarCodeScannerActivity.class);
		intent.putExtra("title", listener.activity.getString(StringRes.layout_a_ul_coupon) + " QR");
		intent.putExtra("regexs", regexs);

		// Request code 1 marks this launch when the result comes back to the activity.
		listener.activity.startActivityForResult(intent, 1);
	}
}
