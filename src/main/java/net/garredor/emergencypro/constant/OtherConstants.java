/*
 * Computed once when the class loads; it ends with / so a file name can be appended directly.
 */
package net.garredor.emergencypro.constant;

import android.os.Environment;

public class OtherConstants {
	/** 推荐应用下载目录 */
	public static final String appsDirName = Environment.getExternalStorageDirectory().getPath() + "/emergencypro/apps/";
}
