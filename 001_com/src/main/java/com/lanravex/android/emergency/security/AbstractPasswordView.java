/*
 * Builds and runs a lock screen that either registers or verifies a PIN, pattern or fingerprint.
 * It inflates the matching input layout into the root view and sends key taps, pattern completions
 * and fingerprint callbacks to one completion step, finishAuth. Subclasses decide what happens on
 * completion, on going home and on a forced lock, through the three abstract methods. Each failed
 * verification raises a stored counter; at ten, a start time is stored and checkFailures re-runs
 * every second through PasswordHandler to show a five-minute countdown before input returns. In
 * verify mode, a target package with fake force stop enabled gets a system-style dialog instead of
 * the password UI.
 */
package com.lanravex.android.emergency.security;

import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.andrognito.patternlockview.PatternLockView;

import app.config.AnimIds;
import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ThemeAttrIds;
import app.config.ViewIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

import app.util.AppHelper;
import app.util.AppUtils;
import app.util.BitUtils;
import app.util.ConversionUtils;
import app.util.DateUtils;
import app.util.DeviceSession;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.FingerprintUtils;
import app.util.KeyStoreCrypto;
import app.util.PrefUtils;

/**
 * PIN 및 PATTERN UI 구성 <br>
 * PIN 및 PATTERN 은 등록 및 확인 모드가 있음.
 */
public abstract class AbstractPasswordView implements View.OnClickListener, PatternLockViewListener {

    /** 로거 */
    private static final Logger logger = Logger.getLogger(AbstractPasswordView.class);

    /** 플래그 - 홈버튼 보이게 */
    public static final int FLAGS_SHOW_HOME = 1;

