/*
 * Shows the user's account page: account number, stored password, total episode count, and the
 * split between episodes available and episodes still to pay for, with the purchase buttons shown
 * only to non-VIP users. onCreate reads the saved user prefs and fills the fixed fields once.
 * onResume then recomputes the available and to-pay counts on each return, using numAll and isVip
 * as onCreate stored them. update and recharge check the network first, then start payment or
 * video selection and close this page.
 */
package net.garredor.emergencypro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.util.ConfigUtils;
import net.garredor.emergencypro.util.IntentUtil;
import net.garredor.emergencypro.util.NetUtil;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.ToastUtil;

public class UserInfoActivity extends BaseActivity {

	private TextView tvUserPayMuch;
	private TextView tvUserAvailable;
	private TextView tvUserAccountInfo;
	private TextView vipuserExp1;
	private TextView vipuserExp2;
	private int payNum;
	private int numAll;
	private int number;
	private String pw;
	private Button  btnUserRecharge;
	private Button  btnUserUpdate;
	private int isVip;
	private LinearLayout userTishi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ConfigUtils.reflect(this);
		super.onCreate(savedInstanceState);
		LayoutInflater.from(this).inflate(R.layout.userinfo_activity,
				viewGroup);
		isVip = PrefsUtil.getInt(this, "userInfo", "isvip", 0);
		TextView tvUserAccount = (TextView) findViewById(R.id.tv_userAccount);
		TextView tvUserPassword = (TextView) findViewById(R.id.tv_userPassword);
		TextView tvNumAll = (TextView) findViewById(R.id.tv_numAll);
		userTishi = (LinearLayout) findViewById(R.id.ll_user_tishi);
		tvUserPayMuch = (TextView) findViewById(R.id.tv_userPayMuch);
		tvUserAvailable = (TextView) findViewById(R.id.tv_userAvailable);
		tvUserAccountInfo = (TextView) findViewById(R.id.tv_userAccountInfo);
		vipuserExp1 = (TextView) findViewById(R.id.tv_vipuserExp1);
		vipuserExp2 = (TextView) findViewById(R.id.tv_vipuserExp2);
		btnUserRecharge = (Button) findViewById(R.id.btn_userRecharge);
		btnUserUpdate = (Button) findViewById(R.id.btn_userUpdate);
        // Only an isvip value of exactly 1 hides both purchase buttons; 0 (the default) or any
        // other value shows them.
        if(isVip!=1){
        	btnUserRecharge.setVisibility(View.VISIBLE);
        	btnUserUpdate.setVisibility(View.VISIBLE);
        }else{
        	btnUserRecharge.setVisibility(View.GONE);
        	btnUserUpdate.setVisibility(View.GONE);
        }
		tvUserAccount.setText("账号:"	+ PrefsUtil.getCardno());
		payNum = PrefsUtil.getInt(this, "userInfo", "payNum", 60);
		// If reading either pref throws, the error is only printed and pw and numAll keep their
		// earlier values (null and 0 on a first create), so the blank-password and fixed-count
		// branches below are used.
		try {
			pw = PrefsUtil.getPassword(this, "userInfo", "password", null);
			numAll = PrefsUtil.getInt(this, "userInfo", "numall", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (pw == null || pw.equals("")) {
			tvUserPassword.setText("");
		} else {
			tvUserPassword.setText("密码:" + pw);
		}
		// A count of 0 means none was saved, so the fixed text is shown and the VIP explanation
		// lines keep their layout text.
		if (numAll == 0) {
			tvNumAll.setText("62");
		} else {
			vipuserExp1.setText("动漫急救共"+numAll+"集");
			vipuserExp2.setText("当前账号可以观看"+numAll+"集");
			tvNumAll.setText(String.valueOf(numAll));
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Free episode count, default 2; for a VIP it is overwritten with numAll, so the whole
		// series counts as available.
		number = PrefsUtil.getInt(this, "userInfo", "numfree", 2);
			if(isVip==1){
				number = numAll;
				tvUserAccountInfo.setText("欢迎您，亲爱的用户！");
				vipuserExp1.setVisibility(View.VISIBLE);
				vipuserExp2.setVisibility(View.VISIBLE);
				userTishi.setVisibility(View.GONE);
			}else{
				
				tvUserAccountInfo.setText("欢迎您，亲爱的用户！");
			}
		String set = String.valueOf(number);
		// The to-pay count is numAll minus the available count: numAll 20 with numfree 2 gives 2
		// available and 18 to pay, and a VIP gets numAll and 0. When number is 0, both fields show
		// a question mark instead.
		String pay = String.valueOf(numAll - number);
		if (number == 0) {
			set = "?";
			pay = "?";
		}
		tvUserAvailable.setText(set);
		tvUserPayMuch.setText(pay);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * 登出
	 * @param view
	 */
	public void logout(View view) {
		IntentUtil.startActivity(this, LoginActivity.class, true);
	}

	/**
	 * 续费
	 * @param view
	 */
	public void update(View view) {
		if (NetUtil.checkNet(this, true)) {
			Intent intent = new Intent(this, PaymentConfirmActivity.class);
			// Amounts are passed as strings with a .00 suffix: with payNum 45 this sends total
			// 45.00, discount 15.00, number 45 and price 60.00, and ISUPDATE is true for any
			// nonzero payNum.
			intent.putExtra("TOTAL_PRICE", payNum + ".00");
			intent.putExtra("DISCOUNT", (60 - payNum) + ".00");
			intent.putExtra("NUMBER", String.valueOf(payNum));
			intent.putExtra("PRICE", 60 + ".00");
			intent.putExtra("ISUPDATE", payNum!=0);
			intent.putExtra("ACCOUNT", PrefsUtil.getCardno());
			startActivity(intent);
			finish();
		}
	
	}

	/**
	 *充值
	 * @param view
	 */
	public void recharge(View view) {
		if (NetUtil.checkNet(this, true)) {
			Intent intent = new Intent(this, VideoSelectActivity.class);
			startActivity(intent);
			finish();
			ToastUtil.showCustomToast(this, "请选择要充值的视频", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public int getCustomTitle() {
		return R.string.user_info;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
