/*
 * Keeps each download's record in a content provider (status, size, currentsize, filepath and
 * lastmodifytime, keyed by _id or path) and starts DownloadService from it. addDownload inserts a
 * row, and marks it finished at once when a file of the full size already sits in the app's
 * external directory. startDownload checks the network, the SD card and free space, skips rows
 * already marked downloading, asks for confirmation when not on Wi-Fi, then hands the bean to the
 * service and sets the row's status. Rows in the wait queue are ordered by lastmodifytime, and
 * startWaitQueue feeds the oldest one back into startDownload. The rest are view-visibility and
 * storage-path helpers.
 */
package net.garredor.emergencypro.download;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.util.AppApplication;
import net.garredor.emergencypro.util.NetUtil;
import net.garredor.emergencypro.util.ToastUtil;
import net.garredor.emergencypro.util.UrlUtil;
import net.garredor.emergencypro.util.Util;

@SuppressLint("HandlerLeak")
public class DownloadUtil {
	/**
	 * Instance Handler created with the no-argument constructor, so it runs on the looper of the
	 * thread that builds this DownloadUtil. For a SEND_MSG message it casts msg.obj to a String
	 * and shows it as a short toast through the application instance; any other message is
	 * ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEND_MSG:
				String tip = (String) msg.obj;
				ToastUtil.showCustomToast(AppApplication.getInstance(), tip, Toast.LENGTH_SHORT);
				break;

			default:
				break;
			}
		};
	};
	/**
	 * 检查是否要重新下载
	 * 
	 * @param context
	 * @param bean
	 * @return 需要下载时返回true
	 */
	public static boolean isMiss(Context context, DownloadBean bean) {
		boolean miss = false;
		// Expected length comes from the provider row matching bean.path; with no row it is 0, so
		// only an empty file would count as complete.
		long tsize = getSize(context, bean.path);
		String tfilepath = bean.filepath;
		if (TextUtils.isEmpty(tfilepath)) {
			miss = true;
		} else {

			File file = new File(tfilepath);
			if (!file.exists()) {
				miss = true;
			} else {
				long length = file.length();
				// A length mismatch, such as a stored size of 1000 against a 600-byte file,
				// deletes the partial file as a side effect and reports it as needing a new
				// download.
				if (length != tsize) {
					miss = true;
					file.delete();
				}
			}
		}

		return miss;
	}
	
