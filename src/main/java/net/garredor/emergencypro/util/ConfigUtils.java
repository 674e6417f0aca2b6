/*
 * Best-effort helper that clears the private sHasPermanentMenuKey flag of the context's
 * ViewConfiguration through reflection.
 */
package net.garredor.emergencypro.util;

import android.content.Context;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

public class ConfigUtils {

	/**
	 * 通过反射让有实体菜单键的手机也显示溢出菜单,失败则忽略
	 */
	public static void reflect(Context context) {
		// Any failure, such as the field being absent on this platform version, is swallowed, and
		// the flag stays unchanged.
		try {
			ViewConfiguration config = ViewConfiguration.get(context);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
		}
	}
}
