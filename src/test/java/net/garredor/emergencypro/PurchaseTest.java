/*
 * Drives the two buying screens, PurchaseToShareActivity and PurchaseToLoginActivity, and checks
 * that each opens PaymentConfirmActivity with amounts built from ApiServer's getprice (sale 25.00,
 * list 30.00). Its static helpers are shared with PaymentTest and ShareTest. open builds a screen
 * and records its controller in opened. cleanUp destroys those screens and puts PaymentApp, the
 * Umeng share result and ApiServer back to their starting state. assertPay, grid and installWeChat
 * are the common steps, and each of the three classes runs cleanUp in tearDown.
 */
package net.garredor.emergencypro;

import static net.garredor.emergencypro.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.widget.GridView;
import android.widget.TextView;

import com.alipay.android.app.PaymentApp;
import com.umeng.socialize.controller.UMServiceFactory;

import java.util.ArrayList;
import java.util.List;

import net.garredor.emergencypro.activity.LoginActivity;
import net.garredor.emergencypro.activity.PaymentConfirmActivity;
import net.garredor.emergencypro.activity.PurchaseToLoginActivity;
import net.garredor.emergencypro.activity.PurchaseToShareActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;

/** Buying accounts to give (PurchaseToShareActivity) and to log in (PurchaseToLoginActivity). */
@RunWith(AppTestRunner.class)
public class PurchaseTest {
	/**
	 * Controllers of screens made by open. The list is static so that cleanUp, called from any of
	 * the test classes, can end them; it is cleared there.
	 */
	static final List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void tearDown() {
		cleanUp();
	}

	static void cleanUp() {
		for (ActivityController<?> c : opened) {
			// UMServiceFactory keeps one service per descriptor in a static map. A listener left
			// registered would therefore get onStart and onComplete from later tests' shares.
			c.pause().stop().destroy(); // the share service keeps a screen's listener until it goes
		}
		opened.clear();
		// These are the starting answers: PaymentApp unpaid (6001), direct shares failing with
		// -101, and a server with no accounts, orders, cards or feedback.
		PaymentApp.answerPaid(false);
		UMServiceFactory.setShareResult(-101);
		ApiServer.reset();
	}

	@Test
	public void giftAccounts() throws Exception {
		PurchaseToShareActivity a = open(PurchaseToShareActivity.class, null);
		// The unit price arrives from ApiServer's getprice, so the test waits for it before
		// reading the screen.
		Flow.waitUntil(() -> text(a, R.id.tv_unit_price).equals("￥25.00"));
		TextView original = (TextView) a.findViewById(R.id.tv_original_price);
		assertEquals("原价：￥30.00", original.getText().toString());
		assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		TextView number = (TextView) a.findViewById(net.simonvt.numberpicker.R.id.np__numberpicker_input);
		// The count is typed into the number picker's own text field and then the focus is taken
		// away, which is when the picker takes the typed value.
		number.requestFocus();
		number.setText("3");
		number.clearFocus();
		// 3 accounts at 25.00 each. The total shows as a double, 75.0, with a space after ￥.
		assertEquals("￥ 75.0", text(a, R.id.tv_total_price));

		click(a, "确认购买");
		// The pay screen gets total 75.0, discount 15 (3 × (30.00 − 25.00)), price 30.00 per
		// account and NUMBER 3.
		assertEquals("3", assertPay("75.0", "15", "30.00").getStringExtra("NUMBER"));
		// unitPriceStr is the screen's own field. A zero price must be refused with a toast and no
		// pay screen.
		a.unitPriceStr = "0.00"; // a price of nothing
		click(a, "确认购买");
		assertEquals("价格有误，请重试", Flow.toast());
		assertNull(nextStarted());
	}

	@Test
	public void accountToLogIn() throws Exception {
		// The screen is reached as a user reaches it, from the login screen's 购买账号, and opened
		// from the intent that button started.
		click(Robolectric.buildActivity(LoginActivity.class).setup().get(), "购买账号");
		PurchaseToLoginActivity a = open(PurchaseToLoginActivity.class, nextStarted());
		Flow.waitUntil(() -> text(a, R.id.tv_price_purchase_to_login).equals("￥30.00"));
		// The share discount is the list price less the sale price: 30.00 − 25.00 = 5.0.
		assertTrue(text(a, R.id.tv_share_discount_info).contains("立减5.0元"));
		click(a, "直接购买");
		// Buying without sharing pays the full 30.00 with discount 0.00.
		assertPay("30.00", "0.00", "30.00");
		// With share result 200 the Umeng share succeeds at once. A share from cell 0 then goes on
		// to a pay screen with 5.0 off and 25.00 in all.
		UMServiceFactory.setShareResult(200);
		grid(a, 0); // 新浪微博
		assertPay("25.00", "5.0", "30.00");
	}

	@Test
	public void purchaseShareRefusedOrToWeChat() throws Exception {
		PurchaseToLoginActivity a = open(PurchaseToLoginActivity.class, null);
		Flow.waitUntil(() -> text(a, R.id.tv_price_purchase_to_login).equals("￥30.00"));
		grid(a, 3); // 腾讯微博
		// Direct shares fail with -101 unless a test sets another result.
		assertEquals("分享失败[-101] 没有授权", Flow.toast());
		grid(a, 5); // 微信朋友圈
		// Cell 5 goes to WeChat, which is not installed yet, so only a toast follows.
		assertEquals("你还没有安装微信", Flow.toast());
		assertNull(nextStarted());
		installWeChat();
		grid(a, 5);
		Intent sent = nextStarted();
		// With WeChat installed, the share leaves as an intent to its package carrying the text in
		// _wxobject_text. ISBUY is set, so WeChat's later answer counts as part of a purchase.
		assertEquals("com.tencent.mm", sent.getPackage());
		assertTrue(sent.getStringExtra("_wxobject_text").startsWith("赢得时间意味着留住生命"));
		assertTrue(prefs("userInfo").getBoolean("ISBUY", false));
	}

	/** The pay screen that the app asked for last, with these amounts. */
	static Intent assertPay(String total, String discount, String price) {
		// Returns the intent so callers can check further extras such as NUMBER.
		Intent pay = nextStarted();
		assertEquals(PaymentConfirmActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(total + " " + discount + " " + price, pay.getStringExtra("TOTAL_PRICE") + " "
				+ pay.getStringExtra("DISCOUNT") + " " + pay.getStringExtra("PRICE"));
		return pay;
	}

	static void installWeChat() {
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		// Robolectric's package manager then knows the package, which is what isWXAppInstalled
		// asks for.
		shadowOf(app().getPackageManager()).installPackage(wx);
	}

	/** A tap on the share grid's cell. */
	static void grid(Activity a, int position) throws Exception {
		GridView grid = (GridView) a.findViewById(R.id.gv_purchase_to_login);
		// Cells exist only after the grid has laid out all six. performItemClick needs the child
		// view, and the position doubles as the id.
		Flow.waitUntil(() -> grid.getChildCount() == 6);
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() takes the screen through create, start and resume. The controller is kept so
		// cleanUp can destroy it.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}
}
