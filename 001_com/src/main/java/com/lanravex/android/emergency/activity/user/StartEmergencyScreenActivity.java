/*
 * Runs a full-screen emergency countdown that vibrates every second and then triggers an emergency
 * call unless the user cancels. create reads an optional countdown length in seconds from the
 * intent, shows the starting number with an endlessly repeating shake animation, wires the cancel
 * and call buttons and starts the timer. When the timer finishes or the call button is tapped,
 * startEmergencyCall sends a local broadcast and an event, then closes the screen. Cancelling
 * stops the timer, shows a toast and closes the screen without calling.
 */
package com.lanravex.android.emergency.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.activity.BaseActivity;

import app.config.AnimIds;
import app.config.StringRes;

import app.util.DeviceSession;
import app.util.DialogUtils;
import app.util.EventSender;

import permission.ActivityEmergencyScreenBinding;

public class StartEmergencyScreenActivity extends BaseActivity {

    private static final long DEFAULT_COUNTDOWN_MS = 5000; // 5초

    @Override
    protected void updateUi() {

    }

    @Override
    protected void register() {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    @Override
    public void destroy() {
        // The timer is cancelled before the binding is cleared, because its tick and finish
        // callbacks use the binding and the finish callback would start the call.
        if (countDownTimer != null) countDownTimer.cancel();
        binding = null; // 바인딩 해제
    }

    private ActivityEmergencyScreenBinding binding;

    private CountDownTimer countDownTimer;

    private long countdownMillis = DEFAULT_COUNTDOWN_MS;
    private Vibrator vibrator;

    @Override
    protected void begin() {
    }

    @Override
    protected void create() {
        binding = ActivityEmergencyScreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getSupportActionBar().hide();

        Intent i = getIntent();
        if (i != null && i.hasExtra("countdown_seconds")) {
            // The extra is in seconds and is converted to milliseconds, for example 10 becomes
            // 10000; without the extra the 5000 ms default stays.
            countdownMillis = i.getIntExtra("countdown_seconds", 5) * 1000L;
        }


        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        binding.centerMessage.setText(String.valueOf(countdownMillis / 1000));

        Animation shakeAnimation = AnimationUtils.loadAnimation(this, AnimIds.shake);
        shakeAnimation.setRepeatCount(Animation.INFINITE);
        binding.centerMessage.startAnimation(shakeAnimation);

        binding.emergencyCancel.setOnClickListener(this::onCancelClicked);
        binding.emergencyCall.setOnClickListener(this::onCallClicked);
        startCountdown();
    }

    private void onCancelClicked(View v) {
        cancelCountdown();
    }

    private void onCallClicked(View v) {
        startEmergencyCall();
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            DialogUtils.showToast(context, getString(StringRes.src_s_um_cancel_emergency_call));
            finish();
        }

    }

    private void startCountdown() {
        countDownTimer = new CountDownTimer(countdownMillis, 1000) {

            public void onTick(long millisUntilFinished) {
                long secondsLeft = millisUntilFinished / 1000;
                // Shows the whole seconds left plus one, so with 5000 ms the ticks at about 4999,
                // 3999, 2999, 1999 and 999 ms read 5, 4, 3, 2 and 1, and onFinish then shows 0.
                binding.centerMessage.setText(String.valueOf(secondsLeft + 1));
                vibrator.vibrate(500);  // 0.5초 동안 진동
            }

            public void onFinish() {
                binding.centerMessage.setText("0");
                startEmergencyCall();
            }
        };
        countDownTimer.start();
    }

    private void startEmergencyCall() {
        log.debug(">>>>>>>>>> startEmergencyCal() ");
        // LocalBroadcastManager delivers this only to receivers registered with it in the same
        // process.
        Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        EventSender.sendData(context, EventSender.EventType.EmergencyCallEx, DeviceSession.getUserName(context));
        finish();
    }


    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }


}
