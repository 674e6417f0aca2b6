/*
 * Robolectric tests that drive the real activities against ApiServer, which answers the app's
 * requests from the accounts and recharge cards each test registers. Most tests start from
 * loggedIn, which opens MainActivity, goes through LoginActivity as ME and waits for the main list
 * to reload. Later steps check the userInfo preferences and the views the user would see, through
 * Flow's helpers for started activities, toasts and waits. tearDown resets ApiServer and the
 * payment app's answer, so no test sees another test's accounts or a paid result.
 */
package net.garredor.emergencypro;

import static net.garredor.emergencypro.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.alipay.android.app.PaymentApp;

import net.garredor.emergencypro.activity.*;
import net.garredor.emergencypro.util.PrefsUtil;
import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import apiserver.ApiServer;

/** Login, user info, recharge, video choice, gift accounts and the locked row's dialog, on the server stand-in. */
@RunWith(AppTestRunner.class)
public class AccountTest {
	/**
	 * Account and password registered with ApiServer by loggedIn and by the tests that log in
	 * directly.
	 */
	private static final String ME = "5108000001", PW = "246810";
	/**
	 * Null at the start of each test, because JUnit builds a new instance per test; loggedIn opens
	 * it only if the test has not already.
	 */
	private ActivityController<MainActivity> main;

	@After
	public void tearDown() {
		ApiServer.reset();
		PaymentApp.answerPaid(false);
	}

