/*
 * Formats millisecond timestamps as HH:mm:ss in the default time zone and returns the minute or
 * second field as text.
 */
package net.garredor.emergencypro.util;

import java.text.SimpleDateFormat;

public class TimeUtils {
	
	private static String getFormatTime(long ms) {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");// HH:mm:ss
		return formatter.format(ms);
	}
	
	
	public static String getMinute(long t) {
		return getFormatTime(t).split(":")[1];
	}
	
	public static String getSecond(long t) {
		return getFormatTime(t).split(":")[2];
	}
}
