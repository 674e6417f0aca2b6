package net.garredor.emergencypro.alipay;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Wrapper over ProgressDialog.show. The dialog is already showing when it is returned, and the
 * caller must dismiss it.
 */
public class BaseHelper {

	/**
	 * 显示进度框
	 */
	public static ProgressDialog showProgress(Context context, String title, String message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}
}
