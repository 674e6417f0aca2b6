/*
 * Shows the launch screen, then moves on to either the guide screen or the main screen after
 * roughly 2.5 seconds. activityTurn picks the target from the "nav" flag in the "config"
 * preferences. A background thread fetches banner images and posts a delayed message to MyHandler,
 * which starts the target with those banners and finishes this activity. On the first launch of
 * each new calendar day, activityTurn also starts UpdateService if it is not already running.
 * onPostExecute saves login details from a JSON reply and then runs activityTurn again.
 */
package net.garredor.emergencypro.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.db.MyDbOpenHelper;
import net.garredor.emergencypro.engine.BannerEngine;
import net.garredor.emergencypro.service.UpdateService;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/*启动页面的类*/
public class SplashActivity extends PrefActivity implements OnPostExecuteListener {

	private static final int GOTO_NAV = 0;
	private static final int GOTO_MAIN = 1;
	protected static final String TAG = "SplashActivity";
	/**
	 * Overwritten to 2500 in activityTurn before use; the background thread then reduces it by the
	 * time the banner fetch took.
	 */
	long sleep = 2000;
	private SharedPreferences sp;
	private MyHandler handler;
	/**
	 * Static; written by MyHandler from each delivered message.
	 */
	private static List<String> banners;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

	//结束splash界面，窗口跳转
	static class MyHandler extends Handler {
		//弱引用指向SplashActivity对象。
		private WeakReference<SplashActivity> splashActivity;
		/**
		 * Holds the activity only weakly, so a delayed message does not keep a finished activity
		 * alive.
		 */
		public MyHandler(SplashActivity splashActivity) {
			this.splashActivity = new WeakReference<>(splashActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			SplashActivity instance = splashActivity.get();
			// A cleared reference, after onDestroy or garbage collection, drops the message, so no
			// screen is started for an activity that is gone.
			if (instance == null || msg == null) {
				return;
			}
			super.handleMessage(msg);

			Intent intent = null;
			banners = (List<String>) msg.obj;
			switch (msg.what) {
			case GOTO_NAV:
				intent = new Intent(instance, NavActivity.class);
				// The extra is added only for a non-empty list, so the target gets no "banners"
				// extra when the fetch returned none.
				if (banners != null && banners.size() > 0) {
					intent.putStringArrayListExtra("banners", (ArrayList<String>)banners);
				}
				break;
			case GOTO_MAIN:
				intent = new Intent(instance, MainActivity.class);
				//如果，长度不为0，就用键值对，把它传递过去，
				if (banners != null && banners.size() > 0) {
					intent.putStringArrayListExtra("banners", (ArrayList<String>)banners);
				}
				break;
			}
			// Each navigation message ends the splash: the chosen screen starts and this one
			// finishes, which keeps the splash off the back stack.
			instance.startActivity(intent);
			instance.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		// Opening a writable database once at launch lets the helper create or upgrade it; it is
		// closed straight away.
		MyDbOpenHelper myDbOpenHelper = new MyDbOpenHelper(this);
		SQLiteDatabase database = myDbOpenHelper.getWritableDatabase();
		database.close();
		// This flag is reset to false on every launch.
		PrefsUtil.setBoolean(this, "PurchaseToLoginSuccess", "isPurchaseToLoginSuccess", false);
		setContentView(R.layout.activity_splash);
		TextView produce_text = (TextView) findViewById(R.id.produce_text);
		produce_text.getPaint().setFakeBoldText(true);  //设置加粗
		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		
		tvVersion.setText("v" + Util.getAppVersionName(getApplicationContext()));
		activityTurn();
	}


	/**
	 * 跳转主页面或引导页面
	 */
	private void activityTurn() {

		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		
		final Message msg = Message.obtain();
		// "nav" reads false until something sets it, so a first launch goes to NavActivity.
		if (isNav()) {// 引导页已显示过则进入主页面
			msg.what = GOTO_MAIN;
			final long t1 = System.currentTimeMillis();
			sleep = 2500;
			new Thread(new Runnable() {

				@Override
				public void run() {
					msg.obj = BannerEngine.getBanner();//获取banner图片
					long t2 = System.currentTimeMillis();
					// Keeps the splash on screen for about 2.5 s: a 900 ms banner fetch leaves a
					// 1600 ms delay, and a fetch longer than 2500 ms sends the message at once.
					sleep = t2 - t1 > 2500 ? 0 : sleep - (t2 - t1);// 时间计算
					handler.sendMessageDelayed(msg, sleep);
				}
			}).start();
		} else {
			msg.what = GOTO_NAV;
			final long t1 = System.currentTimeMillis();
			sleep = 2500;
			new Thread(new Runnable() {

				@Override
				public void run() {
					msg.obj = BannerEngine.getBanner();//获取banner图片
					long t2 = System.currentTimeMillis();
					sleep = t2 - t1 > 2500 ? 0 : sleep - (t2 - t1);// 时间计算
					handler.sendMessageDelayed(msg, sleep);
				}
			}).start();
		}

		// isUpdate returns true at most once per calendar day, so the update service is started at
		// most daily and only when it is not already running.
		if (isUpdate()) {
			boolean isServiceRunningNow = isServiceRunning(this, UpdateService.class.getName());
			if (!isServiceRunningNow) {
				Intent updateIntent = new Intent(this, UpdateService.class);
				startService(updateIntent);
			}
		}
	}

	// 引导动画是否启动
	private boolean isNav() {
		return sp.getBoolean("nav", false);
	}

	public boolean isUpdate() {
		boolean isUpdate = false;
		// Empty only when no day has ever been stored.
		String lastdate = sp.getString("lastdate", "");
		Date date = new Date();
		String str_date = sdf.format(date);// 把时间格式化朝指定的形式
		// 如果为空，则从来没有启动过程序，只记录日期；否则日期变化时记录新日期，
		//并返回true表示启动更新
		if (!"".equals(lastdate)) {

			// Day strings use the yyyyMMdd format, so any change of calendar day makes them differ
			// here.
			if (!str_date.equals(lastdate)) {
				sp.edit().putString("lastdate", str_date).commit();
				isUpdate = true;

			}
		} else {
			// On the first launch the method only records today and returns false.
			sp.edit().putString("lastdate", str_date).commit();
		}
		return isUpdate;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 判断服务是否仍然存在
	 * 
	 * @param mContext
	 * @param className
	 * @return
	 */
	public static boolean isServiceRunning(Context mContext, String className) {

		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are checked; a matching service beyond them is
		// reported as not running.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);

		if (!(serviceList.size() > 0)) {
			return false;
		}

		int size = serviceList.size();
		for (int i = 0; i < size; i++) {
			// Compares fully qualified class names, matching the UpdateService.class.getName()
			// value passed in from activityTurn.
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	private String accountStr;
	private String psd = null;
	@Override
	public void onPostExecute(String result) {
		String authorization = null;
		try {
			JSONObject resultObj = new JSONObject(result);
			// Every field must be present; a missing one throws, and the method returns before any
			// preference is written.
			JSONObject infoObject = resultObj.getJSONObject("result");
			authorization = infoObject.getString("authorization");
			int ver = infoObject.getInt("ver");
			int numall = infoObject.getInt("numall");
			int isVip = infoObject.getInt("isvip");
			int jump = infoObject.getInt("jump");
			PrefsUtil.setInt(this, "userInfo", "ver", ver);
			PrefsUtil.setInt(this, "userInfo", "numall", numall);
			PrefsUtil.setInt(this, "userInfo", "isvip", isVip);
			PrefsUtil.setInt(this, "userInfo", "jump", jump);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Stored only after all four values have been parsed and saved.
		PrefsUtil.setString(this, "userInfo", "account", accountStr);//把账号和密码,放回到本地中去。
		PrefsUtil.setPassword(this, "userInfo", "password", psd);
		PrefsUtil.setBoolean(this, "userInfo", "isLogin", true);
		PrefsUtil.setString(this,"userInfo","authorization",authorization);
		// Runs activityTurn again, which schedules a fresh navigation message and may start the
		// update check.
		activityTurn();
	}

	@Override
	protected void onDestroy() {
		// Passing null removes every pending message, including a delayed navigation.
		handler.removeCallbacksAndMessages(null);
		// Clearing the reference means that a message posted later by the still-running fetch
		// thread hits the null check and is dropped.
		handler.splashActivity.clear();
		super.onDestroy();
	}

}
