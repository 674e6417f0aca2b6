// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi); not the real library.
// The WeChat app is another program on the device: asked for through PackageManager, sent requests by Intent.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {

	/**
	 * This stub ignores appId and checkSignature, which the WeChat SDK uses.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new Api(context);
	}

	private static class Api implements IWXAPI {
		private static final String WX_PACKAGE = "com.tencent.mm";
		private final Context context;

		Api(Context context) {
			this.context = context;
		}

		public boolean registerApp(String appId) {
			return true;
		}

		public void unregisterApp() {
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			int errCode = intent.getIntExtra("_wxapi_baseresp_errcode", -1);
			if (errCode == -1) {
				return false;
			}
			BaseResp resp = new BaseResp();
			resp.errCode = errCode;
			handler.onResp(resp);
			return true;
		}

		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		public boolean isWXAppSupportAPI() {
			// Unlike the SDK, this checks only that WeChat is installed, not whether its version
			// supports the API.
			return isWXAppInstalled();
		}

		public boolean sendReq(BaseReq req) {
			if (!isWXAppInstalled()) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(WX_PACKAGE);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("_wxapi_basereq_transaction", req.transaction);
			if (req instanceof SendMessageToWX.Req) {
				SendMessageToWX.Req r = (SendMessageToWX.Req) req;
				intent.putExtra("_wxapi_sendmessagetowx_req_scene", r.scene);
				if (r.message != null) {
					intent.putExtra("_wxobject_title", r.message.title);
					intent.putExtra("_wxobject_description", r.message.description);
					if (r.message.mediaObject instanceof WXTextObject) {
						intent.putExtra("_wxobject_text", ((WXTextObject) r.message.mediaObject).text);
					}
				}
			}
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}
	}
}
