/*
 * Collects feedback text and posts it as the content parameter through CustomAsyncTask. The
 * reply's message is shown as a toast and the screen closes. If the reply cannot be parsed, a
 * failure toast is shown and the screen stays open, so the typed text is kept.
 */
package net.garredor.emergencypro.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.util.CustomAsyncTask;
import net.garredor.emergencypro.util.DataParser;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.ToastUtil;

import org.json.JSONException;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements OnPostExecuteListener {
	private EditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater.from(this).inflate(R.layout.feedback_activity, viewGroup);
		etContent = (EditText) findViewById(R.id.et_feedback_content);
	}

	@Override
	public int getCustomTitle() {
		return R.string.title_feedback;
	}

	public void send(View view) {
		String content = etContent.getText().toString();
		// Whitespace-only input counts as empty ("   " trims to ""), but the untrimmed text is
		// what gets sent.
		if (TextUtils.isEmpty(content.trim())) {
			ToastUtil.showCustomToast(this, "请输入反馈内容", Toast.LENGTH_SHORT);
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("content", content);
		new CustomAsyncTask(this, this, map, "提交中").startTask("http://api.example/api/feedback?");
	}

	@Override
	public void onPostExecute(String result) {
		try {
			// The server's message is shown whatever its success field says; finish() below runs
			// for any reply that parses.
			ToastUtil.showCustomToast(this, DataParser.parseResponseStatus(result).getMessage(), Toast.LENGTH_SHORT);
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showCustomToast(this, getString(R.string.response_failure), Toast.LENGTH_SHORT);
			return;
		}
		finish();
	}
}
