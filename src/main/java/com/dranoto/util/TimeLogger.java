/*
 * Logs wall-clock milliseconds elapsed since the last start call; startTime is shared static
 * state, so overlapping timings overwrite each other.
 */
package com.dranoto.util;

import android.util.Log;

public class TimeLogger {
	private static final String TAG = TimeLogger.class.getName();
	private static long startTime;

	public static void start() {
		startTime = System.currentTimeMillis();
		Log.i(TAG, String.format("::start: %d", System.currentTimeMillis()));
	}

	public static void logTime(String formattedString) {
		Log.i(TAG, String.format("%d ::logTime: %s TimeTakenFromStart=%d", System.currentTimeMillis(), formattedString,
			System.currentTimeMillis() - startTime));
	}
}
