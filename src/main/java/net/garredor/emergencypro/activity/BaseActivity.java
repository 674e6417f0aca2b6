/*
 * Base for screens with the title bar. onCreate sets the shared layout, fills the title from the
 * subclass's getCustomTitle and exposes the content area as viewGroup. Subclasses inflate into
 * viewGroup after calling super.onCreate.
 */
package net.garredor.emergencypro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.garredor.emergencypro.R;

/**
 * 带标题栏（标题 + 返回按钮）的界面的基类；子类把内容加到 viewGroup 中。
 */
public abstract class BaseActivity extends Activity {
	protected ViewGroup viewGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		((TextView) findViewById(R.id.tv_base_title)).setText(getString(getCustomTitle()));
		viewGroup = (ViewGroup) findViewById(R.id.ll_base_content);
	}

	/** 标题栏显示的字符串资源 */
	public abstract int getCustomTitle();

	/** 标题栏的返回按钮 */
	public void goBack(View view) {
		finish();
	}
}
