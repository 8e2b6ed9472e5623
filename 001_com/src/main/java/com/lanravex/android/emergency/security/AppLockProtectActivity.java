/*
 * Runs a fingerprint check when the "passwordType" extra is FingerPrint, and reports progress and
 * outcome in local ACTION_PROTECT_ACTIVITY_STATUS broadcasts. The fields status, success,
 * statusText and warn hold the current report. updateUi resets them, forwardOngoing,
 * forwardSuccess and scheduleFinish update them, and sendStatusBroadcast copies them and
 * passwordType into the intent. A match finishes at once. Errors, failed matches, back presses and
 * leaving the screen queue handler message 1 for 500 ms; when it fires, the task moves back and
 * the final result is broadcast. Other password types start no check.
 */
package com.lanravex.android.emergency.security;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Message;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.BaseActivity;

import app.config.LayoutRes;
import app.config.StringRes;

import javax.crypto.Cipher;

import app.util.KeyStoreCrypto;

public class AppLockProtectActivity extends BaseActivity {
	public static final String ACTION_PROTECT_ACTIVITY_STATUS = "com.lanravex.android.emergency.security.ACTION_PROTECT_ACTIVITY_STATUS";

	/**
	 * Ongoing marks interim help or warning text; Finish marks the final result sent under
	 * "statusType".
	 */
	public enum ProtectStatus {
		Ongoing,
		Finish;
	}

	private FileLockUtils.PasswordType passwordType;

	private ProtectStatus status;
	private boolean success;
	private String statusText;
	private boolean warn;

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected void begin() {

	}

	@Override
	protected void create() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LayoutRes.activity_security_app_lock_protector);

	}

	@Override
	public void destroy() {
	}

	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {

	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				finishTask();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		scheduleFinish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);

		updateUi();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		scheduleFinish();
	}

	@Override
	protected void pause() {

	}

	@Override
	protected void register() {

	}

	@Override
	protected void resume() {
		log.debug("resume >> ");
	}

	@Override
	protected void updateUi() {
		// The reset stops text and warn flags from a previous intent from leaking into this one's
		// broadcasts.
		status = ProtectStatus.Finish;
		success = false;
		statusText = null;
		warn = false;

		passwordType = (FileLockUtils.PasswordType) getIntent().getSerializableExtra("passwordType");

		// With no type, scheduleFinish still runs through onBackPressed. finishTask then skips the
		// broadcast because passwordType is null.
		if (passwordType == null) {
			log.error("password type is null.");
			onBackPressed();
			return;
		}


		switch (passwordType) {
			case FingerPrint:
				startFingerprintAuth();
				break;
			default:
				break;
		}
	}

	private void finishTask() {

		moveTaskToBack(true);

		if (passwordType != null) {
			sendStatusBroadcast();
		}
	}

	/**
	 * Each call restarts the 500 ms wait. It leaves statusText and warn as they are, so after a
	 * failed match the final Finish broadcast still carries that warning text with warn true.
	 */
	private void scheduleFinish() {
		status = ProtectStatus.Finish;
		success = false;

		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 500);
	}

	private void startFingerprintAuth() {

		FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
		// Authentication is bound to this keystore cipher; if the cipher can't be obtained, the
		// screen backs out.
		Cipher cipher = KeyStoreCrypto.getCipher(context, "keystoreUtils_KeyStore_finger_print", Cipher.ENCRYPT_MODE);

		if (cipher == null) {
			log.error("cipher is null.");
			onBackPressed();
			return;
		}

		// Passing handler delivers the callbacks on its looper, the same thread that runs
		// handleMessage, so the shared status fields are not touched concurrently.
		fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {

				log.debug("err[" + errorCode + "] >> " + errString.toString());


				switch (errorCode) {
					default:
						// Any error except cancellation shows its text as a warning and then ends
						// the session.
						forwardOngoing(errString.toString(), true);
						scheduleFinish();
						break;
					case 5:
						// operation canceled: nothing to report
						break;
				}
			}

			@Override
			public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

				log.debug("help[" + helpCode + "] >> " + helpString.toString());
				// Help messages only update the status text; scanning goes on.
				forwardOngoing(helpString.toString(), true);
			}

			@Override
			public void onAuthenticationFailed() {

				// A single failed match ends the session: warning first, then finish after 500 ms.
				forwardOngoing(getString(StringRes.src_a_alp_failed_recognition_fingerprint), true);

				scheduleFinish();
			}

			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

				forwardSuccess();
			}
		}, handler);
	}

	private void forwardOngoing(String statusText, boolean warn) {
		status = ProtectStatus.Ongoing;
		this.statusText = statusText;
		this.warn = warn;

		sendStatusBroadcast();
	}

	private void sendStatusBroadcast() {
		Intent broadcast = new Intent(ACTION_PROTECT_ACTIVITY_STATUS);
		// Both enums go in as Serializable extras; receivers read the keys statusType, success,
		// text, warn and passwordType.
		broadcast.putExtra("statusType", status);
		broadcast.putExtra("success", success);
		broadcast.putExtra("text", statusText);
		broadcast.putExtra("warn", warn);
		broadcast.putExtra("passwordType", passwordType);

		// Unlike sendBroadcastSync, this queues delivery and returns at once.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void forwardSuccess() {
		status = ProtectStatus.Finish;
		success = true;

		// A match skips the 500 ms delay and broadcasts Finish with success true right away.
		finishTask();
	}

}
