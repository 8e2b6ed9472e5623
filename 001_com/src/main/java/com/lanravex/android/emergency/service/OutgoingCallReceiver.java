/*
 * A broadcast receiver that only writes a debug log line for each broadcast it receives; it
 * forwards nothing and starts nothing.
 */
package com.lanravex.android.emergency.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.apache.log4j.Logger;

public class OutgoingCallReceiver extends BroadcastReceiver {
    private final static Logger logger = Logger.getLogger(OutgoingCallReceiver.class);

    /**
     * The system instantiates manifest-declared receivers through a public no-argument
     * constructor.
     */
    public OutgoingCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("receiver ####################################################");
    }

}
