/*
 * Shows a full-screen overlay window with a Verify-mode password view, built on BaseOverlayView's
 * layout, show and hide cycle. On success with destroy set, the embedded AbstractPasswordView
 * records the running package as passed with the AppLockManager. It may also mark the lock screen
 * passed, then sends a local success broadcast and hides the overlay. Its home action clears the
 * force-lock flag and opens the launcher. A weakly held handler runs hide, native-lock and timeout
 * steps by message code, and verifyRequired is raised once the last launch is more than six
 * seconds old.
 */
package com.lanravex.android.emergency.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.mdm.BaseOverlayView;

import app.config.EmergencyApplication;
import app.config.ViewIds;

import app.util.DeviceUtils;
import app.util.PrefUtils;

import java.lang.ref.WeakReference;

public class LockScreenView extends BaseOverlayView {

  private final EmergencyApplication appContext;

  private AlertDialog dialog;

  private BroadcastReceiver unlockReceiver;

  /**
   * Assigned only true in this class, by checkVerifyTimeout.
   */
  private boolean verifyRequired;
  private final Handler handler = new LockScreenHandler(this);

  private LinearLayout topLayout;
  private LinearLayout bodyLayout;

  private final Vibrator vibrator;

  private final AppLockManager lockController;

  private final AbstractPasswordView verifyView;

  /**
   * setUp runs before verifyView is built, because the password view reads its type from
   * contentView's context and that must already exist at that point.
   */
  public LockScreenView(Context context, int globalLayout, AppLockManager lockController) {
    super(context, globalLayout);
    this.lockController = lockController;

    setUp();

    setBackgroundColor(Color.WHITE);

    appContext = (EmergencyApplication) context.getApplicationContext();

    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    registerReceivers();

    verifyView = new AbstractPasswordView(context, this, FileLockUtils.PasswordMode.Verify,
      FileLockUtils.getCurrentPasswordType(contentView.getContext()), 3) {

      @Override
      public void onHome() {
        onForceLock(false);
        LockScreenView.goHome(context);
      }

      // Nothing happens unless destroy is true. In that case the controller is updated before the
      // success broadcast is sent and before the overlay is hidden.
      @Override
      public void onDestory(boolean destroy) {
        LockScreenView.this.log.debug("destroy == > " + destroy);
        if (destroy) {
          LockScreenView.this.log.debug("destroy == > set lock passed running package name = " + LockScreenView.this.runningPackageName);

          lockController.setLockPassedRunningPackageName(LockScreenView.this.runningPackageName);
          // The securityPassedLockScreenOn preference, false by default, decides whether the
          // controller also marks the lock screen as passed.
          if (PrefUtils.get(PrefUtils.def(context)).getBoolean("securityPassedLockScreenOn", false)) {
            lockController.setPassedLockScreenOn(true);
          }
          LocalBroadcastManager.getInstance(context)
            .sendBroadcast(new Intent("com.lanravex.android.emergency.security.ACTION_APP_LOCK_DETECTOR_PASSWORD_SUCCESS"));

          LockScreenView.this.hide();
        }
      }

      @Override
      public void onForceLock(boolean forceLock) {
        lockController.setForceLock(forceLock);
      }
    };
  }

