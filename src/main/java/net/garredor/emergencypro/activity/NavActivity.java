/*
 * Runs a two-page first-run guide. It first deletes the download cache folder when external
 * storage is present, then shows two pages in a ViewPager. A delayed message moves the pager to
 * page two after 2000 ms unless the user has already swiped. The start button records the visit in
 * the "config" preferences, forwards any "banners" list to MainActivity and closes this screen.
 */
package net.garredor.emergencypro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.download.DownloadUtil;
import net.garredor.emergencypro.util.FileUtil;

/**
 * 第一次安装的时候走的activity
 *
 */
public class NavActivity extends PrefActivity {
	private ViewPager vp_nav;
	private ArrayList<View> mViews = null;
	private Context mContext = this;
	private ImageButton bt_start;
	private ArrayList<String> banners;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nav);
		/*将原先的文件夹删除*/
		File file = DownloadUtil.getExternalCacheDir(this);
		onDeleteFile(file);
		/*初始化视图*/
		initView();
		/*初始化消息机制，两秒后将布局切换到第二页*/
		banners = getIntent().getStringArrayListExtra("banners");
		// SHOW_PAGE2 arrives on the main thread after 2000 ms; vp_nav is already set by initView
		// at that point.
		handler.sendEmptyMessageDelayed(SHOW_PAGE2, 2000);
	}

	private static final int SHOW_PAGE2 = 0;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_PAGE2:
				// Advances only from the first page, so a user who already swiped is not moved.
				if (vp_nav.getCurrentItem() == 0) {
					vp_nav.setCurrentItem(1);
				}
				break;
				
			default:
				break;
			}
		}
	};

	private void initView() {
		/*找打控件*/
		vp_nav = (ViewPager) findViewById(R.id.vp_nav);
		/*初始化集合*/
		mViews = new ArrayList<View>();
		/*引导页的第一页*/
		View nav1 = View.inflate(mContext, R.layout.activity_splash, null);
		/*引导页的第二页*/
		View nav2 = View.inflate(mContext, R.layout.nav_2, null);
		mViews.add(nav1);
		mViews.add(nav2);
		// Both pages are inflated once and kept in mViews, so the adapter adds and removes the
		// same view objects rather than recreating them.
		vp_nav.setAdapter(new NavAdapter());
		bt_start = (ImageButton) nav2.findViewById(R.id.ib_start);
		/*点击开始按钮*/
		bt_start.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/*记住第一次进入*/
				saveNav();
				/*跳转页面*/
				Intent intent = new Intent(NavActivity.this, MainActivity.class);
				// The banners extra is passed on only when the list is non-null and non-empty.
				if (banners != null && banners.size() > 0) {
					intent.putStringArrayListExtra("banners", banners);
				}
				startActivity(intent);
				finish();
			}
		});
	}

	/*记录第一次进入*/
	private void saveNav() {
		// Sets the "nav" flag in the private "config" preferences; commit writes it synchronously
		// before the next activity starts.
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("nav", true);
		edit.commit();
	}
	
	class NavAdapter extends PagerAdapter{

		/**
		 * Adds the stored page to the pager and returns the view itself as the key, which
		 * isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViews.get(position));

			return mViews.get(position);
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mViews.get(position));
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void onDeleteFile(File file){
		// The cache folder is deleted only when FileUtil reports external storage present;
		// otherwise the call does nothing.
		boolean flag = FileUtil.sdCardExist();
		if(flag){
			FileUtil.DeleteFile(file);
		}
	}
}
