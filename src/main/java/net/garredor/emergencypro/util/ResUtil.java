/*
 * Looks up a string resource by name at run time. An unknown name gives id 0, and getString then
 * throws Resources.NotFoundException.
 */
package net.garredor.emergencypro.util;

import android.content.Context;

/**
 * 资源工具类
 */
public class ResUtil {

	/**
	 * 根据资源名称获取字符串
	 */
	public static String getString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id);
	}
}