  /**
   * Opens the home screen. NEW_TASK is needed because context here may not be an Activity.
   */
  public static void goHome(Context context) {
    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_MAIN);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addCategory(Intent.CATEGORY_HOME);
    context.startActivity(intent);
  }

  private void onGlobalLayout() {

    if (getVisibility() == View.VISIBLE) {
      final Rect r = new Rect();
      getWindowVisibleDisplayFrame(r);
    }
  }

  /**
   * The receiver is registered with LocalBroadcastManager, so it only gets in-process broadcasts
   * for these two actions. destroy unregisters it.
   */
  private void registerReceivers() {
    final IntentFilter filter = new IntentFilter();
    filter.addAction("com.lanravex.android.emergency.mdm.service.ACTION_POLICY_PROCESSED");
    filter.addAction("com.lanravex.android.emergency.mdm.service.ACTION_CHANGED_DATE");

    unlockReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        intent.getAction().equals("");
      }
    };
    LocalBroadcastManager.getInstance(context).registerReceiver(unlockReceiver, filter);
  }

  private void hideView() {
    super.hide();
  }

  private void checkVerifyTimeoutDefault() {
    checkVerifyTimeout(false);
  }

  /**
   * elapsedRealtime is in milliseconds. With the last launch at 10000 and now at 16500, the gap is
   * 6500, which is over 6000, so verification becomes required. A last-launch time of 0 or less
   * never triggers this unless reset is true.
   */
  private void checkVerifyTimeout(boolean reset) {
    if (reset || (lockController.getLastLaunchedTime() > 0 && (SystemClock.elapsedRealtime() - lockController.getLastLaunchedTime()) > 6000)) {
      verifyRequired = true;
    }
  }

  @Override
  protected void onLayoutChanged() {
    log.debug("createUi()");

    onUpdated();
  }

  /**
   * Drops every pending handler message first, so no queued hide, native lock or timeout step runs
   * on a destroyed view. It then unregisters the receiver and destroys the password view.
   */
  @Override
  public void destroy() {
    super.destroy();

    handler.removeCallbacksAndMessages(null);

    if (unlockReceiver != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(unlockReceiver);
    }
    if (verifyView != null) {
      verifyView.destory();
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    log.debug("keycode >> " + event.getKeyCode());
    return super.dispatchKeyEvent(event);
  }

  @Override
  protected void bindViews() {
    log.debug("initialize()");

    topLayout = (LinearLayout) contentView.findViewById(ViewIds.topLayout);
    bodyLayout = (LinearLayout) contentView.findViewById(ViewIds.bodyLayout);

    getViewTreeObserver().addOnGlobalLayoutListener(this::onGlobalLayout);
  }

  /**
   * A full-screen translucent window of the type DeviceUtils derives from TYPE_SYSTEM_ALERT. It
   * can show over the keyguard and dismiss it, and it is neither focusable nor touch-modal.
   * Orientation is fixed to portrait or landscape according to DeviceUtils.isPortraitDevice.
   */
  @Override
  protected void createLayoutParams() {
    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
      DeviceUtils.getSystemWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
      WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND |
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      , PixelFormat.TRANSLUCENT);

    if (DeviceUtils.isPortraitDevice(context)) {
      layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    } else {
      layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
  }

  /**
   * Makes sure the view is added through validAndAddView, checks the six-second timeout, then
   * refreshes the password view for runningPackageName.
   */
  @Override
  protected void onUpdated() {
    log.debug("updateUi()");
    validAndAddView();

    checkVerifyTimeoutDefault();

    verifyView.updateUi(runningPackageName);

    if (!lockController.isGrantedUsageAccess()) {
      if (dialog != null) {
        dialog.isShowing();
      }
    }
  }

  @Override
  public void hide() {
    super.hide();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Tells the password view that its root is gone once the overlay leaves the window.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (verifyView != null) {
      verifyView.onRootViewDestory();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final boolean result = super.onTouchEvent(event);
    return result;
  }

  /**
   * INVISIBLE and GONE both pause the password view, and only VISIBLE resumes it.
   */
  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (verifyView != null) {
      if (visibility == VISIBLE) {
        verifyView.onRootViewResume();
      } else {
        verifyView.onRootViewPause();
      }
    }
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);

  }

  /**
   * Removes any pending message 2 after showing, so a hide queued before this show cannot take the
   * overlay down right away.
   */
  @Override
  public void show() {
    super.show();

    bodyLayout.clearAnimation();
    handler.removeMessages(2);
  }

  /**
   * Handles messages by code. 2 hides the overlay and marks the user present, 3 asks the
   * controller for a native screen lock, and 4 forces verifyRequired through
   * checkVerifyTimeout(true). Other codes are ignored, and the owner is held weakly.
   */
  private static class LockScreenHandler extends Handler {

    private final WeakReference<LockScreenView> ownerRef;

    private LockScreenHandler(LockScreenView owner) {
      this.ownerRef = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
      final LockScreenView owner = ownerRef.get();
      if (owner == null) {
        return;
      }
      owner.log.debug("msg what == " + msg.what);
      switch (msg.what) {
      case 2:
        owner.hideView();
        owner.lockController.setUserPresent(true);
        break;
      case 3:
        owner.lockController.nativeScreenLock();
        break;
      case 4:
        owner.checkVerifyTimeout(true);
        break;
      default:
        break;
      }
    }
  }

}
