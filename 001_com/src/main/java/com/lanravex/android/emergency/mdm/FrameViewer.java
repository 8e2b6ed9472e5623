/*
 * A full-screen black lock overlay that shows a clock, a swipe-to-unlock button whose state and
 * caption follow the controller's policy, a pager of allowed apps four to a page with page dots,
 * and an emergency button that counts down while held. onUpdated is the central refresh: it reads
 * the policy, picks one unlock-button state and rebuilds the pager when the controller reports a
 * changed whitelist. Timed work runs through one LockHandler: a 10-second inactivity timeout that
 * asks the controller to turn the screen off, the fade-out that ends hide, the emergency tick, a
 * 6-second guard after app launches and the code-entry lockout. When policy blocks unlocking,
 * tapping the button caption opens a six-digit code dialog checked with OtpVerifier, with failures
 * kept in preferences and a ten-minute lockout after five. Show and hide are reported by local
 * broadcast, and policy broadcasts are passed on to the usage tracker.
 */
package com.lanravex.android.emergency.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.config.AnimIds;
import app.config.DrawableRes;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;

import app.util.ByteEncoder;
import app.util.ClickAnimUtils;
import app.util.ConversionUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.IntentLauncher;
import app.util.KeyStoreCrypto;
import app.util.PrefUtils;
import app.util.ServerTimeUtils;

import app.util.OtpVerifier;

import com.ebanx.swipebtn.OnStateChangeListener;

