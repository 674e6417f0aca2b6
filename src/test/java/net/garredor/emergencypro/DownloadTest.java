package net.garredor.emergencypro;

import static net.garredor.emergencypro.Flow.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;

import net.garredor.emergencypro.activity.LoginActivity;
import net.garredor.emergencypro.activity.MainActivity;
import net.garredor.emergencypro.activity.PlayActivity;
import net.garredor.emergencypro.activity.RechargeActivity;
import net.garredor.emergencypro.download.DownStatusProviderPro;
import net.garredor.emergencypro.download.DownThread;
import net.garredor.emergencypro.download.DownloadBean;
import net.garredor.emergencypro.download.DownloadService;
import net.garredor.emergencypro.download.DownloadUtil;
import net.garredor.emergencypro.view.MyVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Downloading a video from the main screen, playing it, and the rules of starting, queueing and pausing. */
@RunWith(AppTestRunner.class)
public class DownloadTest {
	/** The device: storage mounted with room (200 MB free), and which networks are connected. */
	static void device(boolean mobile, boolean wifi) {
		Flow.mountStorage();
		// 50000 available blocks of 4096 bytes come to about 200 MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		network(mobile, wifi);
	}

	/** A tap on row i; the main looper then runs what the tap posted. */
	static void tap(MainActivity main, int i) {
		row(main, i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A column of the stored row of video id. */
	static String stored(int id, String column) {
		// The result of moveToFirst is not checked. A missing row fails at getString.
		Cursor c = app().getContentResolver().query(DownStatusProviderPro.getURI(app()), new String[] { column },
				"_id=?", new String[] { "" + id }, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	/** The host's part: creates the next service the app started and gives it its start command; its video id. */
	static int runService() {
		// The app only queues the service. Without this step no download runs.
		Intent intent = shadowOf(app()).getNextStartedService();
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		return ((DownloadBean) intent.getSerializableExtra("bean"))._id;
	}

	/** The video id of the next service the app started (not run). */
	static int startedId() {
		return ((DownloadBean) shadowOf(app()).getNextStartedService().getSerializableExtra("bean"))._id;
	}

	static File file(int id) {
		// The file is named by the video id, under the package's folder on external storage.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/net.garredor.emergencypro/" + id + ".mp4");
	}

	/**
	 * Each resume() call takes the next id, 21 and up, so every call gets a row of its own.
	 */
	static int rows = 20;

	/** Runs a download thread here for a new row of url and size whose file holds the first n bytes of b; its status. */
	static String resume(String url, long size, byte[] b, int n) throws Exception {
		DownloadBean bean = new DownloadBean();
		bean._id = ++rows;
		bean.path = url;
		bean.size = size;
		// 3 is the status a tap gives to a starting row (see tapOnFreeRowDownloadsVideo).
		bean.status = 3;
		FileOutputStream out = new FileOutputStream(DownloadUtil.getFilepath(app(), bean));
		out.write(b, 0, n);
		out.close();
		DownloadUtil.addDownload(app(), bean);
		// run() is called on this thread, not start(), so the status is final when it returns.
		new DownThread(app(), bean).run();
		shadowOf(Looper.getMainLooper()).idle();
		return stored(bean._id, "status");
	}

	static void waitStatus(final int id, final int status) throws Exception {
		Flow.waitUntil(() -> ("" + status).equals(stored(id, "status")));
		shadowOf(Looper.getMainLooper()).idle(); // the list's cursor takes the row's change on the main looper
	}

	@Before
	public void setUp() {
		device(true, true);
	}

	@After
	public void tearDown() {
		ApiServer.reset();
	}

	/** A tap on a free row downloads the video into the app's external folder. */
	@Test
	public void tapOnFreeRowDownloadsVideo() throws Exception {
		MainActivity main = openMain(null).get();
		View row = row(main, 0);
		assertEquals("心肺复苏", text(row, R.id.tv_downloaed_item_name));
		row.performClick();
		// The status is 3 right after the tap, before any service has run.
		assertEquals("3", stored(1, "status"));
		assertEquals("已下载:0.0%", text(row(main, 0), R.id.tv_video_state));
		assertEquals(1, runService());
		// 4 is the finished status.
		waitStatus(1, 4);
		assertEquals("1", stored(1, "downloaded_flag"));
		Flow.waitUntil(() -> "下载完成".equals(Flow.toast()));
		// The whole video, 271000 bytes, is the same length partialFileResumesWithRange reads from
		// url(1).
		assertEquals(271000, file(1).length());
	}

	/** A tap on a finished row plays its file; a missing file is downloaded again, a short one reset. */
	@Test
	public void tapOnFinishedRowPlaysOrOffersDownloadAgain() throws Exception {
		MainActivity main = openMain(null).get();
		tap(main, 0);
		runService();
		waitStatus(1, 4);
		tap(main, 0);
		PlayActivity play = Flow.next(PlayActivity.class);
		assertEquals(file(1).getPath(), play.getIntent().getStringExtra("url"));
		assertEquals(0, play.getIntent().getIntExtra("from", -1));
		assertEquals("心肺复苏", text(play, R.id.tv_play_name));
		MyVideoView video = (MyVideoView) play.findViewById(R.id.vv_play);
		// A 16:9 video.
		video.setVideoAspectRatio(16f / 9);
		video.setLayoutStyle(); // zoom: a wide video fills the portrait screen's height
		assertEquals(app().getResources().getDisplayMetrics().heightPixels, video.getLayoutParams().height);

		assertTrue(file(1).delete());
		tap(main, 0);
		assertEquals("文件丢失，是否重新下载?", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("3", stored(1, "status"));
		runService();
		waitStatus(1, 4);
		assertEquals(271000, file(1).length());

		// The file is cut to 1000 of its 271000 bytes, so it no longer matches its size.
		RandomAccessFile short_ = new RandomAccessFile(file(1), "rw");
		short_.setLength(1000);
		short_.close();
		tap(main, 0);
		// The negative button resets the row to 0 and deletes the file. No download is started.
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0", stored(1, "status"));
		assertFalse(file(1).exists());
		assertNull(nextStarted());
	}

	/**
	 * A partial file from an earlier download is resumed with a Range request: the rest is appended; a 200 answer
	 * or a file past its size is written afresh, another status pauses with a message.
	 */
	@Test
	public void partialFileResumesWithRange() throws Exception {
		MainActivity main = openMain(null).get();
		InputStream in = new URL(url(1)).openStream();
		// readFully throws if the server sends fewer than 271000 bytes.
		byte[] whole = new byte[271000];
		new DataInputStream(in).readFully(whole);
		in.close();
		file(1).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file(1));
		// Only the first 100000 bytes are kept, as a download stopped part way would leave them.
		out.write(whole, 0, 100000);
		out.close();
		tap(main, 0);
		runService();
		waitStatus(1, 4);
		assertArrayEquals(whole, Files.readAllBytes(file(1).toPath()));
		// size unknown: a 206 answer's length is the rest; a file past its size is fetched whole
		assertEquals("4", resume(url(1) + "?a", 0, whole, 100000));
		assertArrayEquals(whole, Files.readAllBytes(file(1).toPath()));
		// There are 300000 bytes on disk against a size of 271000. The file must end as exactly
		// the 271000 served bytes.
		assertEquals("4", resume(url(1) + "?b", 271000, Arrays.copyOf(whole, 300000), 300000));
		assertArrayEquals(whole, Files.readAllBytes(file(1).toPath()));
		// a server that ignores Range, answers chunked and slowly while free space drops to less than the file
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			// With a Range header, the length 0 makes HttpServer answer chunked. Either way the
			// answer is 200 and ignores the range.
			x.sendResponseHeaders(200, x.getRequestHeaders().containsKey("Range") ? 0 : whole.length);
			x.getResponseBody().write(whole, 0, 150000);
			// Free space drops to 50 blocks after the first 150000 bytes, yet the download must
			// still finish.
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
			// The body arrives in two parts, 1.5 s apart.
			try { Thread.sleep(1500); } catch (InterruptedException e) { }
			x.getResponseBody().write(whole, 150000, 121000);
			x.close();
		});
		// The handler sleeps, so the server gets threads of its own.
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		// Port 0 took a free port when the server was created.
		assertEquals("4", resume("http://127.0.0.1:" + s.getAddress().getPort() + "/1.mp4", 0, whole, 100000));
		s.stop(0);
		assertArrayEquals(whole, Files.readAllBytes(file(1).toPath()));
		// another status: told and paused
		assertEquals("1", resume(url(99), 0, whole, 0));
		assertEquals("服务器响应失败", Flow.toast());
	}

	static String url(int id) {
		return "http://api.example/files/video/" + id + ".mp4";
	}

	/**
	 * A VIP may download any row. A third start while two download waits (2); a tap on a waiting row takes it out
	 * of the queue, on a downloading row pauses it; when a download thread ends, the waiting row starts.
	 */
	@Test
	public void thirdStartWaitsAndStartsWhenOneEnds() throws Exception {
		// tearDown resets the server, so this account and card exist only for this test.
		ApiServer.addAccount("7000000001", "123456");
		ApiServer.addRechargeCard("7100000001", "654321", true);
		logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), "7000000001", "123456");
		final RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		pressRecharge(recharge, "7100000001", "654321");
		Flow.waitUntil(recharge::isFinishing);
		final MainActivity main = Flow.next(MainActivity.class);
		Flow.waitUntil(() -> main.getListView().getAdapter() != null);

		tap(main, 0);
		tap(main, 1);
		tap(main, 2);
		assertEquals("加入等待队列", Flow.toast());
		assertEquals("2", stored(3, "status"));
		tap(main, 2);
		assertEquals("从等待队列中移除", Flow.toast());
		assertEquals("0", stored(3, "status"));
		tap(main, 2);
		assertEquals("2", stored(3, "status"));
		// A tap on a row being downloaded pauses it, setting its status to 1.
		tap(main, 0);
		assertEquals("暂停", Flow.toast());
		assertEquals("1", stored(1, "status"));

		// Only the first queued service runs. Its thread finds row 1 paused, writes no file, and
		// the waiting row 3 then starts.
		assertEquals(1, runService());
		waitStatus(3, 3);
		assertFalse(file(1).exists());
		assertEquals("1", stored(1, "status"));
		// Each call takes one service off the queue: 2 first, then 3.
		assertEquals(2, startedId());
		assertEquals(3, startedId());
	}

