/*
 * Lets the user share a fixed promotional text and image to several social platforms. During
 * onCreate, initShare sets the share content, the image and a result listener on the Umeng social
 * service, and registers the WeChat API. Each platform button calls directShare with the
 * authorisation listener. The timeline button instead builds a WeChat text message and sends it
 * through the API. Results go into the "userInfo" preferences: isShare is set after a successful
 * post, and ISBUY is cleared when a timeline share is sent.
 */
package net.garredor.emergencypro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.ShareImage;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.util.ToastUtil;
import net.garredor.emergencypro.wxapi.WXEntryActivity;

//分享界面
public class ShareActivity extends PrefActivity implements View.OnClickListener {

	private ImageButton ib_renren, ib_douban, ib_qqweibo, ib_sina, ib_qzone,ib_pyq;
	/**
	 * The same object as this, kept so that the anonymous listeners below can reach the activity,
	 * where this would mean the listener itself.
	 */
	private Context mContext = this;
	/**
	 * Created when the field is initialised, so initShare can set content, image and listeners on
	 * it during onCreate.
	 */
	private UMSocialService controller = UMServiceFactory.getUMSocialService("Android", RequestType.SOCIAL);
	private View btn_return;
	private WXEntryActivity handler;
	private SharedPreferences userSp;
	private IWXAPI api;
	//分享结果监听,在分享成功或者失败时得到通知
	private SocializeListeners.SnsPostListener snsPostListener;
	//直接分享接口的授权回调监听
	private SocializeListeners.DirectShareListener directShareListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		userSp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	    
		// initShare must run before anything else uses api, because it calls regToWx, which
		// creates the api and handler used by onNewIntent, onClick and onDestroy.
		initShare();
		initView();
	}
	private void regToWx(){
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		 // The callback object passed to handleIntent, both here and in onNewIntent.
		 handler = new WXEntryActivity();
		//处理微信回调    
		api.handleIntent(getIntent(), handler);
	}
	protected void onDestroy() {
		// Undoes the registerListener call in initShare, so the service stops calling back into
		// this activity.
		controller.unregisterListener(snsPostListener);
		super.onDestroy();
		api.unregisterApp();
	}

	private void initView() {
		btn_return = findViewById(R.id.btn_return);
		ib_renren = (ImageButton) findViewById(R.id.ib_share_renren);
		ib_douban = (ImageButton) findViewById(R.id.ib_share_douban);
		ib_qqweibo = (ImageButton) findViewById(R.id.ib_share_qqweibo);
		ib_sina = (ImageButton) findViewById(R.id.ib_share_sina);
		ib_qzone = (ImageButton) findViewById(R.id.ib_share_qzone);
		ib_pyq = (ImageButton) findViewById(R.id.ib_share_pyq);

		ib_renren.setOnClickListener(this);
		ib_douban.setOnClickListener(this);
		ib_qqweibo.setOnClickListener(this);
		ib_sina.setOnClickListener(this);
		ib_qzone.setOnClickListener(this);
		ib_pyq.setOnClickListener(this);
		btn_return.setOnClickListener(this);
	}

	//集成分享平台
     private void initShare() {
				regToWx();
	     		//设置分享内容
				controller .setShareContent("赢得时间意味着留住生命。走进急救知识天地，通过观看动漫掌握更多急救自救方法。下载地址：http://download.service.example/");
				BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.share_img);
				// Shares are posted without a location.
				controller.getConfig().setDefaultShareLocation(false);
				Bitmap bitmap = drawable.getBitmap();
				ShareImage shareImage = new ShareImage(mContext, bitmap);
				controller.setShareImage(shareImage);
				//分享结果监听
				snsPostListener = new SocializeListeners.SnsPostListener() {

					@Override
					public void onStart() {

					}

					/**
					 * 分享完成回调
					 */
					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
						String error = "";
						// 200 is the success code; only then is isShare saved, and commit writes
						// it synchronously.
						if (eCode == 200) {
							SharedPreferences.Editor edit = userSp.edit();
							edit.putBoolean("isShare", true);
							edit.commit();
						} else {
							// -101 adds the "no authorisation" text; any other failure code is
							// shown alone, for example "分享失败[500] ".
							if (eCode == -101) {
								error = "没有授权";
							}
							ToastUtil.showCustomToast(mContext, "分享失败[" + eCode + "] " + error, Toast.LENGTH_SHORT);
						}
					}
				};
				controller.registerListener(snsPostListener);
				// Passed to each directShare call in onClick; it only reports the outcome of
				// authorising with the chosen platform.
				directShareListener = new SocializeListeners.DirectShareListener() {

					@Override
					public void onAuthenticated(SHARE_MEDIA platform) {

					}


					// 授权完成
					@Override
					public void onOauthComplete(String usid, SHARE_MEDIA platform) {
						// A non-empty user id counts as successful authorisation.
						if (!TextUtils.isEmpty(usid)) {
							ToastUtil.showCustomToast(mContext, "授权成功", Toast.LENGTH_SHORT);
						} else {
							ToastUtil.showCustomToast(mContext, "授权失败,请重试！", Toast.LENGTH_SHORT);
						}
					}

				};
	 }

     @Override
     protected void onNewIntent(Intent intent) {
    	 super.onNewIntent(intent);
    	 // Replaces the stored intent so that later getIntent calls return this one, then lets api
    	 // send its callback to handler.
    	 setIntent(intent);
    	 api.handleIntent(intent, handler);
    	 
     }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_return:
			finish();
			break;
		case R.id.ib_share_sina:
			controller.directShare(mContext, SHARE_MEDIA.SINA, directShareListener);
			break;
		case R.id.ib_share_qqweibo:
			controller.directShare(mContext, SHARE_MEDIA.TENCENT, directShareListener);
			break;
		case R.id.ib_share_renren:
			controller.directShare(mContext, SHARE_MEDIA.RENREN, directShareListener);
			break;
		case R.id.ib_share_pyq://分享到微信朋友圈
            int mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
    		// Both checks return before any preference is written, so ISBUY stays unchanged when
    		// the share cannot start.
    		if(!api.isWXAppInstalled()){
    			ToastUtil.showCustomToast(mContext, "你还没有安装微信", Toast.LENGTH_SHORT);
    			return;
    		}
    		if(!api.isWXAppSupportAPI()){
    			ToastUtil.showCustomToast(mContext, "你安装的微信版本不支持当前API", Toast.LENGTH_SHORT);
    			return;
    		}
            WXTextObject textObj = new WXTextObject();
    		textObj.text = "赢得时间意味着留住生命。走进急救知识天地，通过观看动漫掌握更多急救自救方法。下载地址：http://download.service.example/downpage/downhy.html";

    		WXMediaMessage msg = new WXMediaMessage();
    		msg.mediaObject = textObj;
    		msg.description = "赢得时间意味着留住生命。走进急救知识天地，通过观看动漫掌握更多急救自救方法。下载地址：http://download.service.example/downpage/downhy.html";
    		msg.title = "赢得时间意味着留住生命。走进急救知识天地，通过观看动漫掌握更多急救自救方法。下载地址：http://download.service.example/downpage/downhy.html";
    		SendMessageToWX.Req req = new SendMessageToWX.Req();
    		req.transaction = buildTransaction("text");
    		req.message = msg;
    		req.scene = mTargetScene;
    		SharedPreferences.Editor edit = userSp.edit();
            // ISBUY is cleared before sendReq, so it stays cleared whether or not the share later
            // succeeds.
            edit.putBoolean("ISBUY",false);
            edit.commit();
    		api.sendReq(req);
    		break;
		case R.id.ib_share_douban:
			controller.directShare(mContext, SHARE_MEDIA.DOUBAN, directShareListener);
			break;
		case R.id.ib_share_qzone:
			controller.directShare(mContext, SHARE_MEDIA.QZONE, directShareListener);
			break;
		}
	}
	private String buildTransaction(final String type) {
		// The type is put in front of the current milliseconds, so each request gets its own
		// transaction id; a null type gives the milliseconds alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause, so analytics record the time this screen spends in the
		// foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
