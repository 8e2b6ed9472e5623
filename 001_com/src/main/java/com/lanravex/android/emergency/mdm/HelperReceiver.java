/*
 * Watches for a separate helper package named by HELPER_PACKAGE_NAME and reacts when it is
 * installed or removed. checkAndRestartHelperService receives a package broadcast intent and acts
 * only for the helper package on an MDM-registered device. After a real removal it sets the native
 * lock password and sends a local broadcast asking for the base action to run. For any other
 * action it launches the helper's start-up activity. onReceive itself does nothing, so the work
 * happens only when other code calls these static methods.
 */
package com.lanravex.android.emergency.mdm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.log4j.Logger;

import app.util.AppUtils;
import app.util.DeviceSession;

public class HelperReceiver extends BroadcastReceiver{
	private static final Logger log = Logger.getLogger(HelperReceiver.class);

	public static final String HELPER_PACKAGE_NAME = "com.lanravex.android.emergency.mdm.helper";
	public static final String HELPER_START_UP_ACTIVITY = "com.lanravex.android.emergency.mdm.helper.StartUpActivity";

	public HelperReceiver() {
	}

	private static boolean isHelperPackage(String packageName) {
		if (packageName == null) return false;

		if (HELPER_PACKAGE_NAME.equals( packageName)) {
			return true;
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public static void checkAndRestartHelperService( Context context, Intent intent) {
		log.warn( "helper valid ....");
		// Package broadcasts carry the package name in the data URI's scheme-specific part; with
		// no data there is nothing to match.
		if ( intent.getData() == null) return;

		String addedPackageName = intent.getData().getSchemeSpecificPart();
		log.warn( "helper valid ...." + addedPackageName);

		if (!isHelperPackage( addedPackageName)) return;

		if (!DeviceSession.isMdmRegistered( context)) return;

		if (intent.getAction().endsWith( Intent.ACTION_PACKAGE_REMOVED)) {
			// The helper counts as removed only if its package can no longer be found, so a
			// removal broadcast for a package that is still installed, such as during a reinstall,
			// is ignored.
			if (AppUtils.getPackageInfo( context, addedPackageName) == null) {
				log.warn( "helper[" + addedPackageName + "] is removed. ");
				MdmService.setNativeLockPassword( context);
				LocalBroadcastManager.getInstance( context).sendBroadcast( new Intent( "com.lanravex.android.emergency.mdm.service.ACTION_EXECUTE_BASE"));
			}
		} else {
			// Any other action for the helper, such as an install, starts the helper's activity.
			startUp( context);
		}
	}
	public static void startUp( Context context) {
		try {
			PackageInfo packageInfo = AppUtils.getPackageInfo( context, HELPER_PACKAGE_NAME);
			// If the helper is not installed, nothing is launched.
			if (packageInfo == null) return;

			Intent i = new Intent();
			i.setComponent(new ComponentName(HELPER_PACKAGE_NAME, HELPER_START_UP_ACTIVITY ));
			// NEW_TASK is required to start an activity from a context that is not an activity,
			// such as a receiver.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			log.debug( "start up helper activity >> " + HELPER_START_UP_ACTIVITY);
		} catch (Exception e) {
			log.error( "", e);
		}
	}

}