	/**
	 * A start is stopped with a toast without network or storage, and off Wi-Fi the user is asked first; the
	 * download thread checks the storage again.
	 */
	@Test
	public void startChecksNetworkAndStorageAndAsksOffWifi() throws Exception {
		MainActivity main = openMain(null).get();
		// With no network at all, the tap stops before any dialog.
		device(false, false);
		tap(main, 0);
		assertEquals("无网络连接，无法下载", Flow.toast());
		device(true, false);
		// device() mounts the storage again, so the removal has to come after it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(main, 0);
		assertEquals("SD卡丢失，无法下载", Flow.toast());
		assertEquals("0", stored(1, "status"));
		assertNull(shadowOf(app()).getNextStartedService());

		// Mobile only, with storage mounted again. The user is asked first.
		device(true, false);
		tap(main, 0);
		assertEquals("当前为2G/3G网络，是否下载?", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0", stored(1, "status"));
		assertNull(shadowOf(app()).getNextStartedService());
		tap(main, 0);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("3", stored(1, "status"));
		// storage lost before the download thread runs: it stops with its message, the row is paused
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(1, runService());
		waitStatus(1, 1);
		assertEquals("SD卡丢失，无法下载", Flow.toast());
	}

	/** The row's state text "已下载:N%" (a size above the total counts as 0, an unknown size gives "0.0%"). */
	@Test
	public void stateText() {
		// 100000 / 271000 = 36.9%, shown with one decimal.
		assertEquals("已下载:36.9%", DownloadUtil.getState(100000, 271000, 3));
		assertEquals("已下载:0.0%", DownloadUtil.getState(300000, 271000, 3));
		// With size 0 and status 0 the text has no "已下载:" prefix.
		assertEquals("0.0%", DownloadUtil.getState(0, 0, 0));
	}
}
