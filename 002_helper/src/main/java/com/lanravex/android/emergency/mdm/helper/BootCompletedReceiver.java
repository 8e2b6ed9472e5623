package com.lanravex.android.emergency.mdm.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        EmergencyLog.debug(TAG, "helper startup action >> " + intent.getAction());

        if (Build.VERSION.SDK_INT >= 26 ) {
        	EmergencyLog.debug(TAG, "waiting.... base package provide service.");
        	return;
        }
            
        MainService.start(context);
    }
}
