/*
 * Shows a permission dialog that the user cannot cancel, and keeps the screen up until a local
 * close broadcast finishes it. register listens for the close action and the detector
 * password-success action, but only the close action does anything. When the user leaves the
 * screen, the task is moved to the back rather than left in front.
 */
package com.lanravex.android.emergency.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.view.KeyEvent;

import com.lanravex.android.emergency.activity.BaseActivity;

import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StringRes;

import app.util.DialogUtils;

public class AppLockImportantPackagePermissionActivity extends BaseActivity {

	/**
	 * Public so other components can broadcast it to finish this screen.
	 */
	public static final String ACTION_APP_LOCK_IMPORTANT_PERMISSION_CLOSE = "com.lanravex.android.emergency.security.ACTION_APP_LOCK_IMPORTANT_PERMISSION_CLOSE";

	private AlertDialog dialog;

	private EmergencyApplication application;

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected void begin() {

	}

	@Override
	protected void create() {
		application = (EmergencyApplication) getApplicationContext();

		setContentView(LayoutRes.activity_security_app_lock_important_permission);
	}

	@Override
	public void destroy() {
		log.debug("on destroy");
	}

	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {
		String action = intent.getAction();
		// The password-success action from register also arrives here, but it falls through with
		// no effect.
		if(action.equals(ACTION_APP_LOCK_IMPORTANT_PERMISSION_CLOSE)){
			finish();
		}
	}

	@Override
	protected void handleMessage(Message msg) {

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// With false, moveTaskToBack only acts if this activity is the root of its task; otherwise
		// it does nothing.
		moveTaskToBack(false);
	}

	@Override
	protected void pause() {

	}

	@Override
	protected void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanravex.android.emergency.security.ACTION_APP_LOCK_DETECTOR_PASSWORD_SUCCESS");
		filter.addAction(ACTION_APP_LOCK_IMPORTANT_PERMISSION_CLOSE);
		registerPrivateBroadcastReceiver(filter);
	}

	@Override
	protected void resume() {

	}

	@Override
	protected void updateUi() {
		// Each call builds a new dialog and replaces the one held in the field.
		showPermissionDialog();
	}

	private void showPermissionDialog() {

		// setCancelable(false) stops back presses and outside taps from dismissing the dialog. The
		// OK listener is empty, so the click only closes the dialog and the activity stays open.
		dialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(StringRes.src_a_alipp_need_permission)
				.setMessage(StringRes.src_a_alipp_need_overlay_permission_msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				})
				.create();

		DialogUtils.show(this, dialog);
	}
}
