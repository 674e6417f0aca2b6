package net.garredor.emergencypro.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import net.garredor.emergencypro.util.NetUtil;
import net.garredor.emergencypro.util.ToastUtil;
import net.garredor.emergencypro.util.UrlUtil;
import net.garredor.emergencypro.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

@SuppressLint("HandlerLeak")
public class DownThread implements Runnable {
	private Context ctx;
	private DownloadBean bean;
	/**
	 * Not volatile; the copy loop also polls the stored status, which ends it even if this write
	 * is not seen.
	 */
	private boolean down = true;

	public DownThread(Context ctx, DownloadBean bean) {
		this.ctx = ctx;
		this.bean = bean;
		new DownStatusProviderPro();
	}

	@Override
	public void run() {
		down();
	}

	/**
	 * @function: pause and save current size
	 */
	public void pause() {
		// Sets the flag first so the loop stops before the paused size is stored.
		down = false;
		ContentValues values = new ContentValues();
		values.put(DownStatusProviderPro.STATUS,
				DownStatusProviderPro.STATUS_PAUSE);
		// The byte count is only recorded when the file exists, so a missing file keeps the
		// previous stored size.
		File f = new File(DownloadUtil.getFilepath(ctx, bean));
		if (f.exists()) {
			values.put(DownStatusProviderPro.CURRENTSIZE, f.length());
		}
		updateStatus(values);
	}

	/**
	 * 更新下载状态及记录下载修改的时间
	 * 
	 * @param values
	 */
	public void updateStatus(ContentValues values) {
		// Every status write also stamps the modification time.
		values.put(DownStatusProviderPro.LASTMODIFYTIME,
				System.currentTimeMillis());
		ctx.getContentResolver().update(
				DownStatusProviderPro.getURI(ctx),
				values,
				DownStatusProviderPro._ID + " = ?",
				new String[] { String.valueOf(bean._id) });
	}

	/**
	 * 消息提示
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				String l = (String) msg.obj;
				ToastUtil.showCustomToast(ctx, l, Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	/**
	 * 显示提示信息
	 * 
	 * @param msg
	 */
	public void showMessage(String msg) {
		Message message = Message.obtain();
		message.what = 0;
		message.obj = msg;
		mHandler.sendMessage(message);
	}

	/**
	 * @function: start download, update download info
	 */
	@SuppressWarnings("resource")
	public void down() {
		// check param
		if (bean.path == null) {
			// Thrown before any status is written, so the row keeps its previous status.
			throw new IllegalArgumentException("download path is null");
		}

		showMessage("开始下载");

		// check net
		if (!NetUtil.checkNet(ctx)) {
			showMessage("无网络连接，无法下载");
			pause();
			return;
		} else if (!Util.isSdCardWritable()) {
			// sdcard missing
			showMessage("SD卡丢失，无法下载");
			pause();
			return;
		}

		// check sdcard size
		else if (Util.getAvailableStorage() < bean.size) {
			showMessage("SD卡空间不足，无法下载");
			pause();
			return;
		}
		HttpClient client = new DefaultHttpClient();
		// 请求超时
		client.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
		// 读取超时
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);

		HttpGet get = new HttpGet(bean.path);
		ContentValues values = new ContentValues();
		// no local file path yet, create one
		if (TextUtils.isEmpty(bean.filepath)) {
			bean.filepath = DownloadUtil.getFilepath(ctx, bean);
			values.put(DownStatusProviderPro.FILEPATH, bean.filepath);
			updateStatus(values);
			values.clear();
		}

		File localFile = new File(bean.filepath);
		// The on-disk length is the resume point; it overrides any stored currentsize.
		if (localFile.exists() && localFile.length() > 0) {
			// file exist
			bean.currentsize = localFile.length();
			values.put(DownStatusProviderPro.CURRENTSIZE, bean.currentsize);
			updateStatus(values);
			values.clear();
		}

		if (localFile.length() > 0 && (bean.size == 0 || localFile.length() < bean.size)) {
			// Asks the server for the rest of the file from the current offset, for example
			// "bytes=5000-" after 5000 bytes; a file already at or past its size is asked for whole.
			get.addHeader("Range", "bytes=" + bean.currentsize + "-");
		}

