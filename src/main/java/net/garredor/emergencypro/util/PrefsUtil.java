/*
 * Reads and writes typed values in private SharedPreferences files named by the caller, committing
 * each write synchronously. Each general-purpose method first calls ConfigUtils.reflect with the
 * context, and passwords pass through ECB3Des on the way in and out. The last three helpers read
 * fixed keys of the userInfo file through the application instance, without that call.
 */
package net.garredor.emergencypro.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

	/**
	 * 获取String类型的数据
	 */
	public static String getString(Context context, String name, String key,
			String defValue) {
		ConfigUtils.reflect(context);
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		String value = defValue;
		if (sp != null) {
			value = sp.getString(key, defValue);
		}
		return value;
	}

	/**
	 * 保存String类型的数据
	 */
	public static void setString(Context context, String name, String key,
			String value) {
		ConfigUtils.reflect(context);
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();  
		editor.putString(key, value);
		// commit writes on the calling thread and blocks until done, so the value is persisted
		// when the method returns.
		editor.commit();
	}

	/**
	 * 获取boolean类型的数据
	 */
	public static boolean getBoolean(Context context, String name, String key,
			boolean defValue) {
		ConfigUtils.reflect(context);
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		boolean value = defValue;
		if (sp != null) {
			value = sp.getBoolean(key, defValue);
		}
		return value;
	}

	/**
	 * 保存boolean类型的数据
	 */
	public static void setBoolean(Context context, String name, String key,
			boolean value) {
		ConfigUtils.reflect(context);
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 获取int类型的数据
	 */
	public static int getInt(Context context, String name, String key,
			int defValue) {
		ConfigUtils.reflect(context);
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		int value = defValue;
		if (sp != null) {
			value = sp
					.getInt(key, defValue);
		}
		return value;
	}

	/**
	 * 保存int类型的数据
	 */
	public static void setInt(Context context, String name, String key,
			int value) {
		ConfigUtils.reflect(context);
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit(); 
		editor.putInt(key, value);
		editor.commit();
	}
	/**
	 * 获取密码
	 */
	public static String getPassword(Context context, String name, String key,
			String defValue) throws Exception {
		ConfigUtils.reflect(context);
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		String value = defValue;
		if (sp != null) {
			// When the key is absent, defValue itself goes through decryptThreeDESECB instead of
			// being returned as is; any exception from decryption reaches the caller.
			String password = sp.getString(key, defValue);
			value = ECB3Des.decryptThreeDESECB(password);
		}
		return value;
	}

	/**
	 * 保存密码
	 */
	public static void setPassword(Context context, String name, String key,
			String value) {
		// The value is encrypted before the file is opened, so only the encrypted string is
		// stored.
		String s = ECB3Des.encryptThreeDESECB(value);
		ConfigUtils.reflect(context);
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();  
		editor.putString(key, s);
		editor.commit();
	}
	
	public static String getCardno(){
		// Returns the stored account as the card number, or an empty string if none is saved.
		return AppApplication.getInstance()
				.getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.getString("account", "");
	}
	
	public static String getIsshowtest() {
		// Stored as an int and returned as text, so an unset flag becomes "0".
		return String.valueOf(AppApplication.getInstance()
				.getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.getInt("isshowtest", 0));
	}
	
	//获取登录授权码
	public static String getAuthorization(){
		return AppApplication.getInstance()
				.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE).getString(
				"authorization", "");
	}
}
