/*
 * Exercises MainActivity's video list, banner gallery, side menu, login state, recharge flow and
 * quit dialog under Robolectric. Tests open the screen with Flow.openMain, act through clicks, and
 * use the ActivityController's lifecycle calls to replay returns from other screens. Work done off
 * the main thread is waited for with Flow.waitUntil. The user field reads the same userInfo
 * preferences the app writes, and tearDown resets ApiServer after each test. The private helpers
 * report which resource or bitmap a view shows.
 */
package net.garredor.emergencypro;

import static net.garredor.emergencypro.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.*;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.garredor.emergencypro.activity.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import apiserver.ApiServer;

/** The main screen and its side menu; and the rules they rest on. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {
	/**
	 * Read again on every get call, so values the app commits during a test show up here.
	 */
	final SharedPreferences user = prefs("userInfo");

	@After
	public void tearDown() {
		ApiServer.reset();
	}

	@Test
	public void mainScreenListsVideosUnderServerBanners() throws Exception {
		final MainActivity main = openMain(new Intent(app(), MainActivity.class).putStringArrayListExtra("banners",
				LaunchTest.BANNERS)).get();
		assertEquals("欢迎使用，请登录", text(main, R.id.tv_user_info));
		// A logged-out start records 2 free videos and 10 paid ones; these add up to the 12 rows
		// below.
		assertEquals(2, user.getInt("numfree", -1));
		assertEquals(10, user.getInt("payNum", -1));
		assertEquals(12, rows(main.getListView()).getCount());
		View free = row(main, 0), locked = row(main, 2);
		assertEquals("心肺复苏", text(free, R.id.tv_downloaed_item_name));
		assertEquals(View.VISIBLE, free.findViewById(R.id.iv_video_download).getVisibility());
		// Row 2 is locked: its download icon is hidden and its shadow overlay is shown, while free
		// row 0 shows the icon.
		assertEquals(View.INVISIBLE, locked.findViewById(R.id.iv_video_download).getVisibility());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.iv_video_shadow).getVisibility());
		// Locked rows and row 7 have different solid background colours, compared here as raw ARGB
		// ints.
		assertEquals(0xfffaf2e6, ((ColorDrawable) locked.getBackground()).getColor());
		assertEquals(0xfffef2f6, ((ColorDrawable) row(main, 7).getBackground()).getColor());
		Flow.waitUntil(() -> serverBanner(main));
		// the timer's tick turns the banners to the next one, and its dot lights up in place of the first's
		final Gallery gallery = (Gallery) main.findViewById(R.id.gallery);
		Flow.waitUntil(() -> gallery.getSelectedItemPosition() > 0);
		int[] dots = { R.id.image1, R.id.image2, R.id.image3 };
		for (int i = 0; i < 3; i++) {
			// The selected position modulo 3 picks the dot that is lit. For example, position 4
			// gives 4 % 3 = 1, so only the second dot shows dot_p and the other two show dot_d.
			assertEquals(i == gallery.getSelectedItemPosition() % 3 ? R.drawable.dot_p : R.drawable.dot_d, shown(main, dots[i]));
		}
	}

	@Test
	public void sideMenuTogglesAndOpensEachScreen() throws Exception {
		ActivityController<MainActivity> c = openMain(null);
		MainActivity main = c.get();
		View menu = main.findViewById(R.id.ll_user_items), head = main.findViewById(R.id.ib_user);
		// The menu starts hidden, and each click on the head toggles it.
		assertFalse(menu.isShown());
		head.performClick();
		assertTrue(menu.isShown());
		head.performClick();
		assertFalse(menu.isShown());
		// While logged out, both account-only items are gone.
		assertEquals(View.GONE, menuItem(main, "龙源期刊").getVisibility());
		assertEquals(View.GONE, menuItem(main, "赠送账号").getVisibility());
		String[] titles = { "我的下载", "推荐好友", "专家团队", "免责声明", "意见反馈", "关于我们" };
		Class<?>[] screens = { ManagerActivity.class, ShareActivity.class, AboutExpertActivity.class,
				StatementActivity.class, FeedbackActivity.class, AboutUsActivity.class };
		for (int i = 0; i < titles.length; i++) {
			head.performClick();
			menuItem(main, titles[i]).performClick();
			Flow.next(screens[i].asSubclass(Activity.class));
			c.pause().resume(); // back on the main screen, the menu has closed
			assertFalse(titles[i], menu.isShown());
		}
		head.performClick();
		main.findViewById(R.id.tv_user_info).performClick(); // the account text itself opens the login when logged out
		Flow.next(LoginActivity.class);
		c.pause().resume();
		assertFalse(menu.isShown());
		head.performClick();
		menuItem(main, "首页").performClick();
		assertFalse(menu.isShown());
		// 首页 only closes the menu and starts no screen.
		assertNull(nextStarted());
	}

	@Test
	public void loginShowsAccountAndMenuItemsAndOnStopKeepsJump() throws Exception {
		ActivityController<MainActivity> c = openMain(null);
		final MainActivity main = c.get();
		login(c, "6106000001", "246810");
		assertEquals("账号：6106000001", text(main, R.id.tv_user_info));
		// A newly registered account is not VIP and gets the vip_no mark, while the login button
		// hides.
		assertEquals(R.drawable.vip_no, vipMark(main));
		assertEquals(View.GONE, main.findViewById(R.id.ib_login).getVisibility());
		// reLoad after the login: the list and the server's banners in place of the built-in ones
		Flow.waitUntil(() -> serverBanner(main) && !user.getBoolean("reLoad", true));

		menuItem(main, "赠送账号").performClick();
		Flow.next(SendAccountActivity.class);
		menuItem(main, "龙源期刊").performClick();
		Flow.next(LongYuanQiKanActivity.class);
		// Even while logged in, the journal will not open without a network.
		network(false, false);
		menuItem(main, "龙源期刊").performClick();
		assertEquals("检查网络连接", Flow.toast());
		assertNull(nextStarted());
		network(true, false);

		user.edit().putInt("jump", 0).commit(); // as if the last answer had said jump 0
		c.pause().resume();
		assertEquals(View.GONE, menuItem(main, "龙源期刊").getVisibility());
		assertEquals(View.VISIBLE, menuItem(main, "赠送账号").getVisibility());
		c.pause().stop(); // logs the saved account in again and keeps the answer's jump
		// Logging in again happens off the main thread, so the test waits for jump to come back as
		// 1.
		Flow.waitUntil(() -> user.getInt("jump", 0) == 1);
		c.restart().resume();
		assertEquals(View.VISIBLE, menuItem(main, "龙源期刊").getVisibility());
	}

	@Test
	public void rechargeReloadsCountsAndKeepsDownloadState() throws Exception {
		Flow.mountStorage();
		// ShadowStatFs answers StatFs queries on external storage with these block counts.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ActivityController<MainActivity> c = openMain(null);
		MainActivity main = c.get();
		login(c, "6106000002", "135790");
		Flow.waitUntil(() -> !user.getBoolean("reLoad", true));
		row(main, 0).performClick(); // 心肺复苏: download, on mobile data after asking
		// Accepting the mobile-data question starts the download.
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.tv_video_state).getVisibility()); // downloading

		// The card must exist on the server before the recharge screen sends it.
		ApiServer.addRechargeCard("C6106000002", "8642", true);
		row(main, 2).performClick(); // a locked row offers a recharge
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_userRecharge_dialog).performClick();
		RechargeActivity recharge = Flow.next(RechargeActivity.class);
		pressRecharge(recharge, "C6106000002", "8642");
		Flow.waitUntil(recharge::isFinishing);
		// A successful recharge starts a new MainActivity, and the rest of the test checks that
		// one.
		final MainActivity again = Flow.next(MainActivity.class);
		Flow.waitUntil(() -> again.getListView().getAdapter() != null && !user.getBoolean("reLoad", true));
		// After the recharge all 12 videos count as free and none are paid, which matches the two
		// counters.
		assertEquals(12, again.getVideoCount());
		assertEquals(12, user.getInt("numfree", -1));
		assertEquals(0, user.getInt("payNum", -1));
		assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.tv_video_state).getVisibility());
		// the known row kept its download state; the locked ones now show theirs
		assertEquals(View.VISIBLE, row(again, 2).findViewById(R.id.iv_video_download).getVisibility());
		// The account is now VIP, so the mark changes to vip.
		assertEquals(R.drawable.vip, vipMark(again));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void failedLoadShowsReloadWhoseButtonLoadsAgain() throws Exception {
		// Reflection reaches ApiServer's private static VIDEOS list. It is emptied in place, and
		// the finally block restores it even if the wait fails, so later tests see the full list.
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
		// While the reload panel is shown, the list is hidden.
		assertEquals(View.GONE, main.getListView().getVisibility());
		// Clicking reload hides the panel at once, before the new list has arrived.
		main.findViewById(R.id.btn_reload).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.reload_layout).getVisibility());
		Flow.waitUntil(() -> main.getListView().getAdapter() != null);
		assertEquals(12, rows(main.getListView()).getCount());
		int[] builtIn = { R.drawable.banner1, R.drawable.banner2, R.drawable.banner3 }; // no banners came
		for (int i = 0; i < 3; i++) {
			assertEquals(builtIn[i], shadowOf(banner(main, i).getBackground()).getCreatedFromResId());
		}
		// The intent carries a banner list, but an empty one, and that still falls back to the
		// built-in pictures.
		MainActivity none = openMain(new Intent(app(), MainActivity.class).putStringArrayListExtra("banners",
				new ArrayList<>())).get(); // an empty banner list: the built-in ones
		assertEquals(builtIn[0], shadowOf(banner(none, 0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void backKeyAsksBeforeQuitting() throws Exception {
		MainActivity main = openMain(null).get();
		pressBack(main);
		assertEquals("确定要退出吗?", dialogMessage());
		assertFalse(main.isFinishing());
		// Cancelling leaves the screen open; only the positive button finishes it.
		pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		pressBack(main);
		pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	/** Logs in from the main screen's button as a user does, then comes back to the main screen. */
	private void login(ActivityController<MainActivity> c, String cardno, String password) throws Exception {
		// The account is registered first so that the login call succeeds.
		ApiServer.addAccount(cardno, password);
		c.get().findViewById(R.id.ib_login).performClick();
		// Stopping the main screen before the login screen runs, then restarting it, replays a
		// real trip away from and back to the screen.
		c.pause().stop();
		logIn(Flow.next(LoginActivity.class), cardno, password);
		c.restart().resume();
	}

	private static void pressBack(Activity a) {
		// Both the down and the up event are sent, in that order, as a real key press would
		// produce.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static int vipMark(MainActivity main) {
		return shown(main, R.id.iv_isVip);
	}

	/** The drawable resource that an image view of the screen shows. */
	private static int shown(MainActivity main, int id) {
		// Robolectric records which resource id a drawable was made from, which lets tests compare
		// images by id.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The first banner shows the server's image (a 160x90 PNG) that the image loader fetched. */
	private static boolean serverBanner(MainActivity main) {
		Drawable d = banner(main, 0).getDrawable();
		// Both the type and the width must match. Callers wait on this until the image loader has
		// replaced the built-in picture.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 160;
	}

	private static ImageView banner(MainActivity main, int i) {
		Gallery g = (Gallery) main.findViewById(R.id.gallery);
		// A new view from the adapter with a null convertView, not the view currently on screen.
		return (ImageView) g.getAdapter().getView(i, null, g);
	}
}
