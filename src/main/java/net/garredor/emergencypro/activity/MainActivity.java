/*
 * Drives the home screen: a list of videos read from a content provider, topped by an
 * auto-scrolling banner gallery, with a sliding side menu and login-dependent controls. onCreate
 * builds the views, the banner and the menu, then loadData runs an AsyncTask that merges the
 * engine's video list into the provider, counts paid and free rows and hands the cursor to a
 * ResAdapter. A Timer posts messages to MainHandler to advance the gallery, and a scroll listener
 * shows an end-of-list strip that the same handler later slides away. onResume rereads login, VIP
 * and reload flags from preferences, and onStop refreshes the stored jump flag through a login
 * request.
 */
package net.garredor.emergencypro.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.adapter.ResAdapter;
import net.garredor.emergencypro.download.DownStatusProviderPro;
import net.garredor.emergencypro.download.DownloadBean;
import net.garredor.emergencypro.download.DownloadUtil;
import net.garredor.emergencypro.engine.VideoEngine;
import net.garredor.emergencypro.util.CustomAsyncTask;
import net.garredor.emergencypro.util.MD5;
import net.garredor.emergencypro.util.NetUtil;
import net.garredor.emergencypro.util.OnPostExecuteListener;
import net.garredor.emergencypro.util.PrefsUtil;
import net.garredor.emergencypro.util.SystemHelper;
import net.garredor.emergencypro.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ListActivity implements View.OnClickListener {
	/**
	 * Holds the cursor from the latest background query in loadData; each load replaces it.
	 */
	public static Cursor mCursor;
	/**
	 * Static so the static MainHandler and MyAnimationListener, which keep no activity reference,
	 * can reach the gallery and the end-of-list strip.
	 */
	private static Gallery gallery = null;
	private static RelativeLayout rlMore;
	private ResAdapter mResAdapter;
	private int mWidth;
	private View mReloadLayout;
	private View mLoadingLayout;
	private View mReload;

	private Button mLogin;
	private TextView mUserinfo;
	private View mSend = null;
	private View mLongyuan = null;
	private VideoEngine mEngine;
	private DisplayImageOptions options;
	private boolean isLogin = false;

	private SlidingMenu mMenu;// 自定义侧滑菜单
	/**
	 * Guards loadData so only one load task runs at a time; set in onPreExecute and cleared in
	 * onPostExecute.
	 */
	private boolean isLoading = false;
	private LinearLayout ll_user_items;
	private Context mContext = this;
	/**
	 * Local banner images used when no banner URLs are available.
	 */
	private int[] bannerlists = { R.drawable.banner1, R.drawable.banner2,
			R.drawable.banner3 };
	/**
	 * Parallel to user_icons: entry i pairs title i with icon i. The menu click handler dispatches
	 * by comparing these titles, so renaming one changes which screen opens.
	 */
	private String[] user_titles = { "首页", "我的下载", "推荐好友", "专家团队", "免责声明",
			"意见反馈", "关于我们", "龙源期刊", "赠送账号" };
	private int[] user_icons = { R.drawable.home_icon, R.drawable.manager_icon,
			R.drawable.share_icon, R.drawable.zj_icon, R.drawable.mianze_icon,
			R.drawable.suggest_icon, R.drawable.about_icon,
			R.drawable.longyuanqikan_icon, R.drawable.send_icon };

	/**
	 * A value of 1 marks a VIP user (see isVip).
	 */
	private int vipState=0;
	private static TextView tvMoreText;
	private boolean isVip=false;
	private ImageView ivIsVip;
	/**
	 * Set when another screen is opened from the menu or the user info views; the next onResume
	 * toggles the menu and clears it.
	 */
	private boolean isHome=false;

	
	/**
	 * True while the end-of-list strip is shown and settled; cleared when a slide-out starts, so a
	 * second exit animation is not started on top of it.
	 */
	private static boolean isAnimation = false;
	private static final int timerAnimation = 1; // 定时切换 gallery 的消息
	private static int position = 0; // gallery 当前位置
	public static final int SCROLL_TIME = 5000; // gallery scroll animation time
	private MainHandler mHandler;

	/**
	 * The task runs on the Timer's own thread, so it only posts a message and the gallery is moved
	 * on the main thread by MainHandler. Cancelled in onDestroy.
	 */
	private final Timer timer = new Timer();
	private final TimerTask task = new TimerTask() {
		
		@Override
		public void run() {
			mHandler.sendEmptyMessage(timerAnimation);
		}
	};
	/**
	 * A stored value of 1 makes the network-only menu entry visible for logged-in users.
	 */
	private int isJump=0;
	private ImageView ivInit;
	private View galleyBanner,gyBanner;
	/**
	 * Banner URLs passed by the launching intent under "banners"; may be null, which getImages
	 * handles.
	 */
	private ArrayList<String> stringArrayListExtra=new ArrayList<>();
	private ImageView image1,image2, image3;

	/**
	 * Order matters: mHandler must exist before the timer fires, mWidth is needed by initBanner
	 * and initMenu, and initLoadingView must run before loadData because onPreExecute touches the
	 * loading layouts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mHandler = new MainHandler(this);
		mEngine = new VideoEngine(PrefsUtil.getCardno());
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.banner_loading)// 设置图片下载期间显示的图片
				.showImageOnFail(R.drawable.banner_error)// 设置图片url为空或错误的时候，显示的图片
				.cacheInMemory().cacheOnDisc().build();
		
		UmengUpdateAgent.setUpdateOnlyWifi(false);// 设置任何网络下载更新
		UmengUpdateAgent.update(this);// 调用友盟SDK更新

		mWidth = getWindowManager().getDefaultDisplay().getWidth();
		initLoadingView();
		initView();

		stringArrayListExtra = getIntent().getStringArrayListExtra("banners");
		
		initBanner(stringArrayListExtra);
		initMenu();
		loadData(MainActivity.this);
		
	}
	/**
	 * Inflates the banner detached; onPostExecute later adds it as the list header, while
	 * galleyBanner is a placeholder in the main layout that is hidden once data arrives. The timer
	 * first fires after 3000 ms, then every SCROLL_TIME ms. Must run only once per activity, since
	 * java.util.Timer rejects a TimerTask that is already scheduled.
	 */
	private void initBanner(List<String> banners) {
		
		gyBanner = View.inflate(this, R.layout.galley_banner, null);
		galleyBanner = findViewById(R.id.galleyBanner);
		ivInit = (ImageView)gyBanner.findViewById(R.id.iv_galleryinit);
		image1 = (ImageView)gyBanner.findViewById(R.id.image1);
		image2 = (ImageView)gyBanner.findViewById(R.id.image2);
		image3 = (ImageView)gyBanner.findViewById(R.id.image3);
		gallery = (Gallery) gyBanner.findViewById(R.id.gallery);
		
		List<ImageView> images = getImages(banners);
		GalleryAdapter galleryAdapter = new GalleryAdapter(images);
		gallery.setAdapter(galleryAdapter);
		gallery.setOnItemSelectedListener(new OnItemSelectedListenerImpl());
		timer.schedule(task, 3000, SCROLL_TIME); // 设置定时器，完成gallery切换
		ivInit.setVisibility(View.GONE);
		
	}
	
	/**
	 * Builds one banner cell as wide as the screen and banner_height tall; FIT_XY stretches the
	 * picture to fill it.
	 */
	private ImageView getImage() {
		ImageView image = new ImageView(this);			
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		int height = getResources().getDimensionPixelSize(R.dimen.banner_height);
		image.setLayoutParams(new Gallery.LayoutParams(mWidth,height));
		return image;
	}
	//获得广告条图片对象
	private List<ImageView> getImages(List<String> banners) {
		
		List<ImageView> images = new ArrayList<ImageView>(); // 通过集合方式动态生成多张图片
		// Null or empty input falls back to the three local drawables, so getImages never returns
		// an empty list and GalleryAdapter's modulo never divides by zero.
		if(banners==null || banners.isEmpty()){
			int length = bannerlists.length;
			for(int i =0 ;i < length;i ++){
				ImageView v = getImage();
				v.setBackgroundResource(bannerlists[i]);
				images.add(v);
			}
			return images;
		}
		int bannerSize = banners.size();
		for(int i =0 ; i < bannerSize;i++){
			ImageView v = getImage();
			// ImageLoader shows the stub image while loading and the error image on failure,
			// caching in memory and on disk.
			ImageLoader.getInstance().displayImage(banners.get(i%bannerSize), v, options);
			images.add(v);
		}
		return images;
	}

	/**
	 * Reports Integer.MAX_VALUE items and maps each position back onto the image list by modulo,
	 * so scrolling right never reaches an end. With 3 images, position 7 shows image 7 % 3 = 1.
	 * The same ImageView objects are handed out repeatedly.
	 */
	class GalleryAdapter extends BaseAdapter {

		private List<ImageView> images;

		public GalleryAdapter(List<ImageView> images) {
			this.images = images;
		}

		public int getCount() {

			return Integer.MAX_VALUE; // 值设置最大值，当循环启动后，实现循环滚动
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return images.get(position % images.size());
		}

	}

	

	/**
	 * Updates the three indicator dots for the selected banner.
	 */
	private class OnItemSelectedListenerImpl implements
			AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// For example, position 4 with three images gives 4 % 3 = 1, lighting the second dot.
			// Only residues 0 to 2 change the dots.
			switch(position % ((GalleryAdapter) parent.getAdapter()).images.size()){
			case 0:
				image1.setImageResource(R.drawable.dot_p);
				image2.setImageResource(R.drawable.dot_d);
				image3.setImageResource(R.drawable.dot_d);
				break;
			case 1:
				image1.setImageResource(R.drawable.dot_d);
				image2.setImageResource(R.drawable.dot_p);
				image3.setImageResource(R.drawable.dot_d);
				break;
			case 2:
				image1.setImageResource(R.drawable.dot_d);
				image2.setImageResource(R.drawable.dot_d);
				image3.setImageResource(R.drawable.dot_p);
				break;
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

	/**
	 * 处理定时器类
	 * 
	 */
	static class MainHandler extends Handler {
		public MainHandler(MainActivity mainActivity) {
		}

		/**
		 * Message 0 comes from the scroll listener 2500 ms after the end-of-list strip appears;
		 * timerAnimation comes from the timer.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				// Slides the strip out only if it is still visible and isAnimation shows its entry
				// has finished and no exit has started yet.
				if (isAnimation && rlMore.getVisibility() == View.VISIBLE) {
					AnimationSet animationSet = new AnimationSet(false);
					// Moves the strip from its own position down by one full height (Y from 0 to
					// 1), taking it out of view over 1200 ms.
					TranslateAnimation translateAnimation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0, // 向下移除视野外
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 1);
					translateAnimation.setDuration(1200);
					animationSet.addAnimation(translateAnimation);
					tvMoreText.startAnimation(animationSet);
					animationSet.setAnimationListener(new MyAnimationListener());
				}
				break;
			case timerAnimation:
				// A synthetic right key press makes the gallery animate to the next item; the
				// gallery's own selection then updates the dots.
				gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);// 模拟向右按键，切换到下一张
				position = position + 1;
				break;
			}
		};
	}

	/**
	 * Exit-animation listener: the start clears isAnimation to block repeated exits, and the end
	 * hides the strip. INVISIBLE keeps its layout space.
	 */
	static class MyAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			rlMore.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			isAnimation = false;
		}

	}

	/*
	 * 自定义监听器
	 */
	class MyOnScrollListener implements AbsListView.OnScrollListener {

		/**
		 * Position of the last data row on screen, computed in onScroll; count is the number of
		 * cursor rows.
		 */
		private int lastItem;
		private int count = 0;

		public MyOnScrollListener(int count) {
			this.count = count;
		}

		/**
		 * 当不滚动时，则判断是否滚动到底部，如果是则显示已加载全部的提示
		 */
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// lastItem equals count only when the last data row is on screen. Shows the
			// end-of-list strip once scrolling comes to rest there.
			if (lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				tvMoreText.setText("已加载全部，更多内容敬请期待");
				rlMore.setVisibility(View.VISIBLE);
				isAnimation = true;
				// Slides the strip up from one height below into place over 800 ms. isAnimation is
				// false during entry and turns true when it ends, which lets the delayed message 0
				// slide it out.
				AnimationSet animationSet = new AnimationSet(true);
				TranslateAnimation translateAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, // 向上移上来
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1,
						Animation.RELATIVE_TO_SELF, 0);
				translateAnimation.setDuration(800);
				animationSet.addAnimation(translateAnimation);
				tvMoreText.startAnimation(animationSet);
				animationSet.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						isAnimation = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						isAnimation = true;
					}
				});
				mHandler.sendEmptyMessageDelayed(0, 2500); // 设置该TextView移除界面的时间

			} else if (isAnimation && rlMore.getVisibility() == View.VISIBLE) {
				AnimationSet animationSet = new AnimationSet(false);
				TranslateAnimation translateAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1);
				translateAnimation.setDuration(500);
				animationSet.addAnimation(translateAnimation);
				tvMoreText.startAnimation(animationSet);
				animationSet.setAnimationListener(new MyAnimationListener());
			}
		}

		/**
		 * 记录最后一个可见项的位置
		 */
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The list has one header row before the data and one footer after it. With 10 rows,
			// scrolling to the footer gives first=5 and visible=7. The last visible position is
			// 5+7-1=11, the footer. Subtracting one more gives 10, which matches count.
			lastItem = firstVisibleItem + visibleItemCount - 2;
		}

	}

	/**
	 * Drops pending handler messages so no delayed slide-out or gallery step runs after
	 * destruction, stops the timer and detaches the cursor from the adapter.
	 */
	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		timer.cancel();
		if (null != mResAdapter) {
			mResAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	/**
	 * Also sets the static strip views, which the scroll listener and MainHandler need before any
	 * scrolling happens.
	 */
	private void initView() {
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.main_list_divider);
		BitmapDrawable divider = new BitmapDrawable(this.getResources(), bitmap);
		this.getListView().setDivider(divider);
		mLogin = (Button) findViewById(R.id.ib_login);
		findViewById(R.id.ib_user).setOnClickListener(this);// 设置点击事件
		mUserinfo = (TextView) findViewById(R.id.tv_user_info);// 显示的账号
		mLogin.setOnClickListener(this);
		tvMoreText = (TextView) findViewById(R.id.tv_more_text); 
		rlMore = (RelativeLayout) findViewById(R.id.rl_more_video); 
	}

	/**
	 * The behind offset is half the screen width. On a 1080 px wide screen 540 px of content stays
	 * visible while the menu is open. ll_user_items is looked up after setMenu so the menu layout
	 * is already attached to the window.
	 */
	private void initMenu() {
		mMenu = new SlidingMenu(this);

		mMenu.setMode(1);// 滑动模式
		mMenu.setTouchModeAbove(0);// 触屏模式
		int offset = mWidth * 1 / 2;// 滑动偏移
		mMenu.setBehindOffset(offset);
		mMenu.setFadeDegree(0.35f);// 滑动渐变
		mMenu.setShadowWidthRes(R.dimen.menu_shadow_width);
		mMenu.setShadowDrawable(R.drawable.shadow);

		mMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		mMenu.setMenu(R.layout.user_menu);

		ll_user_items = (LinearLayout) findViewById(R.id.ll_user_items);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		int length = user_titles.length;
		for (int i = 0; i < length; i++) {// 设置侧滑菜单项
			View user_item = inflater.inflate(R.layout.user_menu_item,
					ll_user_items, false);

			// The title is captured as final so the click listener below can dispatch on it.
			final String temp_name = user_titles[i];
			int temp_icon = user_icons[i];

			TextView tv_name = (TextView) user_item
					.findViewById(R.id.tv_user_item_name);
			ImageView iv_icon = (ImageView) user_item
					.findViewById(R.id.iv_user_item_icon);

			tv_name.setText(temp_name);
			iv_icon.setImageResource(temp_icon);

			user_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = null;
					boolean flag = true;
					// The home entry only closes the menu. Every other title either builds an
					// intent or, for the network-only entry without a connection, clears flag and
					// shows a toast instead.
					if ("首页".equals(temp_name)) {
						mMenu.toggle();
					} else {
						if ("赠送账号".equals(temp_name)) {
							intent = new Intent(mContext,
									SendAccountActivity.class);
						} else if ("意见反馈".equals(temp_name)) {
							intent = new Intent(mContext, FeedbackActivity.class);
						} else if ("关于我们".equals(temp_name)){// 关于我们
							intent = new Intent(mContext, AboutUsActivity.class);
						} else if ("免责声明".equals(temp_name)) {
							intent = new Intent(mContext,
									StatementActivity.class);
						} else if ("推荐好友".equals(temp_name)) { //推荐好友
							intent = new Intent(mContext, ShareActivity.class);
						} else if ("我的下载".equals(temp_name)) { //我的下载
							MobclickAgent.onEvent(mContext, "mydownload_click");
							intent = new Intent(mContext, ManagerActivity.class);
						} else if ("专家团队".equals(temp_name)) { //专家团队
							MobclickAgent.onEvent(mContext, "expertteam_click");
							intent = new Intent(mContext,
									AboutExpertActivity.class);
						} else if ("龙源期刊".equals(temp_name)) {//龙源期刊
							
							boolean isNet = NetUtil.checkNet(mContext);
							if(isNet){
								intent = new Intent(mContext,
										LongYuanQiKanActivity.class);//跳转到龙源期刊
							}else{
								flag = false;
								ToastUtil.showCustomToast(mContext, "检查网络连接", Toast.LENGTH_SHORT);
							}
						}
						// isHome makes the next onResume close the menu, so it is not left open on
						// return.
						if (flag) {
							startActivity(intent);
							isHome = true;
						}
					}

				}
			});
			
			// Kept so onResume can show or hide these two entries by login state.
			if("龙源期刊".equals(temp_name)){
				mLongyuan = user_item;
			}
			if("赠送账号".equals(temp_name)){
				mSend = user_item;
			}
			
			ll_user_items.addView(user_item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One-shot flag: when set, the list is rebuilt with a fresh adapter, and the flag is reset
		// right after either way.
		boolean flag = PrefsUtil.getBoolean(this, "PurchaseToLoginSuccess", 
				"isPurchaseToLoginSuccess", false);
		if(flag){
			if (null != mResAdapter)
				mResAdapter.changeCursor(null);
			// Nulling the adapter makes onPostExecute create a new one from the new cursor;
			// loadData does nothing if a load is already running.
			mResAdapter = null;
			loadData(mContext);
		}
		PrefsUtil.setBoolean(this, "PurchaseToLoginSuccess", "isPurchaseToLoginSuccess", false);
		// Recreated with the current card number, since login may have changed while away.
		mEngine = new VideoEngine(PrefsUtil.getCardno());
		vipState = PrefsUtil.getInt(mContext, "userInfo", "isvip", 0);
		boolean isReload = PrefsUtil.getBoolean(getApplicationContext(), "userInfo", "reLoad", false);
		if(isHome){
			mMenu.toggle();
			isHome = false;
		}
		isLogin = PrefsUtil.getBoolean(mContext, "userInfo", "isLogin", false);
		isJump=PrefsUtil.getInt(mContext, "userInfo", "jump", 0);
		isVip = 1 == vipState;
		String cardno = PrefsUtil.getCardno();
		mUserinfo = (TextView) findViewById(R.id.tv_user_info);
		ivIsVip = (ImageView) findViewById(R.id.iv_isVip);
		findViewById(R.id.user_info).setOnClickListener(this);// 设置点击事件
		// A stored non-empty card number counts as logged in even when the isLogin flag is false.
		if (!isLogin && null != cardno && !cardno.equals(""))
			isLogin = true;

		if ("".equals(cardno)) {//用户名
			mUserinfo.setText("欢迎使用，请登录");
		} else {
			mUserinfo
					.setText(Html.fromHtml("账号：" + "<font color=\"#157eca\">"
							+ cardno + "</font>"));
			
			// Sets the non-VIP icon first; the VIP icon replaces it only when vipState is 1.
			ivIsVip.setImageDrawable(getResources().getDrawable(R.drawable.vip_no));
			if(isVip){
				ivIsVip.setImageDrawable(getResources().getDrawable(R.drawable.vip));
			}
		}

		if (isLogin) {
			mLogin.setVisibility(View.GONE);
			// Reload path: fetches banner URLs from result.list[].imgurl when success is "1". On
			// failure or a JSON error banners stays empty and getImages falls back to the local
			// drawables. The video list is then rebuilt the same way as the purchase-login path.
			if(isReload){
				
				Map<String,String> map2 = new HashMap<String,String>();
				map2.put("isshowtest", PrefsUtil.getIsshowtest());
				
				new CustomAsyncTask(mContext, new OnPostExecuteListener() {
					List<String> banners =new ArrayList<String>();
					@Override
					public void onPostExecute(String result) {
						try {
							JSONObject jsonobj = new JSONObject(result);
							String success = jsonobj.getString("success");
						if("1".equals(success)){
							JSONArray jsonArray = jsonobj.getJSONObject("result").getJSONArray("list");
							for(int i = 0 ; i < jsonArray.length();i ++){
								String url = jsonArray.getJSONObject(i).getString("imgurl");
								banners.add(url);
							}
						}} catch (JSONException e) {
							e.printStackTrace();
						}
						List<ImageView> images = getImages(banners);
						gallery.setAdapter(new GalleryAdapter(images));
					
					}
				}, map2, "").startTask("http://api.example/api/getmainpager?");
				
				mEngine = new VideoEngine(PrefsUtil.getCardno());
				if (null != mResAdapter)
					mResAdapter.changeCursor(null);
				mResAdapter = null;
				loadData(mContext);
			}
			if (null != mSend)
				mSend.setVisibility(View.VISIBLE);
			if (null != mLongyuan) {
				// The network-only entry appears only when the stored jump value is 1.
				if(isJump==1){
					mLongyuan.setVisibility(View.VISIBLE);
				}else{
					mLongyuan.setVisibility(View.GONE);
				}
				
			}
		} else {
			// The text set here is what onClick compares to decide that the button opens
			// LoginActivity.
			mLogin.setVisibility(View.VISIBLE);
			mLogin.setText("登录");
			if (null != mLongyuan) {
				mLongyuan.setVisibility(View.GONE);
			}
			if (null != mSend) {
				mSend.setVisibility(View.GONE);
			}
		}
		// Keeps the adapter's login state in step with the value just read.
		if (null != mResAdapter) {
			mResAdapter.setLogin(isLogin);
		}
		mUserinfo.setOnClickListener(this);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * When both an account and a stored password exist, repeats the login request and stores
	 * result.jump for the next onResume. On a JSON error it returns before writing, so the
	 * previous jump value is kept.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		String psd = null;
		try {
			psd = PrefsUtil.getPassword(this, "userInfo", "password", null);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String account = PrefsUtil.getCardno();
		if(!TextUtils.isEmpty(account)&&!TextUtils.isEmpty(psd)){
			new CustomAsyncTask(this, new OnPostExecuteListener() {
				
				@Override
				public void onPostExecute(String result) {
					int jump = 0;
					try {
						JSONObject jsonObject = new JSONObject(result);
						JSONObject resultJson = jsonObject.getJSONObject("result");
						jump = resultJson.getInt("jump"); // 是否跳转
						
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					PrefsUtil.setInt(mContext, "userInfo", "jump", jump);
				}
			},getArgsMap(),"登录中").startTask("http://api.example/api/login?");
		}
	}
	/**
	 * Builds login parameters: account, device id and the password hashed twice with MD5, that is
	 * md5(md5(password)).
	 */
	private Map<String,String> getArgsMap() {
		Map<String,String> map = new HashMap<String,String>();
		MD5 md5 = new MD5();
		
		String psd = null;
		try {
			psd = PrefsUtil.getPassword(this, "userInfo", "password", null);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String account = PrefsUtil.getCardno();
		String md5Str = md5.getMD5Str(md5.getMD5Str(psd));
		map.put("username", account);
		map.put("password", md5Str);
		map.put("deviceid", SystemHelper.getDeviceID());
		return map;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_login:
			// The button text decides the target: the login label opens LoginActivity, any other
			// text opens PurchaseToShareActivity.
			String text = mLogin.getText().toString();
			if ("登录".equals(text)) {
				Intent intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
				MobclickAgent.onEvent(mContext, "main_login");
			} else {
				Intent intent = new Intent(mContext,
						PurchaseToShareActivity.class);
				startActivity(intent);
				MobclickAgent.onEvent(mContext, "main_send");
			}

			break;
		case R.id.ib_user: //头像
			mMenu.toggle();
			break;
		case R.id.tv_user_info:
		// Both user info views open the profile when logged in and the login screen otherwise, and
		// set isHome so the menu closes on return.
		case R.id.user_info:
			Intent intent = null;
			if (isLogin) {
				intent = new Intent(mContext, UserInfoActivity.class);
			} else {
				intent = new Intent(mContext, LoginActivity.class);
			}
			MobclickAgent.onEvent(mContext, "userinfo_click");
			startActivity(intent);
			isHome = true;
			break;
		}

	}

	/**
	 * The list's empty view holds the loading and reload layouts. The reload button switches to
	 * the loading state and starts a new load.
	 */
	private void initLoadingView() {
		View root = findViewById(android.R.id.empty);
		if (null != root) {
			mReloadLayout = root.findViewById(R.id.reload_layout);
			mLoadingLayout = root.findViewById(R.id.loading_layout);
			mReload = mReloadLayout.findViewById(R.id.btn_reload);
			mReload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mReloadLayout.setVisibility(View.GONE);
					mLoadingLayout.setVisibility(View.VISIBLE);
					retry();
				}
			});
		}
	}

	/**
	 * Counts provider rows through a " count(_id) " projection. Returns 0 when the query yields no
	 * cursor or no row, and closes the cursor.
	 */
	public int getVideoCount() {
		Cursor query = mContext.getContentResolver()
				.query(DownStatusProviderPro.getURI(mContext),
						new String[] { " count(_id) " }, null, null, null);
		int i = 0;
		if (query != null) {
			if (query.moveToFirst()) {
				i = query.getInt(0);
			}
			query.close();
		}
		return i;
	}

	/**
	 * onPreExecute hides the list and shows the loading layout; the work runs off the main thread
	 * and the result is shown in onPostExecute.
	 */
	private void loadData(final Context context) {
		if (!isLoading) {
			new AsyncTask<Void, Void, Cursor>() {
				private int payNum;
				private int numfree;

				protected void onPreExecute() {
					super.onPreExecute();
					isLoading = true;
					getListView().setVisibility(View.GONE);
					mLoadingLayout.setVisibility(View.VISIBLE);
					mReloadLayout.setVisibility(View.GONE);
				};

				@Override
				protected Cursor doInBackground(Void... params) {

					// Rows are sorted by isfree desc, downloaded_flag desc, type asc, jijiuorder
					// asc; ResAdapter receives them in this order.
					mCursor = context.getContentResolver().query(
							DownStatusProviderPro.getURI(context), null, null,
							null,
							"isfree desc,downloaded_flag desc,type asc,jijiuorder asc");

					final List<DownloadBean> videoFiles = mEngine.getVideoFiles();

					payNum = 0;
					numfree = 0;
					// Rows with isfree equal to 2 count as free and all others as paid. Values 1,
					// 2, 2, 0 give payNum 2 and numfree 2. The loop leaves the cursor past the
					// end, so moveToFirst below both rewinds it and tests for rows.
					while (mCursor.moveToNext()) {
						int isfree = mCursor.getInt(mCursor
								.getColumnIndex("isfree"));
						if (isfree != 2) {
							payNum++;
						} else {
							numfree++;
						}
					}
					if (null != mCursor && mCursor.moveToFirst()) {
						PrefsUtil.getBoolean(getApplicationContext(), "userInfo", "reLoad", false);
						if(null != videoFiles){
							// Merges the engine's list into the provider, adding unknown ids and
							// updating existing ones. Then it requeries and recounts so the cursor
							// and the counts reflect the merge.
							for (DownloadBean bean : videoFiles) {
								if (!DownloadUtil.isExist(MainActivity.this.mContext, bean._id)) {
									DownloadUtil.addDownload(context, bean);
								}else{
									DownloadUtil.updateDownloadBean(MainActivity.this.mContext, bean);
								}
							}
							mCursor.close();
							mCursor = context.getContentResolver().query(
									DownStatusProviderPro.getURI(context), null,
									null, null, "isfree desc,downloaded_flag desc,type asc,jijiuorder asc");

							payNum = 0;
							numfree = 0;
							while (mCursor.moveToNext()) {
								int isfree = mCursor
										.getInt(mCursor
												.getColumnIndex("isfree"));
								if (isfree != 2) {
									payNum++;
								} else {
									numfree++;
								}
							}
						}

					} else if (null != videoFiles) {
						PrefsUtil.getBoolean(getApplicationContext(), "userInfo", "reLoad", false);
						for (DownloadBean bean : videoFiles) {
							DownloadUtil.addDownload(context, bean);
						}

						mCursor.close();
						mCursor = context.getContentResolver().query(
								DownStatusProviderPro.getURI(context), null,
								null, null, "isfree desc,downloaded_flag desc,type asc,jijiuorder asc");

						payNum = 0;
						numfree = 0;
						while (mCursor.moveToNext()) {
							int isfree = mCursor.getInt(mCursor
									.getColumnIndex("isfree"));
							if (isfree != 2) {
								payNum++;
							} else {
								numfree++;
							}
						}
					}
					// An empty result leaves the previously stored counts unchanged.
					if (mCursor.getCount() != 0) {
						PrefsUtil.setInt(mContext, "userInfo",
								"payNum", payNum);
						PrefsUtil.setInt(mContext, "userInfo",
								"numfree", numfree);
					}

					return mCursor;
				}

				@Override
				protected void onPostExecute(Cursor data) {
					super.onPostExecute(data);
					isLoading = false;
					View moreView = View.inflate(mContext, R.layout.more_listitem,
							null);
					// The header and footer are each added once and before setAdapter, which older
					// ListView versions require. The adapter is created only when none exists, and
					// the scroll listener is always replaced with the new row count.
					if (data.moveToFirst()) {
						if (getListView().getHeaderViewsCount() == 0){
							gallery.removeAllViewsInLayout();
							getListView().addHeaderView(gyBanner);
						}
						galleyBanner.setVisibility(View.GONE);
						if (null == mResAdapter) {
							mResAdapter = new ResAdapter(mContext, data,
									isLogin, payNum, vipState, "home");
							if (getListView().getFooterViewsCount() == 0) {
								getListView().addFooterView(moreView);
							}
							getListView().setAdapter(mResAdapter);
						}
						getListView().setOnScrollListener(
								new MyOnScrollListener(data.getCount()));
						getListView().setVisibility(View.VISIBLE);
					} else {
						// No rows: shows the reload layout so the user can call retry.
						mReloadLayout.setVisibility(View.VISIBLE);
						mLoadingLayout.setVisibility(View.GONE);
					}
					// Clears the reload flag after every load, whether or not rows were found.
					PrefsUtil.setBoolean(getApplicationContext(), "userInfo", "reLoad", false);
				}
			}.execute();
		}
	}

	protected void retry() {

		loadData(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 监听按键事件
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back shows a confirmation dialog. Returning true consumes the key so the activity is
			// not finished until the positive button is pressed.
			AlertDialog.Builder show = new AlertDialog.Builder(mContext);
			show.setTitle("退出程序");
			show.setMessage("确定要退出吗?");
			show.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					finish();

				}
			}).setNegativeButton("取消", null).show();
			return true;

		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
}
