/*
 * Helpers that start activities. The two shorter overloads build a Bundle or pass null and hand
 * off to the Bundle version, which can also finish the caller.
 */
package net.garredor.emergencypro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * 界面跳转工具类
 */
public class IntentUtil {

	public static void startActivity(Context context, Class<?> cls, boolean finish) {
		startActivity(context, cls, (Bundle) null, finish);
	}

	public static void startActivity(Context context, Class<?> cls, String key, String value, boolean finish) {
		Bundle extras = new Bundle();
		extras.putString(key, value);
		startActivity(context, cls, extras, finish);
	}

	/**
	 * @param finish true:跳转后关闭当前界面
	 */
	public static void startActivity(Context context, Class<?> cls, Bundle extras, boolean finish) {
		Intent intent = new Intent(context, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
		// Finishing applies only when the context is an Activity; from any other context the
		// finish flag is ignored.
		if (finish && context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/**
	 * 安装apk
	 */
	public static void installAppIntent(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK lets this run from a non-Activity context such as the
		// Application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
