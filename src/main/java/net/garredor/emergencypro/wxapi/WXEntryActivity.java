/*
 * Handles the WeChat SDK's reply to a share. On success it stores isShare and, if ISBUY is set,
 * opens PaymentConfirmActivity with the unit price less the stored discount. On any result it
 * shows a toast and finishes.
 */
package net.garredor.emergencypro.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;

import net.garredor.emergencypro.activity.PaymentConfirmActivity;
import net.garredor.emergencypro.activity.PrefActivity;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.ToastUtil;

public class WXEntryActivity extends PrefActivity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	private SharedPreferences userSp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userSp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		
	    // userSp is assigned before this call because onResp reads it.
	    api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		String msg = "";
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			msg = "分享成功";
			SharedPreferences.Editor edit = userSp.edit();
			edit.putBoolean("isShare", true);
			// commit writes synchronously, so isShare is saved before the activity finishes.
			edit.commit();
			boolean isbuy = userSp.getBoolean("ISBUY", false);
			if (isbuy) {
				
				String unitPrice = PrefsUtil.getString(this, "userInfo", "unitPrice", "");
				
				String discount = PrefsUtil.getString(this, "userInfo", "discount", "");
				// Prices are stored as strings. An empty or non-numeric value makes parseFloat
				// throw NumberFormatException.
				float up = Float.parseFloat(unitPrice);
				float dis = Float.parseFloat(discount);
				float newup = up - dis;
				// Example: unitPrice "20" and discount "5.5" give 14.5, formatted as "14.50". The
				// original strings are passed on unchanged.
				DecimalFormat format = new DecimalFormat("##0.00");
				String totalPrice = format.format(newup);
				
				Intent intent = new Intent(this, PaymentConfirmActivity.class);
				intent.putExtra("PRICE", unitPrice);
				intent.putExtra("DISCOUNT", discount);
				intent.putExtra("NUMBER", "1");
				intent.putExtra("TOTAL_PRICE", totalPrice);
				startActivity(intent);				
			}
			ToastUtil.showCustomToast(this, msg, Toast.LENGTH_SHORT);
			break;
		default:
			msg = "分享失败";
			ToastUtil.showCustomToast(this, msg, Toast.LENGTH_SHORT);
			break;
		}
		// Runs for every result code, so this screen closes after each reply.
		finish();
	}

}
