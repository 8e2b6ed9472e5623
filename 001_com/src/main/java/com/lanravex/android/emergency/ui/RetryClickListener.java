/*
 * Positive-button handler for the retry dialog from CallResultCallback. Each click asks
 * CallEmergencyView for the device status again, using the user and device ids the callback holds.
 */
package com.lanravex.android.emergency.ui;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

    final CallResultCallback resultCallback;

    RetryClickListener(CallResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CallEmergencyView.requestDeviceStatus(resultCallback.callEmergencyView, resultCallback.userId, resultCallback.deviceId);
    }
}
