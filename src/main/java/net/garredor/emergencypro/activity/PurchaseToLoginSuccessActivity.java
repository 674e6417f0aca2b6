/*
 * Shows the account created for a completed order and then logs in with it. onCreate reads
 * ORDER_ID and requests the account; onPostExecute parses the reply into a UserBean, shows the
 * card number and password, stores them and the login flag in "userInfo", and then sends a login
 * request. loginListener handles that second response and stores the authorization and the account
 * counters. The login button goes on to MainActivity.
 */
package net.garredor.emergencypro.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.mm.sdk.platformtools.Log;

import java.util.HashMap;
import java.util.Map;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.bean.ResponseStatusBean;
import net.garredor.emergencypro.bean.UserBean;
import net.garredor.emergencypro.util.CustomAsyncTask;
import net.garredor.emergencypro.util.DataParser;
import net.garredor.emergencypro.util.IntentUtil;
import net.garredor.emergencypro.util.MD5;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.SystemHelper;
import net.garredor.emergencypro.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseToLoginSuccessActivity extends BaseActivity implements OnPostExecuteListener {

	private TextView pwd;

	private TextView account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater.from(this).inflate(
				R.layout.purchase_to_login_success_activity, viewGroup);
		// orderId must be set here, before getAccountArgsMap on the next line puts it in the
		// request.
		orderId=getIntent().getStringExtra("ORDER_ID");
		// This activity handles the account response, while the later login response goes to
		// loginListener, so the two replies are parsed separately.
		CustomAsyncTask task=new CustomAsyncTask(this, this, getAccountArgsMap(), "获取账号");
		task.startTask("http://api.example/api/getaccount?");
		account = (TextView) findViewById(R.id.tv_account_purchase_to_login_success);
		pwd = (TextView) findViewById(R.id.tv_pwd_purchase_to_login_success);
	}
	
	private String orderId;
	/**获取账号用的map*/
	private Map<String,String>getAccountArgsMap(){
		Map<String,String>map=new HashMap<String,String>();
		map.put("order", orderId);
		return map;
	}

	@Override
	public int getCustomTitle() {
		return R.string.buy_success;
	}

	public void login(View view) {
		// Opens MainActivity with the extra "ZHIFU" set to "yes".
		IntentUtil.startActivity(this, MainActivity.class,"ZHIFU", "yes",true);
	}
	
	/**登陆用的*/
	private Map<String,String>getLoginArgsMap(String cardno,String password){
		Map<String,String>map=new HashMap<String,String>();
		map.put("username", cardno);
		map.put("deviceid", SystemHelper.getDeviceID());
		MD5 md5=new MD5();
		// The password is sent as MD5 applied twice, that is MD5(MD5(password)).
		map.put("password", md5.getMD5Str(md5.getMD5Str(password)));
		return map;
	}

	@Override
	public void onPostExecute(String result) {
		 Gson gson = new Gson();
		 UserBean userBean = null;
		 try {
			ResponseStatusBean status = DataParser.parseResponseStatus(result);//解析返回的json数据
			// A UserBean is parsed only when success is "1"; otherwise userBean stays null and the
			// check below shows the failure message.
			if(status.getSuccess().equals("1")){//返回数据success为1
		         JSONObject resultObj = new JSONObject(result);    
		         resultObj = resultObj.getJSONObject("result");
//get the UserBean object by parsing the json response from server
		       userBean = gson.fromJson(resultObj.toString(), UserBean.class);               
		        // Logs the parsed bean, including its fields, at error level.
		        Log.e("PurchaseToLoginSuccess", userBean.toString());
		         
		     }
		} catch (JSONException e) {
			e.printStackTrace();
    		ToastUtil.showCustomToast(this, getString(R.string.request_failure), Toast.LENGTH_SHORT);
    		return;
		}
		// Covers both a non-"1" status and a reply with no usable result.
		if (userBean == null) {
			ToastUtil.showCustomToast(this, getString(R.string.request_failure), Toast.LENGTH_SHORT);
			return;
		}
		account.setText(userBean.getCardno());
		pwd.setText(userBean.getPassword());
		PrefsUtil.setString(this, "userInfo", "account", userBean.getCardno());
		PrefsUtil.setPassword(this, "userInfo", "password", userBean.getPassword());
		PrefsUtil.setBoolean(this, "userInfo", "isLogin", true);
		// Logs in at once with the credentials just received, and its reply goes to loginListener.
		CustomAsyncTask task=new CustomAsyncTask(this, loginListener, getLoginArgsMap(userBean.getCardno(),userBean.getPassword()), "登陆中");
		task.startTask("http://api.example/api/login?");
	}
	
	/**实现登陆成功的监听器*/
	OnPostExecuteListener loginListener=new OnPostExecuteListener() {
		
		@Override
		public void onPostExecute(String result) {
			try {
				JSONObject json = new JSONObject(result);
				// Reads authorization from "result" and then points json at that object for the
				// remaining fields.
				String authorization = json.getJSONObject("result").getString("authorization");
				json = json.getJSONObject("result");
				int isVip = json.getInt("isvip");
				int numAll = json.getInt("numall");
				int ver = json.getInt("ver");
				int numFree = json.getInt("numfree");
			    // Every getInt runs before any write, so a missing key throws before anything is
			    // stored, and the preferences are updated completely or not at all.
			    int jump=json.getInt("jump");
				PrefsUtil.setString(PurchaseToLoginSuccessActivity.this, "userInfo", "authorization", authorization);
				PrefsUtil.setInt(PurchaseToLoginSuccessActivity.this, "userInfo", "isvip", isVip);
				PrefsUtil.setInt(PurchaseToLoginSuccessActivity.this, "userInfo", "numall", numAll);
				PrefsUtil.setInt(PurchaseToLoginSuccessActivity.this, "userInfo", "ver", ver);
				PrefsUtil.setInt(PurchaseToLoginSuccessActivity.this, "userInfo", "numfree", numFree);
				PrefsUtil.setInt(PurchaseToLoginSuccessActivity.this, "userInfo", "jump", jump);
				// This flag is kept in a separate "PurchaseToLoginSuccess" preferences file, not
				// in "userInfo".
				PrefsUtil.setBoolean(PurchaseToLoginSuccessActivity.this, "PurchaseToLoginSuccess", "isPurchaseToLoginSuccess", true);//是通过购买后完成登录
				ToastUtil.showCustomToast(PurchaseToLoginSuccessActivity.this, "登陆成功!", Toast.LENGTH_SHORT);
			} catch (JSONException e) {
				e.printStackTrace();
	    		ToastUtil.showCustomToast(PurchaseToLoginSuccessActivity.this, getString(R.string.response_failure), Toast.LENGTH_SHORT);
			}
		}
	};
}
