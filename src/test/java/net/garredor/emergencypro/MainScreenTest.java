package net.garredor.emergencypro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.*;
import android.net.*;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.garredor.emergencypro.activity.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import apiserver.ApiServer;

/** Jobs 3 and 4: the main screen and its side menu; and the rules they rest on. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {
	final Context app = RuntimeEnvironment.getApplication();
	final SharedPreferences user = app.getSharedPreferences("userInfo", 0);

	@After
	public void tearDown() {
		ApiServer.reset();
	}

	@Test
	public void mainScreenListsVideosUnderServerBanners() throws Exception {
		final MainActivity main = start(new Intent(app, MainActivity.class).putStringArrayListExtra("banners",
				LaunchTest.BANNERS)).get();
		assertEquals("欢迎使用，请登录", text(main, R.id.tv_user_info));
		assertEquals(2, user.getInt("numfree", -1));
		assertEquals(10, user.getInt("payNum", -1));
		assertEquals(12, rows(main).getCount());
		View free = row(main, 0), locked = row(main, 2);
		assertEquals("心肺复苏", text(free, R.id.tv_downloaed_item_name));
		assertEquals(View.VISIBLE, free.findViewById(R.id.iv_video_download).getVisibility());
		assertEquals(View.INVISIBLE, locked.findViewById(R.id.iv_video_download).getVisibility());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.iv_video_shadow).getVisibility());
		assertEquals(0xfffaf2e6, ((ColorDrawable) locked.getBackground()).getColor());
		assertEquals(0xfffef2f6, ((ColorDrawable) row(main, 7).getBackground()).getColor());
		Flow.waitUntil(() -> serverBanner(main));
	}

	@Test
	public void sideMenuTogglesAndOpensEachScreen() throws Exception {
		ActivityController<MainActivity> c = start(null);
		MainActivity main = c.get();
		View menu = main.findViewById(R.id.ll_user_items), head = main.findViewById(R.id.ib_user);
		assertFalse(menu.isShown());
		head.performClick();
		assertTrue(menu.isShown());
		head.performClick();
		assertFalse(menu.isShown());
		assertEquals(View.GONE, item(main, "龙源期刊").getVisibility());
		assertEquals(View.GONE, item(main, "赠送账号").getVisibility());
		String[] titles = { "我的下载", "推荐好友", "专家团队", "免责声明", "意见反馈", "关于我们" };
		Class<?>[] screens = { ManagerActivity.class, ShareActivity.class, AboutExpertActivity.class,
				StatementActivity.class, FeedbackActivity.class, AboutUsActivity.class };
		for (int i = 0; i < titles.length; i++) {
			head.performClick();
			item(main, titles[i]).performClick();
			Flow.next(screens[i].asSubclass(Activity.class));
			c.pause().resume(); // back on the main screen, the menu has closed
			assertFalse(titles[i], menu.isShown());
		}
		head.performClick();
		item(main, "首页").performClick();
		assertFalse(menu.isShown());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void loginShowsAccountAndMenuItemsAndOnStopKeepsJump() throws Exception {
		ActivityController<MainActivity> c = start(null);
		final MainActivity main = c.get();
		login(c, "6106000001", "246810");
		assertEquals("账号：6106000001", text(main, R.id.tv_user_info));
		assertEquals(R.drawable.vip_no, vipMark(main));
		assertEquals(View.GONE, main.findViewById(R.id.ib_login).getVisibility());
		// reLoad after the login: the list and the server's banners in place of the built-in ones
		Flow.waitUntil(() -> serverBanner(main) && !user.getBoolean("reLoad", true));

		item(main, "赠送账号").performClick();
		Flow.next(SendAccountActivity.class);
		item(main, "龙源期刊").performClick();
		Flow.next(LongYuanQiKanActivity.class);
		mobileNetwork(NetworkInfo.State.DISCONNECTED);
		item(main, "龙源期刊").performClick();
		assertEquals("检查网络连接", Flow.toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		mobileNetwork(NetworkInfo.State.CONNECTED);

		user.edit().putInt("jump", 0).commit(); // as if the last answer had said jump 0
		c.pause().resume();
		assertEquals(View.GONE, item(main, "龙源期刊").getVisibility());
		assertEquals(View.VISIBLE, item(main, "赠送账号").getVisibility());
		c.pause().stop(); // logs the saved account in again and keeps the answer's jump
		Flow.waitUntil(() -> user.getInt("jump", 0) == 1);
		c.restart().resume();
		assertEquals(View.VISIBLE, item(main, "龙源期刊").getVisibility());
	}

	@Test
	public void rechargeReloadsCountsAndKeepsDownloadState() throws Exception {
		Flow.mountStorage();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ActivityController<MainActivity> c = start(null);
		MainActivity main = c.get();
		login(c, "6106000002", "135790");
		Flow.waitUntil(() -> !user.getBoolean("reLoad", true));
		row(main, 0).performClick(); // 心肺复苏: download, on mobile data after asking
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.tv_video_state).getVisibility()); // downloading

		ApiServer.addRechargeCard("C6106000002", "8642", true);
		row(main, 2).performClick(); // a locked row offers a recharge
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_userRecharge_dialog).performClick();
		RechargeActivity recharge = Flow.next(RechargeActivity.class);
		((EditText) recharge.findViewById(R.id.rechargeCode)).setText("C6106000002");
		((EditText) recharge.findViewById(R.id.rechargePsd)).setText("8642");
		recharge.recharge(null);
		Flow.waitUntil(recharge::isFinishing);
		final MainActivity again = Flow.next(MainActivity.class);
		Flow.waitUntil(() -> again.getListView().getAdapter() != null && !user.getBoolean("reLoad", true));
		assertEquals(12, again.getVideoCount());
		assertEquals(12, user.getInt("numfree", -1));
		assertEquals(0, user.getInt("payNum", -1));
		assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.tv_video_state).getVisibility());
		// the known row kept its download state; the locked ones now show theirs
		assertEquals(View.VISIBLE, row(again, 2).findViewById(R.id.iv_video_download).getVisibility());
		assertEquals(R.drawable.vip, vipMark(again));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void failedLoadShowsReloadWhoseButtonLoadsAgain() throws Exception {
		Field f = ApiServer.class.getDeclaredField("VIDEOS"); // the stand-in's catalogue
		f.setAccessible(true);
		List<Object> catalogue = (List<Object>) f.get(null), saved = new ArrayList<>(catalogue);
		final MainActivity main;
		try {
			catalogue.clear(); // the server sends no videos
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Flow.waitUntil(() -> main.findViewById(R.id.reload_layout).getVisibility() == View.VISIBLE);
		} finally {
			catalogue.addAll(saved);
		}
		assertEquals(View.GONE, main.getListView().getVisibility());
		main.findViewById(R.id.btn_reload).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.reload_layout).getVisibility());
		Flow.waitUntil(() -> main.getListView().getAdapter() != null);
		assertEquals(12, rows(main).getCount());
		int[] builtIn = { R.drawable.banner1, R.drawable.banner2, R.drawable.banner3 }; // no banners came
		for (int i = 0; i < 3; i++) {
			assertEquals(builtIn[i], shadowOf(banner(main, i).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void backKeyAsksBeforeQuitting() throws Exception {
		MainActivity main = start(null).get();
		pressBack(main);
		assertEquals("确定要退出吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(main.isFinishing());
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		pressBack(main);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	/** Starts the main screen (with the intent, when given) and waits for its list. */
	private ActivityController<MainActivity> start(Intent intent) throws Exception {
		final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Flow.waitUntil(() -> c.get().getListView().getAdapter() != null);
		return c;
	}

	/** Logs in from the main screen's button as a user does, then comes back to the main screen. */
	private void login(ActivityController<MainActivity> c, String cardno, String password) throws Exception {
		ApiServer.addAccount(cardno, password);
		c.get().findViewById(R.id.ib_login).performClick();
		c.pause().stop();
		LoginActivity login = Flow.next(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_login_account)).setText(cardno);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.login(null);
		Flow.waitUntil(login::isFinishing);
		c.restart().resume();
	}

	private static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void dialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void mobileNetwork(NetworkInfo.State state) {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
						ConnectivityManager.TYPE_MOBILE, 0, true, state));
	}

	private static int vipMark(MainActivity main) {
		return shadowOf(((ImageView) main.findViewById(R.id.iv_isVip)).getDrawable()).getCreatedFromResId();
	}

	private static ListAdapter rows(MainActivity main) {
		return ((HeaderViewListAdapter) main.getListView().getAdapter()).getWrappedAdapter();
	}

	private static View row(MainActivity main, int i) {
		return rows(main).getView(i, null, main.getListView());
	}

	/** The first banner shows the server's image (a 160x90 PNG) that the image loader fetched. */
	private static boolean serverBanner(MainActivity main) {
		Drawable d = banner(main, 0).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 160;
	}

	private static ImageView banner(MainActivity main, int i) {
		Gallery g = (Gallery) main.findViewById(R.id.gallery);
		return (ImageView) g.getAdapter().getView(i, null, g);
	}

	private static View item(MainActivity main, String title) {
		ViewGroup items = (ViewGroup) main.findViewById(R.id.ll_user_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (title.equals(text(items.getChildAt(i), R.id.tv_user_item_name))) {
				return items.getChildAt(i);
			}
		}
		throw new AssertionError(title);
	}

	private static String text(Object in, int id) {
		View v = in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
