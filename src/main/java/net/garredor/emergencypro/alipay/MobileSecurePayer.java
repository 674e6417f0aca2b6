/*
 * Runs PaymentApp.pay on a new thread and posts its result string as obj of a message carrying the
 * caller's what. pay returns true at once, before the payment ends.
 */
package net.garredor.emergencypro.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.android.app.PaymentApp;

/**
 * 把签名后的订单交给支付应用,结果通过Handler返回
 */
public class MobileSecurePayer {

	public boolean pay(final String info, final Handler handler, final int what, Activity activity) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = PaymentApp.pay(info);
				handler.sendMessage(Message.obtain(handler, what, result));
			}
		}).start();
		return true;
	}
}
