/*
 * Static, stateless helpers: convert bytes to megabytes and progress to a percent, both rounded to
 * one decimal; check that external storage is mounted and how much of it is free; read the SDK
 * level and the app's version name.
 */
package net.garredor.emergencypro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.util.Locale;

public class Util {

	/**
	 * 字节转成MB
	 * @param bytesize
	 * @return
	 */
	public static float byteToMb(long bytesize) {
        // Example: 1572864 / 1024 / 1024 = 1.5. Locale.US keeps a dot as the decimal mark so
        // parseFloat can read the text back.
        float result = (float) bytesize / 1024 / 1024;
        String str = String.format(Locale.US, "%.1f", result);
        float value = Float.parseFloat(str);
        return value;
    }
	
	/**
	 * 求百分比
	 * @param downloaded 已下载
	 * @param total 总共
	 * @return
	 */
	public static float  getPercent(long downloaded ,long total) {
		// If total is 0, float division gives Infinity (or NaN if downloaded is also 0) instead of
		// throwing.
		float result = (float)downloaded/(float)total * 100;
		String str = String.format(Locale.US, "%.1f", result);
		float percent = Float.parseFloat(str);
		return  percent;
	}
	
	/**
	 * 判断SD卡是否存在
	 * @return
	 */
	public static boolean isSdCardWritable() {  
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
	    	return true;
	    }  
	    return false;  
	}

	
	/**
	 * 获取SD卡可用空间
	 * @return
	 */
	public static long getAvailableStorage() {  
        String storageDirectory = Environment.getExternalStorageDirectory().toString();  
        long availableSpare = 0;
        try {  
            StatFs stat = new StatFs(storageDirectory);  
            // Both factors are widened to long so large volumes don't overflow int. A runtime
            // failure leaves the result at 0.
            availableSpare = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();  
        } catch (RuntimeException ex) {  
        }  
        return availableSpare;  
    }
	
	
	public static int getAPIVersion(){
		return Build.VERSION.SDK_INT;
	}
	
	
	/**
	 * 得到软件版本
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A null or empty version name returns ""; a lookup failure is logged and also yields
			// "".
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}
}
