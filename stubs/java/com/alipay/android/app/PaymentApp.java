// Stand-in for the payment app (billing) that takes the signed order; not the real one. It is on the device
// and answers unpaid (6001) unless a test's own call answerPaid(true) makes it answer paid (9000).
package com.alipay.android.app;

public class PaymentApp {
	private static volatile boolean paid = false;

	public static boolean isInstalled() {
		return true;
	}

	public static String pay(String info) {
		if (paid) {
			return "resultStatus={9000};memo={};result={" + info + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={操作已经取消。};result={}";
	}

	/** A test's own call. */
	public static void answerPaid(boolean answerPaid) {
		paid = answerPaid;
	}
}