		FileOutputStream fout = null;
		try {
			HttpResponse response = client.execute(get);
			if (200 == response.getStatusLine().getStatusCode()
					|| 206 == response.getStatusLine().getStatusCode()) { // HTTP 200 for complete and 206 for Partial Content.
				// is ready to download

				HttpEntity entity = response.getEntity();
				// Only fills in an unknown size; a nonzero stored size is never rechecked.
				if (bean.size == 0) {
					// size is 0,should recalculate
					long tsize = entity.getContentLength();
					// A 206 answer's length is the rest after currentsize; a chunked response
					// reports -1 and takes the fallback as 0 does.
					if(tsize>0&&206==response.getStatusLine().getStatusCode())
						tsize+=bean.currentsize;
					if(tsize<=0)//get size in service
						tsize=UrlUtil.getContentLength(bean.path);

					// 服务器响应有问题
					if (tsize == 0) {
						showMessage("服务器响应失败");
						pause();
						return;
					}
					bean.size = tsize;
					values.put(DownStatusProviderPro.SIZE, bean.size);
					updateStatus(values);
				}
				//check existsfile
				if(localFile.exists()){
					long len=localFile.length();
					// A file already matching the full size is marked complete without reading the
					// body.
					if(len==bean.size){
						//下载完成
						values.put(DownStatusProviderPro.STATUS,DownStatusProviderPro.STATUS_DOWNLOADED);
						values.put(DownStatusProviderPro.DOWNLOADED_FLAG, 1);//下载完成
						updateStatus(values);
						return;
					}else if(bean.size!=0&&(len>bean.size)){
						//文件错误,删除文件
						localFile.delete();
						bean.currentsize=0;
					}
				}

				if (entity != null && entity.isStreaming()) {
					// check current status
					int status = DownloadUtil.getStatus(ctx, bean.path);
					// Bytes are copied only when the stored status is downloading; any other
					// status returns silently and leaves the row as it was.
					if (status == DownStatusProviderPro.STATUS_DOWNLOADING) {
						InputStream is = entity.getContent();
						// Appends to a 206 answer, so resumed data follows the existing bytes; a 200
						// answer holds the whole file and starts it afresh.
						localFile.getParentFile().mkdirs();
						fout = new FileOutputStream(localFile,
								206 == response.getStatusLine().getStatusCode());
						byte[] buffer = new byte[1024];
						int length = 0;
						long time = System.currentTimeMillis();
						while (((length = is.read(buffer)) != -1)
								&& down) {
							fout.write(buffer, 0, length);
							fout.flush();

							// update every 800 ms
							if ((System.currentTimeMillis() - time) > 800) {
								values.clear();
								values.put(
										DownStatusProviderPro.CURRENTSIZE,
										localFile
												.length());
								int tstatus=getStatus();
								// A pause written to the row by another component ends the loop
								// here.
								if(tstatus==DownStatusProviderPro.STATUS_PAUSE){
									down=false;
									break;
								}
								ctx.getContentResolver().update(
										DownStatusProviderPro.getURI(ctx),
										values,
										DownStatusProviderPro._ID + " = ?",
										new String[] { String.valueOf(bean._id) });
								time = System.currentTimeMillis();
								// check capacity
								if (Util.getAvailableStorage() < bean.size - localFile.length()) {// 剩余空间不足
									showMessage("SD卡空间不足!");
									// pause() clears down, so the loop ends on the next read.
									pause();
								}
							}
						}
						if (fout != null) {
							fout.close();
						}

						values.clear();
						values.put(DownStatusProviderPro.CURRENTSIZE,
								localFile.length());
						// Complete only when the loop was not stopped and the file length equals
						// the expected size; anything else is stored as paused.
						if (down && bean.size == localFile.length()) {
							values.put(DownStatusProviderPro.DOWNLOADED_FLAG, 1);
							values.put(DownStatusProviderPro.STATUS,DownStatusProviderPro.STATUS_DOWNLOADED);
							showMessage("下载完成");
						} else {
							values.put(DownStatusProviderPro.STATUS, DownStatusProviderPro.STATUS_PAUSE);
						}
						updateStatus(values);
					} else {
						return;
					}
				}
			} else {
				showMessage("服务器响应失败");
				pause();
				return;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			showMessage("无效的路径");
			pause();
		} catch (ProtocolException e) {
			System.out.println("协议错误");
			e.printStackTrace();
			showMessage("协议错误");
			pause();

		} catch (IOException e) {
			showMessage("网络错误");
			e.printStackTrace();
			pause();
		} finally {
			// release the connection, and the file when the copy failed
			client.getConnectionManager().shutdown();
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// start the waiting queue
			DownloadUtil.startWaitQueue(ctx);
		}

	}

	/**
	 * get status when it is downing
	 */
	public int getStatus(){
		Cursor cursor=ctx.getContentResolver().query(DownStatusProviderPro.getURI(ctx), new String[]{DownStatusProviderPro.STATUS},DownStatusProviderPro.PATH+"=?", new String[]{bean.path}, null);
		// -1 means no row matches this path.
		int status=-1;
		if(cursor.moveToFirst()){
			status=cursor.getInt(0);
		}
		cursor.close();
		return status;
	}
}
