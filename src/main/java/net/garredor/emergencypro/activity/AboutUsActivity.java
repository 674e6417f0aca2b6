/*
 * Static about screen: it shows the app's label from its manifest and, prefixed with 版本：, the
 * version name that Util.getAppVersionName returns.
 */
package net.garredor.emergencypro.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.util.Util;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, which is where viewGroup is assigned.
		LayoutInflater.from(this).inflate(R.layout.about_us_activity, viewGroup);
		((TextView) findViewById(R.id.tv_about_app_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		((TextView) findViewById(R.id.tv_about_version)).setText("版本：" + Util.getAppVersionName(this));
	}

	@Override
	public int getCustomTitle() {
		return R.string.title_about_us;
	}
}
