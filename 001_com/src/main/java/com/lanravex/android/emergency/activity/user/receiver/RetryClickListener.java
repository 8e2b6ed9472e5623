/*
 * Retry button of the dialog that ControlRequestListener shows on a "disconnectedClient" reply.
 * Pressing it sends the control-mode request again with that listener's activity and both stored
 * strings.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final ControlRequestListener listener;

    RetryClickListener(ControlRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ReceiverControlEmergencyCallActivity.requestControlMode(listener.activity, listener.first, listener.second);
    }
}
