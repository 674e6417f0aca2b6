/*
 * Drives the pay screen and the purchase-done screen under Robolectric against ApiServer and
 * PaymentApp. PaymentApp answers unpaid (resultStatus 6001) until a test calls
 * PaymentApp.answerPaid(true). Tests either build PaymentConfirmActivity from the extras that
 * payScreen sets or reach it through the app's own screens. They click 购买, then check the toast,
 * the next started intent and the userInfo preferences. PaymentApp's flag and ApiServer's accounts
 * and orders are static and outlive a test, so tearDown hands them to PurchaseTest.cleanUp.
 */
package net.garredor.emergencypro;

import static net.garredor.emergencypro.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.alipay.android.app.PaymentApp;

import java.util.concurrent.ThreadPoolExecutor;

import net.garredor.emergencypro.activity.LoginActivity;
import net.garredor.emergencypro.activity.MainActivity;
import net.garredor.emergencypro.activity.PaymentConfirmActivity;
import net.garredor.emergencypro.activity.PurchaseToLoginSuccessActivity;
import net.garredor.emergencypro.activity.UserInfoActivity;
import net.garredor.emergencypro.util.PrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import apiserver.ApiServer;

/** Paying through the payment app (PaymentConfirmActivity), and the purchase done (PurchaseToLoginSuccessActivity). */
@RunWith(AppTestRunner.class)
public class PaymentTest {

	@After
	public void tearDown() {
		// cleanUp puts PaymentApp back to unpaid and the Umeng share result back to -101, and
		// empties ApiServer's accounts, orders, cards and feedback. Without it, a paid answer or
		// an account from one test would carry into the next.
		PurchaseTest.cleanUp();
	}

	@Test
	public void pay() throws Exception {
		PaymentConfirmActivity a = payScreen();
		// The four views show payScreen's extras: PRICE 30.00 as the unit price, DISCOUNT 5.00 and
		// TOTAL_PRICE 25.00 (30.00 − 5.00), each with ￥. Then comes the buying explanation, where
		// the upgrade path shows 升级VIP账号 instead.
		assertEquals("￥30.00 ￥5.00 ￥25.00 购买急救视频账号", text(a, R.id.tv_unit_price_payment_confirm) + " "
				+ text(a, R.id.tv_discount_payment_confirm) + " " + text(a, R.id.tv_price_payment_confirm) + " "
				+ text(a, R.id.payExplain));
		a.findViewById(R.id.btn_purchase).performClick();
		// PaymentApp has not been told to answer paid, so the payment returns 6001 and the failure
		// toast shows that code; no next screen is started.
		Flow.waitUntil(() -> "支付失败:6001".equals(toast()));
		assertNull(nextStarted());

		// The same screen stays usable after a failed payment, so a second click with PaymentApp
		// answering 9000 completes the order and finishes it.
		PaymentApp.answerPaid(true);
		a.findViewById(R.id.btn_purchase).performClick();
		Flow.waitUntil(a::isFinishing);
		Intent done = nextStarted();
		assertEquals(PurchaseToLoginSuccessActivity.class.getName(), done.getComponent().getClassName());
		// The order number handed to the done screen must be exactly 16 digits, the shape also
		// used for the unpaid order in noAccountForAnOrderNotPaid.
		assertTrue(done.getStringExtra("ORDER_ID").matches("\\d{16}"));
	}

