/*
 * Shows a password lock view in verify mode for the package named by the "packageName" extra, then
 * reports whether verification passed. A pass can come from the view's onDestory callback or from
 * a local detector-success broadcast. On a pass, handleResult moves the task to the back and sends
 * a local success broadcast carrying the package name. On a fail or back press, it goes home and
 * moves the task back 100 ms later through handler message 1. lockView is built in create and must
 * exist before updateUi calls setTargetPackage on it.
 */
package com.lanravex.android.emergency.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.BaseActivity;

import app.config.EmergencyApplication;
import app.config.LayoutRes;

public class AppLockImportantPackagePasswordActivity extends BaseActivity {
	private EmergencyApplication application;
	private AlertDialog dialog;
	private String packageName;
	private AbstractPasswordView lockView;

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void begin() {
	}

	@Override
	protected void create() {
		application = (EmergencyApplication) getApplicationContext();

		setContentView(LayoutRes.view_security_app_lock_password);

		// The view wraps the decor view, so it has to be built after setContentView. Its onDestory
		// result flows into handleResult, the same path the broadcast and back press use.
		lockView = new AbstractPasswordView(this, getWindow().getDecorView(), FileLockUtils.PasswordMode.Verify, 2) {
			@Override
			public void onForceLock(boolean checked) {

			}

			@Override
			public void onHome() {
				LockScreenView.goHome(AppLockImportantPackagePasswordActivity.this.context);
			}

			@Override
			public void onDestory(boolean result) {
				AppLockImportantPackagePasswordActivity.this.log.debug("destroy == > " + result);
				handleResult(result);
			}
		};

		overridePendingTransition(0, 0);
	}

	@Override
	public void destroy() {
		// lockView is assigned only in create, so the null check covers a destroy that runs
		// without it.
		if (lockView != null) lockView.destory();
	}

	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {
		String action = intent.getAction();

		// register adds only this action, so it is the only one that needs handling.
		if (action.equals("com.lanravex.android.emergency.security.ACTION_APP_LOCK_DETECTOR_PASSWORD_SUCCESS")) {
			handleResult(true);
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				sendToBack();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		// Backing out counts as a failed verification.
		handleResult(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Without setIntent, updateUi would keep reading the packageName from the first launch
		// intent.
		setIntent(intent);

		updateUi();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	protected void pause() {
	}

	@Override
	protected void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanravex.android.emergency.security.ACTION_APP_LOCK_DETECTOR_PASSWORD_SUCCESS");
		registerPrivateBroadcastReceiver(filter);
	}

	@Override
	protected void resume() {
	}

	@Override
	protected void updateUi() {
		// The name is kept in a field so handleResult can attach it to the success broadcast.
		packageName = getIntent().getStringExtra("packageName");

		if (packageName == null) {
			log.warn("package name is null.");
			// A missing extra is handled like a wrong password: go home and hide the task.
			handleResult(false);
			return;
		}

		lockView.setTargetPackage(packageName);
	}

	private void sendToBack() {
		moveTaskToBack(true);
	}

	private void handleResult(boolean result) {
		if (!result) {
			LockScreenView.goHome(this);

			// message 1 moves the task to the back shortly after going home
			handler.removeMessages(1);
			// Removing pending messages first leaves only one queued move-to-back when several
			// failures arrive in a row.
			handler.sendEmptyMessageDelayed(1, 100);
		} else {
			sendToBack();

			// sendBroadcastSync runs the local receivers before it returns, so they handle the
			// package name before handleResult ends.
			LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("com.lanravex.android.emergency.security.ACTION_APP_LOCK_IMPORTANT_PASSWORD_SUCCESS").putExtra("packageName", packageName));
		}
	}
}
