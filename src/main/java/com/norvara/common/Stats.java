/*
 * Static holder for logging and reporting flags and two timestamps, with a log entry point that
 * takes a tag and text.
 */
package com.norvara.common;

public class Stats {

	private static boolean logEnabled = true;
	private static boolean reportEnabled = true;

	private static long firstTimestamp = 0;
	private static long lastTimestamp = 0;

	public static void log(String tag, String text) {
	}

}
