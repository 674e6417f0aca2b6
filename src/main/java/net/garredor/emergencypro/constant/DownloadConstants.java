/*
 * Computed once when the class loads, from the external storage root; the trailing slash lets
 * callers append a file name.
 */
package net.garredor.emergencypro.constant;

import android.os.Environment;

public class DownloadConstants {
	/** 广告图片缓存目录 */
	public static final String CACHE_IMG_URL = Environment.getExternalStorageDirectory().getPath() + "/emergencypro/cache/img/";
}
