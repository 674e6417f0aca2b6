// Stand-in for Umeng's update agent (com.umeng.update); not the real library. There is no update service
// here: it keeps the Wi-Fi flag and does nothing else.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	private static boolean updateOnlyWifi = true;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void update(Context context) {
	}
}
