/*
 * Shows the lock password screen as its own activity and returns RESULT_OK to the caller once the
 * password view reports success. The caller chooses the behaviour through the "passwordType" and
 * "inputType" extras, which updateUi reads to build an AbstractPasswordView over the window's
 * decor view. begin shows a warning dialog when DeviceSession reports security as not enabled, and
 * destroy releases the view.
 */
package com.lanravex.android.emergency.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import com.lanravex.android.emergency.activity.BaseActivity;

import app.config.LayoutRes;
import app.config.StringRes;

import java.lang.ref.WeakReference;

import app.util.DialogUtils;
import app.util.DeviceSession;

public class PasswordActivity extends BaseActivity {
    /**
     * Holds the activity only through a weak reference, so queued messages cannot keep a finished
     * activity alive.
     */
    private final Handler handler = new MessageHandler(this);
    private AbstractPasswordView lockController;

    @Override
    protected void handleMessage(Message msg){}

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data){}

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent){}

    @Override
    protected void create(){
        setContentView(LayoutRes.view_security_app_lock_password);

    }

    @Override
    protected void updateUi() {
        // The extras must be these enum types or the casts fail; a missing extra passes null on to
        // the view.
        final FileLockUtils.PasswordType passwordType = (FileLockUtils.PasswordType) getIntent().getSerializableExtra("passwordType");
        final FileLockUtils.PasswordMode passwordMode = (FileLockUtils.PasswordMode) getIntent().getSerializableExtra("inputType");

        lockController = new AbstractPasswordView(PasswordActivity.this, getWindow().getDecorView(), passwordMode, passwordType, 1) {
            @Override
            public void onForceLock(boolean sync) {

            }

            @Override
            public void onDestory(boolean success) {
                PasswordActivity.this.log.debug("destroy == > "+success);
                if (success) {
                    // Sends back the launching intent, so the caller sees its own extras with the
                    // result.
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    // No result is set on this path, so the caller gets RESULT_CANCELED.
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }

            @Override
            public void onHome() {
                // Finishes without setting a result or overriding the transition animation.
                finish();
            }
        };
    }

    @Override
    protected void register(){}

    @Override
    protected void begin() {
        showRegisterPinDialogIfNeeded();
    }

    @Override
    protected void resume(){}

    @Override
    protected void pause(){}

    @Override
    public void destroy() {
        // The controller is null if updateUi never ran.
        if (lockController != null) {
            lockController.destory();
        }
    }

    private void showRegisterPinDialogIfNeeded() {
        boolean isSecurityEnable = DeviceSession.isSecurityEnable(context);
        if (!isSecurityEnable) {
            // The null listener makes OK simply dismiss the dialog, and the password screen stays
            // usable behind it.
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(StringRes.src_a_pa_register_pin_title)
                    .setMessage(Html.fromHtml(getString(StringRes.src_a_pa_register_pin_msg)))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            DialogUtils.show(this, dialog);
        }
    }

    private static class MessageHandler extends Handler {
        private final WeakReference activityRef;
        private MessageHandler(PasswordActivity activity) {
            this.activityRef = new WeakReference(activity);
        }
        @Override
        public void handleMessage(Message message) {
            // get() returns null once the activity has been garbage-collected, and the message is
            // then dropped.
            PasswordActivity activity = (PasswordActivity) activityRef.get();
            if (activity != null) {
                activity.isFinishing();
            }
        }
    }
}