	/**
	 * 记录下载状态在数据库中
	 * 
	 * @param context
	 * @param bean
	 */
	public synchronized static void startDownload(final Context context,
			final DownloadBean bean) {
		// Runs before the status lookup, so a failed check shows its toasts and leaves the row
		// unchanged.
		if (!checkState(context, bean)) {
			return;
		}

		int status = getStatus(context, bean.path);
		if (status == DownStatusProviderPro.STATUS_DOWNLOADING) {
			return;
		}

		// Off Wi-Fi, the service start and status update wait for the confirm button; cancelling
		// leaves the row exactly as it was.
		if (!NetUtil.isWIFIConnected(context)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("操作提示");
			builder.setMessage("当前为2G/3G网络，是否下载?");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(context,
									DownloadService.class);
							intent.putExtra("bean", bean);
							context.startService(intent);
							updateStatus(context, bean, DownStatusProviderPro.STATUS_DOWNLOADING);
						}
					});
			builder.setNegativeButton("取消", null);
			builder.show();
		} else {

			Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("bean", bean);
			context.startService(intent);
			// 设置成下载状态
			updateStatus(context, bean, DownStatusProviderPro.STATUS_DOWNLOADING);
		}

	}

	/**
	 * Returns the "size" column of the first row whose path matches, or 0 when no row matches.
	 */
	public static long getSize(Context context, String path) {

		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = DownStatusProviderPro.getURI(context);

		Cursor query = contentResolver.query(uri,
				new String[] { "size" }, "path=?",
				new String[] { path }, null);
		long size = 0;
		if (query.moveToFirst()) {
			size = query.getLong(0);

		}
		query.close();
		return size;
	}

	/**
	 * 更新视频界面状态
	 * 
	 * @param updateView
	 * @param download
	 * @param pause
	 * @param start
	 * @param shadow
	 * @param waiting
	 * @param state
	 */
	public static void updateVideoState(View updateView, boolean download,
			boolean pause, boolean start, boolean shadow, boolean waiting,
			boolean state) {
		View iv_download = updateView.findViewById(R.id.iv_video_download);
		View iv_pause = updateView.findViewById(R.id.iv_video_pause);
		View iv_start = updateView.findViewById(R.id.iv_video_play);
		View iv_shadow = updateView.findViewById(R.id.iv_video_shadow);
		View iv_waiting = updateView.findViewById(R.id.iv_video_waiting);
		TextView tv_state = (TextView) updateView
				.findViewById(R.id.tv_video_state);

		// Each flag drives one view; hidden views use INVISIBLE rather than GONE, so the layout
		// keeps their space.
		if (download) {
			iv_download.setVisibility(View.VISIBLE);
		} else {
			iv_download.setVisibility(View.INVISIBLE);
		}

		if (pause) {
			iv_pause.setVisibility(View.VISIBLE);
		} else {
			iv_pause.setVisibility(View.INVISIBLE);
		}

		if (start) {
			iv_start.setVisibility(View.VISIBLE);
		} else {
			iv_start.setVisibility(View.INVISIBLE);
		}

		if (shadow) {
			iv_shadow.setVisibility(View.VISIBLE);
		} else {
			iv_shadow.setVisibility(View.INVISIBLE);
		}

		if (waiting) {
			iv_waiting.setVisibility(View.VISIBLE);
		} else {
			iv_waiting.setVisibility(View.INVISIBLE);
		}

		if (state) {
			tv_state.setVisibility(View.VISIBLE);
		} else {
			tv_state.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * 查询数据库中的下载状态
	 * 
	 * @param context
	 * @param path
	 * @return
	 */
	public static int getStatus(Context context, String path) {
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = DownStatusProviderPro.getURI(context);
		// Ordering by lastmodifytime descending makes the most recently touched row win when
		// several rows share a path.
		Cursor query = contentResolver.query(uri,
				new String[] { "status" },
				"path=?", new String[] { path },
				"lastmodifytime desc");

		// -1 is returned when no row matches the path, so callers can tell a missing record apart
		// from any stored status.
		int status = -1;
		if (query.moveToFirst()) {
			status = query.getInt(0);
		}
		query.close();
		return status;
	}

	/**
	 * 设置目前的状态
	 * 
	 * @param currentsize
	 * @param size
	 * @param status
	 * @return
	 */
	public static String getState(long currentsize, long size, int status) {

			// A current size above the total is treated as no progress, so the percentage is
			// computed from 0.
			if (currentsize > size) {
				currentsize = 0;
			}
			float percent = Util.getPercent(currentsize, size);
			String text = "已下载:" + percent + "%";
			// If the percentage formats as NaN, the whole text is replaced by "0.0%".
			if(text.contains("NaN")){
				text="0.0%";
			}
			return text;
	}

	/**
	 * 暂停下载
	 * 
	 * @param context
	 * @param id
	 */
	public static void pause(Context context, int id) {
		// Updates by _id and refreshes lastmodifytime along with the pause status.
		ContentValues values = new ContentValues();
		values.put("status", DownStatusProviderPro.STATUS_PAUSE);
		values.put("lastmodifytime", System.currentTimeMillis());
		context.getContentResolver().update(
				DownStatusProviderPro.getURI(context), values, "_id=?",
				new String[] { id + "" });
	}

	/**
	 * 获得下载中的个数
	 * 
	 * @param context
	 * @return
	 */
	public static int getDownloadingCount(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		int count = 0;
		Uri uri = DownStatusProviderPro.getURI(context);
		// Counts rows whose status column holds the literal value 3 by walking the cursor one row
		// at a time.
		Cursor query = contentResolver.query(uri, null, "status=?",new String[]{"3"}, null);

		while (query.moveToNext()) {
			count++;
		}
		query.close();
		return count;
	}

	/**
	 * 设置为等待队列
	 * 
	 * @param context
	 * @param path
	 * @return 成功时true
	 */
	public static boolean addWaitQueue(Context context, String path) {
		ContentValues values = new ContentValues();
		values.put("status", DownStatusProviderPro.STATUS_WAIT);
		// The fresh timestamp decides queue order, because startWaitQueue picks the waiting row
		// with the smallest lastmodifytime. The result is true when at least one row matched the
		// path.
		values.put("lastmodifytime", System.currentTimeMillis());
		int update = context.getContentResolver().update(
				DownStatusProviderPro.getURI(context), values,
				"path=?", new String[] { path });
		return update > 0;
	}

	/**
	 * 关闭等待队列
	 * 
	 * @param context
	 * @param path
	 * @return 成功时返回true
	 */
	public static boolean removeWaitQueue(Context context, String path) {
		ContentResolver contentResolver = context.getContentResolver();

		Cursor query = contentResolver.query(
				DownStatusProviderPro.getURI(context),
				new String[] { "currentsize" }, "path=?", new String[] { path }, null);
		long currentsize = 0;
		if (query.moveToFirst()) {
			currentsize = query.getLong(0);
		}
		query.close();
		int status = DownStatusProviderPro.STATUS_DEFAULT;
		// A row with progress, for example currentsize 4096, goes back to the pause status so it
		// can resume; a row with currentsize 0 returns to the default status. lastmodifytime is
		// not touched here.
		if (currentsize > 0) {
			status = DownStatusProviderPro.STATUS_PAUSE;
		}

		ContentValues values = new ContentValues();
		values.put("status", status);
		int update = context.getContentResolver().update(
				DownStatusProviderPro.getURI(context), values,
				"path=?", new String[] { path });
		return update > 0;
	}

	/**
	 * 开启等待队列排在最前面的一个
	 * 
	 * @param context
	 */
	public synchronized static void startWaitQueue(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = DownStatusProviderPro.getURI(context);
		// Selects rows whose status holds the literal value 2, oldest first. Only the first row is
		// started on each call.
		Cursor query = contentResolver.query(uri, null, "status= ?",
				new String[] { "2" },
				"lastmodifytime asc");

		if (query != null) {
			if (query.moveToFirst()) {
				int _id = query.getInt(query
						.getColumnIndex("_id"));
				String name = query.getString(query
						.getColumnIndex("name"));
				String duration = query.getString(query
						.getColumnIndex("duration"));
				long size = query.getLong(query
						.getColumnIndex("size"));
				String summary = query.getString(query
						.getColumnIndex("summary"));
				String img = query.getString(query
						.getColumnIndex("img"));
				String path = query.getString(query
						.getColumnIndex("path"));
				int isfree = query.getInt(query
						.getColumnIndex("isfree"));

				int status = query.getInt(query
						.getColumnIndex("status"));
				String filepath = query.getString(query
						.getColumnIndex("filepath"));
				long currentsize = query.getLong(query
						.getColumnIndex("currentsize"));
				// Rebuilds a DownloadBean from the row's columns so startDownload receives the
				// stored filepath, currentsize and _id. startDownload can still decline it if
				// checkState fails.
				DownloadBean bean = new DownloadBean();
				bean._id = _id;
				bean.name = name;
				bean.duration = duration;
				bean.size = size;
				bean.summary = summary;
				bean.img = img;
				bean.path = path;
				bean.isfree = isfree;
				bean.status = status;
				bean.filepath = filepath;
				bean.currentsize = currentsize;
				startDownload(context, bean);
			}
			query.close();
		}
	}

	/**
	 * 检查网络，SD卡，内存空间装象
	 * 
	 * @param context
	 */
	public static boolean checkState(Context context, DownloadBean bean) {
		boolean success = true;
		// All three checks run even after one fails, so several toasts can show at once; the
		// method returns false if any check fails.
		if (!NetUtil.checkNet(context)) {

			ToastUtil.showCustomToast(context, "无网络连接，无法下载", Toast.LENGTH_SHORT);
			success = false;
		}
		if (!Util.isSdCardWritable()) {
			ToastUtil.showCustomToast(context, "SD卡丢失，无法下载", Toast.LENGTH_SHORT);
			success = false;
		}
		// Free space is compared against the full bean.size, not the bytes still left to fetch.
		if (Util.getAvailableStorage() < bean.size) {
			ToastUtil.showCustomToast(context, "SD卡空间不足，无法下载", Toast.LENGTH_SHORT);
			success = false;
		}
		return success;
	}

	public static void updateStatus(Context context, DownloadBean bean,
			int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("lastmodifytime", System.currentTimeMillis());
		// Matches by _id, unlike addWaitQueue and removeWaitQueue, which match by path.
		context.getContentResolver().update(
				DownStatusProviderPro.getURI(context), values,
				"_id = ?", new String[] { bean._id + "" });

	}

	/**
	 * 文件是否存在
	 * 
	 * @param bean
	 * 
	 * @return
	 */
	public static boolean isFileExist(Context context, DownloadBean bean) {
		String filepath = getFilepath(context, bean);
		File file = new File(filepath);
		if (file.exists()) {
			// A file only counts as present when its length equals bean.size exactly; a partial
			// file gives false.
			if (file.length() == bean.size) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 下载文件的路径
	 * 
	 * @param bean
	 * @return
	 */

	public static String getFilepath(Context context, DownloadBean bean) {

		File file = getExternalCacheDir(context);
		// The file name is derived from the download URL in bean.path and placed directly in the
		// external app directory.
		File file2 = new File(file, UrlUtil.getFileNameFromUrl(bean.path));
		return file2.getAbsolutePath();
	}

	/**
	 * 数据库中是否已经有下载记录
	 * 
	 * @param context
	 * @param _id
	 * @return
	 */
	public static boolean isExist(Context context, int _id) {
		// Ids of zero or below, and a null context, are reported as absent without querying.
		if (_id <= 0) {
			return false;
		}
		boolean isExist = false;
		if (context != null) {
			ContentResolver contentResolver = context.getContentResolver();
			Uri uri = DownStatusProviderPro.getURI(context);
			Cursor query = contentResolver.query(uri, null, "_id=?",
					new String[] { _id + "" }, null);
			if (query != null) {
				boolean result = query.moveToFirst();
				if (result) {
					isExist = true;
				}
				query.close();
			}
		}
		return isExist;
	}

	/**
	 * 添加下载信息到数据库
	 * 
	 * @param context
	 * @param bean
	 */
	public static void addDownload(Context context, DownloadBean bean) {

		// 检查是否已有下载文件
		boolean fileExist = isFileExist(context, bean);

		// Metadata is always written from the bean; only the status and progress columns depend on
		// whether a finished file already exists.
		ContentValues values = new ContentValues();
		values.put("_id", bean._id);
		values.put("name", bean.name);
		values.put("duration", bean.duration);
		values.put("size", bean.size);
		values.put("summary", bean.summary);
		values.put("img", bean.img);
		values.put("path", bean.path);
		values.put("isfree", bean.isfree);
		values.put("lastmodifytime", bean.lastmodifytime);
		values.put("jijiuorder",bean.jijiuorder);
		values.put("type", bean.type);
		// 如果文件存在，就不下载了

		if (!fileExist) {
			values.put("status", bean.status);
			values.put("downloaded_flag", 0);
			values.put("filepath", bean.filepath);
			values.put("currentsize", bean.currentsize);
		} else {
			// A finished file found on disk records the computed path, flag 1 and currentsize
			// equal to size, so the row shows as complete without starting the service.
			values.put("status", DownStatusProviderPro.STATUS_DOWNLOADED);
			values.put("downloaded_flag", 1);
			values.put("filepath", getFilepath(context, bean));
			values.put("currentsize", bean.size);
		}
		// Inserts through the static DownStatusProviderPro.URI, while the other methods use
		// getURI(context).
		context.getContentResolver().insert(DownStatusProviderPro.URI, values);
	}

	public static void removeDown(Context context,int _id) {
	
		// Resets progress, file path and status for the row but keeps its metadata; the file on
		// disk is not deleted here.
		ContentValues values = new ContentValues();
		values.put("filepath","");
		values.put("currentsize", 0);
		values.put("status", DownStatusProviderPro.STATUS_DEFAULT);
		values.put("downloaded_flag", 0);
		context.getContentResolver().update(
				DownStatusProviderPro.getURI(context), values,
				"_id =?", new String[]{_id+""});
		
	}

	/**
	 * 更新数据库
	 * 
	 * @param context
	 * @param bean
	 */

	public static void updateDownloadBean(Context context, DownloadBean bean) {
		// Writes only descriptive columns, so status, currentsize, filepath and lastmodifytime
		// keep their values.
		ContentValues values = new ContentValues();
		values.put("_id", bean._id);
		values.put("name", bean.name);
		values.put("duration", bean.duration);
		values.put("size", bean.size);
		values.put("summary", bean.summary);
		values.put("img", bean.img);
		values.put("path", bean.path);
		values.put("isfree", bean.isfree);
		values.put("jijiuorder",bean.jijiuorder);
		values.put("type", bean.type);
		context.getContentResolver().update(
				DownStatusProviderPro.getURI(context), values,
				"_id = ?", new String[] { bean._id + "" });

	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		String cachePath;
		// Uses the external directory when storage is mounted or not removable, and the internal
		// cache otherwise. For example, uniqueName "thumbs" with storage mounted gives <external
		// storage>/Android/data/<package>/thumbs.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) || !isExternalStorageRemovable()) {
			cachePath = getExternalCacheDir(context).getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator + uniqueName);
	}

	/**
	 * Check if external storage is built-in or removable.
	 *
	 * @return True if external storage is removable (like an SD card), false
	 *         otherwise.
	 */
	@TargetApi(9)
	public static boolean isExternalStorageRemovable() {
		// Before API 9 the platform call does not exist, so storage is assumed to be removable.
		if (hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}
	
	/**
	 * Check if OS version has gingerbread
	 * 
	 * @return
	 */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
	
	/**
	 * Get the external app cache directory.
	 *
	 * @param context The context to use
	 * @return The external cache dir
	 */
	@TargetApi(8)
	public static File getExternalCacheDir(Context context) {
		// On API 8 and later the path is the package directory itself; on older versions it ends
		// in "/cache/". Neither branch creates the directory.
		if (hasFroyo()) {
			String cacheDir = "/Android/data/" + context.getPackageName() + "/";
			return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
		} else {
			String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
			return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
		}
	}

	/**
	 * Check if OS version has built-in external cache dir method.
	 *
	 * @return
	 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	/**
	 * The message code handled by the instance handler above.
	 */
	public static final int SEND_MSG=1;
}
