/*
 * Cancel button of the retry dialog that ControlRequestListener shows on a "disconnectedClient"
 * reply. Pressing it cancels control mode on that listener's activity.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final ControlRequestListener  listener;

    NegativeClickListener(ControlRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ReceiverControlEmergencyCallActivity.cancelControlMode(listener.activity);
    }
}
