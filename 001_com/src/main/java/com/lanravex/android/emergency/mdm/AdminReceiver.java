/*
 * Receives device-administrator lifecycle and password events from the system and acts only when
 * DeviceSession reports the device as MDM-registered. On a disable request it returns an HTML
 * warning for the system to show. When the admin is enabled or disabled it calls
 * MdmService.getPermissionsAndSyncRequest. When a password is expiring it starts the remote
 * service client through the application object, but only if MdmService is not already running.
 * The other password callbacks only log.
 */
package com.lanravex.android.emergency.mdm;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import org.apache.log4j.Logger;

import app.config.EmergencyApplication;
import app.config.StringRes;

import app.util.AppUtils;
import app.util.DeviceSession;

public class AdminReceiver extends DeviceAdminReceiver {
	private static final Logger log = Logger.getLogger(AdminReceiver.class);

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		log.debug( "[device policy] >>>>> onDisableRequested");
		if (DeviceSession.isMdmRegistered( context)) {
			return Html.fromHtml( context.getString( StringRes.src_r_bda_disabled_device_admin_message));
		} else {
			return null;
		}
	}
	@Override
	public void onDisabled(Context context, Intent intent) {
		log.debug( "[device policy] >>>>> onDisabled");
		if (DeviceSession.isMdmRegistered( context)) {
			MdmService.getPermissionsAndSyncRequest( context);
		}
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		log.debug( "[device policy] >>>>> onEnabled");
		if (DeviceSession.isMdmRegistered( context)) {
			MdmService.getPermissionsAndSyncRequest( context);
		}
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		log.debug( "[device policy] >>>>> onPasswordChanged");
	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent) {
		log.warn( "[device policy] >>>>> onPasswordExpiring");
		if (DeviceSession.isMdmRegistered( context)) {
			// Checking whether MdmService is running first means startServiceRemoteClient is never
			// called while the service is still alive.
			if (!AppUtils.isServiceRunning( context, MdmService.class)) {
				log.debug( "restarting base service....");
				((EmergencyApplication) context.getApplicationContext()).startServiceRemoteClient();
			} else {
				log.warn( "service is alive. skip restart base service.");
			}
		}
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		log.debug( "[device policy] >>>>> onPasswordFailed");
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		log.debug( "[device policy] >>>>> onPasswordSucceeded");
	}

}
