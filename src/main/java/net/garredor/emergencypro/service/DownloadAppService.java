/*
 * Downloads a recommended app's APK in the background and hands it to the installer.
 * onStartCommand reads the AppRecommendationBean from the "Bean" extra, derives the target path
 * under OtherConstants.appsDirName and starts a DownloadThread. That thread shows an ongoing
 * notification and streams the HTTP GET body to the file while updating a progress bar. It then
 * posts a finished notification, launches installation and stops the service. The bean, path,
 * builder and manager are instance fields shared between the main thread and the download thread.
 * Every notification uses the same id, so each one replaces the previous.
 */
package net.garredor.emergencypro.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.bean.AppRecommendationBean;
import net.garredor.emergencypro.constant.OtherConstants;
import net.garredor.emergencypro.util.IntentUtil;
import net.garredor.emergencypro.util.LogUtil;
import net.garredor.emergencypro.util.NetUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

public class DownloadAppService extends Service {
	private AppRecommendationBean bean;
	private String appPath;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		bean = (AppRecommendationBean) intent.getSerializableExtra("Bean");
		// Example: a bean named Foo gives appsDirName + "Foo.apk"; a name that leads out of that
		// directory is rejected later by isInAppsDir.
		appPath = OtherConstants.appsDirName + bean.getName() + ".apk";
		LogUtil.printLog("BEAN", bean + "");
		new DownloadThread().start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	private class DownloadThread extends Thread {
		@Override
		public void run() {
			try {
				downloadFile();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including the path check, turns the notification into a non-ongoing
				// failure message without a progress bar and ends the service.
				mBuilder.setContentText("下载失败").setProgress(0, 0, false).setOngoing(false);
				mNotificationManager.notify(R.drawable.ic_launcher, mBuilder.build());
				stopSelf();
			}
		}
	}

	private void downloadFile() throws JSONException, ParseException,
			IOException {
		// The start notification must come first because updateNotification and the failure
		// handler both use the builder and manager it creates.
		showStartNotification();
		downloadApp();
	}

	private void downloadApp() throws ClientProtocolException, IOException {
		if (!isInAppsDir(appPath)) {
			throw new IOException("Invalid app file path: " + appPath);
		}
		HttpClient httpClient = NetUtil.setHttpParams();
		HttpGet httpGet = new HttpGet(bean.getDownloadurl());
		HttpResponse httpResponse = httpClient.execute(httpGet);
		HttpEntity entity = httpResponse.getEntity();
		InputStream inputStream = entity.getContent();
		long contentLength = entity.getContentLength();

		File file = new File(appPath);
		file.getParentFile().mkdirs();
		file.createNewFile();
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int total = 0;
		int len=0;
		try {
			// Progress is posted after every read of up to 1024 bytes, so a 1,024,000-byte file
			// gives at least 1000 notification updates.
			while ((len= inputStream.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				updateNotification((int) contentLength, total);
			}
			fos.flush();
		} finally {
			// Both streams are closed even when a read or write fails; the exception then reaches
			// DownloadThread.
			fos.close();
			inputStream.close();
		}
		showFinishNotification();
		// 安装本地软件
		IntentUtil.installAppIntent(DownloadAppService.this, appPath);
		stopSelf();
	}

	private static boolean isInAppsDir(String path) throws IOException {
		// Derives the allowed directory as the canonical parent of a file name built the same way
		// as appPath. The target's canonical parent must match it exactly, so a file in a
		// subdirectory also fails.
		File expectedDir = new File(OtherConstants.appsDirName + ".apk")
				.getCanonicalFile().getParentFile();
		File actualDir = new File(path).getCanonicalFile().getParentFile();
		return expectedDir != null && expectedDir.equals(actualDir);
	}

	private void updateNotification(int max, int progress) {
		mBuilder.setProgress(max, progress, false);
		mNotificationManager.notify(R.drawable.ic_launcher, mBuilder.build());
	}

	private void showFinishNotification() {
		// A new builder replaces the one from the start notification, so the title set there is
		// not carried over.
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_launcher).setContentText("下载完成").setProgress(0, 0, false)
				.setOngoing(false);
		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(R.drawable.ic_launcher, mBuilder.build());
	}

	private void showStartNotification() {
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(bean.getName() + "免费下载")
				.setContentText("正在进行下载...").setOngoing(true);

		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(R.drawable.ic_launcher, mBuilder.build());
	}

}
