/*
 * Runs a countdown before an emergency call. It starts from the "count" extra, or the configured
 * pressed count, and vibrates and decrements once a second. When the count reaches zero it sends a
 * local broadcast asking for the emergency call and closes. Back or the cancel button clears the
 * handler's pending callbacks first, which stops the countdown. The window flags let the screen
 * wake the display and show over the lock screen.
 */
package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.LayoutRes;
import app.config.ViewIds;

import java.util.concurrent.atomic.AtomicInteger;

public class EmergencyCountActivity extends BaseActivity {

	private ImageButton cancelButton;
	private TextView countText;

	/**
	 * Seeded by begin and decremented only by the repeating handler runnable; the value shown on
	 * screen always comes from it.
	 */
	private final AtomicInteger remaining = new AtomicInteger(0);
	private int emergencyCount;
	private Vibrator vibrator;

	@Override
	protected void activityResult(final int requestCode, final int resultCode, final Intent data) {
	}

	@Override
	protected void begin() {
		final Intent intent = getIntent();
		// An explicit "count" extra takes priority over the configured default.
		emergencyCount = intent.getIntExtra("count", app.getConfig().getEmergencyCallPressedCount());
		remaining.set(emergencyCount);

		// Relies on countText from updateUi and vibrator from create, so both must have run before
		// begin.
		countText.setText(String.valueOf(emergencyCount));

		// 진동
		vibrator.vibrate(500);

		// 1초간격
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Trace with a count of 3: it shows 3, then 2 after one second, 1 after two, and
				// at three seconds it reaches 0 and the call fires. A count of 0 or less fires the
				// call on the first tick.
				final int count = remaining.decrementAndGet();
				if (count <= 0) {
					executeEmergencyCall();
					return;
				}

				countText.setText(String.valueOf(count));
				// 진동
				vibrator.vibrate(50);

				// The runnable reschedules itself, so the chain ends only when the count runs out
				// or the callbacks are removed.
				handler.postDelayed(this, 1000);
			}
		}, 1000);
	}

	@Override
	protected void create() {
		// 화면 윈도우 플래그셋
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(LayoutRes.activity_emergency_count);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void destroy() {
	}

	@Override
	protected void handleBroadcastMessage(final Context context, final Intent intent) {
	}

	@Override
	protected void handleMessage(final Message msg) {
	}

	@Override
	public void onBackPressed() {
		// Back cancels the pending call instead of leaving the countdown running.
		cancelAndFinish();
	}

	@Override
	protected void pause() {
	}

	@Override
	protected void register() {
	}

	@Override
	protected void resume() {
	}

	@Override
	protected void updateUi() {
		cancelButton = findViewById(ViewIds.cancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				cancelAndFinish();
			}
		});

		countText = findViewById(ViewIds.countText);
		// Left blank until begin writes the starting count.
		countText.setText(null);
	}

	/**
	 * Removing with a null token drops every queued callback and message, so no tick can fire the
	 * call after the screen closes.
	 */
	private void cancelAndFinish() {
		// 모두 삭제
		handler.removeCallbacksAndMessages(null);

		// 액티비티 종료
		finish();
	}

	/**
	 * Reached only from the tick that hits zero, which returns without rescheduling, so the call
	 * is requested at most once per countdown.
	 */
	private void executeEmergencyCall() {
		// 응급통화시작 브로드캐스트 전송
		final Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		// 진동 1초
		vibrator.vibrate(1000);

		// 액티비티 종료
		finish();
	}
}
