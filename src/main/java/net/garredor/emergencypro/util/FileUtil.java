/*
 * Checks whether external storage is mounted and deletes a file or directory tree depth-first.
 */
package net.garredor.emergencypro.util;

import android.os.Environment;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * SD卡是否存在
	 */
	public static boolean sdCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 删除文件或文件夹(含子文件)
	 */
	public static void DeleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children go first because File.delete fails on a non-empty directory. listFiles returns
		// null on an I/O error, and then only the directory's own delete is tried.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					DeleteFile(child);
				}
			}
		}
		file.delete();
	}
}
