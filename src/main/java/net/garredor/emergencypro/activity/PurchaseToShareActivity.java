/*
 * Lets the user pick how many share units to buy (1–100) and shows the sale, original and total
 * prices. onCreate requests prices from the server, and onPostExecute stores the returned sale and
 * original prices and refreshes the labels. Each picker change recomputes the total from the sale
 * price. confirmPurchase computes the totals and an integer discount and opens payment only if the
 * price looks valid.
 */
package net.garredor.emergencypro.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;
import net.garredor.emergencypro.R;
import net.garredor.emergencypro.util.CustomAsyncTask;
import net.garredor.emergencypro.util.NetUtil;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: PurchaseToShareActivity
 * @Description: 主要功能：
 * 1.实现点击发送红包跳转至支付界面；
 * 2.实现键盘输入自动改变显示的数字和金额；
 * 3.根据服务端返回的数据显示当前红包的金额；
 * 4.选择个数,金额显示实时更新；
 */
public class PurchaseToShareActivity extends BaseActivity implements
		OnPostExecuteListener {
	private LayoutInflater inflater;
	/**
	 * Both prices start from the same resource until the server replies, so the discount computed
	 * before then is 0.
	 */
	public String unitPriceStr;
	public String originalPriceStr;
	private TextView totalPriceTv;
	private TextView originalPriceTv;
	private TextView unitPriceTv;
	private NumberPicker picker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.purchase_to_share_activity, viewGroup);
		unitPriceStr = getString(R.string.share_unit_price);//分享后的金额
		// The original price starts equal to the sale price.
		originalPriceStr = getString(R.string.share_unit_price);//实际原价
		picker = (NumberPicker) findViewById(R.id.np_purchase_to_share);
		totalPriceTv = (TextView) findViewById(R.id.tv_total_price);
		originalPriceTv = (TextView) findViewById(R.id.tv_original_price);
		unitPriceTv = (TextView) findViewById(R.id.tv_unit_price);
		originalPriceTv.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		originalPriceTv.setTextSize(12);
		setPicker();
        if(!NetUtil.checkNet(this, true)){
        	finish();//若无网络，直接返回至上一个activity
        }else{
        	// getArgsMap reads the picker, which setPicker has just set to 1, so this request asks
        	// for the price of one unit.
        	CustomAsyncTask task=new CustomAsyncTask(this, this, getArgsMap(), "查询当前价格");
        	task.startTask("http://api.example/api/getprice?");
        }
	}

	private Map<String,String>getArgsMap(){
		Map<String,String>map=new HashMap<String,String>();
		map.put("number", picker.getValue()+"");
		return map;
	}
	
	/**
	 * 名称： setPicker 功能： 1.获取显示的数字的最大和最小值； 2.实现键盘输入数字实时更新金额的功能；
	 */
	private void setPicker() {
		// The value is 1 and the allowed range is 1 to 100.
		picker.setValue(1);
		picker.setMaxValue(100);
		picker.setMinValue(1);
		picker.setFocusable(true);
		picker.setFocusableInTouchMode(true);
		picker.setOnValueChangedListener(changeListener);
	}

	/**
	 * 名称： OnValueChangeListener 功能： 1.通过键盘输入数字，自动实时更新金额；
	 */
	NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker,
				int oldVal, int newVal) {
			// With saleprice "6.5" and newVal 3, the label becomes "￥ 19.5"; it uses whatever
			// unitPriceStr holds at the time of the change.
			double sum = Double.parseDouble(unitPriceStr) * newVal;
			totalPriceTv.setText("￥ " + sum);
		}
	};

	@Override
	public int getCustomTitle() {
		return R.string.send_share;
	}

	public void confirmPurchase(View view) {
		goToPay();
	}

	/**
	 * 名称： goToPay 功能： 点击发送红包跳转至支付界面；
	 */
	private void goToPay() {
		double totalPrice = Double.parseDouble(unitPriceStr) * picker.getValue();
		double originalTotalPrice=Double.parseDouble(originalPriceStr)*picker.getValue();
		// The cast drops any fraction: with originals 10.0×3=30 and sale 6.5×3=19.5, the
		// difference 10.5 becomes 10.
		int discountInt=(int) (originalTotalPrice-totalPrice);
		Intent intent = new Intent(this, PaymentConfirmActivity.class);
		intent.putExtra("TOTAL_PRICE", totalPrice + "");
		intent.putExtra("DISCOUNT", discountInt + "");
		intent.putExtra("NUMBER", picker.getValue() + "");
		intent.putExtra("PRICE", originalPriceStr);
		// The Intent is already built, but the payment screen opens only when an original price is
		// present and the total is positive.
		if(TextUtils.isEmpty(originalPriceStr)|| totalPrice<=0.0){
			ToastUtil.showCustomToast(getApplicationContext(), "价格有误，请重试", Toast.LENGTH_SHORT);
		}else{
			startActivity(intent);
		}
	}

	@Override
	public void onPostExecute(String result) {
		try {
			parseData(result);//解析服务器返回的json数据
		} catch (JSONException e) {
			e.printStackTrace();
    		ToastUtil.showCustomToast(this, getString(R.string.response_failure), Toast.LENGTH_SHORT);
    		return;
		}
		originalPriceTv.setText("原价："+"￥"+originalPriceStr);
		unitPriceTv.setText("￥"+unitPriceStr);
		// The total is reset to one unit's sale price, which matches the picker's initial value of
		// 1.
		totalPriceTv.setText("￥"+unitPriceStr);	
	}
	
	/**解析服务器返回的json数据*/
	private void parseData(String result) throws JSONException {
		JSONObject resultJson = new JSONObject(result);
		resultJson = resultJson.getJSONObject("result");
		// Expects "saleprice" and "price" inside "result"; a missing key throws JSONException, and
		// onPostExecute then shows the failure message without updating the labels.
		unitPriceStr=resultJson.getString("saleprice");
		originalPriceStr=resultJson.getString("price");
	}
}
