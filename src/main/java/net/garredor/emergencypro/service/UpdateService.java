/*
 * Refreshes the stored banner list once each time the service is created. A worker thread checks
 * connectivity, fetches banner URLs through BannerEngine and saves them in BannerDb. With no
 * network it posts a message whose handler shows a network-error toast.
 */
package net.garredor.emergencypro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.util.List;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.db.BannerDb;
import net.garredor.emergencypro.engine.BannerEngine;
import net.garredor.emergencypro.util.NetUtil;
import net.garredor.emergencypro.util.ToastUtil;

public class UpdateService extends Service {
	private BannerDb bd;
	private UpdateHandler handler;

	@Override
	public IBinder onBind(Intent intent) {
		return null; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bd = new BannerDb(this);
		// The handler is created here on the main thread, so its toast runs there even though the
		// message comes from the worker.
		handler = new UpdateHandler(this);
		new UpdateThread().start();
	}

	@Override
	public void onDestroy() {
		// Drops any pending toast message so it does not run after the service is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private class UpdateThread extends Thread {
		@Override
		public void run() {
			if (NetUtil.checkNet(UpdateService.this)) {
				updateBanner();
			} else {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		}

		public void updateBanner() {
			List<String> newBanner = BannerEngine.getBanner();
			// An empty result, which BannerEngine returns when the fetch fails, leaves the stored
			// banners untouched.
			if (newBanner != null && newBanner.size() > 0) {
				bd.updateBanner(newBanner);
			}
		}
	}

	static class UpdateHandler extends Handler {
		private UpdateService ctx;

		public UpdateHandler(UpdateService updateService) {
			ctx = updateService;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ToastUtil.showCustomToast(ctx, ctx.getString(R.string.network_error), Toast.LENGTH_SHORT);
		}
	}
}
