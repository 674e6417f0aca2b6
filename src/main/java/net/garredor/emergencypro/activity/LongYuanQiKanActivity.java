/*
 * Opens the journal site at QIKAN_URL in a WebView inside the title-bar screen.
 */
package net.garredor.emergencypro.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.garredor.emergencypro.R;

/**
 * 龙源期刊：在应用内打开期刊网站
 */
public class LongYuanQiKanActivity extends BaseActivity {
	private static final String QIKAN_URL = "http://www.qikan.com.cn/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater.from(this).inflate(R.layout.longyuan_activity, viewGroup);
		// Found only after the inflate into viewGroup, because the WebView belongs to that layout.
		WebView webView = (WebView) findViewById(R.id.wv_longyuan);
		webView.setWebViewClient(new WebViewClient());//链接在本页面内打开
		webView.loadUrl(QIKAN_URL);
	}

	@Override
	public int getCustomTitle() {
		return R.string.title_longyuan;
	}
}
