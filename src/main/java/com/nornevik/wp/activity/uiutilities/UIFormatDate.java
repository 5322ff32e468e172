/*
 * Turns a timestamp into a short localized "time ago" label. It picks a bucket by elapsed time,
 * chooses a string resource for that bucket and fills in a count or a clock time. Future times
 * skip the resources and come back as a month-day date. The constants are millisecond spans built
 * up from one second.
 */
package com.nornevik.wp.activity.uiutilities;

import android.text.format.DateUtils;

import com.nornevik.wp.Nornevik;
import com.nornevik.wp.util.Common;
import com.samsung.multidevicecloud.R;

public class UIFormatDate {
	public static final long SECOND_IN_MILLIS = 1000;
	public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
	public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
	public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
	public static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;
	public static final long YEAR_IN_MILLIS = DAY_IN_MILLIS * 364;
	
	public static String getRelativeTimeSpanString(long timeMillis, long nowMillis) {
		String value = "";
		int valueId = R.string.num_seconds_ago;
		if (timeMillis > nowMillis) {
			// A time in the future is shown as a plain date
			value = Common.formatDate(timeMillis, "MM月 dd日");
			return value;
		} else {
			long duration = Math.abs(nowMillis - timeMillis);
			// Elapsed time is checked in rising bands, so 90 seconds falls through the seconds
			// band and becomes "1" with the minutes string.
			if (duration < MINUTE_IN_MILLIS) {
				long seconds = duration / SECOND_IN_MILLIS;
				value = String.valueOf(seconds);
				valueId = R.string.num_seconds_ago;
			} else if (duration < HOUR_IN_MILLIS) {
				long minutes = duration / MINUTE_IN_MILLIS;
				value = String.valueOf(minutes);
				valueId = R.string.num_minutes_ago;
			} else if (duration < DAY_IN_MILLIS * 2) {
				valueId = DateUtils.isToday(timeMillis) ? R.string.num_one_day_ago : R.string.num_two_day_ago;
				value = Common.formatDate(timeMillis, "HH:mm");
			} else if (duration < DAY_IN_MILLIS * 7) {
				// Integer division truncates, so 3.9 days gives "3".
				long days = duration / DAY_IN_MILLIS;
				value = String.valueOf(days);
				valueId = R.string.num_days_ago;
			} else if (duration < DAY_IN_MILLIS * 364) {

				value = Common.formatDate(timeMillis, "MM月 dd日");
				valueId = R.string.num_week_ago;
			} else {
				// Every span of 364 days or more reads as one year, whatever the actual count.
				value = "1";
				valueId = R.string.num_years_ago;
			}
		}
		String finalValue = "";
		String textValue = Nornevik.getInstance().getApplicationContext().getResources().getString(valueId);
		// value is always a String, so the resource pattern's placeholder has to accept a string.
		finalValue = String.format(textValue, value);
		return finalValue;
	}
}
