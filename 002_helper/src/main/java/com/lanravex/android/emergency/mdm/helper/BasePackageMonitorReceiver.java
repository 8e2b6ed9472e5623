package com.lanravex.android.emergency.mdm.helper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BasePackageMonitorReceiver extends BroadcastReceiver {
	private static final String TAG = BasePackageMonitorReceiver.class.getSimpleName();

	public static void restartBaseServiceIfNeeded(Context context, Intent intent) {
		if (intent.getData() == null) {
			return;
		}
		
		String pkgName = intent.getData().getSchemeSpecificPart();
		if (!isBasePackage(pkgName)) {
			return;
		}
		
		String pkgActionITRest = intent.getAction();
		if (pkgActionITRest.endsWith(Intent.ACTION_PACKAGE_REMOVED)) {
			// uninstall시에는 service restart 하지 않음
			return;
		}
		
		if (!RunningServices.isServiceRunning(context, "com.lanravex.android.emergency.user",
				"com.lanravex.android.emergency.service.UserMainService")) {
			EmergencyLog.debug(TAG, "restating base package service >> " + "com.lanravex.android.emergency.service.UserMainService");
		
			ComponentName cn = new ComponentName("com.lanravex.android.emergency.user", 
					"com.lanravex.android.emergency.service.UserMainService");
			Intent newIntent = new Intent();
			newIntent.setComponent(cn);
			newIntent.putExtra("callType", "helper");
			context.startService(newIntent);
		}
	}
	
	private static boolean isBasePackage(String pkg) {
		if (pkg == null) {
			return false;
		}
		if ("com.lanravex.android.emergency.user".equals(pkg)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		restartBaseServiceIfNeeded(context, intent);
	}
}
