/*
 * HTTP and connectivity helpers built on the Apache client. sendGetRequest and sendPostRequest
 * each get a fresh client from setHttpParams with 10-second connect and read timeouts, and return
 * the response body as text. The POST variant sends the caller's map as a UTF-8 form and appends
 * the common device and user fields from addArgs. The checkNet overloads and the two connection
 * helpers query ConnectivityManager for Wi-Fi and mobile state.
 */
package net.garredor.emergencypro.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.garredor.emergencypro.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 
 * 网络连接相关工具类
 * 
 */
public class NetUtil {

	/**
	 * 网络请求超时时间
	 */
	private static final int REQUEST_TIMEOUT = 10 * 1000;
	/**
	 * 网络接收数据超时时间
	 */
	private static final int SO_TIMEOUT = 10 * 1000;

	/**
	 * Network failures throw rather than return null. The URL and the full response body are both
	 * logged through LogUtil.
	 */
	public static String sendGetRequest(String url) throws ParseException, IOException {
		LogUtil.printLog("URL", url);
		HttpClient client = setHttpParams();
		HttpGet get = new HttpGet(url);
		client.getParams().setParameter("; charset=", "GBK");
		HttpResponse response = client.execute(get);
		String result = EntityUtils.toString(response.getEntity());
		LogUtil.printLog("RESPONSE", result);
		return result;
	}

	public static String sendPostRequest(String url, Map<String, String> argsMap) throws ClientProtocolException, IOException {
		HttpClient client = setHttpParams();
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// argsMap must not be null. Its entries go first and the common fields after them, so a
		// caller key that matches one of those is sent twice.
		Set<Map.Entry<String, String>> set = argsMap.entrySet();
		for (Map.Entry<String, String> entry : set) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		addArgs(params);
		HttpEntity requestHttpEntity =  new UrlEncodedFormEntity(params, "UTF-8");
		post.setEntity(requestHttpEntity);
		return EntityUtils.toString(client.execute(post).getEntity());
	}

	/**
	 * Each call builds a new DefaultHttpClient, so connections and cookies are not shared between
	 * requests.
	 */
	public static HttpClient setHttpParams() {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
		return new DefaultHttpClient(httpParams);
	}

	private static void addArgs(List<NameValuePair> params) {
		// 获取登录令牌
		String authorization = PrefsUtil.getString(AppApplication.getInstance(), "userInfo", "authorization", "");
		int sdkInt = Build.VERSION.SDK_INT;
		String model = Build.MODEL;
		// Platform 2 and application 1 are fixed values sent with every POST, along with the SDK
		// level, device model, app version name, card number and isshowtest flag.
		params.add(new BasicNameValuePair("platform", "2"));
		params.add(new BasicNameValuePair("platformversion", sdkInt + ""));
		params.add(new BasicNameValuePair("model", model));
		params.add(new BasicNameValuePair("application", "1"));
		params.add(new BasicNameValuePair("version", SystemHelper.getAppVersionName()));
		params.add(new BasicNameValuePair("authorization", authorization));
		params.add(new BasicNameValuePair("cardno", PrefsUtil.getCardno()));
		params.add(new BasicNameValuePair("isshowtest", PrefsUtil.getIsshowtest()));
	}

	/**
	 * 检测网络连接情况
	 * 
	 * @param context
	 * @param isAlert
	 *            true：提示网络错误
	 * @return
	 */
	public static boolean checkNet(Context context, boolean isAlert) {
		// Mobile is checked first and returns early. Wi-Fi is consulted only when mobile is
		// neither connected nor connecting, and the error toast appears only when both fail and
		// isAlert is true.
		boolean result = true;
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null) {
			NetworkInfo.State mobile = mobileInfo.getState();
			if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
				return result;
			}
		}
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without Wi-Fi reports a null NetworkInfo, which counts as not connected.
		NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
		if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
			return true;
		} else {
			if (isAlert)
				ToastUtil.showCustomToast(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT);
			result = false;
		}
		return result;
	}

	/**
	 * 判断是否已连接网络， WIFI或者移动网络均可
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNet(Context context) {
		boolean isWIFIConn = isWIFIConnected(context);
		boolean isMobileConn = isMobileConnected(context);
		// Unlike checkNet(context, isAlert), this uses isConnected, so a network still in the
		// CONNECTING state counts as offline here.
		return (isWIFIConn || isMobileConn);
	}

	/**
	 * Wifi网络是否已连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWIFIConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return info != null && info.isConnected();
	}

	/**
	 * 移动网络是否已连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isMobileConnected(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mMobileNetworkInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		return mMobileNetworkInfo != null && mMobileNetworkInfo.isConnected();
	}
}