    /** 플래그 - 광고표시 */
    public static final int FLAGS_SHOW_AD = 1 << 1;
    /** 최대 시도 횟수 초과시 대기시간 5분 */
    private static final long lockoutDurationMillis = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);

    /** 뷰상태 */
    private enum ViewState  { Password, FakeForceStop }

    // view components
    private View rootView;
    private LinearLayout topLayout;
    private LinearLayout bodyLayout;
    private LinearLayout contentLayout;
    /**
     * Inflated PIN, pattern or fingerprint layout currently attached to contentLayout; null before
     * the first build and for BioMetric, which inflates nothing.
     */
    private View passwordView;
    /**
     * Set only by setupPin, so both keys stay null for pattern and fingerprint screens; lockInput
     * and resetUi null-check them for that reason.
     */
    private View backView;
    private View okView;
    private LinearLayout inputLayout;
    private TextView titleText;
    private TextView descriptionText;
    private LinearLayout registerLayout;
    private Button negativeButton;
    private Button positiveButton;
    private ImageView homeImage;

    private LinearLayout passwordExceededLayout;
    private ProgressBar progressBar;
    private TextView timeText;

    private ImageView dot1Image;
    private ImageView dot2Image;
    private ImageView dot3Image;
    private ImageView dot4Image;
    private ImageView fingerPrintImage;

    private PatternLockView patternView;

    /**
     * Type of credential being entered; in Verify mode updateUi re-reads it from the stored
     * setting, overriding the value passed to the constructor.
     */
    private FileLockUtils.PasswordType passwordType;
    /**
     * Register or Verify; updateUi forces it to Register when no security has been set up yet.
     */
    private FileLockUtils.PasswordMode mode;

    private Vibrator vibrator;

    private Animation shakeAnimation;
    private BroadcastReceiver statusReceiver;

    /**
     * Read from the default preferences on every rebuild; in Verify mode it hides the pattern
     * trail and strips the PIN key backgrounds.
     */
    private boolean stealthMode;
    /**
     * Lock record of the target package, filled by loadAppLockInfo and kept between rebuilds when
     * no package name is given.
     */
    private AppLockManager.LockedPackage appLockInfo;
    private ViewState viewState;

    // pin 입력 표시 dot 목록.
    private final List pinDots = new ArrayList(6);
    // pin 의 버튼 목록.
    private final List pinButtons = new ArrayList(10);

    // pin 입력값.
    private String input = "";
    /**
     * Registration progress: 0 while the first entry is taken, 1 while the confirming entry is
     * taken. Both reset methods set it back to 0.
     */
    private int registerStep;
    /**
     * First PIN, or first pattern hash, entered during registration; finishAuth encrypts and
     * stores this value, not the confirming entry.
     */
    private String firstInput;
    // 옵션에 pin auto done 이 활성화 되어 있으면, 저장되어 있는 비밀번호. 길이를 맞춰야 하기 때문에.
    private String storedPin;
    /**
     * True while the lockout screen is applied; lockInput checks it so repeated once-per-second
     * calls don't redo the UI changes.
     */
    private boolean contentDisabled;

    // 비밀번호 실패시 화면 처리용
    private final Handler handler = new PasswordHandler(this);
    /**
     * Set from FLAGS_SHOW_HOME; the home icon gets its click handler only when this is true and
     * the view exists in the layout.
     */
    private boolean showHome;
    private boolean showAd;
    private AlertDialog fakeForceStopDialog;
    /**
     * While true, updateUi skips the fake force stop dialog and onForceStopOk does not go home.
     * Only the static setter and the updateUi password branch change it.
     */
    private boolean forceStopDismissed;
    /**
     * Number of 100 ms top-task polls made since the last reset; PasswordHandler stops polling
     * once it passes 50.
     */
    private int topCheckCount;
    private final Context context;
    /**
     * Set when updateUi finds no security set up and switches to PIN registration.
     */
    private boolean firstLoad;

    /** Handler */
    private static class PasswordHandler extends Handler {

        /** Key 입력후 Animation 이 완료되면 비밀번호가 틀렸음을 표시해야 함 */
        private static final int MESSAGE_INPUT_ERROR_DONE = 1;
        /** 상위 실행 Activity 바뀌는거 체크 */
        private static final int MESSAGE_TOP_CHECK = 2;
        /** 이전 실패 카운트 체크 */
        private static final int MESSAGE_CHECK_FAILURES = 3;

        /**
         * Weak, so messages still queued after the view is gone do not keep it reachable; once it
         * has been collected, handleMessage simply returns.
         */
        private final WeakReference activityRef;

        private PasswordHandler(AbstractPasswordView owner) {
            this.activityRef = new WeakReference(owner);
        }
        @Override
        public void handleMessage(final Message message) {
            final AbstractPasswordView owner = (AbstractPasswordView) activityRef.get();
            if (owner == null) return;

            if (message.what == MESSAGE_INPUT_ERROR_DONE) {
                // Sent by shakeInput after the shake animation time; clears the animation and
                // resets the entry for PIN or pattern. Other types do nothing here.
                switch (AbstractPasswordView.getPasswordType(owner)) {
                    case Pin:
                        AbstractPasswordView.getInputLayout(owner).clearAnimation();
                        AbstractPasswordView.resetPinFromHandler(owner);
                        break;
                    case Pattern:
                        AbstractPasswordView.getPatternView(owner).clearAnimation();
                        AbstractPasswordView.resetPatternFromHandler(owner);
                        break;
                }
            }
            else if (message.what == MESSAGE_TOP_CHECK) {
                // Polls every 100 ms. Polling stops with onForceLock(false) either on the 51st
                // poll, about five seconds in, or as soon as the top task belongs to another
                // package. The count goes back to 0 either way.
                AbstractPasswordView.setTopCheckCount(owner, AbstractPasswordView.getTopCheckCount(owner) + 1);

                // The top task may be null; then only the poll-count limit can end the loop.
                final ActivityManager.RunningTaskInfo topTask = AppUtils.getTopRunningTask(AbstractPasswordView.getContext(owner));
                if (AbstractPasswordView.getTopCheckCount(owner) > 50
                    || (topTask != null && !topTask.topActivity.getPackageName().equals(AbstractPasswordView.getContext(owner).getPackageName()))) {
                    AbstractPasswordView.setTopCheckCount(owner, 0);
                    owner.onForceLock(false);
                }
                else {
                    // Re-posts the same message to continue polling.
                    sendEmptyMessageDelayed(message.what, 100);
                }
            }
            else if (message.what == MESSAGE_CHECK_FAILURES) {
                // One tick of the lockout countdown, scheduled by checkFailures.
                AbstractPasswordView.checkFailuresFromHandler(owner);
            }
        }
    }

    /** 생성자 */
    public AbstractPasswordView(Context context, View rootView, FileLockUtils.PasswordMode mode) {
        // Reads the current password type through the root view's context, then delegates to the
        // full constructor with no flags.
        this(context, rootView, mode, FileLockUtils.getCurrentPasswordType(rootView.getContext()));
    }

    /** 생성자 */
    public AbstractPasswordView(Context context, View rootView, FileLockUtils.PasswordMode mode, int flags) {
        this(context, rootView, mode, FileLockUtils.getCurrentPasswordType(rootView.getContext()), flags);
    }

    /** 생성자 */
    public AbstractPasswordView(Context context, View rootView, FileLockUtils.PasswordMode mode, FileLockUtils.PasswordType passwordType) {
        this(context, rootView, mode, passwordType, 0);
    }

    /** 생성자 */
    public AbstractPasswordView(Context context, View rootView, FileLockUtils.PasswordMode mode, FileLockUtils.PasswordType passwordType, int flags) {
        // The full constructor runs setUp, which registers the broadcast receiver and builds the
        // UI. Any subclass override reached from there runs before the subclass's own field
        // initialisers.
        this.context = context;
        this.rootView = rootView;
        this.mode = mode;
        this.passwordType = passwordType;

        // Flags are bit masks: passing 3 sets both showHome (bit 1) and showAd (bit 2); 0 sets
        // neither.
        if (BitUtils.bitwise(flags, FLAGS_SHOW_HOME)) this.showHome = true;
        if (BitUtils.bitwise(flags, FLAGS_SHOW_AD)) this.showAd = true;

        setUp();
    }

    /**
     * Rebuilds without a package name, so loadAppLockInfo keeps whatever lock record was loaded
     * before.
     */
    protected void updateUi() {
        updateUi(null);
    }
    /**
     * Rebuilds the screen for the given package, which may bring up the fake force stop dialog
     * and, for fingerprint, hand off to the protect activity.
     */
    public void setTargetPackage(String packageName) {
        updateUi(packageName);
    }
    protected void updateUi(String packageName) {
        updateUi(packageName, null);
    }
    /**
     * Looks up every view again on each call, then either shows the fake force stop dialog or
     * inflates the password layout for the current type. The ad image is set up only on the
     * password path, because the fake-force-stop branch returns early.
     */
    protected void updateUi(String packageName, String hint) {
        logger.debug("update ui[" + hashCode() + "] >> " + packageName + " cls:" + hint);

    	topLayout = (LinearLayout) rootView.findViewById(ViewIds.topLayout);
    	bodyLayout = (LinearLayout) rootView.findViewById(ViewIds.bodyLayout);
    	contentLayout = (LinearLayout) rootView.findViewById(ViewIds.contentLayout);

    	inputLayout = (LinearLayout) rootView.findViewById(ViewIds.inputLayout);

    	titleText = (TextView) rootView.findViewById(ViewIds.titleText);
    	descriptionText = (TextView) rootView.findViewById(ViewIds.descriptionText);

    	registerLayout = (LinearLayout) rootView.findViewById(ViewIds.registerLayout);
    	negativeButton = (Button) rootView.findViewById(ViewIds.negativeBtn);
    	positiveButton = (Button) rootView.findViewById(ViewIds.positiveBtn);

    	homeImage = (ImageView) rootView.findViewById(ViewIds.home);

        passwordExceededLayout = (LinearLayout) rootView.findViewById(ViewIds.passwordExceededLayout);
        progressBar = (ProgressBar) rootView.findViewById(ViewIds.progressBar);
        timeText = (TextView) rootView.findViewById(ViewIds.timeText);

        // All three must hold: Verify mode, a known lock record, and fake force stop enabled and
        // not yet dismissed for it.
        if (mode == FileLockUtils.PasswordMode.Verify &&
                (loadAppLockInfo(packageName) != null) &&
                (appLockInfo.isFakeForceStopEnabled() && !forceStopDismissed)) {
            setViewState(ViewState.FakeForceStop);

            showFakeForceStop();
            return;
        }
        else {
            // Clearing the dismissal here means the next rebuild for a package with fake force
            // stop enabled shows the dialog again.
            forceStopDismissed = false;

            setViewState(ViewState.Password);

            // With no security set up, the requested mode and type are overridden: the user is
            // always sent to PIN registration first.
            if (!DeviceSession.isSecurityEnable(context)) {
                logger.debug("first load >>>>>>>>>>>>>>>>>>>>>>> ");
                firstLoad = true;
                mode = FileLockUtils.PasswordMode.Register;
                passwordType = FileLockUtils.PasswordType.Pin;
            }

            if (showHome) {
                // A missing home view is only logged; the rest of the screen still builds.
                if (homeImage == null) {
                    logger.error("may be do not have application overlay privileges !");
                }
                else {
                    homeImage.setVisibility(View.VISIBLE);
                    homeImage.setOnClickListener(this::onHomeClick);
                }
            }

            // Cancel goes through onRegisterCancel, which does nothing in Verify mode.
            negativeButton.setOnClickListener(this::onCancelClick);

            switch (this.mode) {
                case Verify:
                    titleText.setText(StringRes.src_v_p_verify);

                    passwordType = FileLockUtils.getCurrentPasswordType(context);
                    break;
                case Register:
                    titleText.setText(StringRes.src_v_p_register);

                    registerLayout.setVisibility(View.VISIBLE);
                    break;
            }

            // 다시그린다.
            if (passwordView != null) {
                contentLayout.removeView(passwordView);
                passwordView = null;
            }

            stealthMode = PrefUtils.get(PrefUtils.def(this.context)).getBoolean("securityAppLockStealthMode", false);

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates the layout for the type and runs its setup. BioMetric opens the system
            // prompt and adds no view.
            switch (passwordType) {
                case Pin:
                    passwordView = inflater.inflate(LayoutRes.view_security_app_lock_password_inc_pin, contentLayout, false);
                    contentLayout.addView(passwordView);

                    setupPin();
                    break;
                case Pattern:
                    passwordView = inflater.inflate(LayoutRes.view_security_app_lock_password_inc_pattern, contentLayout, false);
                    contentLayout.addView(passwordView);

                    setupPattern();
                    break;

                case FingerPrint:
                    passwordView = inflater.inflate(LayoutRes.view_security_app_lock_password_inc_fingerprint, contentLayout, false);
                    contentLayout.addView(passwordView);

                    startFingerprint(packageName);
                    break;
                case BioMetric:
                    showBiometricPrompt();
                    break;

            }

            // 암호실패 컨텐츠 비활성화
            contentDisabled = false;
            checkFailures();

        }

        // AD
        {
            ImageView adImageView = (ImageView) rootView.findViewById(ViewIds.adImageView);
            AnimationDrawable adImage = AppHelper.getAdDrawable(context, true,5000);
            adImageView.setImageDrawable(adImage);
            adImageView.setVisibility(showAd ? View.VISIBLE : View.GONE);
            adImage.start();
        }
    }

    /**
     * Package-level static accessors that let the nested handler and the anonymous callbacks reach
     * private state through the owning instance.
     */
    static Context getContext(AbstractPasswordView self) {
        return self.context;
    }

    static Logger getLogger() {
        return logger;
    }
    static FileLockUtils.PasswordType getPasswordType(AbstractPasswordView self) {
        return self.passwordType;
    }
    static AppLockManager.LockedPackage getAppLockInfo(AbstractPasswordView self) {
        return self.appLockInfo;
    }
    static LinearLayout getInputLayout(AbstractPasswordView self) {
        return self.inputLayout;
    }
    static PatternLockView getPatternView(AbstractPasswordView self) {
        return self.patternView;
    }
    static Handler getHandler(AbstractPasswordView self) {
        return self.handler;
    }
    static ImageView getFingerPrintImage(AbstractPasswordView self) {
        return self.fingerPrintImage;
    }
    static int getTopCheckCount(AbstractPasswordView self) {
        return self.topCheckCount;
    }
    static void setTopCheckCount(AbstractPasswordView self, int topCheckCount) {
        self.topCheckCount = topCheckCount ;
    }
    static void setForceStopDismissed(AbstractPasswordView self, boolean forceStopDismissed) {
        self.forceStopDismissed = forceStopDismissed;
    }

    static AlertDialog getFakeForceStopDialog(AbstractPasswordView self) {
        return self.fakeForceStopDialog;
    }

    /**
     * Order matters: the shake animation and vibrator must exist before the first updateUi, and
     * the receiver is registered before the UI can forward to the protect activity that answers
     * through it.
     */
    private void setUp() {
        rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                logger.debug("focus ============================ " + hasFocus);
            }
        });
        shakeAnimation = AnimationUtils.loadAnimation(context, AnimIds.shake);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Only the protect-activity status action is handled; any other action is ignored.
                if (action.equals("com.lanravex.android.emergency.security.ACTION_PROTECT_ACTIVITY_STATUS")) {
                    AppLockProtectActivity.ProtectStatus statusType = (AppLockProtectActivity.ProtectStatus) intent.getSerializableExtra("statusType");
                    // Ongoing updates carry a "text" message and a "warn" flag that picks the
                    // warning colour.
                    if (statusType == AppLockProtectActivity.ProtectStatus.Ongoing) {
                        String text = intent.getStringExtra("text");
                        boolean warn = intent.getBooleanExtra("warn", false);

                        setDescriptionFromHandler(AbstractPasswordView.this, text, warn);
                    }
                    else if (statusType == AppLockProtectActivity.ProtectStatus.Finish) {
                        // On success, only a FingerPrint result finishes authentication here; PIN
                        // and pattern results are accepted without any action.
                        if (intent.getBooleanExtra("success", false)) {
                            FileLockUtils.PasswordType passwordType = (FileLockUtils.PasswordType) intent.getSerializableExtra("passwordType");
                            logger.debug("success >> " + passwordType);

                            if (passwordType != null) {
                                switch (passwordType) {
                                    case FingerPrint:
                                        if (getFingerPrintImage(AbstractPasswordView.this) != null) {
                                            getFingerPrintImage(AbstractPasswordView.this).setImageDrawable(ContextCompat.getDrawable(context, DrawableRes.ic_action_fingerprint_success));
                                        }
                                        finishAuthFromHandler(AbstractPasswordView.this);
                                        break;
                                    case Pin:
                                    case Pattern:
                                        break;
                                }
                            }
                        }
                        else {
                            // An unsuccessful finish sends the user home.
                            onHome();
                        }

                        // check top
                        setTopCheckCount(AbstractPasswordView.this, 0);
                        getHandler(AbstractPasswordView.this).removeMessages(PasswordHandler.MESSAGE_TOP_CHECK);
                        getHandler(AbstractPasswordView.this).sendEmptyMessage(PasswordHandler.MESSAGE_TOP_CHECK);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lanravex.android.emergency.security.ACTION_PROTECT_ACTIVITY_STATUS");

        // Registered with LocalBroadcastManager, so only broadcasts from inside this process reach
        // it; destory unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, intentFilter);

        updateUi();
    }

    /**
     * Unregisters the status receiver and drops every queued handler message, which stops top-task
     * polling and the lockout countdown.
     */
    public void destory() {
        if (statusReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops only the countdown ticks; the next checkFailures call, for example from updateUi,
     * restarts them.
     */
    public void onRootViewPause(){
        handler.removeMessages(PasswordHandler.MESSAGE_CHECK_FAILURES);
    }
    public void onRootViewDestory(){}
    public void onRootViewResume() {}

    /**
     * PatternLockViewListener callback for a cleared pattern; only logged.
     */
    @Override
    public void onCleared() {
        logger.debug("-");
    }

    private Drawable getDotDrawable(boolean selected) {
        return selected ?
                ContextCompat.getDrawable(context, DrawableRes.security_password_pin_oval_image_selected) :
                ContextCompat.getDrawable(context, DrawableRes.security_password_pin_oval_image_normal);
    }

    /**
     * Maps indexes 0 to 3 onto the four dot fields and returns null for anything else, so callers
     * must null-check.
     */
    private ImageView getDotImage(int index) {
        switch (index) {
            case 0:
                return dot1Image;
            case 1:
                return dot2Image;
            case 2:
                return dot3Image;
            case 3:
                return dot4Image;

            default:
                return null;
        }
    }

    /**
     * Maps a key id to its digit. Back gives -1, OK gives 99 and any other id gives
     * Integer.MAX_VALUE, which onClick ignores; for example number7 gives 7.
     */
    private int getDigitForButton(int viewId) {
        if (viewId == ViewIds.number1) return 1;
        else if (viewId == ViewIds.number2) return 2;
        else if (viewId == ViewIds.number3) return 3;
        else if (viewId == ViewIds.number4) return 4;
        else if (viewId == ViewIds.number5) return 5;
        else if (viewId == ViewIds.number6) return 6;
        else if (viewId == ViewIds.number7) return 7;
        else if (viewId == ViewIds.number8) return 8;
        else if (viewId == ViewIds.number9) return 9;
        else if (viewId == ViewIds.number0) return 0;
        else if (viewId == ViewIds.back) return -1;
        else if (viewId == ViewIds.ok) return 99;
        else return Integer.MAX_VALUE;
    }

    /**
     * Requires the context to be an AppCompatActivity; the cast throws ClassCastException
     * otherwise. The callbacks run through postRunnable on the handler, and errors and failures
     * are only logged.
     */
    private void showBiometricPrompt() {
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("unlock")
                .setSubtitle("sub unlock")
                .setDescription("lock~~~")
                .setNegativeButtonText(context.getString(android.R.string.cancel))
                .build();

        // Runs each prompt callback by posting it to the handler.
        final Executor executor = this::postRunnable;
        AppCompatActivity activity = (AppCompatActivity) this.context;
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                logger.error("authentication error: " + errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                logger.error("Authentication failed");
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                result.getCryptoObject();
            }
        });
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * In Verify mode, if the fingerprint check does not report Success, the stored type is
     * switched to Pin and the screen is rebuilt. Because updateUi re-reads the type in Verify
     * mode, a PIN pad appears. Otherwise recognition runs either here or in
     * AppLockProtectActivity.
     */
    private void startFingerprint(final String packageName) {
        if (mode == FileLockUtils.PasswordMode.Verify &&
                FingerprintUtils.getFingerPrintResultType(context) != FingerprintUtils.FingerprintResultType.Success) {
            DialogUtils.showToast(context, context.getString(StringRes.src_v_p_deleted_fingerprint_changed_to_pin));

            PrefUtils.put(PrefUtils.def(context), "securityPasswordType", FileLockUtils.PasswordType.Pin.toString());
            updateUi();
            return;
        }

        fingerPrintImage = (ImageView) rootView.findViewById(ViewIds.fingerPrintImage);

        registerLayout.setVisibility(View.INVISIBLE);
        inputLayout.setVisibility(View.GONE);

        setDescription(context.getString(StringRes.src_v_p_on_recognize_fingerprint_sensor));

        // Activity 가 아닌 context 에서 앱 잠금 시에는 AppLockProtectActivity 로 지문 인식을 넘긴다.
        boolean activityContext = (this.context instanceof Activity);

        // When a package is locked from a non-Activity context, recognition moves to the protect
        // activity. Polling stops, onForceLock(true) runs, and the result returns through the
        // status receiver. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
        // non-Activity context.
        if (packageName != null && (!activityContext)) {
            // app lock start
            handler.removeMessages(PasswordHandler.MESSAGE_TOP_CHECK);
            onForceLock(true);

            Intent intent = new Intent(this.context, AppLockProtectActivity.class);
            intent.putExtra("passwordType", this.passwordType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            logger.debug("=> forward app lock protector activity.");

            return;
        }

        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // Without a cipher the method returns after the fingerprint layout is shown, so nothing
        // listens for the sensor.
        Cipher cipher = KeyStoreCrypto.getCipher(context, "keystoreUtils_KeyStore_finger_print", Cipher.ENCRYPT_MODE);
        if (cipher == null) {
            logger.error("cipher is null.");
            return;
        }

        CancellationSignal cancellationSignal = new CancellationSignal();
        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);

        // Errors, help hints and failed reads are shown in the warning colour; only a success
        // finishes authentication.
        FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                setDescriptionFromHandler(AbstractPasswordView.this, errString.toString(), true);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                setDescriptionFromHandler(AbstractPasswordView.this, helpString.toString(), true);
            }

            @Override
            public void onAuthenticationFailed() {
                setDescriptionFromHandler(AbstractPasswordView.this, context.getString(StringRes.src_a_alp_failed_recognition_fingerprint), true);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                getFingerPrintImage(AbstractPasswordView.this).setImageDrawable(ContextCompat.getDrawable(context, DrawableRes.ic_action_fingerprint_success));

                finishAuthFromHandler(AbstractPasswordView.this);
            }
        };
        // Passing the handler makes the callbacks arrive on its thread.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /*flag*/, authenticationCallback, handler);
    }

    /**
     * Each dot is 30 dp square; every dot after the first gets a 15 dp left margin, so the third
     * dot sits 15 dp after the second.
     */
    private void addPinDot() {
        ImageView pinDot = new ImageView(context);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(ConversionUtils.dpToPx(context, 30), ConversionUtils.dpToPx(context, 30));

        // 첫 dot 이 아니면 왼쪽 여백
        if (!pinDots.isEmpty()) {
            params.setMargins(ConversionUtils.dpToPx(context, 15), 0, 0, 0);
        }

        pinDot.setLayoutParams(params);
        pinDot.setBackgroundResource(DrawableRes.security_password_pin_oval_image_selected);

        pinDots.add(pinDot);
        inputLayout.addView(pinDot);
    }

    /**
     * Removes the entry at index 0; every dot uses the same selected background, so the visible
     * count drops by one. Does nothing on an empty list.
     */
    private void removeLastDot() {
        if (pinDots.isEmpty()) return;

        ImageView pinDot = (ImageView) pinDots.remove(0);
        inputLayout.removeView(pinDot);
    }

    /**
     * Empties both the tracking list and inputLayout, so the two stay in step.
     */
    private void clearPinDots() {
        pinDots.clear();
        inputLayout.removeAllViews();
    }

    static void resetPatternFromHandler(AbstractPasswordView self) {
        self.resetPatternInput();
    }

    /**
     * Restores the pattern prompt for the mode and clears any registration progress. The buttons
     * return to Cancel and a disabled Continue.
     */
    private void resetPatternInput() {
        switch (this.mode) {
            case Verify:
                this.setDescription(context.getString(StringRes.src_v_p_draw_current_pattern));
                patternView.setInStealthMode(stealthMode);
                break;
            case Register:
                this.setDescription(context.getString(StringRes.src_v_p_draw_new_pattern));
                break;
        }

        this.enableInput();

        this.patternView.clearPattern();
        this.patternView.setEnabled(true);

        this.negativeButton.setText(android.R.string.cancel);
        this.positiveButton.setText(StringRes.src_v_p_continue);
        this.positiveButton.setEnabled(false);

        this.firstInput = null;
        this.registerStep = 0;
    }

    static void resetPinFromHandler(AbstractPasswordView self) {
        self.resetPinInput();
    }

    /**
     * Re-reads the stored PIN so that auto-done in onClick compares against its current length,
     * then returns the pad to its empty start state.
     */
    private void resetPinInput() {
        storedPin = FileLockUtils.getPin(context);

        switch (this.mode) {
            case Verify:
                this.setDescription(this.context.getString(StringRes.src_v_p_enter_current_pin));
                break;
            case Register:
                this.setDescription(this.context.getString(StringRes.src_v_p_enter_new_pin));
                break;
        }

        this.enableInput();

        this.negativeButton.setText(android.R.string.cancel);
        this.positiveButton.setText(StringRes.src_v_p_continue);
        this.positiveButton.setEnabled(false);

        this.input = "";
        this.firstInput = null;
        this.registerStep = 0;

        this.clearPinDots();
    }

    /**
     * Lets the handler, receiver and fingerprint callbacks set the description through the owning
     * instance.
     */
    static void setDescriptionFromHandler(AbstractPasswordView self, String text, boolean warn) {
        self.setDescriptionWithColor(text, warn);
    }

    private void setDescription(String text) {
        setDescriptionWithColor(text, false);
    }

    /**
     * A true warn uses the primary-dark colour for error text; false uses the standard light-theme
     * text colour.
     */
    private void setDescriptionWithColor(String text, boolean warn) {
        descriptionText.setText(text);

        if (warn)
            descriptionText.setTextColor(this.context.getResources().getColor(ColorRes.color_primary_dark));
        else
            descriptionText.setTextColor(this.context.getResources().getColor(android.R.color.primary_text_light));
    }

    /**
     * Shakes the active input, then after the platform's medium animation time the handler resets
     * it through MESSAGE_INPUT_ERROR_DONE.
     */
    private void shakeInput() {
        if (passwordType == FileLockUtils.PasswordType.Pin)
            inputLayout.startAnimation(shakeAnimation);
        else if (passwordType == FileLockUtils.PasswordType.Pattern)
            patternView.startAnimation(shakeAnimation);

        handler.sendEmptyMessageDelayed(PasswordHandler.MESSAGE_INPUT_ERROR_DONE, this.context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Disables the pad keys or the pattern view. For fingerprint there is nothing to disable, so
     * only the description is cleared.
     */
    private void disableInput() {
        if (passwordType == FileLockUtils.PasswordType.Pin) {
            for (final Object element : pinButtons) {
                final View pinButton = (View) element;
                pinButton.setEnabled(false);
            }

            backView.setEnabled(false);
            okView.setEnabled(false);
        }
        else if (passwordType == FileLockUtils.PasswordType.Pattern) {
            patternView.setEnabled(false);
        }
        else if (passwordType == FileLockUtils.PasswordType.FingerPrint) {
            this.setDescription(null);
        }
    }

    /**
     * Re-enables the pad keys. In Verify mode each key's background follows stealth mode: none
     * when stealth is on, the theme's borderless ripple when off. Also empties the PIN dots.
     */
    private void enableInput() {
        if (passwordType == FileLockUtils.PasswordType.Pin) {
            TypedValue pinButtonOutputValue = new TypedValue();
            context.getTheme().resolveAttribute(ThemeAttrIds.selectableItemBackgroundBorderless, pinButtonOutputValue, true);


            for (final Object element : pinButtons) {
                final View pinButton = (View) element;
                pinButton.setEnabled(true);

                if (this.mode == FileLockUtils.PasswordMode.Verify) {
                    if (stealthMode) {
                        // transparent background
                        DeviceUtils.setBackground(pinButton, null);
                    }
                    else {
                        pinButton.setBackgroundResource(pinButtonOutputValue.resourceId);
                    }
                }
            }

            backView.setEnabled(true);
            okView.setEnabled(true);

            this.clearPinDots();
        }
        else if (passwordType == FileLockUtils.PasswordType.Pattern) {
            patternView.setEnabled(true);
        }
    }

    /**
     * Used as the BiometricPrompt executor, so prompt callbacks run on the handler's thread.
     */
    private void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Second registration step: reopens the pattern for the confirming draw and relabels the
     * positive button OK.
     */
    private void onPatternConfirmClick(View v) {
        this.enableInput();

        this.positiveButton.setText(android.R.string.ok);
        this.patternView.clearPattern();

        setDescription(this.context.getString(StringRes.src_v_p_confirm_draw_pattern_again));
    }

    @Override
    public void onStarted() {
        logger.debug("-");
    }

    @Override
    public void onProgress(List<PatternLockView.Dot> progressPattern) {
        logger.debug("-");
    }

    /**
     * A pattern under four dots is rejected with a warning only at step 0; at step 1 it is
     * ignored. Valid patterns are compared as the SHA-1 string from PatternLockUtils, never as raw
     * dots.
     */
    @Override
    public void onComplete(List<PatternLockView.Dot> pattern) {
        logger.debug("- >> " + pattern.size());

        if (pattern.size() < 4) {
            // working pattern view message
            if (registerStep == 0) {
                patternView.setViewMode(2);
                setDescriptionWithColor(context.getString(StringRes.src_v_p_pattern_min_dots), true);

                pattern.clear();
            }

            return;
        }

        String patternStr = PatternLockUtils.patternToSha1(patternView, pattern);

        // First draw: keep the hash, lock the view, and let Continue start the confirming draw.
        // Retry goes through onRegisterCancel, which at step 1 resets the whole registration.
        if (this.mode == FileLockUtils.PasswordMode.Register) {
            if (registerStep == 0) {
                disableInput();
                patternView.setViewMode(0);

                setDescription(this.context.getString(StringRes.src_v_p_entered_pattern));

                negativeButton.setText(StringRes.src_v_p_retry);
                positiveButton.setText(StringRes.src_v_p_continue);
                positiveButton.setEnabled(true);
                positiveButton.setOnClickListener(this::onPatternConfirmClick);

                this.firstInput = patternStr;
                registerStep = 1;
            }
            else if (registerStep == 1) {
                // On a mismatch the input stays disabled; the user must press the negative button,
                // which at step 1 resets the registration.
                if (this.firstInput == null || !this.firstInput.equals(patternStr)) {
                    patternView.setViewMode(2);
                    setDescriptionWithColor(this.context.getString(StringRes.src_v_p_not_match_pattern_try_again), true);

                    negativeButton.setText(android.R.string.cancel);
                    positiveButton.setEnabled(false);
                    disableInput();
                }
                else {
                    finishAuth();
                }
            }
        }
        else if (this.mode == FileLockUtils.PasswordMode.Verify) {
            // recordFailure returns true when this failure starts a lockout; the shake is then
            // skipped because lockInput has already taken over the screen.
            if (!checkPassword(patternStr)) {
                patternView.setViewMode(2);
                setDescriptionWithColor(this.context.getString(StringRes.src_v_p_not_match_pattern), true);
                if (!recordFailure()) {
                    shakeInput();
                }
            }
            else {
                patternView.setViewMode(0);
                finishAuth();
            }
        }
    }

    static void finishAuthFromHandler(AbstractPasswordView self) {
        self.finishAuth();
    }

    /**
     * Register mode saves the type and then stores the credential for it: an encrypted PIN through
     * DeviceSession, an encrypted pattern hash in preferences, or removal of that pattern entry
     * for fingerprint. Verify mode clears the failure record. Either way, onDestory(true) follows.
     */
    private void finishAuth() {
        disableInput();

        if (this.mode == FileLockUtils.PasswordMode.Register) {
            registerLayout.setVisibility(View.INVISIBLE);

            PrefUtils.put(PrefUtils.def(context), "securityPasswordType", this.passwordType.toString());
            String encryptedText;
            if (this.passwordType == FileLockUtils.PasswordType.Pin) {
                encryptedText = KeyStoreCrypto.encrypt(context, "AliasDeviceToken", this.firstInput);

                DeviceSession.setSecurityEnable(context, encryptedText);
            }
            else if (this.passwordType == FileLockUtils.PasswordType.Pattern) {
                encryptedText = KeyStoreCrypto.encrypt(context, "AliasDeviceToken", this.firstInput);

                PrefUtils.put(context, "securityPasswordExtension", encryptedText);
            }
            else if (this.passwordType == FileLockUtils.PasswordType.FingerPrint) {
                PrefUtils.remove(context, "securityPasswordExtension");
            }
        }
        else if (this.mode == FileLockUtils.PasswordMode.Verify) {
            clearPasswordFailures();
        }

        this.onDestory(true);
    }

    /**
     * Acts only in Register mode: at step 1 it restarts entry, at step 0 it closes the screen with
     * onDestory(false).
     */
    private void onRegisterCancel() {
        if (this.mode == FileLockUtils.PasswordMode.Register) {
            if (registerStep == 1) {
                if (this.passwordType == FileLockUtils.PasswordType.Pin) {
                    resetPinInput();
                }
                else if (this.passwordType == FileLockUtils.PasswordType.Pattern) {
                    resetPatternInput();
                }
            }
            else {
                this.onDestory(false);
            }
        }
    }

    /**
     * PIN completion. In Register mode the first entry is kept and the pad cleared for
     * confirmation; a matching second entry finishes. In Verify mode the entry is checked against
     * the stored PIN.
     */
    private void onInputComplete() {
        if (this.mode == FileLockUtils.PasswordMode.Register) {
            if (registerStep == 0) {
                this.firstInput = this.input;
                registerStep = 1;

                this.input = "";
                this.positiveButton.setText(android.R.string.ok);

                setDescription(this.context.getString(StringRes.src_v_p_confirm_enter_again_password));
                setAllDots(false);
                clearPinDots();
            }
            else if (registerStep == 1) {
                // On a mismatch the pad stays disabled until Cancel resets the registration.
                if (!this.firstInput.equals(this.input)) {
                    setDescriptionWithColor(this.context.getString(StringRes.src_v_p_not_match_pin_try_again), true);
                    this.disableInput();
                    positiveButton.setEnabled(false);
                }
                else {
                    finishAuth();
                }
            }
        }
        else if (this.mode == FileLockUtils.PasswordMode.Verify) {
            // shakeInput queues its reset before recordFailure runs. On the tenth failure,
            // checkFailures removes that queued message, so the lockout screen is not reset away.
            if (!this.checkPassword(this.input)) {
                setDescriptionWithColor(this.context.getString(StringRes.src_v_p_not_match_pin), true);
                this.shakeInput();

                recordFailure();
            }
            else {
                finishAuth();
            }
        }
    }

    /**
     * Applies one dot drawable to every index that getDotImage maps; unmapped indexes give null
     * and are skipped.
     */
    private void setAllDots(boolean selected) {
        Drawable dotDrawable = this.getDotDrawable(selected);

        for (int i = 0; i < 6; i++) {
            ImageView dotImage = this.getDotImage(i);
            if (dotImage != null) dotImage.setImageDrawable(dotDrawable);
        }
    }

    private void updateDot(int index, boolean selected) {
        ImageView dotImage = this.getDotImage(index);
        if (dotImage != null) dotImage.setImageDrawable(this.getDotDrawable(selected));
    }

    /**
     * Disables input before comparing, whatever the result. A PIN is compared with
     * FileLockUtils.getPin and a pattern hash with the decrypted stored value. Any other type
     * returns true.
     */
    private boolean checkPassword(String password) {
        disableInput();

        switch (passwordType) {
            case Pin:
                if (!FileLockUtils.getPin(this.context).equals(password)) {
                    positiveButton.setEnabled(false);
                    return false;
                }
                break;
            case Pattern:
                String patternPassword = PrefUtils.get(this.context).getString("securityPasswordExtension", null);
                String decryptedText = KeyStoreCrypto.decrypt(context, "AliasDeviceToken", patternPassword);
                if (!decryptedText.equals(password)) {
                    positiveButton.setEnabled(false);
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * Example: a stored count of 9 becomes 10, the current time is saved as the lockout start, the
     * lockout is applied, and true is returned. Below ten it only saves the count.
     */
    private boolean recordFailure() {
        int fails = PrefUtils.get(this.context).getInt("securityPFC", 0);

        PrefUtils.put(this.context, "securityPFC", ++fails);

        logger.debug("pfc = " + fails);

        if (fails >= 10) {
            logger.warn("oveflow pfc.");

            PrefUtils.put(this.context, "securityPFCT", System.currentTimeMillis());
            checkFailures();

            return true;
        }

        return false;
    }

    static void checkFailuresFromHandler(AbstractPasswordView self) {
        self.checkFailures();
    }

    /**
     * Removes both the counter and the start time; the next checkFailures then falls into the
     * release branch.
     */
    private void clearPasswordFailures() {
        contentDisabled = false;

        PrefUtils.remove(context, "securityPFC");
        PrefUtils.remove(context, "securityPFCT");
    }

    /** 실패회수 확인 */
    private void checkFailures() {
        // Starts with elapsed time since the stored lockout start, or 0 when there is none.
        // Example: 60000 ms into the 300000 ms lockout gives 20% progress, 240000 ms shown as
        // remaining, and a tick in one second. A negative or expired duration releases the lockout
        // and clears the record.
        int fails = PrefUtils.get(context).getInt("securityPFC", 0);
        long failureStartTime = PrefUtils.get(context).getLong("securityPFCT", 0L);
        long duration = 0;
        if (failureStartTime > 0) duration = System.currentTimeMillis() - failureStartTime;

        logger.debug("pfc = " + fails + " pfct = " + failureStartTime + " duration = " + duration);

        long lockout = lockoutDurationMillis;

        // Applies the lockout UI whenever ten or more failures are stored, before the timing
        // check.
        if (fails >= 10) {
            lockInput();
        }
        if (failureStartTime > 0 && duration >= 0 && duration < lockout) {
            // Drops any pending post-shake reset so it cannot re-enable input during the lockout.
            handler.removeMessages(PasswordHandler.MESSAGE_INPUT_ERROR_DONE);

            double p = 0d;

            if (duration > 0) p = (duration / (double) lockout) * 100;

            logger.debug("p = " + p);

            progressBar.setProgress((int) p);

            long s = lockout - duration;
            if (s > 0) timeText.setText(DateUtils.getDurationTimeFormat(s));

            handler.removeMessages(PasswordHandler.MESSAGE_CHECK_FAILURES);
            handler.sendEmptyMessageDelayed(PasswordHandler.MESSAGE_CHECK_FAILURES, 1000);
        }
        else {
            logger.debug("release >> password exceeded.");

            // A positive duration here means a lockout has just run out, so the normal input is
            // restored. With no start time stored, duration is 0 and the UI is left as is.
            if (duration > 0) {
                // lock 이후 resetUi
                resetUi();
            }

            clearPasswordFailures();
            handler.removeMessages(PasswordHandler.MESSAGE_CHECK_FAILURES);
        }
    }

    /** password exceeded layout show */
    private void lockInput() {
        // Returns at once while the lockout is already applied.
        if (contentDisabled) return;
        logger.debug("content disabled.");

        contentDisabled = true;

        // Disables and dims the whole entry area. The pattern view is switched off through
        // setInputEnabled, and the pad keys lose both enabled and clickable states.
        setDescriptionWithColor(this.context.getString(StringRes.src_v_p_max_input_exceeded_try_again_few_minutes), true);
        inputLayout.clearAnimation();
        inputLayout.setVisibility(View.GONE);

        this.contentLayout.setAlpha(0.5f);

        for (final Object element : pinButtons) {
            final View pinButton = (View) element;
            pinButton.setClickable(false);
            pinButton.setEnabled(false);
        }
        // pin 이 아닌 경우 back/ok 버튼이 없음
        if (this.backView != null && this.okView != null) {
            this.backView.setEnabled(false);
            this.backView.setClickable(false);
            this.okView.setEnabled(false);
            this.okView.setClickable(false);
        }
        if (this.patternView != null) {
            this.patternView.setInputEnabled(false);
            this.patternView.clearPattern();
        }

        passwordExceededLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses lockInput, then resets the PIN or pattern entry so the user starts from empty.
     */
    private void resetUi() {
        setDescription(null);
        if (this.passwordType == FileLockUtils.PasswordType.Pin) {
            // password exceeded 상태에서 숨겨진 pin 입력 표시를 다시 보이게 한다.
            inputLayout.setVisibility(View.VISIBLE);
        }

        this.contentLayout.setAlpha(1);

        for (final Object element : pinButtons) {
            final View pinButton = (View) element;
            pinButton.setClickable(true);
            pinButton.setEnabled(true);
        }
        // pin 이 아닌 경우 back/ok 버튼이 없음
        if (this.backView != null && this.okView != null) {
            this.backView.setEnabled(true);
            this.backView.setClickable(true);
            this.okView.setEnabled(true);
            this.okView.setClickable(true);
        }
        if (this.patternView != null) {
            this.patternView.setInputEnabled(true);
            this.patternView.clearPattern();
        }

        progressBar.setProgress(0);
        timeText.setText(null);

        passwordExceededLayout.setVisibility(View.GONE);

        switch (passwordType) {
            case Pin:
                resetPinInput();
                break;
            case Pattern:
                resetPatternInput();
                break;
        }
    }

    /**
     * Handles the pad keys. Back drops one digit and one dot. OK needs at least four digits. A
     * digit is refused once six are entered. Entry also completes without OK at six digits, or in
     * Verify mode with auto-done on when the length reaches the stored PIN's length (for "1234",
     * the fourth digit).
     */
    @Override
    public void onClick(View v) {
        vibrator.vibrate(1);

        int digit = getDigitForButton(v.getId());
        if (digit == -1 /*backspace*/) {
            logger.debug("back >> " + this.input.length());
            if (this.input.length() == 0) {
                return;
            }

            this.input = this.input.substring(0, this.input.length() - 1);
            removeLastDot();
        }
        else if (digit == 99/*OK*/) {
            if (this.input.length() < 4) {
                setDescription(this.context.getString(StringRes.src_v_p_pin_min_max_msg));

                return;
            }

            onInputComplete();
        }
        else if (digit != Integer.MAX_VALUE) { // ordinary number
            if (this.input.length() >= 6) {
                return;
            }

            addPinDot();

            this.input += String.valueOf(digit);
            // updateDot only affects indexes 0 to 3, so the fifth and sixth digits change no dot
            // image.
            updateDot(this.input.length() - 1, true);

            if ((this.input.length() == 6) || (mode == FileLockUtils.PasswordMode.Verify && PrefUtils.get(context).getBoolean("securityMainPasswordPinAutoDone", false) && this.input.length() == this.storedPin.length())) {
                onInputComplete();
            }
        }
    }

    /**
     * Goes home unless the dialog was dismissed through the fake-force-stop path.
     */
    private void onForceStopOk(DialogInterface dialog, int which) {
        if (!forceStopDismissed) onHome();
    }

    /**
     * Attaches the long-press listener to the dialog's OK button unless the preference is switched
     * off; the preference defaults to true. The button exists only once the dialog is shown, which
     * is why this runs in the show listener.
     */
    private void onForceStopDialogShown(DialogInterface dialog) {
        if (PrefUtils.get(PrefUtils.def(context)).getBoolean("securityAppLockEnableFakeForceStopButton", true))
            fakeForceStopDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnLongClickListener(new LongClickListener(this));
    }

    private void onHomeClick(View v) {
        onHome();
    }

    private void onCancelClick(View v) {
        onRegisterCancel();
    }

    /**
     * A long press on back clears the whole entry and its dots; returning true consumes the event
     * so no short click follows.
     */
    private boolean onBackLongClick(View v) {
        clearPinDots();
        input = "";

        return true;
    }

    private void onAutoDoneYes(DialogInterface dialog, int which) {
        PrefUtils.put(context, "securityMainPasswordPinAutoDone", true);
    }

    private void onAutoDoneNo(DialogInterface dialog, int which) {
        PrefUtils.remove(context, "securityMainPasswordPinAutoDone");
    }

    /**
     * Offers to switch PIN auto-done on or off. The dialog is shown in the activity when
     * DialogUtils allows it, and as a system alert otherwise.
     */
    private boolean showAutoDoneDialog(View v) {
        AlertDialog doneDialog = new AlertDialog.Builder(this.context)
                .setMessage(StringRes.src_v_p_pin_auto_done)
                .setPositiveButton(android.R.string.yes, this::onAutoDoneYes)
                .setNegativeButton(this.context.getString(StringRes.src_a_sm_release), this::onAutoDoneNo)
                .create();
        if (DialogUtils.isShowActivity(this.context))
            DialogUtils.show(this.context, doneDialog);
        else
            DialogUtils.showSystemAlert(this.context, doneDialog);

        return true;
    }

    /**
     * Hides the PIN dot row, which pattern mode does not use, and hooks this view up as the
     * pattern listener before resetting.
     */
    private void setupPattern() {
        inputLayout.setVisibility(View.GONE);

        patternView = (PatternLockView) passwordView.findViewById(ViewIds.patternView);
        patternView.addPatternLockListener(this);

        this.resetPatternInput();
    }

    /**
     * Registers the ten digit keys plus back and OK with this listener. The positive button is
     * hidden because OK on the pad completes entry.
     */
    private void setupPin() {
        inputLayout.setVisibility(View.VISIBLE);

        addToList(pinButtons, passwordView.findViewById(ViewIds.number0)).setOnClickListener(this);
        addToList(pinButtons, passwordView.findViewById(ViewIds.number1)).setOnClickListener(this);
        addToList(pinButtons, passwordView.findViewById(ViewIds.number2)).setOnClickListener(this);
        addToList(pinButtons, passwordView.findViewById(ViewIds.number3)).setOnClickListener(this);
        addToList(pinButtons, passwordView.findViewById(ViewIds.number4)).setOnClickListener(this);
        addToList(pinButtons, passwordView.findViewById(ViewIds.number5)).setOnClickListener(this);
        addToList(pinButtons, passwordView.findViewById(ViewIds.number6)).setOnClickListener(this);
        addToList(pinButtons, passwordView.findViewById(ViewIds.number7)).setOnClickListener(this);
        addToList(pinButtons, passwordView.findViewById(ViewIds.number8)).setOnClickListener(this);
        addToList(pinButtons, passwordView.findViewById(ViewIds.number9)).setOnClickListener(this);

        backView = passwordView.findViewById(ViewIds.back);
        okView = passwordView.findViewById(ViewIds.ok);

        backView.setOnClickListener(this);
        backView.setOnLongClickListener(this::onBackLongClick);
        okView.setOnClickListener(this);

        // The auto-done dialog is offered only when verifying, since auto-done compares lengths
        // against a PIN that is already stored.
        if (mode == FileLockUtils.PasswordMode.Verify) {
            okView.setOnLongClickListener(this::showAutoDoneDialog);
        }

        positiveButton.setVisibility(View.INVISIBLE);
        this.resetPinInput();
    }

    /**
     * Switches between the white password layout and a black backdrop for the fake dialog. The
     * checks on topLayout visibility keep the colour and visibility unchanged if already in that
     * state.
     */
    private void setViewState(final ViewState state) {
        switch (state) {
            case Password:
                if (this.topLayout.getVisibility() != View.VISIBLE) {
                    this.rootView.setBackgroundColor(Color.WHITE);

                    this.topLayout.setVisibility(View.VISIBLE);
                    this.bodyLayout.setVisibility(View.VISIBLE);
                }
                break;
            case FakeForceStop:
                if (this.topLayout.getVisibility() != View.GONE) {
                    this.rootView.setBackgroundColor(Color.BLACK);

                    this.topLayout.setVisibility(View.GONE);
                }
                break;
        }

        this.viewState = state;
    }

    /**
     * If the dialog is already showing, only its title is updated with the current label.
     * Otherwise a new non-cancelable dialog in the device-default theme is shown as a system
     * alert.
     */
    private void showFakeForceStop() {
        String fakeForceStoppedText = this.context.getString(StringRes.src_v_p_fake_force_stop, this.appLockInfo.getLabel());

        if (this.fakeForceStopDialog != null && this.fakeForceStopDialog.isShowing()) {
            this.fakeForceStopDialog.setTitle(fakeForceStoppedText);
        }
        else {
            this.fakeForceStopDialog = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_DeviceDefault))
                    .setCancelable(false)
                    .setTitle(fakeForceStoppedText)
                    .setPositiveButton(android.R.string.ok, this::onForceStopOk)
                    .create();
            this.fakeForceStopDialog.setOnShowListener(this::onForceStopDialogShown);
            DialogUtils.showSystemAlert(this.context, fakeForceStopDialog);
        }
    }

    /**
     * Loads the lock record and fills in the app label. Any exception is only logged. With a null
     * package name, the record from an earlier call is returned unchanged.
     */
    private AppLockManager.LockedPackage loadAppLockInfo(String packageName) {
        logger.debug("load package info >> " + packageName);

        if (packageName != null) {
            try {
                this.appLockInfo = EmergencyDatabaseDao.getAppLock(this.context, packageName);

                if (this.appLockInfo != null) {
                    ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
                    this.appLockInfo.setLabel(AppUtils.geAppLabel(this.context, applicationInfo));
                }
            }
            catch (Exception e) {
                logger.error("", e);
            }
        }

        return this.appLockInfo;
    }


    /**
     * Appends the view and returns it, so lookup, tracking and listener setup fit in one
     * statement.
     */
    private View addToList(List list, View object) {
        list.add(object);
        return object;
    }

    /**
     * onForceLock gets true just before recognition moves to the protect activity, and false when
     * top-task polling ends.
     */
    public abstract void onForceLock(boolean lock);
    public abstract void onHome();
    /**
     * Called with true after authentication succeeds, and with false when registration is
     * cancelled at its first step.
     */
    public abstract void onDestory(boolean postHomeOnFinish);
}
