/*
 * Tests the launch path from SplashActivity through the NavActivity guide to MainActivity, and
 * UpdateService's banner refresh into BannerDb. Each test builds its components with Robolectric
 * and moves the paused main looper forward by hand. afterDelay() combines a real sleep, so the
 * background banner thread can answer, with looper time, so the splash delay passes, and then
 * returns the activity the splash started. BANNERS is the ordered URL list the tests expect from
 * the server, and MainScreenTest uses it too.
 */
package net.garredor.emergencypro;

import static net.garredor.emergencypro.Flow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

import net.garredor.emergencypro.activity.MainActivity;
import net.garredor.emergencypro.activity.NavActivity;
import net.garredor.emergencypro.activity.SplashActivity;
import net.garredor.emergencypro.db.BannerDb;
import net.garredor.emergencypro.download.DownloadUtil;
import net.garredor.emergencypro.service.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import apiserver.ApiServer;

/** Launch, guide, banner update; and the rules they rest on. */
@RunWith(AppTestRunner.class)
public class LaunchTest {
	/**
	 * Compared with assertEquals against intent extras and against db.getBanner(), so both the
	 * order and the count of the URLs matter.
	 */
	static final ArrayList<String> BANNERS = new ArrayList<>(Arrays.asList("http://api.example/files/img/banner1.png",
			"http://api.example/files/img/banner2.png", "http://api.example/files/img/banner3.png"));

	@Test
	public void launchShowsVersionAndOpensGuideWithBanners() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("v1.0", text(splash, R.id.tv_version));
		// The splash must have created the app's database before it moves on.
		assertTrue(app().getDatabasePath("jijiu.db").exists());
		Intent next = afterDelay();
		assertEquals(NavActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(BANNERS, next.getStringArrayListExtra("banners"));
		assertTrue(splash.isFinishing());
		// The banners must still be passed on once the lock is released after the splash time,
		// which shows that the splash waits for a late answer.
		synchronized (ApiServer.class) { // the server answers the banner call only after the splash time
			Robolectric.buildActivity(SplashActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		}
		assertEquals(BANNERS, afterDelay().getStringArrayListExtra("banners"));
	}

	@Test
	public void guideTurnsPageDeletesOldFolderAndStartsMain() throws Exception {
		Flow.mountStorage();
		// A leftover video in the external cache folder; setting up the guide must delete it, as
		// the check below asserts.
		File old = new File(DownloadUtil.getExternalCacheDir(app()), "1.mp4");
		old.getParentFile().mkdirs();
		old.createNewFile();
		NavActivity nav = Robolectric.buildActivity(NavActivity.class,
				new Intent(app(), NavActivity.class).putStringArrayListExtra("banners", BANNERS)).setup().get();
		assertFalse(old.exists());
		ViewPager pages = (ViewPager) nav.findViewById(R.id.vp_nav);
		assertEquals(0, pages.getCurrentItem());
		// Two seconds of looper time are enough for the guide to turn from page 0 to page 1 on its
		// own.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(1, pages.getCurrentItem());
		nav.findViewById(R.id.ib_start).performClick();
		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(BANNERS, main.getStringArrayListExtra("banners"));
		// the guide was seen: the next launch opens the main screen
		Robolectric.buildActivity(SplashActivity.class).setup();
		main = afterDelay();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(BANNERS, main.getStringArrayListExtra("banners"));
	}

	@Test
	public void updateServiceStoresBanners() throws Exception {
		Robolectric.buildService(UpdateService.class).create();
		final BannerDb db = new BannerDb(app());
		// The service writes on another thread, so the test waits until three rows are stored.
		Flow.waitUntil(() -> db.getCount() == 3);
		assertEquals(BANNERS, db.getBanner());
	}

	@Test
	public void updateRunsOncePerNewDayAndNotWhenRunning() {
		SharedPreferences config = prefs("config");
		// The same yyyyMMdd form the splash stores under lastdate, so the two strings can be
		// compared directly.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		Robolectric.buildActivity(SplashActivity.class).setup(); // first start: only notes the day
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(today, config.getString("lastdate", ""));
		Robolectric.buildActivity(SplashActivity.class).setup(); // same day
		assertNull(shadowOf(app()).getNextStartedService());
		// Any stored day before today makes the next splash start the update and store today's
		// date.
		config.edit().putString("lastdate", "20000101").commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(UpdateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(today, config.getString("lastdate", ""));
		// Once ActivityManager reports UpdateService as running, a new day no longer starts it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app(), UpdateService.class);
		shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		config.edit().putString("lastdate", "20000101").commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void updateReplacesChangedUrlsAndToastsWithoutNetwork() throws Exception {
		final BannerDb db = new BannerDb(app());
		db.addBanner("http://api.example/files/img/old1.png");
		db.addBanner(BANNERS.get(1));
		db.addBanner("http://api.example/files/img/old3.png");
		Robolectric.buildService(UpdateService.class).create();
		Flow.waitUntil(() -> db.getBanner().equals(BANNERS));
		assertEquals(3, db.getCount());
		// rows matched by place: the server's banners one place up (fewer urls), then more urls than rows
		db.getDbHelper().getWritableDatabase().delete("banner", null, null);
		// Four rows against three server URLs: the wait ends only when the stored list equals
		// BANNERS exactly, so the extra row has to go as well.
		db.addBanner("http://api.example/files/img/old0.png");
		BANNERS.forEach(db::addBanner);
		Robolectric.buildService(UpdateService.class).create();
		Flow.waitUntil(() -> db.getBanner().equals(BANNERS));
		// Only the first banner row is left, so the service has to add the two missing URLs in
		// order.
		db.getDbHelper().getWritableDatabase().delete("banner", "url<>?", new String[] { BANNERS.get(0) });
		Robolectric.buildService(UpdateService.class).create();
		Flow.waitUntil(() -> db.getBanner().equals(BANNERS));

		// With the network off, the service only shows the toast.
		network(false, false);
		Robolectric.buildService(UpdateService.class).create();
		Flow.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("网络不可用，请检查网络连接", Flow.toast());
	}

	/** Lets the banner thread answer and the splash delay pass; the screen it asked for. */
	private Intent afterDelay() throws Exception {
		// Idling the looper does not run other threads, so a real sleep gives the banner thread
		// time to answer first.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		return nextStarted();
	}
}
