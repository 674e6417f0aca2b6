/*
 * Lists video rows from a database cursor, showing each one's name, size, duration, summary,
 * thumbnail and download state, and turns taps into download, queue, pause, play, login or
 * purchase actions. The constructor walks the cursor once to join video names per type into
 * groupNames, which the purchase dialog lists later. getView moves the shared cursor to each row,
 * copies its columns into a DownloadBean and gives that bean to a click listener. The listener
 * routes by the login flag, the row's isfree value, the VIP flag and the download status. Rows
 * open to the user show status controls; the others get a locked state and banded backgrounds.
 */
package net.garredor.emergencypro.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.activity.LoginActivity;
import net.garredor.emergencypro.activity.PaymentConfirmActivity;
import net.garredor.emergencypro.activity.PlayActivity;
import net.garredor.emergencypro.activity.RechargeActivity;
import net.garredor.emergencypro.download.DownStatusProviderPro;
import net.garredor.emergencypro.download.DownloadBean;
import net.garredor.emergencypro.download.DownloadUtil;
import net.garredor.emergencypro.util.IntentUtil;
import net.garredor.emergencypro.util.NetUtil;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.StringUtil;
import net.garredor.emergencypro.util.ToastUtil;

@SuppressLint("InflateParams")
public class ResAdapter extends CursorAdapter{	
	private LayoutInflater mInflater;
	private Context context;
	private  DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Set at construction and replaced through setLogin; read on every tap, not when rows are
	 * drawn.
	 */
	private boolean isLogin;//是否登录
	private Handler mHandler = new Handler();
	/**
	 * The constructor overwrites this; the purchase dialog derives all its price extras from it.
	 */
	private int payNum = 60;
	/**
	 * A value of 1 treats every row as open, the same as isfree == 2.
	 */
	private int isVip;
	/**
	 * Maps each type value to the comma-joined names of all videos of that type, in cursor order.
	 */
	private Map<Integer,String> groupNames;
	
	/**
	 * When this equals "home", the background banding is shifted by two positions.
	 */
	private String from;//判断是首页跳转还是其他跳转
	
