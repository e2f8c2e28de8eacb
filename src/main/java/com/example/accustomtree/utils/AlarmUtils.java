/*
 * Turns a weekday list and a time of day into the next future moment for each day, so alarms can
 * be scheduled. The calendar uses the device's default time zone.
 */
package com.example.accustomtree.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmUtils {

	/**
	 * The next time, in wall-clock milliseconds, that each listed weekday reaches time.
	 * 
	 * @param days weekday indexes separated by commas, 0 Sunday to 6 Saturday, e.g. "1,3";
	 *            empty parts (a trailing comma) are skipped
	 * @param time "H:m", e.g. "8:5"
	 * @return one time per listed day, in the order given; a time already passed today moves to
	 *         the same weekday next week
	 */
	public static long[] getNextAlarmTime(String days, String time) {
		String[] parts = time.split(":");
		// Each part is trimmed and parsed; a time without ":" or with non-numeric parts throws
		// instead of returning.
		int hour = Integer.parseInt(parts[0].trim());
		int minute = Integer.parseInt(parts[1].trim());
		long now = System.currentTimeMillis();

		List<Long> times = new ArrayList<Long>();
		for (String day : days.split(",")) {
			if (day.trim().length() == 0) {
				continue;
			}
			// Calendar.SUNDAY is 1, so "0" maps to SUNDAY and "1" to MONDAY (2).
			int weekday = Integer.parseInt(day.trim()) + Calendar.SUNDAY;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(now);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Days ahead to the target weekday, 0 to 6: today Wednesday (4) and target Monday (2)
			// gives (2 - 4 + 7) % 7 = 5.
			int ahead = (weekday - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
			calendar.add(Calendar.DAY_OF_MONTH, ahead);
			// Only same-day targets can land in the past. For example, at Monday 9:00 with "1" and
			// "8:5", the result is 8:05 on the following Monday.
			if (calendar.getTimeInMillis() <= now) {
				calendar.add(Calendar.DAY_OF_MONTH, 7);
			}
			times.add(calendar.getTimeInMillis());
		}
		long[] result = new long[times.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = times.get(i);
		}
		return result;
	}
}
