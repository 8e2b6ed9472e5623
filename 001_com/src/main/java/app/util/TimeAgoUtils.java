/*
 * Turns a past timestamp into a relative-time phrase measured against the device clock. The phrase
 * comes from a string resource chosen by elapsed-time band, or is built from minutes and seconds.
 * Throttle reports when a fixed interval has passed since a start time.
 */
package app.util;

import android.content.Context;

import app.config.StringRes;

import java.util.Date;

public class TimeAgoUtils {

	public static String get10MinuteTimeAgo(Context context, long time) {

		StringBuilder s= new StringBuilder();

		long diff= (getCurrentTime(context) - time) / 1000;

		// The difference is in whole seconds. Under 30 seconds nothing is added and the just-now
		// string is returned; 45 gives "45초전", 125 gives "2분 5초전" and exactly 60 gives "1분 전".
		if(diff >= 60) {
			s.append(diff / 60).append("분").append(" ");
		}

		if(diff >= 30) {
			diff %= 60;
			if(diff != 0)
				s.append(diff).append("초");
		}

		if(s.toString().equals("")) {
			return context.getString(StringRes.timeago_just_now);
		}

		s.append("전");

		return s.toString();

	}

	public static long getCurrentTime(Context context) {
		return new Date().getTime();
	}

	public static String getTimeAgo(Context context, long timestamp) {

		// Values below 10^12 are taken as seconds and scaled to milliseconds, so 1700000000 and
		// 1700000000000 give the same result.
		if(timestamp < 1000000000000L) {
			timestamp *= 1000;
		}

		long currentTime= getCurrentTime(context);

		// Future or non-positive timestamps give an empty string.
		if(timestamp <= currentTime && timestamp > 0) {

			final long diff= currentTime - timestamp;

			// Bands use integer division, so 45 minutes passes 45 to the minutes string and 3 h 30
			// min passes 3 to the hours string; anything under 2 minutes but at least 10 seconds
			// gives the a-minute-ago string.
			if(diff < 10 * 1000) {
				return context.getString(StringRes.timeago_just_now);
			} else if(diff < 30 * 1000) {
				return context.getString(StringRes.timeago_a_minute_ago);
			} else if(diff < 2 * 60 * 1000) {
				return context.getString(StringRes.timeago_a_minute_ago);
			} else if(diff < 50 * 60 * 1000) {
				return context.getString(StringRes.timeago_x_minutes_ago, diff / (60 * 1000));
			} else if(diff < 90 * 60 * 1000) {
				return context.getString(StringRes.timeago_an_hour_ago);
			} else if(diff < 24 * 60 * 60 * 1000) {
				return context.getString(StringRes.timeago_x_hour_ago, diff / (60 * 60 * 1000));
			} else if(diff < 48 * 60 * 60 * 1000) {
				return context.getString(StringRes.timeago_yesterday);
			} else {
				return context.getString(StringRes.timeago_x_days_ago, diff / (24 * 60 * 60 * 1000));
			}

		}

		return "";

	}

	public static class Throttle {

		private final long interval;

		private long startTime;

		public Throttle(long interval) {
			this.interval= interval;
		}

		public void reset() {
			startTime= 0;
		}

		public void start(long startTime) {
			this.startTime= startTime;
		}

		public boolean valid(long time) {

			// A true result resets startTime to zero, so later calls measure from zero until start
			// is called again.
			if((time - startTime) >= interval) {
				reset();
				return true;
			}

			return false;

		}

	}

}
