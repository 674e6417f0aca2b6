/*
 * Writes info-level log lines while isLogOn is set. The first two overloads tag them with the
 * app's package name, which is read once when the class loads; the third uses the context's class
 * name.
 */
package net.garredor.emergencypro.util;

import android.content.Context;
import android.util.Log;

/**
 * Log工具类
 * 
 */
public class LogUtil {
	private static final boolean isLogOn = true;
	private static final String packageName = SystemHelper.getPackageInfo().packageName;

	public static void printLog(String text) {
		if (isLogOn) {
			Log.i(packageName, text);
		}
	}

	public static void printLog(String tag, String text) {
		if (isLogOn) {
			Log.i(packageName, tag + "==>" + text);
		}
	}

	public static void printLog(Context context, String txt) {
		if (isLogOn) {
			Log.i(context.getClass().getSimpleName(), txt);
		}
	}
}
