/*
 * Login screen. login checks the two fields and sends the account, a hashed password and the
 * device id through CustomAsyncTask. onPostExecute stores the server's reply and the credentials
 * in the userInfo preferences, then closes the screen. onCreate clears those same keys on entry,
 * and buy opens the purchase screen instead.
 */
package net.garredor.emergencypro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.util.AnimUtil;
import net.garredor.emergencypro.util.CustomAsyncTask;
import net.garredor.emergencypro.util.MD5;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.SystemHelper;
import net.garredor.emergencypro.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面，也是购买账号的入口。
 */
public class LoginActivity extends BaseActivity implements OnPostExecuteListener {
	private EditText etAccount;
	private EditText etPassword;
	/**
	 * Kept from login, so onPostExecute saves the values that were sent even if the fields are
	 * edited while the request runs.
	 */
	private String account;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater.from(this).inflate(R.layout.login_activity, viewGroup);
		etAccount = (EditText) findViewById(R.id.et_login_account);
		etPassword = (EditText) findViewById(R.id.et_login_password);
		// 未登录时或登出（UserInfoActivity.logout）时才会到这里：不留任何登录状态
		getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().remove("account")
				.remove("password").remove("isLogin").remove("authorization")
				.remove("isvip").commit();
	}

	@Override
	public int getCustomTitle() {
		return R.string.title_login;
	}

	public void login(View view) {
		account = etAccount.getText().toString();
		password = etPassword.getText().toString();
		// The account is checked first, so with both fields empty only the account field shakes
		// and nothing is sent.
		if (TextUtils.isEmpty(account)) {//判空处理
			etAccount.startAnimation(AnimUtil.cycleShake());
			return;
		}
		if (TextUtils.isEmpty(password)) {
			etPassword.startAnimation(AnimUtil.cycleShake());
			return;
		}
		new CustomAsyncTask(this, this, getArgsMap(), "登录中").startTask("http://api.example/api/login?");
	}

	/** 购买账号 */
	public void buy(View view) {
		startActivity(new Intent(this, PurchaseToLoginActivity.class));
	}

	private Map<String, String> getArgsMap() {
		Map<String, String> map = new HashMap<String, String>();
		MD5 md5 = new MD5();
		map.put("username", account);
		// The password is hashed twice: the 32-character lowercase hex of the first MD5 digest is
		// itself hashed, and only that second digest is sent.
		map.put("password", md5.getMD5Str(md5.getMD5Str(password)));
		// An empty string when ANDROID_ID is unavailable (see SystemHelper.getDeviceID).
		map.put("deviceid", SystemHelper.getDeviceID());
		return map;
	}

	@Override
	public void onPostExecute(String result) {
		try {
			// A missing field throws before the account is saved. Fields stored before the failing
			// one stay written, but isLogin is never set.
			JSONObject json = new JSONObject(result).getJSONObject("result");
			PrefsUtil.setString(this, "userInfo", "authorization", json.getString("authorization"));
			PrefsUtil.setInt(this, "userInfo", "isvip", json.getInt("isvip"));
			PrefsUtil.setInt(this, "userInfo", "numall", json.getInt("numall"));
			PrefsUtil.setInt(this, "userInfo", "ver", json.getInt("ver"));
			PrefsUtil.setInt(this, "userInfo", "numfree", json.getInt("numfree"));
			PrefsUtil.setInt(this, "userInfo", "jump", json.getInt("jump"));
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showCustomToast(this, getString(R.string.response_failure), Toast.LENGTH_SHORT);
			return;
		}
		// Reached only after every reply field was read. The password goes through setPassword,
		// not setString, so the stored value differs from the typed text; PrefsUtil.getPassword
		// reads it back.
		PrefsUtil.setString(this, "userInfo", "account", account);
		PrefsUtil.setPassword(this, "userInfo", "password", password);
		PrefsUtil.setBoolean(this, "userInfo", "isLogin", true);
		PrefsUtil.setBoolean(this, "userInfo", "reLoad", true);//回到首页时按该账号重新加载列表
		ToastUtil.showCustomToast(this, "登录成功!", Toast.LENGTH_SHORT);
		finish();
	}
}
