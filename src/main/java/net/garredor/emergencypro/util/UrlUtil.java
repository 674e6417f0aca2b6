/*
 * HTTP helpers built on NetUtil. They cover a parameterless POST that returns the body, an image
 * download to a file, a file name cut from a URL, and a length probe that reads only the response
 * headers.
 */
package net.garredor.emergencypro.util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * 网络地址相关工具类
 */
public class UrlUtil {

	/**
	 * POST请求获取json,失败返回null
	 */
	public static String getJsonPost(String url) {
		try {
			return NetUtil.sendPostRequest(url, new HashMap<String, String>());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 下载图片保存到path,成功返回true
	 */
	public static boolean cacheImg(String url, String path) {
		try {
			HttpResponse response = NetUtil.setHttpParams().execute(new HttpGet(url));
			// A non-200 reply returns false before the file is created.
			if (response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			InputStream is = response.getEntity().getContent();
			FileOutputStream fos = new FileOutputStream(path);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 从url中取文件名(最后一个/之后,不含参数)
	 */
	public static String getFileNameFromUrl(String url) {
		// The query is dropped before the last slash is found. a/b/clip.mp4?x=1 gives clip.mp4, a
		// URL with no slash comes back whole, and one ending in / gives an empty name.
		int index = url.indexOf('?');
		if (index >= 0) {
			url = url.substring(0, index);
		}
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * 获取文件大小,失败返回0
	 */
	public static long getContentLength(String url) {
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = NetUtil.setHttpParams().execute(get);
			long length = response.getEntity().getContentLength();
			get.abort(); // 只要长度,不读内容
			// An unknown length (-1) is reported as 0, the same value a failure returns.
			return length > 0 ? length : 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
