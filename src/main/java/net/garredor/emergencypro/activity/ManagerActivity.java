/*
 * Lists download records from a content provider, newest first, and lets the user pick rows and
 * delete them. onCreate builds the image options and inflater, initView builds the layout and the
 * bottom delete popup, and initData queries the provider and binds ComAdapter. The manage button's
 * text is the shared mode flag: "操作" means browse mode, and any other text means selection mode.
 * The adapter, row clicks and onClick all read this flag. Picked rows collect in removeBeans,
 * keyed by row id, until remove() deletes each record and its file.
 */
package net.garredor.emergencypro.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.download.DownStatusProviderPro;
import net.garredor.emergencypro.download.DownloadBean;
import net.garredor.emergencypro.download.DownloadUtil;
import net.garredor.emergencypro.util.ToastUtil;

public class ManagerActivity extends ListActivity implements OnClickListener {

	private Context mContext = this;
	private Button bt_manage;
	private PopupWindow removePw;
	private View remove;
	private View manage_parent;
	private View btn_return;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Selected rows keyed by String.valueOf(_id); filled and emptied by row clicks in selection
	 * mode and cleared after each remove().
	 */
	private HashMap<String, DownloadBean> removeBeans = new HashMap<String, DownloadBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Row thumbnails show the loading drawable until loaded and the failure drawable on error,
		// and are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.loading) 
				.showImageOnFail(R.drawable.load_faild) 
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initView();