	@SuppressLint("UseSparseArrays")
	public ResAdapter(Context context, Cursor c,boolean isLogin,int payNum,int isVip,String from) {
		super(context, c);
		this.from = from;
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.loading)			//设置图片下载期间显示的图片
			.showImageOnFail(R.drawable.load_faild)	//设置图片加载或解码过程中发生错误显示的图片	
			.cacheInMemory()							//设置下载的图片是否缓存在内存中
			.cacheOnDisc()								//设置下载的图片是否缓存在SD卡中			
			.build();									//创建配置过得DisplayImageOption对象
		this.isLogin = isLogin;
		this.payNum = payNum;
		this.isVip = isVip;
		groupNames = new HashMap<Integer, String>();
		// Reading starts from the cursor's current position. For rows of type 3 named "A" then
		// "B", the map holds 3 -> "A,B".
		while(c.moveToNext()){
			int key = c.getInt(c.getColumnIndex("type"));
			// A missing or empty entry is replaced by the name alone, so the list never starts
			// with a comma.
			if(TextUtils.isEmpty(groupNames.get(key))){
				groupNames.put(key, c.getString(c.getColumnIndex("name")));
				continue;
			}
			groupNames.put(key,groupNames.get(key)+","+c.getString(c.getColumnIndex("name")));
		}
	}
	
	/**
	 * Redraws the list because the flag changes what a tap does.
	 */
	public void setLogin(boolean isLogin){
		this.isLogin = isLogin;
		notifyDataSetChanged();
	}
	
	@Override
	public void bindView(View arg0, Context arg1, Cursor arg2) {}

	@Override
	public View newView(Context arg0, Cursor arg1, ViewGroup arg2) {return null;}

	/**
	 * Builds every row here directly from the cursor rather than through newView and bindView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if(convertView == null){
			view = mInflater.inflate(R.layout.downloaded_item, null);
		}else{
			view = convertView;
		}
		Cursor cursor = getCursor();
		// Needed because the constructor and other rows leave the shared cursor elsewhere.
		cursor.moveToPosition(position);
		
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String duration = cursor.getString(cursor.getColumnIndex("duration"));
		long size = cursor.getLong(cursor.getColumnIndex("size"));
		String summary = cursor.getString(cursor.getColumnIndex("summary"));
		String img = cursor.getString(cursor.getColumnIndex("img"));
		String path = cursor.getString(cursor.getColumnIndex("path"));
		int isfree = cursor.getInt(cursor.getColumnIndex("isfree"));
		int status = cursor.getInt(cursor.getColumnIndex("status"));
		String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		long currentsize = cursor.getLong(cursor.getColumnIndex("currentsize"));
		
		// The listener keeps this bean, so a tap acts on the values read when the row was last
		// drawn.
		final DownloadBean bean = new DownloadBean();
		bean._id = id;
		bean.name = name;
		bean.duration = duration;
		bean.size = size;
		bean.summary = summary;
		bean.img = img;
		bean.path = path;
		bean.isfree = isfree;
		bean.status =status;
		bean.filepath = filepath;
		bean.currentsize = currentsize;
		bean.type = type;
		
		// The thumbnail is looked up inside the item image container, not across the whole row.
		ImageView iv_img = (ImageView)view.findViewById(R.id.iv_downloaed_item_img)
				.findViewById(R.id.iv_video_img);
		TextView tv_name = (TextView)view.findViewById(R.id.tv_downloaed_item_name);
		TextView tv_state = (TextView)view.findViewById(R.id.tv_video_state);
		TextView tv_duration = (TextView)view.findViewById(R.id.tv_downloaed_item_duration);
		TextView tv_summary = (TextView)view.findViewById(R.id.tv_downloaed_item_summary);

		tv_name.setText(bean.name);
		// Integer division truncates: 5,767,168 bytes gives 5, shown as "5M | " plus the duration,
		// and anything under 1 MB shows 0M.
		long mb = (bean.size/1024)/1024;
		tv_duration.setText(mb+"M"+" | "+bean.duration);
		tv_summary.setText(Html.fromHtml(StringUtil.removeLabel(bean.summary)));
		
		String state = DownloadUtil.getState(currentsize, size, status);
		tv_state.setText(state);
		
		
		imageLoader.displayImage(bean.img, iv_img, options);
		
		
		
		// Open rows show status controls that match their download status; every other row is
		// shown as locked.
		if(bean.isfree==2 || isVip == 1){
			view.setBackgroundResource(R.drawable.repeat_bg);
			selectedView(bean.status,view);
		}else{
			int posindex = 0;
			// For a home list, position 7 gives posindex 5 and (5/5)%2 = 1, so positions 2–6 share
			// one color and 7–11 the other.
			if(from.equals("home")){
				posindex = position-2;
			}else{
				posindex = position;
			}
			if((posindex/5)%2==0){
				view.setBackgroundColor(0xfffaf2e6);
			}else{
				view.setBackgroundColor(0xfffef2f6);
			}
			// Same flags as the default status except the first one, which gives locked rows their
			// own look.
			DownloadUtil.updateVideoState(view, false, false, false, true, false,false);
		}
		
		view.setOnClickListener(new MyViewOnClickListener(bean));
		return view;
	}
	/**
	 * Sets exactly one pattern of flags per status; a status matching no case makes no call, so
	 * the recycled view keeps whatever state it had.
	 */
	private void selectedView(int status,View view) {
		switch (status) {
		case DownStatusProviderPro.STATUS_DEFAULT:
			DownloadUtil.updateVideoState(view, true, false, false, true, false,false);
			break;
		case DownStatusProviderPro.STATUS_PAUSE:
			DownloadUtil.updateVideoState(view, false, true, false, false, false,false);
			break;
		case DownStatusProviderPro.STATUS_WAIT:
			DownloadUtil.updateVideoState(view, false, false, false, false, true,false);
			break;
		case DownStatusProviderPro.STATUS_DOWNLOADING:
			DownloadUtil.updateVideoState(view, false, false, false, false, false, true);
			break;
		case DownStatusProviderPro.STATUS_DOWNLOADED:
			DownloadUtil.updateVideoState(view, false, false, true, false, false,false);
			break;
		}
	}
	/**
	 * Offered when a downloaded file is missing: confirming downloads it again, and cancelling
	 * puts the record back to the default status.
	 */
	private void showRedownDialog(final DownloadBean bean) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("操作提示");
		builder.setMessage("文件丢失，是否重新下载?");
		builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DownloadUtil.startDownload(mContext, bean);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DownloadUtil.updateStatus(mContext, bean, DownStatusProviderPro.STATUS_DEFAULT);
			}
		});
		builder.show();
	}
	/**
	 * One instance per drawn row, holding that row's bean.
	 */
	class MyViewOnClickListener implements OnClickListener{
		DownloadBean bean;
		public MyViewOnClickListener(DownloadBean b){
			this.bean = b;
		}

		@Override
		public void onClick( final View v) {
			// Blocks repeat taps for 150 ms so a quick double tap does not trigger two actions.
			v.setClickable(false);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					v.setClickable(true);
				}
			}, 150);
			//如果是登录用户
			if(isLogin){
				if(bean.isfree == 2 || isVip==1){
					selectedDownload();
				}else{
					// No dialog opens when the network check fails.
					boolean connectStatus = NetUtil.checkNet(context,true);
					if(connectStatus){
						// Lists every video name of the tapped row's type; empty pieces from the
						// split are dropped.
						String[]videos = groupNames.get(bean.type).split(",");
						List<String>videonames = new ArrayList<String>();
						for(String video:videos){
							if(!TextUtils.isEmpty(video))videonames.add(video);
						}
						showCustomAlert(videonames,bean.type);
					}
				}
			}else{
				// Without login only rows with isfree == 2 work; the others open the login screen
				// and log an analytics event with the video name.
				if(bean.isfree == 2){
					selectedDownload();
				}else{
					IntentUtil.startActivity(mContext,LoginActivity.class, false);
					HashMap<String, String> purchase = new HashMap<String, String>();
					purchase.put("name", bean.name);
					MobclickAgent.onEvent(mContext, "gray_down",purchase);
				}	
			}
		}
		
		/**
		 * Each status moves one step: idle or paused starts or queues, waiting leaves the queue,
		 * downloading pauses, downloaded plays.
		 */
		private void selectedDownload() {
			switch (bean.status) {
			case DownStatusProviderPro.STATUS_DEFAULT:
			case DownStatusProviderPro.STATUS_PAUSE:
				// At most two downloads run together; with two already running, the path joins the
				// wait queue instead.
				if(DownloadUtil.getDownloadingCount(mContext)>=2){
					DownloadUtil.addWaitQueue(mContext, bean.path);
					ToastUtil.showCustomToast(mContext, "加入等待队列", Toast.LENGTH_SHORT);
				}else{
					DownloadUtil.startDownload(mContext,bean);
					
				}
				break;
			case DownStatusProviderPro.STATUS_WAIT:
				DownloadUtil.removeWaitQueue(mContext, bean.path);
				ToastUtil.showCustomToast(mContext, "从等待队列中移除", Toast.LENGTH_SHORT);
				break;
			case DownStatusProviderPro.STATUS_DOWNLOADING:
				DownloadUtil.pause(mContext, bean._id);
				ToastUtil.showCustomToast(mContext, "暂停", Toast.LENGTH_SHORT);
				break;
			case DownStatusProviderPro.STATUS_DOWNLOADED:
				// Playback starts only if the downloaded file is still present; otherwise the user
				// is asked to download again.
				boolean ismiss = DownloadUtil.isMiss(mContext, bean);
				if(!ismiss){
					Bundle extras = new Bundle();
					extras.putString("name", bean.name);
					extras.putLong("size", bean.size);
					extras.putString("url", bean.filepath);
					extras.putInt("from", 0);
					IntentUtil.startActivity(mContext, PlayActivity.class, extras, false);
				}else{
					showRedownDialog(bean);
				}
				break;
			}
		}
		
		/**
		 * Offers three choices for a locked type: upgrade by payment, recharge for this type, or
		 * cancel.
		 */
		private void showCustomAlert(List<String> videos, final int type) {
			 final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
			 // The custom layout is set on the window after show, so it replaces the dialog's
			 // default content.
			 dlg.show();
			 Window window = dlg.getWindow();
			 window.setContentView(R.layout.dialog_custom);
			 ListView dialogList = (ListView)window.findViewById(R.id.dialog_list);
			 dialogList.setDividerHeight(0);
			 dialogList.setAdapter(new UserListAdapter(videos));
			 Button btnUpdateInDialog = (Button)window.findViewById(R.id.btn_userUpdate_dialog);
			 btnUpdateInDialog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
						// With payNum 45 the extras read total "45.00", discount "15.00", number
						// "45", price "60.00"; ISUPDATE is false only when payNum is 0.
						Intent i = new Intent(mContext,PaymentConfirmActivity.class);
						i.putExtra("TOTAL_PRICE", payNum+".00");
						i.putExtra("DISCOUNT", (60-payNum)+".00");
						i.putExtra("NUMBER",String.valueOf(payNum));
						i.putExtra("PRICE", 60+".00");
						i.putExtra("ISUPDATE",payNum!=0);
						i.putExtra("ACCOUNT", PrefsUtil.getCardno());
						mContext.startActivity(i);
					dlg.cancel();
				}
			});
			Button btnRechargeInDialog = (Button)window.findViewById(R.id.btn_userRecharge_dialog);
			btnRechargeInDialog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, RechargeActivity.class);
					// Passes the group type so the recharge screen knows which set of videos was
					// tapped.
					intent.putExtra("type", type);
					mContext.startActivity(intent);
					dlg.cancel();
				}
			});
			Button btnCancelInDialog = (Button)window.findViewById(R.id.btn_userCancel_dialog);
			btnCancelInDialog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			});
		}
		/**
		 * Plain name list for the dialog; items and ids are not used, only the count and the text
		 * per position.
		 */
		class UserListAdapter extends BaseAdapter{
			List<String> videos;
			public UserListAdapter(List<String> videos) {
				this.videos = videos;
			}
			@Override
			public int getCount() {
				return videos.size();
			}

			@Override
			public Object getItem(int arg0) {
				return null;
			}

			@Override
			public long getItemId(int arg0) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses inflated rows through a holder so each name needs only one setText.
				MyViewHolder holder;
				if (convertView == null) {
					holder = new MyViewHolder();
					convertView = mInflater.inflate(R.layout.dialog_list_item,null);
					holder.videoname = (TextView) convertView.findViewById(R.id.dialog_list_item_text);
					convertView.setTag(holder);
				} else {
					holder = (MyViewHolder) convertView.getTag();
				}
				holder.videoname.setText(videos.get(position));
				return convertView;
			}
			final class MyViewHolder {
				public TextView videoname;
			}
		}
	}
}
