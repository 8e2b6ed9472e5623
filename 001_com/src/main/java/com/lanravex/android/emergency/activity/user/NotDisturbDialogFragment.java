/*
 * Dialog fragment with two time pickers for a do-not-disturb start and end time. initialize()
 * supplies four-digit HHmm strings, or two empty ones to preset both pickers to the current Seoul
 * time, and must run before the dialog is created. On OK the pickers are turned back into HHmm
 * strings. They are rejected with a toast when equal or when start is later than end; otherwise
 * the listener gets them in string and numeric form and the dialog closes.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.ViewIds;

import app.util.DialogUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class NotDisturbDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final Logger logger = Logger.getLogger(NotDisturbDialogFragment.class);

	private TimeSetListener listener;

	private FragmentActivity activity;

	private EmergencyApplication application;

	private AlertDialog dialog;
	private TimePicker endPicker;
	private TimePicker startPicker;
	/**
	 * HHmm strings that are overwritten with the picked values on every OK press, including
	 * presses that fail validation.
	 */
	public String startTime;
	public String endTime;
	private final String emptyValue = "";

	public void initialize(String startTime, String endTime, TimeSetListener listener) {
		logger.debug(">>>>>>>>>>>>>>>>>>> NotiNotDistubeDialogFragment init start:" + startTime + ", emd:" + endTime);
		this.startTime = startTime;
		this.endTime = endTime;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// no job
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		logger.debug(">>>>>>>>>>>>>>>> NotiNotDistubeDialogFragment onCreateDialog()");

		this.activity = getActivity();
		this.application = (EmergencyApplication)this.activity.getApplicationContext();

		// Null button listeners keep the default dismiss for Cancel; OK gets its real handler once
		// the dialog is shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setPositiveButton (android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null);

		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(LayoutRes.fragment_noti_not_distube_dialog, null);
		startPicker = (TimePicker) v.findViewById(ViewIds.timePicker_start);
		startPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

			}
		});

		endPicker = (TimePicker) v.findViewById(ViewIds.timePicker_end);
		endPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

			}
		});

		// With no saved times, both pickers start at the current Seoul time, so start equals end
		// until the user changes one.
		if(TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime)){
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"), Locale.KOREA);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			startPicker.setHour(hour);
			startPicker.setMinute(minute);

			endPicker.setHour(hour);
			endPicker.setMinute(minute);
		}else {
			// The first two characters are the hour and the rest the minutes; e.g. "0930" gives
			// hour 9 and minute 30.
			startPicker.setHour(Integer.parseInt(startTime.substring(0,2)));
			startPicker.setMinute(Integer.parseInt(startTime.substring(2)));

			endPicker.setHour(Integer.parseInt(endTime.substring(0,2)));
			endPicker.setMinute(Integer.parseInt(endTime.substring(2)));
		}
		builder.setView(v);

		this.dialog = builder.create();
		// The dialog's buttons can be fetched only once it is shown. A View click listener on OK
		// replaces the default handler, so a failed check leaves the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Zero-padding keeps the HHmm form, so numeric order matches clock order;
						// e.g. 9:05 gives "0905", which parses to 905, and 905 is less than 2230
						// ("2230").
						startTime = padTwoDigits(startPicker.getHour()) + padTwoDigits(startPicker.getMinute());
						endTime = padTwoDigits(endPicker.getHour()) + padTwoDigits(endPicker.getMinute());

						boolean isBigStartTime = false;
						int intStartTime = Integer.parseInt(startTime);
						int intEndTime = Integer.parseInt(endTime);
						if(intStartTime > intEndTime) isBigStartTime = true;

						logger.debug(">>>>>>>>>>> NotiNotDistubeDialogFragment start :"+startTime +", end: " + endTime + ", isBigStartTime: "+isBigStartTime);
						// Equality is tested first, so equal times get their own toast rather than
						// the start-later one.
						if(startTime.equals(endTime)){
							DialogUtils.showToast(activity, "시작시간과 죵료시간이 같습니다.`");
						}else if(isBigStartTime){
							DialogUtils.showToast(activity, "시작시간이 종료시간보다 큽니다.");
						}else{
							if (listener != null) {
								listener.onSetTime(startTime, endTime);
								// Both overloads are called, so listeners receive the same times
								// as strings and as separate hour and minute values.
								listener.onSetTime(startPicker.getHour(), startPicker.getMinute(), endPicker.getHour(), endPicker.getMinute());
							}
							// The dialog closes only after a valid range has been delivered.
							dialog.dismiss();
						}
					}
				});
			}
		});

		// Tapping outside the dialog does not close it.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	public interface TimeSetListener {
		void onSetTime(int startHour, int startMin, int endHour, int endMin);
		void onSetTime(String startTime, String endTime);
	}

	/**
	 * Pads single digits to two characters; e.g. 7 gives "07" and 15 stays "15".
	 */
	private static String padTwoDigits(int n) {
		return (n >= 10) ? String.valueOf(n) : ("0" + n);
	}

}
