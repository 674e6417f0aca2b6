/*
 * Starts DownloadAppService with an AppRecommendationBean and checks the saved apk's size, the
 * installer intent and the finished notification. A second start with a "../" name must create no
 * file outside the apps folder and launch no installer.
 */
package net.garredor.emergencypro;

import static net.garredor.emergencypro.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import net.garredor.emergencypro.bean.AppRecommendationBean;
import net.garredor.emergencypro.constant.OtherConstants;
import net.garredor.emergencypro.service.DownloadAppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A recommended app: downloaded into the apps folder and handed to the installer. */
@RunWith(AppTestRunner.class)
public class DownloadAppTest {
	/** The host's part: the service is created and given its start command with the bean. */
	static NotificationManager start(String name) {
		Intent intent = new Intent(app(), DownloadAppService.class).putExtra("Bean",
				new AppRecommendationBean(name, "http://api.example/files/app/helper.apk"));
		// Create is called before startCommand, as the system does; the arguments are flags 0 and
		// start id 1.
		Robolectric.buildService(DownloadAppService.class, intent).create().startCommand(0, 1);
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The apk is written into OtherConstants.appsDirName and handed to the installer; a name leaving it is refused. */
	@Test
	public void downloadsApkAndHandsItToInstaller() throws Exception {
		Flow.mountStorage();
		final NotificationManager nm = start("急救助手");
		// The download runs on another thread, so this polls until an activity intent appears.
		Flow.waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		// Taking the intent consumes it, so the assertNull at the end sees only intents started
		// later.
		Intent installer = nextStarted();
		File apk = new File(OtherConstants.appsDirName, "急救助手.apk");
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getPath(), installer.getData().getPath());
		// 64 * 1024 gives 65,536 bytes.
		assertEquals(64 * 1024, apk.length());
		// Notifications are looked up by the id R.drawable.ic_launcher, so a later start replaces
		// this one.
		Notification done = shadowOf(nm).getNotification(R.drawable.ic_launcher);
		assertEquals("下载完成", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(done.getSmallIcon());

		start("../escape");
		// Appending "" turns the CharSequence, or null, into a String, so equals compares text
		// rather than object type.
		Flow.waitUntil(() -> "../escape免费下载".equals(
				shadowOf(nm).getNotification(R.drawable.ic_launcher).extras.getCharSequence(Notification.EXTRA_TITLE) + ""));
		// The extra 500 ms gives any late file write or installer launch time to appear before
		// absence is checked.
		Thread.sleep(500);
		// "../escape.apk" resolves to the apps folder's parent directory.
		assertFalse(new File(OtherConstants.appsDirName, "../escape.apk").exists());
		assertNull(nextStarted());
	}
}