	@Test
	public void loginFromTheMainScreen() throws Exception {
		loggedIn();
		assertEquals("登录成功!", Flow.toast());
		SharedPreferences user = prefs("userInfo");
		// The expected isvip, numall, ver and jump values are the server's login reply as
		// LoginActivity stored it.
		assertEquals(ME + " true 0 12 1 1", user.getString("account", "") + " " + user.getBoolean("isLogin", false) + " "
				+ user.getInt("isvip", -1) + " " + user.getInt("numall", 0) + " " + user.getInt("ver", 0) + " " + user.getInt("jump", 0));
		// The default is PW, so this fails both when the key is missing and when it holds the
		// typed password. The next line shows that PrefsUtil.getPassword still returns the plain
		// value.
		assertNotEquals(PW, user.getString("password", PW));
		assertEquals(PW, PrefsUtil.getPassword(app(), "userInfo", "password", null));
		assertFalse(user.getString("authorization", "").isEmpty());
		// the main screen shows the account and has reloaded its list for that card
		assertEquals("账号：" + ME, text(main.get(), R.id.tv_user_info));
		assertFalse(main.get().findViewById(R.id.ib_login).isShown());
		// The default is true, so only a stored false passes: the main screen clears the reLoad
		// flag that LoginActivity set once it has reloaded.
		assertFalse(user.getBoolean("reLoad", true));
		assertEquals(2, user.getInt("numfree", 0));
		// payNum is not written by LoginActivity; the 10 comes from the main screen's reload.
		assertEquals(10, user.getInt("payNum", 0));
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		ApiServer.addAccount(ME, PW);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Both fields are empty, and login checks the account first, so only the account field
		// gets the shake animation.
		click(login, "登录");
		assertNotNull(login.findViewById(R.id.et_login_account).getAnimation());
		((EditText) login.findViewById(R.id.et_login_account)).setText(ME);
		click(login, "登录");
		assertNotNull(login.findViewById(R.id.et_login_password).getAnimation());
		// Neither shake sent a request, so no reply toast appears.
		assertNothingSent();
		((EditText) login.findViewById(R.id.et_login_password)).setText("135790");
		click(login, "登录");
		Flow.waitUntil(() -> ShadowToast.getLatestToast() != null);
		// A rejected login keeps the screen open and leaves no login state and no saved card
		// number.
		assertEquals("账号或密码错误", Flow.toast());
		assertFalse(login.isFinishing() || prefs("userInfo").getBoolean("isLogin", false));
		assertEquals("", PrefsUtil.getCardno());
		click(login, "购买账号");
		assertEquals(PurchaseToLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void userInfoShowsTheAccountAndLeadsOn() throws Exception {
		loggedIn();
		UserInfoActivity info = userInfo();
		// text joins the fields with |. The values are numall 12, numfree 2 shown as available and
		// payNum 10, as stored by the login and the main screen's reload.
		assertEquals("账号:" + ME + "|密码:" + PW + "|12|2|10", text(info, R.id.tv_userAccount, R.id.tv_userPassword,
				R.id.tv_numAll, R.id.tv_userAvailable, R.id.tv_userPayMuch));
		assertFalse(info.findViewById(R.id.tv_vipuserExp1).isShown());
		assertTrue(info.findViewById(R.id.btn_userUpdate).isShown() && info.findViewById(R.id.btn_userRecharge).isShown());
		// Update and recharge each finish the info screen, so it is reopened before each next
		// step.
		info.findViewById(R.id.btn_userUpdate).performClick();
		assertUpdateOrder(nextStarted());
		assertTrue(info.isFinishing());

		info = userInfo();
		info.findViewById(R.id.btn_userRecharge).performClick();
		assertEquals("请选择要充值的视频", Flow.toast());
		assertTrue(info.isFinishing());
		Flow.next(VideoSelectActivity.class);

		info = userInfo();
		// Logging out opens LoginActivity, whose onCreate also removes the stored login keys.
		click(info, "退出登录");
		assertTrue(info.isFinishing());
		Flow.next(LoginActivity.class);
		assertEquals("", PrefsUtil.getCardno());
		assertFalse(prefs("userInfo").getBoolean("isLogin", false) || prefs("userInfo").contains("password"));
		main.pause().resume(); // back on the main screen, its login button is there again
		assertTrue(main.get().findViewById(R.id.ib_login).isShown());
		assertEquals("登录", text(main.get(), R.id.ib_login));
	}

	@Test
	public void userInfoWithoutCounts() throws Exception {
		// nothing stored but a free count of 0 (set here: this catalogue always has free videos)
		PrefsUtil.setInt(app(), "userInfo", "numfree", 0);
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// With no login, tv_userAvailable and tv_userPayMuch show ?, and the password field stays
		// empty.
		assertEquals("62|?|?|", text(info, R.id.tv_numAll, R.id.tv_userAvailable, R.id.tv_userPayMuch, R.id.tv_userPassword));
	}

	@Test
	public void rechargeAGroupFromTheLockedRow() throws Exception {
		// false registers a group card rather than a VIP card.
		ApiServer.addRechargeCard("G-2001", "8642", false);
		loggedIn();
		RechargeActivity recharge = rechargeFor("骨折固定");
		// The row for 骨折固定 opens recharge for group type 2.
		assertEquals(2, recharge.getIntent().getIntExtra("type", 0));
		pressRecharge(recharge, "G-2001", "8642");
		waitStarted(MainActivity.class);
		assertEquals("充值成功，已解锁该组视频", Flow.toast());
		assertTrue(recharge.isFinishing() && prefs("userInfo").getBoolean("reLoad", false));
		// The recharge alone raises numfree from 2 to 7, before the list reloads.
		assertEquals(7, prefs("userInfo").getInt("numfree", 0));
		// the main screen lists that group with isfree 2 for this card now
		ListView list = Flow.next(MainActivity.class).getListView();
		// Waits for the reload that the reLoad flag requests; the main screen clears the flag when
		// the reload is done.
		Flow.waitUntil(() -> rows(list) != null && !prefs("userInfo").getBoolean("reLoad", true));
		assertFalse(locked(row(list, "止血包扎")) || locked(row(list, "异物入眼")));
		// 溺水急救 is in another group (type 3), so it stays locked.
		assertTrue(locked(row(list, "溺水急救")));
		assertEquals(7, prefs("userInfo").getInt("numfree", 0));
	}

	@Test
	public void rechargeRefusesEmptyFieldsAndBadCardsAndTakesAVipCard() throws Exception {
		ApiServer.addRechargeCard("V-3001", "9753", true);
		loggedIn();
		RechargeActivity recharge = rechargeFor("溺水急救");
		// Clears the toasts left by the login, so the checks below only see toasts from this
		// screen.
		ShadowToast.reset();
		click(recharge, "充值");
		assertNotNull(recharge.findViewById(R.id.rechargeCode).getAnimation());
		((EditText) recharge.findViewById(R.id.rechargeCode)).setText("V-3001");
		click(recharge, "充值");
		assertNotNull(recharge.findViewById(R.id.rechargePsd).getAnimation());
		assertNothingSent();
		pressRecharge(recharge, "V-3001", "1111");
		Flow.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("充值卡号或密码错误", Flow.toast());
		// The default is true, so the failed recharge must have left reLoad stored as false and
		// numfree unchanged at 2.
		assertFalse(prefs("userInfo").getBoolean("reLoad", true));
		assertEquals(2, prefs("userInfo").getInt("numfree", 0));
		assertNull(nextStarted());

		pressRecharge(recharge, "V-3001", "9753");
		waitStarted(MainActivity.class);
		assertEquals("充值成功，您已成为VIP用户", Flow.toast());
		assertEquals(1, prefs("userInfo").getInt("isvip", 0));
		assertTrue(prefs("userInfo").getBoolean("reLoad", false));
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertTrue(info.findViewById(R.id.tv_vipuserExp1).isShown() && info.findViewById(R.id.tv_vipuserExp2).isShown());
		assertEquals("动漫急救共12集|当前账号可以观看12集", text(info, R.id.tv_vipuserExp1, R.id.tv_vipuserExp2));
		// A VIP sees neither the hint block nor the update and recharge buttons.
		assertFalse(info.findViewById(R.id.ll_user_tishi).isShown() || info.findViewById(R.id.btn_userUpdate).isShown()
				|| info.findViewById(R.id.btn_userRecharge).isShown());
	}

	@Test
	public void videoChoiceListsTheLockedVideos() throws Exception {
		loggedIn();
		userInfo().findViewById(R.id.btn_userRecharge).performClick();
		VideoSelectActivity select = Flow.next(VideoSelectActivity.class);
		ListView list = (ListView) select.findViewById(R.id.selectvideo_list);
		Flow.waitUntil(() -> rows(list) != null);
		// Ten rows, the same count the main list stored as payNum.
		assertEquals(10, rows(list).getCount());
		View first = rows(list).getView(0, null, list);
		assertEquals("止血包扎", text(first, R.id.tv_downloaed_item_name));
		assertTrue(locked(first));
		// stripes of five from the first row ("charge"), not shifted as on the main screen
		assertEquals(background(list, 4), background(list, 0));
		assertNotEquals(background(list, 5), background(list, 0));
		// a slow drag to the end of the list shows the hint
		Flow.waitUntil(() -> list.getChildCount() > 0);
		// The finger goes down at y 400, then makes 30 moves of 40 px upward, one second apart so
		// no fling starts. It lifts at 400 − 1200 = −800, which scrolls to the end of the list
		// where the hint text is checked.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
		for (int i = 1; i <= 30; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 1000, MotionEvent.ACTION_MOVE, 100, 400 - i * 40, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 31000, MotionEvent.ACTION_UP, 100, -800, 0));
		assertEquals("已加载全部，更多内容敬请期待", text(select, R.id.selectvideo_tv_more_text));
		// a row picks its group for the recharge
		row(list, "溺水急救").performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_userRecharge_dialog).performClick();
		// 溺水急救 belongs to group type 3, the value passed on to RechargeActivity.
		assertEquals(3, Flow.next(RechargeActivity.class).getIntent().getIntExtra("type", 0));
	}

