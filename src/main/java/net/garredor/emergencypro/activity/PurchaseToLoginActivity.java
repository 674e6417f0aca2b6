/*
 * Runs the single-account purchase screen, where sharing the app's download link earns a discount.
 * onCreate inflates the layout into the base activity's container, sets up Umeng sharing and
 * WeChat registration, fills a grid of share targets, and requests the current price for one unit.
 * The price response replaces the default sale and original prices, stores the unit price and
 * discount in the "userInfo" preferences, and updates the labels. A successful Umeng share sets
 * "isShare" and opens payment, where startPaymentConfirmActivity uses that flag to choose between
 * the discounted and the full price.
 */
package net.garredor.emergencypro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.ShareImage;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.adapter.PurchaseToLoginAdapter;
import net.garredor.emergencypro.util.CustomAsyncTask;
import net.garredor.emergencypro.util.NetUtil;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.ToastUtil;
import net.garredor.emergencypro.wxapi.WXEntryActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseToLoginActivity extends BaseActivity implements
		 OnPostExecuteListener {

	private LayoutInflater inflater;
	private SharedPreferences userSp;
	private IWXAPI api;
	private WXEntryActivity handler;
	/**
	 * Kept as a field so the anonymous listeners below can reach the activity as a Context, since
	 * `this` inside them is the listener.
	 */
	private Context mContext = this;
	/**
	 * One Umeng service is shared by initShare, the grid clicks and onDestroy, so the listener
	 * registered on it is the same one that is removed later.
	 */
	private final UMSocialService controller = UMServiceFactory.getUMSocialService("Android", RequestType.SOCIAL);
	private SocializeListeners.SnsPostListener snsPostListener;
	private SocializeListeners.DirectShareListener directShareListener;
	private TextView unitPriceTv;
	private TextView discountInfoTv;
	/**
	 * Sale price after sharing: it starts from a string resource and parseData overwrites it with
	 * the server's "saleprice"; after a share it is sent as TOTAL_PRICE.
	 */
	public String unitPriceStr;
	/**
	 * Full price: it starts from a resource and parseData overwrites it with the server's "price";
	 * it is always sent as PRICE.
	 */
	private String originalPriceStr;
	/**网格*/
	private  GridView gridView;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		/**往布局中添加内容*/
		inflater.inflate(R.layout.purchase_to_login_activity, viewGroup);
		userSp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		unitPriceTv = (TextView) findViewById(R.id.tv_price_purchase_to_login);
		discountInfoTv = (TextView) findViewById(R.id.tv_share_discount_info);
		unitPriceStr=getString(R.string.share_unit_price);
		originalPriceStr=getString(R.string.login_unit_price);
		// Must run before the grid gets its click listener, because initShare creates both `api`
		// and `directShareListener`, which the clicks use.
		initShare();
		gridView = (GridView) findViewById(R.id.gv_purchase_to_login);
		/**创建适配器*/
		final PurchaseToLoginAdapter orderConfirmAdapter = new PurchaseToLoginAdapter(this);
		/**将数据适配器加入到网格中*/
		gridView.setAdapter(orderConfirmAdapter);
		/**实现单击事件*/
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The platform is chosen by comparing the tapped cell's title with string
				// resources, so the adapter's titles must match them exactly; a title that matches
				// none does nothing.
				TextView tv_title = (TextView) view.findViewById(R.id.tv_gridview_item_order_confirm);
				String title = tv_title.getText().toString();
				if(title.equals(getResources().getString(R.string.sina))){
					controller.directShare(mContext, SHARE_MEDIA.SINA, directShareListener);
				}else if(title.equals(getResources().getString(R.string.renren))){
					controller.directShare(mContext, SHARE_MEDIA.RENREN, directShareListener);
				}else if(title.equals(getResources().getString(R.string.qzone))){
					controller.directShare(mContext, SHARE_MEDIA.QZONE, directShareListener);
				}else if(title.equals(getResources().getString(R.string.tencent))){
					controller.directShare(mContext, SHARE_MEDIA.TENCENT, directShareListener);
				}else if(title.equals(getResources().getString(R.string.douban))){
					controller.directShare(mContext, SHARE_MEDIA.DOUBAN, directShareListener);
				}else if(title.equals(getResources().getString(R.string.wechat_circle))){
					// WeChat is checked in two steps: the app must be installed, and it must
					// support the API; only then is the request built.
					if (!api.isWXAppInstalled()) {
						ToastUtil.showCustomToast(mContext, "你还没有安装微信", Toast.LENGTH_SHORT);
					} else if (!api.isWXAppSupportAPI()) {
						ToastUtil.showCustomToast(mContext, "你安装的微信版本不支持当前API", Toast.LENGTH_SHORT);
					} else {
						// 初始化一个WXTextObject对象
						WXTextObject textObj = new WXTextObject();
						textObj.text = "赢得时间意味着留住生命。走进急救知识天地，通过观看动漫掌握更多急救自救方法。下载地址：http://download.example/downpage/downhy.html";
						// 用WXTextObject对象初始化一个WXMediaMessage对象
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = textObj;
						msg.description = "赢得时间意味着留住生命。走进急救知识天地，通过观看动漫掌握更多急救自救方法。下载地址：http://download.example/downpage/downhy.html";
						// 构造一个Req
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// buildTransaction("text") gives "text" followed by the current
						// milliseconds, so each request gets a distinct id.
						req.transaction = buildTransaction("text"); // transaction字段用与唯一标示一个请求
						req.message = msg;
						// WXSceneTimeline posts to the WeChat timeline rather than to a chat.
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        // ISBUY is committed before sendReq, so it is set whether or not the user
                        // finishes posting.
                        SharedPreferences.Editor edit = userSp.edit();
                        edit.putBoolean("ISBUY", true);
                        edit.commit();
						api.sendReq(req);
					}
				}
			}
			private String buildTransaction(final String type) {
				// A null type gives the bare millisecond count.
				return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
			}
			
		});
		// Shows a default discount of 6.00 until onPostExecute replaces it with the server-derived
		// value.
		discountInfoTv.setText(Html.fromHtml(getDiscountInfo("6.00")));
        // Without a network the activity closes at once, and no price request is made.
        if(!NetUtil.checkNet(this, true)){
        	finish();//若无网络，直接返回至上一个activity
        }else{
        	// CustomAsyncTask reports the response body to this activity's onPostExecute.
        	CustomAsyncTask task=new CustomAsyncTask(this, this, getArgsMap(), "查询当前价格");
        	task.startTask("http://api.example/api/getprice?");
        }
	}

	private Map<String,String> getArgsMap(){
		Map<String,String>map=new HashMap<String,String>();
		// The price is always requested for a quantity of one.
		map.put("number", "1");
		return map;
	}
	
	/**
	 *注册到微信 
	 */
	private void regToWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true);
		// 将应用的appID注册到微信
		api.registerApp("YOUR_WECHAT_APP_ID");
		// WXEntryActivity is created directly to serve as the handler object, and handleIntent
		// receives a new explicit Intent for that class.
		handler = new WXEntryActivity();
		final Intent in = new Intent(mContext, WXEntryActivity.class);
		api.handleIntent(in, handler);
	}

	/**
	 * umeng信息初始化
	 */
	private void initShare() {
		userSp = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		/**注册到微信*/
		regToWx();
		/**配置默认分享的内容*/
		String share_message="赢得时间意味着留住生命。走进急救知识天地，通过观看动漫掌握更多急救自救方法。下载地址：http://download.example/";
		controller.setShareContent(share_message);
		// Turns off attaching a location to shared posts.
		controller.getConfig().setDefaultShareLocation(false);
		/**设置分享的图片*/
		BitmapDrawable drawable = (BitmapDrawable) (mContext.getResources().getDrawable(R.drawable.share_img));
		Bitmap bitmap = drawable.getBitmap();
		ShareImage shareImage=new ShareImage(mContext, bitmap);
		controller.setShareImage(shareImage);
		// Fires for shares made through the controller, including directShare from the grid.
		snsPostListener = new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// 200 means the share succeeded; -101 adds a "not authorized" message, and any
				// other code shows only the number.
				if (eCode == 200) {
                    SharedPreferences.Editor edit = userSp.edit();
                    edit.putBoolean("isShare", true);
                    edit.commit();
					/***  分享成功，计算优惠价格    ***/
			        String unitPrice=PrefsUtil.getString(PurchaseToLoginActivity.this, "userInfo", "unitPrice", "");
			        String discount=PrefsUtil.getString(PurchaseToLoginActivity.this, "userInfo", "discount", "");
			        float up=Float.parseFloat(unitPrice);
			        float dis=Float.parseFloat(discount);
			        float f=up-dis;
					// isShare was just committed as true, so the payment screen receives the
					// discounted price.
					startPaymentConfirmActivity();
				} else {
					String eMsg = "";
					if (eCode == -101) {
						eMsg = "没有授权";
					}
					ToastUtil.showCustomToast(mContext, "分享失败[" + eCode + "] " + eMsg, Toast.LENGTH_SHORT);
				}
			}
		};
		// Stays registered until onDestroy removes it.
		controller.registerListener(snsPostListener);
		// Only reports the OAuth outcome: a non-empty usid counts as success.
		directShareListener=new SocializeListeners.DirectShareListener(){
			
			@Override
			public void onOauthComplete(String usid, SHARE_MEDIA platform) {
				if(!TextUtils.isEmpty(usid)){
					ToastUtil.showCustomToast(mContext, "授权成功", Toast.LENGTH_SHORT);
				}else{
					ToastUtil.showCustomToast(mContext, "授权失败,请重试！", Toast.LENGTH_SHORT);
				}
			}
			
			@Override
			public void onAuthenticated(SHARE_MEDIA platform) {
			}
		};
	}

	@Override
	protected void onDestroy() {
		// Removes the Umeng listener before the base teardown and then unregisters the app from
		// WeChat; `api` was set in onCreate through initShare.
		controller.unregisterListener(snsPostListener);
		super.onDestroy();
		api.unregisterApp();
	}

	@Override
	public int getCustomTitle() {
		return R.string.buy_order;
	}
	
	/**
	 * Public and takes a View, the signature Android needs for an onClick handler declared in XML.
	 */
	public void goToPay(View view){
		startPaymentConfirmActivity();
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
		// Saves the prices so the share callback can read them back from preferences.
		PrefsUtil.setString(this, "userInfo", "unitPrice",originalPriceStr);
		// With price "20.00" and saleprice "14.00", getDiscount gives "6.0".
		PrefsUtil.setString(this, "userInfo", "discount", getDiscount());
		unitPriceTv.setText("￥"+originalPriceStr);
		discountInfoTv.setText(Html.fromHtml(getDiscountInfo(getDiscount())));
	}
	
	private void startPaymentConfirmActivity(){
		Intent intent=new Intent(this,PaymentConfirmActivity.class);
		// CLEAR_TOP reuses a PaymentConfirmActivity already in the task instead of stacking
		// another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// isShare is kept in preferences, so a share from an earlier visit also qualifies for the
		// discount.
		boolean isShare=PrefsUtil.getBoolean(this, "userInfo", "isShare", false);
		if(isShare){
			intent.putExtra("TOTAL_PRICE", unitPriceStr);//分享后的价格
			intent.putExtra("PRICE", originalPriceStr);//实际原价
			intent.putExtra("DISCOUNT", getDiscount());
		}else{
			intent.putExtra("TOTAL_PRICE", originalPriceStr);
			intent.putExtra("PRICE", originalPriceStr);
			// Without a share, the total equals the full price and the discount is sent as "0.00".
			intent.putExtra("DISCOUNT", "0.00");
		}
		intent.putExtra("NUMBER", "1");
		startActivity(intent);
	}
	
	/**解析服务器返回的json数据*/
	private void parseData(String result) throws JSONException {
		// Expects {"result":{"saleprice":…,"price":…}}; a missing key throws JSONException, and
		// any field already assigned before the throw keeps its new value.
		JSONObject resultJson = new JSONObject(result);
		resultJson = resultJson.getJSONObject("result");
		unitPriceStr=resultJson.getString("saleprice");
		originalPriceStr=resultJson.getString("price");
	}
	
	private String getDiscount(){
		double unitPriceDouble=Double.parseDouble(unitPriceStr);
		double originalPriceDouble=Double.parseDouble(originalPriceStr);
		// Discount is the full price minus the sale price, parsed as doubles.
		double discount=originalPriceDouble-unitPriceDouble;
		// The concatenation uses Java's double formatting, so it gives strings such as "6.0", not
		// two decimals.
		return ""+discount;
	}
	
	private String getDiscountInfo(String discount){
		// Returns HTML that shows the discount in a coloured font tag; callers render it through
		// Html.fromHtml.
		return " 分享《动漫急救.行业版》App下载链接<font color='#229ccc'>立减"+discount+"元</font>";
	}
}