import com.ebanx.swipebtn.SwipeButton;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FrameViewer extends BaseOverlayView {

    /**
     * Chooses the caption shown in the code dialog; the callbacks passed with both values clear
     * the force lock and refresh on success.
     */
    enum CodeType {
        ForceUnlock,
        AddAvailableTime
    }

    /**
     * Badge counts for whitelist entries of type 1 and type 2, read only when the adapter builds a
     * page, so a new value shows only once pages are instantiated again.
     */
    private int firstBadgeCount;
    private int secondBadgeCount;

    /**
     * Seconds left before the emergency call fires; set on press and decremented by each
     * MSG_EMERGENCY_COUNTDOWN_TICK.
     */
    private final AtomicInteger countdown = new AtomicInteger(0);
    /**
     * Number of dots built by updatePageIndicator, equal to the adapter's page count at that time;
     * 0 makes onPageSelected do nothing.
     */
    private int dotCount;
    private final Vibrator vibrator;

    private ConstraintLayout topLayout;
    private LinearLayout pagerDots;
    private ImageView[] dotViews;
    private TextView timeText;

    /**
     * All delayed work is queued here so destroy can drop every pending message and runnable in
     * one call.
     */
    private final Handler handler = new LockHandler(this);
    private SwipeButton unlockButton;
    private ImageView emergencyCallButton;
    private TextView emergencyCountText;
    private Animation shakeAnimation;
    private final AppLockController controller;

    private WhiteListPagerAdapter whiteListAdapter;
    private ViewPager whiteListPager;

    private AlertDialog dialog;
    private BroadcastReceiver policyReceiver;
    private UseTimeView usageTracker;
    private AudioManager audioManager;
    /**
     * Mirrored in preferences under "mdmFailedCodeCount" and "mdmFailedCodeCountTime", so the
     * failure count and the wall-clock time of the fifth failure outlive this view and the dialog.
     */
    private int failedCodeCount;
    private long failedCodeTime;
    private final EmergencyApplication app;

    /**
     * 10 minutes = 600000 ms; both the code-entry lockout and the delayed
     * MSG_CLEAR_FAILED_CODE_COUNT use it.
     */
    private static final long lockDuration = TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES);

    /**
     * controller is assigned before setUp() runs, while app and vibrator are assigned after it, so
     * any override invoked during setUp sees controller set but app and vibrator still null.
     */
    public FrameViewer(Context context, int resId, AppLockController controller) {
        // AppCompat widgets such as the AlertDialog built later need an AppCompat theme, so the
        // context is wrapped before the base class uses it.
        super(new ContextThemeWrapper(context, StyleIds.Theme_AppCompat), resId);
        this.controller = controller;

        setUp();

        app = (EmergencyApplication) context.getApplicationContext();

        setBackgroundColor(Color.BLACK);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // The receiver stays registered until destroy() unregisters it.
        registerPolicyReceiver();
    }

    /**
     * A layout change rebuilds no state of its own; it just reruns the full refresh.
     */
    @Override
    protected void onLayoutChanged() {
        log.debug("createUi()");
        onUpdated();
    }

    @Override
    protected void bindViews() {
        log.debug("initialize()");

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        topLayout = contentView.findViewById(ViewIds.topLayout);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getVisibility() == View.VISIBLE) {
                    Rect r = new Rect();
                    getWindowVisibleDisplayFrame(r);
                }
            }
        });

        timeText = contentView.findViewById(ViewIds.timeText);
        // Sets the clock only while the controller reports the screen on; onUpdated sets it again
        // unconditionally.
        updateDeviceTime();

        unlockButton = contentView.findViewById(ViewIds.unlockBtn);
        // Starts disabled; onUpdated decides whether policy lets it be swiped.
        unlockButton.setEnabled(false);
        unlockButton.setVisibility(View.VISIBLE);
        // Swiping the button to its active state is the unlock action: it starts the fade-out in
        // hide().
        unlockButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if (active) {
                    hide();
                }
            }
        });

        shakeAnimation = AnimationUtils.loadAnimation(context, AnimIds.shake);
        // The animation is loaded to repeat forever; stopEmergencyCountdown clears whatever
        // animation is on the button.
        shakeAnimation.setRepeatCount(Animation.INFINITE);

        emergencyCallButton = contentView.findViewById(ViewIds.emergencyCallBtn);
        emergencyCountText = contentView.findViewById(ViewIds.emergencyCallCountText);
        // onDown returning true makes the detector claim the press and start the countdown, and
        // onScroll claims moves; the default listener returns false on release, so ACTION_UP falls
        // through to the touch listener's second branch below.
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // The press image depends on the configured target matching one specific name,
                // while the release image below depends only on whether a target is set.
                if (!TextUtils.isEmpty(app.getConfig().getTarget())
                        && app.getConfig().getTarget().equals("gimcheon")) {
                    emergencyCallButton.setImageResource(DrawableRes.btn_sos_normal);
                } else {
                    emergencyCallButton.setImageResource(DrawableRes.img_main_sos);
                }
                startEmergencyCountdown();

                return true;
            }
        });

        emergencyCallButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                // Releasing or cancelling before the count reaches zero removes the pending tick,
                // so holding for the whole count is what places the call.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopEmergencyCountdown();
                    if (app.getConfig().getTarget() != null) {
                        emergencyCallButton.setImageResource(DrawableRes.btn_sos_normal);
                    } else {
                        emergencyCallButton.setImageResource(DrawableRes.img_main_sos);
                    }

                    return true;
                }

                return false;
            }
        });

        whiteListPager = findViewById(ViewIds.whiteListViewPager);
        // 15 dp gap between pages, converted to pixels for this display.
        whiteListPager.setPageMargin(ConversionUtils.dpToPx(context, 15));
        pagerDots = findViewById(ViewIds.whiteListViewPagerDots);
        // The adapter keeps the controller's list object itself, so the clear-and-refill in
        // onUpdated changes what it shows without a new adapter.
        whiteListAdapter = new WhiteListPagerAdapter(context, controller.getWhitePackageList());
        whiteListPager.setAdapter(whiteListAdapter);
        whiteListPager.setCurrentItem(0);
        whiteListPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // No dots exist when the last indicator build saw zero pages, so there is nothing
                // to highlight.
                if(dotCount == 0) return;

                // Every dot is reset before the selected one is marked, so exactly one dot appears
                // selected; position indexes dotViews directly and relies on the dot count
                // matching the pager's page count.
                for (int i = 0; i < dotCount; i++) {
                    dotViews[i].setImageDrawable(getResources().getDrawable(DrawableRes.view_lock_app_whitelist_pager_dot_none));
                }

                dotViews[position].setImageDrawable(getResources().getDrawable(DrawableRes.view_lock_app_whitelist_pager_dot_selected));
            }
        });

        DialogUtils.setTypeFace(context, this.getRootView(), "fonts/Roboto-Regular.ttf");

        // The tracker is bound to this content view and started here; onUpdated refreshes it and
        // destroy() tears it down.
        usageTracker = UseTimeView.getInstance(context, contentView);
        usageTracker.begin();
    }

    /**
     * onTouchEvent is called before normal dispatch so every touch, even one a child consumes,
     * resets the inactivity timer.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getVisibility() == View.VISIBLE) {
            // Touches only extend the timeout while the overlay is visible, so a hidden overlay
            // does not re-arm it.
            resetHideTimer();
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Order matters: clock and cooldown first, then the unlock-button state from policy, then the
     * whitelist rebuild, then the usage tracker.
     */
    @Override
    protected void onUpdated() {
        log.debug("updateUi()");

        checkRingerMode();
        updateTimeText();
        refreshLaunchCooldown();

        if (!controller.isGrantedUsageAccess()) {
            if (dialog != null) {
                dialog.isShowing();
            }
        }

        // Force lock beats every other state: the button is disabled and its caption opens the
        // code dialog. A valid code clears the flag, reapplies the whitelist and calls onUpdated
        // again, which then takes the else branch.
        if (controller.getPolicy().isForceLock()) {
            log.debug(">>>>>>>>>>>>>>>>>>>>>> mdmProtectView updateUI ");
            showUnlockButtonWithAction("<u>" + context.getString(StringRes.src_v_bp_force_lock) + "</u>", CodeType.ForceUnlock, new ResultCallback() {
                @Override
                public void onResult(boolean isValid) {
                    if (isValid) {
                        controller.getPolicy().setForceLock(false);
                        controller.updateWhiteListApps(controller.getPolicy().getWhitePackageMap());
                        onUpdated();
                    }
                }
            });
        } else {
            // Drops any code-entry tap action left from an earlier force-lock state before a new
            // state is chosen.
            unlockButton.setTextOnClickListener(null);
            // Until the policy is processed only the loading caption is shown; usage stats are
            // refreshed only once it is.
            if (controller.getPolicy().isProcessed()) {
                updateUsageStats();
                unlockButton.setText(null);
                // Outside work time the caption depends on server time: 0 means no server time is
                // stored yet, giving the cannot-use caption, otherwise the unavailable-time
                // caption.
                if (!controller.getPolicy().isWorkTime()) {
                    if (ServerTimeUtils.getMdmServerTimeMillis(context) == 0L) {
                        showDisabledUnlockButton(context.getString(StringRes.src_v_bp_unlock_button_text_cannot_used));
                    } else {
                        showDisabledUnlockButton(context.getString(StringRes.src_v_bp_unlock_button_text_unavailable_time));
                    }
                } else if (controller.isBlockedPackage(runningPackageName)) {
                    showDisabledUnlockButton(context.getString(StringRes.src_v_bp_unlock_button_text_cannot_used));
                } else {
                    if (unlockButton.getVisibility() != View.VISIBLE) {
                        enableUnlockButton();
                    }

                    // Within work time but with no valid use time left, the caption offers a code
                    // that the callback treats as a force-lock clear plus refresh; otherwise the
                    // button is enabled for swiping.
                    if (!controller.getPolicy().isValidTime()) {
                        showUnlockButtonWithAction(context.getString(StringRes.src_v_bp_unlock_button_text_use_timeout) + " +",
                                CodeType.AddAvailableTime,
                                new ResultCallback() {
                                    @Override
                                    public void onResult(boolean isValid) {
                                        if (isValid) {
                                            controller.getPolicy().setForceLock(false);
                                            controller.updateWhiteListApps(controller.getPolicy().getWhitePackageMap());
                                            onUpdated();
                                        }
                                    }
                                });
                    } else {
                        enableUnlockButton();
                    }
                }
            } else {
                showDisabledUnlockButton(context.getString(StringRes.src_v_bp_unlock_button_text_loading_policy));
            }

        }

        // The adapter is detached before the shared list is cleared and refilled, so the pager
        // never asks for pages over a half-built list. The dots are rebuilt only after the copy so
        // their count matches the new size; for example, 10 updated entries give 3 pages and 3
        // dots.
        if (controller.isUpdateWhitePackages()) {
            whiteListPager.setAdapter(null);
            whiteListAdapter.clear();
            controller.getWhitePackageList().clear();
            for (AppLockController.WhitePackageEntry entry : controller.getUpdateWhitePackageList()) {
                controller.getWhitePackageList().add(entry);
            }
            whiteListPager.setAdapter(whiteListAdapter);
            updatePageIndicator();
            whiteListAdapter.notifyDataSetChanged();
            whiteListPager.setCurrentItem(0);
        }

        usageTracker.updateProfile();
    }

    /**
     * Builds one dot per page with 8 dp side margins and marks the first as selected. With zero
     * pages it returns before clearing, leaving dotCount at 0.
     */
    private void updatePageIndicator() {
        dotCount = whiteListAdapter.getTotalPage();
        log.debug("###setPageViewIndicator : called dotCount >> " + dotCount);
        if (dotCount == 0)
            return;
        pagerDots.removeAllViews();

        dotViews = new ImageView[dotCount];

        for (int i = 0; i < dotCount; i++) {
            dotViews[i] = new ImageView(context);
            dotViews[i].setImageDrawable(getResources().getDrawable(DrawableRes.view_lock_app_whitelist_pager_dot_none));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            int dotSpace = ConversionUtils.dpToPx(context, 8);
            params.setMargins(dotSpace, 0, dotSpace, 0);
            // The loop index is copied to a final local so each dot's listener jumps to its own
            // page; the listener consumes the touch.
            final int page = i;
            dotViews[i].setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    whiteListPager.setCurrentItem(page);
                    return true;
                }
            });
            pagerDots.addView(dotViews[i], params);
        }

        dotViews[0].setImageDrawable(getResources().getDrawable(DrawableRes.view_lock_app_whitelist_pager_dot_selected));
    }

    /**
     * Arms the 10-second inactivity timeout; cancelling first keeps at most one timeout pending.
     */
    public void beginDelayMessages() {
        cancelHideTimer();
        handler.sendEmptyMessageDelayed(LockHandler.MSG_HIDE_TIMEOUT, 10 * 1000L);
    }

    /**
     * Cancels the inactivity timeout and any pending MSG_DELAY; hide() calls this so a running
     * fade-out is not followed by a screen-off request.
     */
    public void endDelayMessages() {
        cancelHideTimer();
        handler.removeMessages(LockHandler.MSG_DELAY);
    }

    public void updateDeviceTime() {
        if (controller.isScreenOn()) {
            updateTimeText();
        }
    }

    /**
     * Maps a count to badge text: 0 or negative gives "" (badge hidden), 1 to 100 gives the
     * number, and anything above gives "100+"; for example 100 gives "100" and 101 gives "100+".
     */
    private String formatBadgeCount(final int badgeCount) {
        if (badgeCount > 100) {
            return "100+";
        } else if (badgeCount > 0 && badgeCount <= 100) {
            return String.valueOf(badgeCount);
        } else {
            return "";
        }
    }

    /**
     * Clears every pending handler message and runnable so no timer, countdown or lockout tick
     * reaches this view after destroy, then unregisters the receiver and stops the tracker.
     */
    @Override
    public void destroy() {
        super.destroy();
        handler.removeCallbacksAndMessages(null);
        if (policyReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(policyReceiver);
        }

        if (usageTracker != null) {
            usageTracker.destroy();
        }
    }

    /**
     * Arms the inactivity timeout and broadcasts status 1; the unlock button is made visible again
     * because hide() leaves it invisible.
     */
    @Override
    public void show() {
        super.show();
        beginDelayMessages();
        unlockButton.setVisibility(View.VISIBLE);

        sendLockScreenStatus(1);
    }

    /**
     * Before initialization the base hide runs at once. Otherwise the top layout fades out and the
     * base hide runs from MSG_HIDE_DELAY_END after the fade's duration, the swipe button is
     * collapsed so the next show starts locked, and status 2 is broadcast.
     */
    @Override
    public void hide() {
        if (!initialized) {
            super.hide();
            return;
        }

        hiding = true;

        endDelayMessages();
        topLayout.startAnimation(fadeOutAnimation);
        handler.sendEmptyMessageDelayed(LockHandler.MSG_HIDE_DELAY_END, fadeOutAnimation.getDuration());
        unlockButton.setVisibility(View.INVISIBLE);
        if (unlockButton.isActive()) {
            unlockButton.collapseButton();
        }

        sendLockScreenStatus(2);
    }

    /**
     * hide() is overridden, so the handler needs this path to reach the base-class hide once the
     * fade ends.
     */
    private void hideSuper() {
        super.hide();
    }

    private void cancelHideTimer() {
        handler.removeMessages(LockHandler.MSG_HIDE_TIMEOUT);
    }

    /**
     * Pushes the deadline back: a touch 3 s after show moves the screen-off request from 10 s to
     * 13 s.
     */
    private void resetHideTimer() {
        cancelHideTimer();
        handler.sendEmptyMessageDelayed(LockHandler.MSG_HIDE_TIMEOUT, 10 * 1000L);
    }

    private void checkRingerMode() {
        int mode = audioManager.getRingerMode();
        switch (mode) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
            default:
                break;
        }
    }

    private void updateTimeText() {
        String date = DateUtils.getDateTime("h:mm");
        timeText.setText(date);
    }

    /**
     * The overlay is hidden 800 ms after the launch request rather than at once.
     */
    private void hideAfterDelay() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, 800);
    }

    /**
     * Returns false without hiding for a null intent; true means startActivity was called, and an
     * exception it throws reaches the caller.
     */
    private boolean launchIntent(final Intent intent) {
        if (intent == null)
            return false;
        log.debug("launch intent >> " + intent);
        context.startActivity(intent);
        hideAfterDelay();
        return true;
    }

    /**
     * The overlay hides only when IntentLauncher reports the package was launched; false leaves it
     * showing.
     */
    private boolean launchPackageByName(final String packageName) {
        if (packageName == null)
            return false;
        log.debug("launch package >> " + packageName);
        if (IntentLauncher.launchPackage(context, packageName)) {
            hideAfterDelay();
            return true;
        }
        return false;
    }

    /**
     * Vibrates, asks for the call by local broadcast, then stops the countdown so the count text
     * is hidden.
     */
    private void triggerEmergencyCall() {
        vibrator.vibrate(300L);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL"));
        stopEmergencyCountdown();
    }

    private void registerPolicyReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanravex.android.emergency.mdm.service.ACTION_POLICY_PROCESSED");
        intentFilter.addAction("com.lanravex.android.emergency.mdm.service.ACTION_CHANGED_DATE");

        // Both actions get the same handling: the usage tracker re-reads the processed policy.
        policyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.lanravex.android.emergency.mdm.service.ACTION_POLICY_PROCESSED")) {
                    updatePolicyProcessed();
                } else if (intent.getAction().equals("com.lanravex.android.emergency.mdm.service.ACTION_CHANGED_DATE")) {
                    updatePolicyProcessed();
                }
            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(policyReceiver, intentFilter);
    }

    /**
     * Public so code outside this view can forward the same refresh the receiver does.
     */
    public void updatePolicyProcessed() {
        usageTracker.updatePolicyProcessed();
    }

    private void showDisabledUnlockButton(String text) {
        setUnlockButtonState(false, text, null, null);
    }

    private void enableUnlockButton() {
        setUnlockButtonState(true, null, null, null);
    }

    /**
     * Disabled button whose caption opens the code dialog; text is wrapped in underline tags again
     * by setUnlockButtonState.
     */
    private void showUnlockButtonWithAction(String text, final CodeType codeType, final ResultCallback resultCallback) {
        setUnlockButtonState(false, text, codeType, resultCallback);
    }

    /**
     * Enabled means full opacity, no caption and no caption tap action. Disabled means half
     * opacity, and a non-null codeType turns the caption into an underlined link opening the code
     * dialog.
     */
    private void setUnlockButtonState(boolean isEnabled, String text, final CodeType codeType, final ResultCallback resultCallback) {
        if (isEnabled) {
            unlockButton.setAlpha(1.0f);
            unlockButton.setEnabled(true);
            unlockButton.setText(null);
            unlockButton.setTextOnClickListener(null);
        } else {
            unlockButton.setAlpha(0.5f);
            unlockButton.setEnabled(false);
            if (codeType != null) {
                unlockButton.setText("<u>" + text + "</u>");
                unlockButton.setTextOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCodeInputDialog(codeType, resultCallback);
                    }
                });
            } else {
                unlockButton.setText(text);
            }
        }
    }

    /**
     * Status values used here: 1 when shown, 2 when hiding.
     */
    private void sendLockScreenStatus(int status) {
        Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_CUSTOM_LOCK_SCREEN_STATUS");
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Without a server-time calendar it logs and returns, leaving the tracker's stats unchanged;
     * otherwise it passes the server date as "yyyy. MM. dd" with the application's current usage
     * records.
     */
    private void updateUsageStats() {
        Calendar calendar = ServerTimeUtils.getMdmServerTimeCalendar(context);

        if (calendar == null) {
            log.error("server time is >>>>>>>>>>>  null");
            return;
        }

        log.debug("server time is >>>>>>>>>>> " + DateUtils.getDateTime("yyyy-MM-dd HH:mm:ss", calendar.getTime()));

        Policy.WorkTime workTime = controller.getPolicy().getWorkTime();
        long mdmUseSeconds = 0L;

        if (controller.getPolicy().getUseTimeMillis() > workTime.getAvailableTime()) {
            mdmUseSeconds = workTime.getAvailableTime();
        } else {
            mdmUseSeconds = controller.getPolicy().getUseTimeMillis();
        }

        UsageRecord[] stats = app.getCurrentUsageStats();

        usageTracker.updateUsageStats(DateUtils.getDateTime("yyyy. MM. dd", calendar.getTime()), stats);
    }

    /**
     * The buttons are created with null listeners and the real verify handler is attached in
     * onShow, because AlertDialog buttons only exist once the dialog is shown and a View listener
     * set on the button keeps it from dismissing the dialog on each tap.
     */
    private void showCodeInputDialog(final CodeType codeType, final ResultCallback resultCallback) {

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, StyleIds.AppTheme);
        final DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(contextThemeWrapper);

        String codeTypeStr = null;
        if (codeType == CodeType.ForceUnlock) {
            codeTypeStr = context.getString(StringRes.src_v_bp_code_type_force_unlock);
        } else if (codeType == CodeType.AddAvailableTime) {
            codeTypeStr = context.getString(StringRes.src_v_bp_code_type_add_available_time);
        }

        builder.builder.setCancelable(false)
                .setTitle(StringRes.src_v_bp_input_code_title)
                .setMessage(context.getString(StringRes.src_v_bp_input_code_messsage) + " [" + codeTypeStr + "]")
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        final TextView msgView = new TextView(contextThemeWrapper);
        msgView.setGravity(Gravity.CENTER);
        int padding = ConversionUtils.dpToPx(context, 10);
        msgView.setPadding(padding, padding, padding, padding);

        final TextView timeView = new TextView(contextThemeWrapper);
        timeView.setGravity(Gravity.CENTER);
        timeView.setVisibility(View.GONE);

        final EditText codeEditText = new EditText(contextThemeWrapper);
        // Digits only, at most six; the text watcher below needs exactly six.
        codeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEditText.setGravity(Gravity.CENTER);
        codeEditText.setSingleLine();
        codeEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        builder.layout.addView(codeEditText);
        builder.layout.addView(msgView);
        builder.layout.addView(timeView);

        final AlertDialog codeDialog = builder.builder.create();

        // The dialog has no activity window, so it gets a system window type from DeviceUtils; the
        // flags let it show over the keyguard and turn on and keep on the screen.
        codeDialog.getWindow().setType(DeviceUtils.getSystemWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
        codeDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        codeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                bindCodeVerification(codeType, codeDialog, codeEditText, msgView, timeView, resultCallback);
            }
        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Verify is enabled only with exactly six digits and fewer than five failures:
                // "12345" leaves it off, "123456" turns it on, and during a lockout it stays off
                // whatever is typed.
                codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(failedCodeCount < 5 && codeEditText.getText().length() == 6);
            }
        });

        codeDialog.show();

    }

    private void checkLaunchCooldown(boolean notice) {
        if (!notice && controller.getLastLaunchedTime() > 0L) {
            long elapsed = SystemClock.elapsedRealtime() - controller.getLastLaunchedTime();
        }
    }

    private void refreshLaunchCooldown() {
        checkLaunchCooldown(false);
    }

    /**
     * Runs from onShow, so the dialog is normally showing; the guards cover a null or
     * already-dismissed dialog.
     */
    private void bindCodeVerification(final CodeType codeType, final AlertDialog dialog, final EditText codeEditText, final TextView msgView, final TextView timeView, final ResultCallback resultCallback) {
        if (dialog == null) {
            return;
        }

        if (!dialog.isShowing()) {
            return;
        }

        final Button verifyButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Off until six digits are typed; the text watcher re-enables it.
        verifyButton.setEnabled(false);

        // Reloaded from preferences each time, so a lockout begun in an earlier dialog or process
        // still applies.
        failedCodeCount = PrefUtils.get(context).getInt("mdmFailedCodeCount", 0);
        failedCodeTime = PrefUtils.get(context).getLong("mdmFailedCodeCountTime", 0L);

        // For example, with the fifth failure at time T and the dialog opened at T+4 min, 6
        // minutes of lockout are shown; opened at T+11 min, the counters and stored values are
        // cleared and entry is allowed.
        if (failedCodeCount >= 5) {
            // 코드 5회 이상 오입력시, 10분동안 코드 입력 차단..
            if (lockDuration > System.currentTimeMillis() - failedCodeTime) {
                msgView.append(context.getString(StringRes.src_v_bp_input_code_failed_over_count));
                startCodeLockCountdown(dialog, verifyButton, codeEditText, msgView, timeView);
            } else {
                failedCodeCount = 0;
                failedCodeTime = 0L;
                PrefUtils.remove(context, "mdmFailedCodeCount");
                PrefUtils.remove(context, "mdmFailedCodeCountTime");
            }
        }

        verifyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing master key shows error 1 and counts no failure.
                String masterKey = PrefUtils.get(context).getString("masterKey", null);
                if (masterKey == null) {
                    msgView.setText(StringRes.src_v_bp_input_code_failed_errmsg_1);
                    return;
                }
                try {
                    // The device token is decrypted with the master key, joined with the device
                    // id, encoded and passed to OtpVerifier with the parsed code and 60.
                    // Long.parseLong drops leading zeros, so "012345" is checked as 12345; any
                    // exception shows error 2 without counting a failure.
                    String deviceToken = KeyStoreCrypto.decrypt(context, "AliasDeviceToken", masterKey);
                    String inputCode = codeEditText.getText().toString();
                    boolean isVerified = OtpVerifier.verifyCode(ByteEncoder.encode((deviceToken + DeviceSession.getDeviceId(context)).getBytes()),
                            Long.parseLong(inputCode), 60);
                    // Success clears the count in memory and in preferences, dismisses the dialog,
                    // then reports true so the caller can lift the lock and refresh.
                    if (isVerified) {
                        failedCodeCount = 0;
                        PrefUtils.remove(context, "mdmFailedCodeCount");
                        PrefUtils.remove(context, "mdmFailedCodeCountTime");

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (resultCallback != null) {
                            resultCallback.onResult(true);
                        }
                    } else {
                        // Each failure is counted and stored, shown in the message and cleared
                        // from the input, which turns Verify off through the text watcher. At the
                        // fifth, the time is stamped and stored and the lockout starts; false is
                        // still reported to the callback.
                        failedCodeCount++;
                        PrefUtils.put(context, "mdmFailedCodeCount", Integer.valueOf(failedCodeCount));
                        msgView.setText(context.getString(StringRes.src_v_bp_input_code_failed_not_match, failedCodeCount));
                        codeEditText.setText(null);

                        if (failedCodeCount >= 5) {
                            failedCodeTime = System.currentTimeMillis();
                            PrefUtils.put(context, "mdmFailedCodeCountTime", Long.valueOf(failedCodeTime));
                            startCodeLockCountdown(dialog, verifyButton, codeEditText, msgView, timeView);
                        }

                        if (resultCallback != null) {
                            resultCallback.onResult(false);
                        }
                    }
                } catch (Exception e) {
                    msgView.setText(StringRes.src_v_bp_input_code_failed_errmsg_2);
                    log.error("", e);
                }
            }
        });

    }

    /**
     * Shows the limit note and remaining time, and turns off both input and Verify.
     * MSG_CLEAR_FAILED_CODE_COUNT is rescheduled for a full lockDuration from now and resets only
     * the in-memory count.
     */
    private void startCodeLockCountdown(final AlertDialog dialog, final Button verifyButton, final EditText codeEditText, final TextView msgView, final TextView timeView) {
        if (dialog == null) {
            return;
        }

        if (!dialog.isShowing()) {
            return;
        }

        msgView.append("\n\n(" + context.getString(StringRes.src_v_bp_input_code_limit_10_min) + ")");
        timeView.setVisibility(View.VISIBLE);
        verifyButton.setEnabled(false);
        codeEditText.setText(null);
        codeEditText.setEnabled(false);

        handler.removeMessages(LockHandler.MSG_CLEAR_FAILED_CODE_COUNT);
        handler.sendEmptyMessageDelayed(LockHandler.MSG_CLEAR_FAILED_CODE_COUNT, lockDuration);

        // Ticks once a second while the dialog is showing and stops for good once it is dismissed.
        // Remaining time is counted from failedCodeTime: a fifth failure at T checked at T+9 min
        // 30 s leaves 30000 ms.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    long diff = System.currentTimeMillis() - failedCodeTime;

                    long remain = lockDuration - diff;

                    if (remain > 0) {
                        timeView.setText(DateUtils.getDurationTimeFormat(remain));
                        handler.postDelayed(this, 1000);
                    } else {
                        // At expiry only the in-memory counters reset; input is re-enabled, and
                        // Verify comes back through the text watcher once six digits are typed.
                        failedCodeCount = 0;
                        failedCodeTime = 0L;

                        msgView.setText(null);
                        timeView.setText(null);

                        codeEditText.setEnabled(true);
                        timeView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * The starting count comes from the default preferences, 3 if unset. Traced with 3: shown "3"
     * on press, ticks at 1 s and 2 s show "2" and "1", and the tick at 3 s reaches 0 and places
     * the call.
     */
    private void startEmergencyCountdown() {
        int count = PrefUtils.get(PrefUtils.def(context)).getInt("beginEmergencyCallWidgetCount", 3);
        countdown.set(count);
        emergencyCountText.setText(String.valueOf(countdown.get()));
        emergencyCountText.setVisibility(View.VISIBLE);

        vibrator.vibrate(500L);

        handler.sendEmptyMessageDelayed(LockHandler.MSG_EMERGENCY_COUNTDOWN_TICK, 1000L);
    }

    /**
     * Removing the pending tick is what cancels the call; the count text is hidden and any button
     * animation cleared.
     */
    private void stopEmergencyCountdown() {
        handler.removeMessages(LockHandler.MSG_EMERGENCY_COUNTDOWN_TICK);
        emergencyCountText.setVisibility(View.GONE);
        emergencyCallButton.clearAnimation();
    }

    /**
     * Static, holding its owner only by WeakReference, so queued messages do not keep the view
     * reachable; created in a field initializer, it uses the constructing thread's looper.
     */
    private static class LockHandler extends Handler {

        private static final int MSG_DELAY = 0x1;
        private static final int MSG_HIDE_DELAY_END = 0x2;
        private static final int MSG_HIDE_TIMEOUT = 0x3;
        private static final int MSG_SYSTEM_CONFIG_CHANGED = 0x4;
        /**
         * MSG_SYSTEM_CONFIG_CHANGED is posted 6 s after each successful app launch.
         */
        private static final int MSG_EMERGENCY_COUNTDOWN_TICK = 0x5;
        private static final int MSG_CLEAR_FAILED_CODE_COUNT = 0x6;

        private final WeakReference ownerRef;

        private LockHandler(FrameViewer owner) {
            ownerRef = new WeakReference(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            FrameViewer frameViewer = (FrameViewer) ownerRef.get();

            frameViewer.log.debug("msg what == " + msg.what);

            switch (msg.what) {
                // Sent after the fade-out's duration: the base hide runs and the controller is
                // told the user is present.
                case MSG_HIDE_DELAY_END:
                    frameViewer.hideSuper();
                    frameViewer.controller.setUserPresent(true);
                    break;
                // Fires after 10 s with no touch while shown and asks the controller to turn the
                // screen off.
                case MSG_HIDE_TIMEOUT:
                    frameViewer.controller.screenOff();
                    break;
                case MSG_SYSTEM_CONFIG_CHANGED:
                    frameViewer.checkLaunchCooldown(true);
                    break;
                case MSG_EMERGENCY_COUNTDOWN_TICK:
                    // Each tick takes one from the count; at 0 or below the call fires and no
                    // further tick is queued, otherwise the number is shown, a short 50 ms buzz is
                    // given and the next tick is queued.
                    int count = frameViewer.countdown.decrementAndGet();

                    if (count <= 0) {
                        frameViewer.triggerEmergencyCall();
                        return;
                    }

                    frameViewer.emergencyCountText.setText(String.valueOf(count));
                    frameViewer.vibrator.vibrate(50L);

                    sendEmptyMessageDelayed(MSG_EMERGENCY_COUNTDOWN_TICK, 1000L);
                    break;
                // Clears only the in-memory count; the stored values are removed elsewhere, on
                // success or when the next dialog finds the lockout expired.
                case MSG_CLEAR_FAILED_CODE_COUNT:
                    frameViewer.failedCodeCount = 0;
                    break;
            }
        }
    }

    /**
     * Lays out the shared whitelist four entries per page. The cell arrays are fields overwritten
     * each time a page is built, so they hold the views of the last page instantiated.
     */
    public class WhiteListPagerAdapter extends PagerAdapter {

        private final LayoutInflater inflater;
        private final Context context;
        private final List items;
        private final TextView[] badgeViews = new TextView[4];
        private final LinearLayout[] appViews = new LinearLayout[4];
        private final ImageView[] iconViews = new ImageView[4];
        private final TextView[] labelViews = new TextView[4];
        private int cachedPageCount;
        private final Object lock = new Object();

        public WhiteListPagerAdapter(final Context context, final List<AppLockController.WhitePackageEntry> items) {
            this.context = context;
            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Ceiling of size / 4: 9 entries give 2 + 1 = 3 pages, 8 give 2, 0 give 0.
         */
        public int getTotalPage() {
            int totalPage = items.size() / 4;
            if (items.size() % 4 != 0) {
                totalPage++;
            }
            return totalPage;
        }

        /**
         * Returns the 1-based inclusive entry range for a page: page 0 gives 1..4, page 1 gives
         * 5..8, that is list indices 4 to 7.
         */
        public int[] getPositionByListDataIndex(int index) {
            int start = (index * 4) + 1;
            int end = (index + 1) * 4;

            int[] result = new int[2];
            result[0] = start;
            result[1] = end;

            return result;
        }

        /**
         * Resetting the cache makes the next getCount see a change and notify the pager.
         */
        public void clear() {
            this.cachedPageCount = 0;
        }

        @Override
        public int getCount() {
            // An empty list still reports one page so the pager shows an empty page rather than
            // none.
            if (items.isEmpty()) {
                return 1;
            } else {
                final int _count = getTotalPage();
                // When the page count changes since the last call, the adapter notifies itself
                // from inside getCount.
                if (cachedPageCount != _count) {
                    cachedPageCount = _count;
                    notifyDataSetChanged();
                }
                return _count;
            }
        }

        /**
         * POSITION_NONE makes the pager destroy and rebuild every page on each
         * notifyDataSetChanged, which is how the refilled list and badge counts reach the screen.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final int[] range = getPositionByListDataIndex(position);
            final int start = range[0];
            final int end = range[1];

            log.debug("position=" + position + "[" + items.size() + "] start:" + start + " end:" + end);

            final View view = inflater.inflate(LayoutRes.view_mdm_app_lock_whitelist_pager_item, container, false);
            DialogUtils.setTypeFace(context, view.getRootView(), "fonts/Roboto-Regular.ttf");

            int cellPosition = 0;
            // Walks list indices start-1 to end-1 and stops past the end; with 6 entries, page 1
            // fills cells 0 and 1 from indices 4 and 5 and cells 2 and 3 keep their layout
            // defaults.
            for (int i = start - 1; i < end; i++) {
                if (i + 1 > items.size()) {
                    break;
                }
                final AppLockController.WhitePackageEntry entry = (AppLockController.WhitePackageEntry) items.get(i);

                cellPosition++;

                appViews[0] = view.findViewById(ViewIds.app1);
                appViews[1] = view.findViewById(ViewIds.app2);
                appViews[2] = view.findViewById(ViewIds.app3);
                appViews[3] = view.findViewById(ViewIds.app4);

                badgeViews[0] = view.findViewById(ViewIds.appBadge1);
                badgeViews[1] = view.findViewById(ViewIds.appBadge2);
                badgeViews[2] = view.findViewById(ViewIds.appBadge3);
                badgeViews[3] = view.findViewById(ViewIds.appBadge4);

                iconViews[0] = view.findViewById(ViewIds.icon1);
                iconViews[1] = view.findViewById(ViewIds.icon2);
                iconViews[2] = view.findViewById(ViewIds.icon3);
                iconViews[3] = view.findViewById(ViewIds.icon4);

                labelViews[0] = view.findViewById(ViewIds.label1);
                labelViews[1] = view.findViewById(ViewIds.label2);
                labelViews[2] = view.findViewById(ViewIds.label3);
                labelViews[3] = view.findViewById(ViewIds.label4);

                // cellPosition 1 to 4 maps to cell index 0 to 3; the loop covers at most four
                // entries, so -1 is not reached here.
                int cell = -1;
                if (cellPosition == 1) {
                    cell = 0;
                } else if (cellPosition == 2) {
                    cell = 1;
                } else if (cellPosition == 3) {
                    cell = 2;
                } else if (cellPosition == 4) {
                    cell = 3;
                }

                if (cell != -1) {

                    boolean callLog = false;

                    // Type 1 entries show firstBadgeCount; when that badge is shown with a count
                    // above 0, a tap opens the controller's call-log intent instead of the entry's
                    // own launch. Type 2 entries show secondBadgeCount only, and other types leave
                    // the badge as inflated.
                    if (entry.getType() == 1) {
                        String counterStr = formatBadgeCount(firstBadgeCount);
                        if (counterStr != badgeViews[cell].getText().toString()) {
                            if (counterStr.isEmpty()) {
                                badgeViews[cell].setText(null);
                                badgeViews[cell].setVisibility(View.GONE);
                            } else {
                                badgeViews[cell].setText(counterStr);
                                badgeViews[cell].setVisibility(View.VISIBLE);

                                if (firstBadgeCount > 0) {
                                    callLog = true;
                                }
                            }
                        }
                    } else if (entry.getType() == 2) {
                        String counterStr = formatBadgeCount(secondBadgeCount);
                        if (counterStr != badgeViews[cell].getText().toString()) {
                            if (counterStr.isEmpty()) {
                                badgeViews[cell].setText(null);
                                badgeViews[cell].setVisibility(View.GONE);
                            } else {
                                badgeViews[cell].setText(counterStr);
                                badgeViews[cell].setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    final boolean callLogApp = callLog;
                    ClickAnimUtils.setClickAnimAlpha(appViews[cell], 0.5f);
                    appViews[cell].setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps within 6000 ms of the last successful launch are ignored,
                            // measured with elapsedRealtime so clock changes do not affect it:
                            // last launch at 100000 ms and a tap at 104500 ms gives 4500, logged
                            // as 4, and the tap is dropped.
                            long elapsed = SystemClock.elapsedRealtime() - controller.getLastLaunchedTime();

                            if (controller.getLastLaunchedTime() > 0L && elapsed < 6000L) {
                                log.warn("stop switch apps. waiting..." + (elapsed / 1000L));
                                return;
                            }

                            // Launch order: call-log intent for a badged type-1 entry, else the
                            // entry's own intent, else its package name.
                            boolean launched = false;
                            if (callLogApp) {
                                log.debug("launch call log intent !");
                                launched = launchIntent(controller.getCallLogIntent(entry.getPackageName()));
                            } else {
                                if (entry.getIntent() != null) {
                                    launched = launchIntent(entry.getIntent());
                                } else {
                                    launched = launchPackageByName(entry.getPackageName());
                                }
                            }
                            // Only a successful launch starts the 6-second guard and queues the
                            // matching handler message.
                            if (launched) {
                                controller.setLastLaunchedTime(SystemClock.elapsedRealtime());
                                handler.sendEmptyMessageDelayed(LockHandler.MSG_SYSTEM_CONFIG_CHANGED, 6000L);
                            }
                        }
                    });

                    iconViews[cell].setImageDrawable(entry.getIcon());

                    labelViews[cell].setText(entry.getLabel());
                }
            }

            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own inflated view, so identity is plain equality.
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Receives true after a verified code and false after each mismatch; callers here act only on
     * true.
     */
    private interface ResultCallback {
        void onResult(boolean isValid);
    }


}
