package com.lanravex.android.emergency.mdm.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
	private static final String TAG = MyPackageReplacedReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		EmergencyLog.info(TAG, "replace package  >> start service.");
		
		MainService.start(context);
	}
}
