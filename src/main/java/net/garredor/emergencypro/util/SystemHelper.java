/*
 * Reads this app's package info, version name and ANDROID_ID through AppApplication's static
 * instance, so these calls need Application.onCreate to have run.
 */
package net.garredor.emergencypro.util;

import android.content.pm.PackageInfo;
import android.provider.Settings;

/**
 * 系统信息工具类
 */
public class SystemHelper {

	/**
	 * 获取本应用的包信息
	 */
	public static PackageInfo getPackageInfo() {
		AppApplication app = AppApplication.getInstance();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (Exception e) {
			// Any failure, including a missing instance, yields null, which getAppVersionName
			// turns into an empty string.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取版本名称
	 */
	public static String getAppVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : info.versionName;
	}

	/**
	 * 获取设备ID
	 */
	public static String getDeviceID() {
		String id = Settings.Secure.getString(AppApplication.getInstance()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