	@Test
	public void purchaseDone() throws Exception {
		// Set before the first click, so the first payment attempt already succeeds.
		PaymentApp.answerPaid(true);
		PaymentConfirmActivity pay = payScreen();
		pay.findViewById(R.id.btn_purchase).performClick();
		Flow.waitUntil(pay::isFinishing);
		PurchaseToLoginSuccessActivity a = Flow.next(PurchaseToLoginSuccessActivity.class);
		Flow.waitUntil(() -> "登陆成功!".equals(toast()));
		// The shown account must have ApiServer's shape: alipaysuccessnotify makes 10-digit card
		// numbers whose first digit is 1–9, with 6-digit passwords.
		String account = text(a, R.id.tv_account_purchase_to_login_success);
		assertTrue(account.matches("\\d{10}"));
		// The shown number and password must be the ones saved in preferences, and the login must
		// have left isLogin and a non-empty authorization token in userInfo.
		assertEquals(account, PrefsUtil.getCardno());
		assertEquals(text(a, R.id.tv_pwd_purchase_to_login_success), PrefsUtil.getPassword(a, "userInfo", "password", null));
		assertTrue(prefs("userInfo").getBoolean("isLogin", false));
		assertFalse(prefs("userInfo").getString("authorization", "").isEmpty());
		// isPurchaseToLoginSuccess is true while this screen is up, and is turned off once 开始观看
		// has led to MainActivity.
		assertTrue(prefs("PurchaseToLoginSuccess").getBoolean("isPurchaseToLoginSuccess", false));

		click(a, "开始观看");
		MainActivity main = Flow.next(MainActivity.class);
		// Waiting for the list's adapter keeps the checks below from running before MainActivity
		// has filled its screen.
		Flow.waitUntil(() -> main.getListView().getAdapter() != null);
		assertFalse(prefs("PurchaseToLoginSuccess").getBoolean("isPurchaseToLoginSuccess", true));
		assertTrue(text(main, R.id.tv_user_info).contains(account));
	}

	@Test
	public void paidUpgradeMakesTheAccountVip() throws Exception {
		// ApiServer's login accepts this account only when the app sends md5(md5("123456")) as the
		// password.
		ApiServer.addAccount("5550000001", "123456");
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "5550000001", "123456");
		// The upgrade button opens the pay screen in upgrade mode, with 升级VIP账号 as the explanation
		// and a bare 优惠: label.
		Robolectric.buildActivity(UserInfoActivity.class).setup().get().findViewById(R.id.btn_userUpdate).performClick();
		PaymentConfirmActivity a = Flow.next(PaymentConfirmActivity.class);
		assertEquals("升级VIP账号 优惠:", text(a, R.id.payExplain) + " " + text(a, R.id.discountType));

		PaymentApp.answerPaid(true);
		a.findViewById(R.id.btn_purchase).performClick();
		ThreadPoolExecutor calls = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Finishing is not enough here. The test also waits until no AsyncTask is running on the
		// shared pool and the main looper is idle, so the prefs read below hold whatever the
		// upgrade wrote after the screen finished.
		Flow.waitUntil(() -> a.isFinishing() && calls.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(1, prefs("userInfo").getInt("isvip", 0));
		assertTrue(prefs("userInfo").getBoolean("reLoad", false));
		// ApiServer's upgradecardno sets vip only when a paid order placed under this card number
		// exists. So isvip 1 after a fresh login shows the server recorded the payment under this
		// account.
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "5550000001", "123456"); // the server's own answer
		assertEquals(1, prefs("userInfo").getInt("isvip", 0));
	}

	@Test
	public void noAccountForAnOrderNotPaid() throws Exception {
		// An order number ApiServer has never seen. getaccount finds no order and answers 订单尚未支付,
		// the same answer it gives for an order whose accounts are not made yet.
		Intent intent = new Intent(app(), PurchaseToLoginSuccessActivity.class)
				.putExtra("ORDER_ID", "1512120000001234");
		PurchaseToLoginSuccessActivity a = Robolectric.buildActivity(PurchaseToLoginSuccessActivity.class, intent)
				.setup().get();
		Flow.waitUntil(() -> "订单尚未支付".equals(toast()));
		// The two strings are joined, so an empty result means no account number was shown and
		// none was saved.
		assertEquals("", text(a, R.id.tv_account_purchase_to_login_success) + PrefsUtil.getCardno());
		assertFalse(prefs("userInfo").getBoolean("isLogin", false));
	}

	/** The pay screen as PurchaseToLoginActivity opens it after a share. */
	private static PaymentConfirmActivity payScreen() {
		// TOTAL_PRICE 25.00 is PRICE 30.00 less DISCOUNT 5.00, for NUMBER 1.
		Intent intent = new Intent(app(), PaymentConfirmActivity.class)
				.putExtra("TOTAL_PRICE", "25.00").putExtra("PRICE", "30.00").putExtra("DISCOUNT", "5.00")
				.putExtra("NUMBER", "1");
		return Robolectric.buildActivity(PaymentConfirmActivity.class, intent).setup().get();
	}
}