		initData();
	}

	private void initData() {
		// Keeps only rows whose status is one of the three given values, ordered by lastmodifytime
		// so the newest change comes first.
		Cursor cursor = mContext.getContentResolver().query(DownStatusProviderPro.getURI(mContext), null,
				"status in (?,?,?)", new String[] { "4", "3", "1" },
				"lastmodifytime desc");
		ComAdapter adapter = new ComAdapter(mContext, cursor);
		getListView().setAdapter(adapter);
	}

	private void initView() {
		
		setContentView(R.layout.activity_manage);
		
		// Every control the popup, padding and checkbox logic touch is looked up here, so initView
		// must run before initData binds any row.
		manage_parent = findViewById(R.id.manage_parent);
		bt_manage = (Button) findViewById(R.id.bt_manage);
		btn_return = findViewById(R.id.btn_return);
		getListView().setDivider(null);

		removePw = new PopupWindow(mContext);

		removePw.setBackgroundDrawable(new BitmapDrawable(BitmapFactory
				.decodeResource(getResources(), R.drawable.remove_bg)));
		// The popup spans the full display width, and its height of 100 matches the bottom padding
		// added to the list when it is shown.
		removePw.setWidth(getWindowManager().getDefaultDisplay().getWidth());
		removePw.setHeight(100);
		View remove_view = View.inflate(mContext, R.layout.popup_remove, null);
		remove = remove_view.findViewById(R.id.completed_remove);
		removePw.setContentView(remove_view);
		removePw.setAnimationStyle(R.style.remove_bar);

		remove.setOnClickListener(this);
		bt_manage.setOnClickListener(this);
		btn_return.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; all three controls registered in initView share this listener.
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.bt_manage:
			String string = bt_manage.getText().toString();
			// Entering selection mode flips the label to "取消", shows checkboxes on visible rows,
			// shows the popup and pads the list bottom by 100 so the last row is not hidden under
			// it.
			if ("操作".equals(string)) {
				bt_manage.setText("取消");
				controlCheckbox(true);
				removePw.showAtLocation(manage_parent, Gravity.BOTTOM, 0, 0);
				getListView().setPadding(0, 0, 0, 100);
			} else {
				// Leaving selection mode resets the padding only when the popup was actually
				// showing.
				bt_manage.setText("操作");
				if (removePw != null && removePw.isShowing()) {
					removePw.dismiss();
					getListView().setPadding(0, 0, 0, 0);
				}
				controlCheckbox(false);
			}
			break;
		case R.id.completed_remove:
			remove();
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the selected beans into a list, then deletes each record through DownloadUtil and its
	 * file from disk, counting deletions. For example, two selected rows give count 2 and the
	 * toast "共删除了2个视频", while an empty selection shows the "nothing selected" toast.
	 */
	private void remove() {
		int count = 0;
		if (removeBeans != null) {
			String key = "";
			ArrayList<DownloadBean> completes = new ArrayList<DownloadBean>();
			Set<String> keySet = removeBeans.keySet();
			for (Iterator<String> iterator = keySet.iterator(); iterator
					.hasNext();) {
				key = iterator.next();
				completes.add(removeBeans.get(key));
			}
			// 遍历
			for (DownloadBean completedBean : completes) {
				// 从数据库中删除
				DownloadUtil.removeDown(mContext, completedBean._id);

				File file = new File(completedBean.filepath);
				if (file != null && file.exists()) {
					file.delete();
				}
				count++;
			}
			//提示
			if (count > 0) {
				ToastUtil.showCustomToast(mContext,"共删除了" + count + "个视频",Toast.LENGTH_SHORT);
			} else {
				ToastUtil.showCustomToast(mContext,"没有选中任何视频",Toast.LENGTH_SHORT);
			}
			// Empties the selection so a second press of the remove control reports nothing
			// selected.
			removeBeans.clear();
		}

	}

	/**
	 * Only touches rows currently attached to the list; rows scrolled into view later get their
	 * checkbox visibility from getView instead.
	 */
	public void controlCheckbox(boolean isshow) {
		for (int i = 0; i < getListView().getChildCount(); i++) {
			View view = getListView().getChildAt(i);
			// Checks only rows whose root view is a LinearLayout, and skips any row that has no
			// cb_remove.
			if (view instanceof LinearLayout) {
				CheckBox cb_remove = (CheckBox) view
						.findViewById(R.id.cb_remove);
				if (cb_remove != null) {
					if (isshow) {
						cb_remove.setVisibility(View.VISIBLE);
					} else {
						cb_remove.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	@Override
	public void finish() {
		// Closes the popup and clears the padding before the activity ends, whichever way finish
		// is reached.
		if(removePw.isShowing()){
			removePw.dismiss();
			getListView().setPadding(0, 0, 0, 0);
		}
		super.finish();
	}

	@SuppressLint("InflateParams")
	class ComAdapter extends CursorAdapter {
		public ComAdapter(Context context, Cursor c) {
			super(context, c);
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

		}
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			// Reuses a recycled row view when the list offers one and inflates completed_item
			// otherwise.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.completed_item, null);
			} else {
				view = convertView;
			}
			Cursor cursor = getCursor();
			// Moves the shared cursor to this row before reading its columns, since every column
			// is read by name from the current position.
			cursor.moveToPosition(position);
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			long size = cursor.getLong(cursor.getColumnIndex("size"));
			String img = cursor.getString(cursor.getColumnIndex("img"));
			String path = cursor.getString(cursor.getColumnIndex("path"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
			long currentsize = cursor.getLong(cursor.getColumnIndex("currentsize"));
			
			final DownloadBean bean = new DownloadBean();
			bean._id = id;
			bean.name = name;
			bean.size = size;
			bean.img = img;
			bean.path = path;
			bean.status = status;
			bean.filepath = filepath;
			bean.currentsize = currentsize;
			
			ImageView iv_img = (ImageView) view.findViewById(R.id.iv_video_img);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_complete_name);
			TextView tv_state = (TextView) view.findViewById(R.id.tv_video_state);
			
			tv_name.setText(bean.name);
			
			final CheckBox cb_remove = (CheckBox) view.findViewById(R.id.cb_remove);

			imageLoader.displayImage(bean.img, iv_img, options);  
			
			// The status text is derived from the downloaded size, the total size and the status.
			String state = DownloadUtil.getState(currentsize, size, status);
			tv_state.setText(state);
			
			// Each known status sets its own combination of row widgets; any other status leaves
			// the row as DownloadUtil last set it.
			switch (bean.status) {
			case DownStatusProviderPro.STATUS_DOWNLOADED:
				DownloadUtil.updateVideoState(view, false, false, true, false, false,false);
				break;
			case DownStatusProviderPro.STATUS_DOWNLOADING:
				DownloadUtil.updateVideoState(view, false, false, false, false, false,true);
				break;
			case DownStatusProviderPro.STATUS_PAUSE:
				DownloadUtil.updateVideoState(view, false, true, false, false, false,false);
				break;
			default:
				break;
			}
			
			// Recycled rows take their checkbox visibility from the current mode, not from the
			// state they were last bound with.
			if ("操作".equals(bt_manage.getText().toString())) {
				cb_remove.setVisibility(View.INVISIBLE);
			} else {
				cb_remove.setVisibility(View.VISIBLE);
			}
			
			// The selection is keyed by the row's id, so rows sharing a name keep their own state.
			if (removeBeans.containsKey(String.valueOf(bean._id))) {
				cb_remove.setChecked(true);
			} else {
				cb_remove.setChecked(false);
			}
			
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// In browse mode only downloaded rows react, opening PlayActivity with the
					// local file path as "url" and from set to 1. In selection mode the click
					// toggles the checkbox and adds or removes the bean in removeBeans.
					if (bt_manage.getText().toString().equals("操作")){
						switch (bean.status) {
						case DownStatusProviderPro.STATUS_DOWNLOADED:
							Intent intent = new Intent(mContext,PlayActivity.class);
							intent.putExtra("name", bean.name);
							intent.putExtra("size", bean.size);
							intent.putExtra("url", bean.filepath);
							intent.putExtra("from", 1);
							startActivity(intent);
							break;

						default:
							break;
						}
					} else {
						if (cb_remove.isChecked()) {
							cb_remove.setChecked(false);
							if(removeBeans.containsKey(String.valueOf(bean._id))){
								removeBeans.remove(String.valueOf(bean._id));
							}
						} else {
							cb_remove.setChecked(true);
							removeBeans.put(String.valueOf(bean._id), bean);
						}
					}
				}
			});
			return view;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking; the onResume and onPause calls are paired.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Changing the cursor to null closes the current one before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		((ComAdapter) getListView().getAdapter()).changeCursor(null);
		super.onDestroy();
	}
}
