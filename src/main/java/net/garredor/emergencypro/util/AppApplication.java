/*
 * Application subclass that keeps itself in a static field for code without a Context, such as
 * SystemHelper. getInstance returns null until onCreate has run.
 */
package net.garredor.emergencypro.util;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用程序入口,保存全局实例并初始化图片加载器
 */
public class AppApplication extends Application {
	private static AppApplication instance;

	public static AppApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 初始化图片加载器,displayImage之前必须调用
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