	@Test
	public void giftAccountsFromTheMenu() throws Exception {
		loggedIn();
		// two accounts bought to give away, paid through the app's own pay flow
		PurchaseToShareActivity share = Robolectric.buildActivity(PurchaseToShareActivity.class).setup().get();
		((NumberPicker) share.findViewById(R.id.np_purchase_to_share)).setValue(2);
		// The handler is called directly, without a clicked view.
		share.confirmPurchase(null);
		PaymentConfirmActivity pay = Flow.next(PaymentConfirmActivity.class);
		// Makes the payment app report success; tearDown sets it back.
		PaymentApp.answerPaid(true);
		pay.confirmPayment(null);
		waitStarted(PurchaseToLoginSuccessActivity.class);
		// the success screen logs in with the first one bought; the buyer logs in again
		Flow.next(PurchaseToLoginSuccessActivity.class);
		Flow.waitUntil(() -> "登陆成功!".equals(Flow.toast()));
		// The card the success screen logged in with, which the gift list later shows as already
		// given.
		String used = PrefsUtil.getCardno();
		// Logs back in as ME, the buyer, so the menu offers the gift accounts.
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), ME, PW);
		main.pause().resume();

		menuItem(main.get(), "赠送账号").performClick();
		ListView list = (ListView) Flow.next(SendAccountActivity.class).findViewById(R.id.lv_send_account);
		Flow.waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View row0 = list.getAdapter().getView(0, null, list), row1 = list.getAdapter().getView(1, null, list);
		assertEquals(used + "|已赠送", text(row0, R.id.tv_account_list_item_send_account, R.id.btn_list_item_send_account));
		String account = text(row1, R.id.tv_account_list_item_send_account, R.id.tv_pwd_list_item_send_account);
		// The unused account shows as ten digits, a bar and six digits.
		assertTrue(account.matches("\\d{10}\\|\\d{6}"));
		Button sms = (Button) row1.findViewById(R.id.btn_list_item_send_account);
		assertEquals("发送到手机", sms.getText().toString());
		// Without telephony the button only shows a toast; with telephony it opens the SMS
		// composer.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		sms.performClick();
		assertEquals("短信不可用！", ShadowToast.getTextOfLatestToast());
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		sms.performClick();
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW + " vnd.android-dir/mms-sms", intent.getAction() + " " + intent.getType());
		// The SMS body holds the account and password in the form 账号:card，密码:password.
		assertTrue(intent.getStringExtra("sms_body").contains("账号:" + account.replace("|", "，密码:")));
	}

	@Test
	public void giftAccountsNeedASavedAccount() throws Exception {
		main = openMain(null);
		// With no logged-in buyer, the menu item is hidden.
		assertEquals(View.GONE, menuItem(main.get(), "赠送账号").getVisibility());
		Robolectric.buildActivity(SendAccountActivity.class).setup();
		// Opening the screen directly still reports that no account has been bought.
		assertEquals("您尚未购买用于赠送的账号!", Flow.toast());
	}

	@Test
	public void lockedRowOpensLoginOrTheGroupDialog() throws Exception {
		main = openMain(null);
		// Before login, a locked row goes straight to LoginActivity and opens no dialog.
		row(main.get().getListView(), "溺水急救").performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		loggedIn();
		AlertDialog dialog = dialogFor("溺水急救");
		ListView names = (ListView) dialog.findViewById(R.id.dialog_list);
		String shown = "";
		for (int i = 0; i < names.getAdapter().getCount(); i++) {
			shown += text(names.getAdapter().getView(i, null, names), R.id.dialog_list_item_text) + ",";
		}
		// The dialog lists the five videos of the group that 溺水急救 belongs to.
		assertEquals("溺水急救,中暑急救,触电急救,犬咬伤处理,蜂蜇伤处理,", shown);
		dialog.findViewById(R.id.btn_userUpdate_dialog).performClick();
		// Update closes the dialog and starts the same VIP update order as the info screen.
		assertFalse(dialog.isShowing());
		assertUpdateOrder(nextStarted());
		// 蜂蜇伤处理 is listed in that group, and its recharge is type 3 as well.
		assertEquals(3, rechargeFor("蜂蜇伤处理").getIntent().getIntExtra("type", 0));
		dialog = dialogFor("骨折固定");
		dialog.findViewById(R.id.btn_userCancel_dialog).performClick();
		assertFalse(dialog.isShowing());
		// Cancel only closes the dialog.
		assertNull(nextStarted());
	}

	// ---- steps

	/** The main screen, its list loaded, then its login button and a login as ME. */
	private void loggedIn() throws Exception {
		ApiServer.addAccount(ME, PW);
		if (main == null) {
			main = openMain(null);
		}
		main.get().findViewById(R.id.ib_login).performClick();
		// Paused as it would be behind LoginActivity, so the resume below triggers its reload.
		main.pause();
		logIn(Flow.next(LoginActivity.class), ME, PW);
		// The adapter from before the resume. Waiting for a different, non-null adapter shows that
		// the list was rebuilt after login.
		ListAdapter old = rows(main.get().getListView());
		main.resume();
		Flow.waitUntil(() -> rows(main.get().getListView()) != old && rows(main.get().getListView()) != null);
	}

	/**
	 * Needs a logged-in main screen; returns the UserInfoActivity that was started.
	 */
	private UserInfoActivity userInfo() {
		main.get().findViewById(R.id.tv_user_info).performClick(); // the account text itself
		return Flow.next(UserInfoActivity.class);
	}

	/**
	 * Clicks a main-list row and returns the newest dialog, which is null if the row opened none.
	 */
	private AlertDialog dialogFor(String name) {
		row(main.get().getListView(), name).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Takes the row's dialog on to RechargeActivity for that row's group.
	 */
	private RechargeActivity rechargeFor(String name) {
		dialogFor(name).findViewById(R.id.btn_userRecharge_dialog).performClick();
		return Flow.next(RechargeActivity.class);
	}

	/**
	 * Gives any request 300 ms to answer, then runs the main looper so a queued reply would show
	 * its toast. No toast means nothing was sent or answered.
	 */
	private static void assertNothingSent() throws Exception {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}

	private static void waitStarted(Class<?> type) throws Exception {
		Flow.waitUntil(() -> {
			// peek leaves the intent queued, so nextStarted or Flow.next can still take it.
			Intent next = shadowOf(app()).peekNextStartedActivity();
			return next != null && type.getName().equals(next.getComponent().getClassName());
		});
	}

	/** The VIP update for the 10 locked videos that the list counted (payNum). */
	private static void assertUpdateOrder(Intent intent) {
		assertEquals(PaymentConfirmActivity.class.getName(), intent.getComponent().getClassName());
		Bundle e = intent.getExtras();
		// The asserted values fit price 60.00 minus discount 50.00 = 10.00 for the 10 videos.
		assertEquals("10.00 50.00 10 60.00 true " + ME, e.getString("TOTAL_PRICE") + " " + e.getString("DISCOUNT") + " "
				+ e.getString("NUMBER") + " " + e.getString("PRICE") + " " + e.getBoolean("ISUPDATE") + " " + e.getString("ACCOUNT"));
	}

	// ---- what the user sees

	private static View row(ListView list, String name) {
		// Builds each row afresh with a null convertView and throws AssertionError naming the
		// video when no row matches.
		for (int i = 0; i < rows(list).getCount(); i++) {
			View row = rows(list).getView(i, null, list);
			if (name.equals(text(row, R.id.tv_downloaed_item_name))) {
				return row;
			}
		}
		throw new AssertionError(name);
	}

	private static boolean locked(View row) {
		// Locked means the shadow is visible and the download icon is not.
		return row.findViewById(R.id.iv_video_shadow).getVisibility() == View.VISIBLE
				&& row.findViewById(R.id.iv_video_download).getVisibility() != View.VISIBLE;
	}

	private static int background(ListView list, int position) {
		// Assumes each row's background is a ColorDrawable; any other drawable would throw
		// ClassCastException.
		return ((ColorDrawable) rows(list).getView(position, null, list).getBackground()).getColor();
	}
}
