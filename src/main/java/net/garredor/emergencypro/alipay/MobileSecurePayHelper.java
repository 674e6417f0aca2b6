/*
 * Reports whether the payment app is installed; the activity passed to the constructor is not
 * kept.
 */
package net.garredor.emergencypro.alipay;

import android.app.Activity;

import com.alipay.android.app.PaymentApp;

/**
 * 检测支付应用
 */
public class MobileSecurePayHelper {
	public MobileSecurePayHelper(Activity activity) {
	}

	/**
	 * 支付应用是否可用
	 */
	public boolean detectMobile_sp() {
		return PaymentApp.isInstalled();
	}
}
