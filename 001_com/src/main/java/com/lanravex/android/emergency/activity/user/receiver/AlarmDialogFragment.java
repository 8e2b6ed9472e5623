/*
 * Builds a dialog for adding or editing a device location alarm that is either one-time on a
 * chosen date or weekly on chosen weekdays. The caller passes the alarm id, existing date and
 * weekday mask through initialize before the dialog is created. onCreateDialog fills the time
 * picker, date label and seven day toggles from those values and records a loadedState snapshot.
 * Day taps, date picks and time changes all lead to updateOkButton, which compares a freshly built
 * state string against that snapshot. OK sends an "add" or "modify" request with a yyyyMMddHHmmss
 * string and the weekday mask to the listener, then dismisses.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravex.android.emergency.ui.SelectorTextView;

import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.BitUtils;
import app.util.DateUtils;
import app.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class AlarmDialogFragment extends DialogFragment implements View.OnClickListener {
	private static final Logger LOG = Logger.getLogger(AlarmDialogFragment.class);

	private FragmentActivity activity;
	private EmergencyApplication appContext;
	
	private TimePicker timePicker;
	private TextView dateText;	
	private SelectorTextView selectDateButton;
	/**
	 * Holds the seven weekday toggles in Sunday-to-Saturday order as added in onCreateDialog; a
	 * toggle's index is also its bit position in the weekday mask, so Sunday is 1 and Saturday is
	 * 64.
	 */
	private final List dayLayouts = new ArrayList();
	private AlertDialog alertDialog;
	
	private long alarmId;
	private Date initialDate;
	/**
	 * Weekday mask from the caller; 0 marks a one-time alarm, which decides whether initialDate's
	 * date part is shown and later restored.
	 */
	private int repeatMask;
	
	/**
	 * Current weekday selection sent as the repeat value; setDate clears it, so a date and weekly
	 * repetition are never active together.
	 */
	private int dayMask = 0;
	/**
	 * Chosen one-time date as yyyyMMdd; null while weekdays are selected or before any date is
	 * picked, in which case OK sends the fixed 19700101 prefix.
	 */
	private String dateString;
	private int hour = 0;
	private int minute = 0; 
	/**
	 * Filled in onCreateDialog in the same order isChanged uses, with no separators between the
	 * parts.
	 */
	private String loadedState = ""; // loaded fields + add for HH + add for mm 
					 
	private DeviceLocationAlarmListener listener;
	
	/**
	 * Must run before the dialog is created because onCreateDialog reads all four values; alarmId
	 * 0 selects the add title and the "add" action, and a null initialDate leaves the pickers at
	 * their defaults.
	 */
	public void initialize(long alarmId, Date initialDate, int repeatMask, DeviceLocationAlarmListener listener) {
		this.alarmId = alarmId;
		this.initialDate = initialDate;
		this.repeatMask = repeatMask;
		this.listener = listener;
	}
	
	/**
	 * Enable, Disable day of week
	 * 일월화수목금토: bitmask: 1111111(127)
	 */
	@Override
	public void onClick(View view) {
		// Toggles the tapped weekday, then rebuilds the mask from every toggle instead of flipping
		// one bit; with Monday and Wednesday selected, indices 1 and 3 give 2 | 8 = 10, and the
		// label joins the two day texts with a comma.
		final boolean selected = (!view.isSelected());
		view.setSelected(selected);
		
		String dayString = "";
		int weekdayMask = 0;
		for (int i = 0, daysSize = dayLayouts.size(); i < daysSize; i++) {
			LinearLayout dayLayout = (LinearLayout) dayLayouts.get(i);
			if (dayLayout.isSelected()) {
				int bitPos = (i + 0);
				weekdayMask |= (1 << bitPos); // same to weekdayMask = weekdayMask | (1 << bitPos)
				if (dayString.length() > 0) dayString += ", ";
				TextView dayText = (TextView) dayLayout.getChildAt(0); // dayLayout에서 첫번째는 TextView
				dayString += dayText.getText();
			}
		}
		
		// Selecting any weekday discards a chosen one-time date, so only the weekly mask is sent.
		if (!dayString.isEmpty()) {
			dateString = null;
			dayMask = weekdayMask;
			dateText.setText(dayString);
		} else {
			dayMask = 0;
			dateText.setText(null);
			// With no weekday left, an edited one-time alarm falls back to its original date;
			// isLoadState is false so the snapshot is not extended again.
			if (initialDate != null) {
				if (repeatMask == 0) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(initialDate);
					setDate(false, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				}
			}
		}
		updateOkButton();
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (FragmentActivity) getActivity();
		appContext = (EmergencyApplication) activity.getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity )
			.setTitle(getString(alarmId == 0 ? StringRes.src_f_rdla_add_title : StringRes.src_f_rdla_modify_title))
			.setPositiveButton(android.R.string.ok, null)
			.setNegativeButton(android.R.string.cancel, null);
		
		LayoutInflater inflater = activity.getLayoutInflater();
		final View dialogView = inflater.inflate(LayoutRes.fragment_receiver_device_location_alarm_dialog, null);
		
		// ############## Time pickers
		timePicker = (TimePicker) dialogView.findViewById(ViewIds.timePicker);
		timePicker.setIs24HourView(true);
		// The guard skips updates while onCreateDialog is still loading the stored hour and
		// minute, before the dialog is shown.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (alertDialog != null && alertDialog.isShowing()) {
					updateOkButton();
				}
			}
		});
		
		// ############## Date pickers
		dateText = (TextView) dialogView.findViewById(ViewIds.dateText);
		selectDateButton = (SelectorTextView) dialogView.findViewById(ViewIds.selectDateBtn);			
		selectDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				// The picker opens on the stored date only for one-time alarms; otherwise it opens
				// on today.
				if (repeatMask == 0 && initialDate != null) cal.setTime(initialDate);
				DatePickerDialog datePickerDialog = new DatePickerDialog(activity, 
						new DatePickerDialog.OnDateSetListener() {
			    	
							@Override
				        public void onDateSet(DatePicker view, int year, int monthOfYear,
				                int dayOfMonth) {
					        setDate(false, year, monthOfYear, dayOfMonth);
						}
			    	
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});
		
		dayLayouts.add((LinearLayout) dialogView.findViewById(ViewIds.dayOfWeekSunLayout));
		dayLayouts.add((LinearLayout) dialogView.findViewById(ViewIds.dayOfWeekMonLayout));
		dayLayouts.add((LinearLayout) dialogView.findViewById(ViewIds.dayOfWeekTueLayout));
		dayLayouts.add((LinearLayout) dialogView.findViewById(ViewIds.dayOfWeekWedLayout));
		dayLayouts.add((LinearLayout) dialogView.findViewById(ViewIds.dayOfWeekThuLayout));
		dayLayouts.add((LinearLayout) dialogView.findViewById(ViewIds.dayOfWeekFriLayout));
		dayLayouts.add((LinearLayout) dialogView.findViewById(ViewIds.dayOfWeekSatLayout));
		
		for (View dayLayout : (List<View>) dayLayouts) {
			dayLayout.setOnClickListener(this);
		}
				
		builder.setView(dialogView);
		alertDialog = builder.create();
		// The OK handler is attached to the button here rather than through setPositiveButton, so
		// the dialog closes only through the explicit dismiss call below.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				View b = alertDialogOf(AlarmDialogFragment.this).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Only hour and minute matter; the HHmmss pattern drops the fixed calendar
						// date, so 7:05 becomes 070500.
						String timeString = DateUtils.getDateTime("HHmmss", DateUtils.getCalendar(
								1970, 0, 1,
								DeviceUtils.getHour(timePickerOf(AlarmDialogFragment.this)),
								DeviceUtils.getMinute(timePickerOf(AlarmDialogFragment.this)), 0).getTime());					
						// With no one-time date the 19700101 prefix is used, giving 19700101070500
						// for 7:05.
						String date = dateStringOf(AlarmDialogFragment.this) != null ?
								(dateStringOf(AlarmDialogFragment.this) + timeString) :
									("19700101" + timeString);
									
						if (alarmIdOf(AlarmDialogFragment.this) == 0) { // new
							listenerOf(AlarmDialogFragment.this).onRequestDeviceLocationAlarm(
								"add",
								alarmIdOf(AlarmDialogFragment.this),
								date,
								dayMaskOf(AlarmDialogFragment.this),
								null);
						} else {
							listenerOf(AlarmDialogFragment.this).onRequestDeviceLocationAlarm(
								"modify",
								alarmIdOf(AlarmDialogFragment.this),
								date,
								dayMaskOf(AlarmDialogFragment.this),
								null);
						}
						alertDialogOf(AlarmDialogFragment.this).dismiss();
					}
				});
				// OK starts disabled each time the dialog is shown, so nothing is sent until
				// isChanged reports an edit.
				b.setEnabled(false);
			}
		});
		alertDialog.setCanceledOnTouchOutside(false);
		
		/**
		 * AlarmItem is Load
		 */
		if (initialDate != null) {			
			Calendar cal = Calendar.getInstance();
			cal.setTime(initialDate);

			// Stores the loaded hour and minute as well as setting the picker; they are appended
			// unpadded, so 7:05 adds "75" to loadedState.
			DeviceUtils.setHour(timePicker, hour = cal.get(Calendar.HOUR_OF_DAY));
			DeviceUtils.setMinute(timePicker, minute = cal.get(Calendar.MINUTE));
			loadedState += hour; loadedState += minute;
			
			if (repeatMask == 0) {
				// setDate deselects every weekday, so it has to come before the weekday block;
				// here it only runs for repeatMask 0 anyway.
				setDate(true, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			}
		}
		if (repeatMask > 0) {
			// Bits 0x01 (Sunday) through 0x40 (Saturday) select the toggle at the matching index;
			// repeatMask 10 selects Monday and Wednesday.
			if (BitUtils.bitwise(repeatMask, 0x01)) ((LinearLayout) dayLayouts.get(0)).setSelected(true);
			if (BitUtils.bitwise(repeatMask, 0x02)) ((LinearLayout) dayLayouts.get(1)).setSelected(true);
			if (BitUtils.bitwise(repeatMask, 0x04)) ((LinearLayout) dayLayouts.get(2)).setSelected(true);
			if (BitUtils.bitwise(repeatMask, 0x08)) ((LinearLayout) dayLayouts.get(3)).setSelected(true);
			if (BitUtils.bitwise(repeatMask, 0x10)) ((LinearLayout) dayLayouts.get(4)).setSelected(true);
			if (BitUtils.bitwise(repeatMask, 0x20)) ((LinearLayout) dayLayouts.get(5)).setSelected(true);
			if (BitUtils.bitwise(repeatMask, 0x40)) ((LinearLayout) dayLayouts.get(6)).setSelected(true);
			dayMask = repeatMask;
		}
		// Appended even when 0, because isChanged always ends its state string with dayMask.
		loadedState += repeatMask; 		
		
		return alertDialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss (dialog);
	}

	public interface DeviceLocationAlarmListener {
		/**
		 * action is "add" or "modify", date is yyyyMMddHHmmss and repeat is the weekday mask; this
		 * class always passes null for alarmIds.
		 */
		void onRequestDeviceLocationAlarm(String action, long alarmId, String date, int repeat, List<Long> alarmIds);
	}
	
	private void updateOkButton() {
		alertDialogOf(AlarmDialogFragment.this)
		.getButton(Dialog.BUTTON_POSITIVE)
		.setEnabled(isChanged());
	}
	
	/**
	 * Rebuilds state in loadedState's format: hour, minute, the date label when no weekday is set,
	 * then dayMask. An edited alarm enables OK only when this differs, e.g. 7:05 changed to 7:06
	 * turns "75…" into "76…". For a new alarm the string always holds the hour, so only a chosen
	 * day or date matters.
	 */
	private boolean isChanged() {
		/* At least one of day of week or date has been set. */
		if (!(dayMaskOf(AlarmDialogFragment.this) != 0 || dateStringOf(AlarmDialogFragment.this) != null)) return false;
		
		String currentState = "";
		currentState += DeviceUtils.getHour(timePickerOf(AlarmDialogFragment.this));
		currentState += DeviceUtils.getMinute(timePickerOf(AlarmDialogFragment.this));
		if (dayMaskOf(AlarmDialogFragment.this) == 0) currentState += dateText.getText().toString();
		currentState += dayMaskOf(AlarmDialogFragment.this);
		
		LOG.debug("seq[" + alarmId + "] load[" + loadedState + "] current[" + currentState + "]");
		
		if (alarmIdOf(AlarmDialogFragment.this) > 0) {
			return (!loadedState.equals(currentState));
		} else {
			return (!currentState.isEmpty());
		}
	}
	
	/**
	 * monthOfYear is zero-based as Calendar and DatePicker report it, so it is shifted by one
	 * before DateUtils.getCalendar; the result yields both the yyyyMMdd value sent on OK and the
	 * localized label.
	 */
	private void setDate(boolean isLoadState, int year, int monthOfYear, int dayOfMonth) {
        Calendar newDate = DateUtils.getCalendar(year, monthOfYear + 1, dayOfMonth);
        this.dateString = DateUtils.getDateTime("yyyyMMdd", newDate.getTime());
        
        this.dayMask = 0;
        String dateDisplay = DateUtils.getDateTime("yyyy.MM.dd (EEE)", newDate.getTime(), Locale.getDefault());
        dateText.setText(dateDisplay);
        if (alertDialogOf(AlarmDialogFragment.this) != null 
        		&& alertDialogOf(AlarmDialogFragment.this).isShowing()) { 
			updateOkButton();
		}
        
        // Only the initial load extends the snapshot; later picks change just the label that
        // isChanged reads.
        if (isLoadState) this.loadedState += dateDisplay;
        
        // UnSelect Day of Week
        this.dayMask = 0;
    	// Clearing every toggle keeps the screen consistent with dayMask 0.
    	for (View dayLayout : (List<View>) dayLayouts) dayLayout.setSelected(false);
	}
	
	/**
	 * These static accessors only read the fragment's fields and are what the anonymous listeners
	 * use to reach them.
	 */
	private static int dayMaskOf(AlarmDialogFragment fragment) {
		return fragment.dayMask;
	}
	
	private static AlertDialog alertDialogOf(AlarmDialogFragment fragment) {
		return fragment.alertDialog;
	}
	
	private static String dateStringOf(AlarmDialogFragment fragment) {
		return fragment.dateString;
	}
	
	private static DeviceLocationAlarmListener listenerOf(AlarmDialogFragment fragment) {
		return fragment.listener;
	}
	
	private static long alarmIdOf(AlarmDialogFragment fragment) {
		return fragment.alarmId;
	}
	
	private static TimePicker timePickerOf(AlarmDialogFragment fragment) {
		return fragment.timePicker;
	}
	
} // End public class
