/*
 * Lists the videos offered for purchase and slides a notice in when the user scrolls to the end.
 * onCreate reads login, price and VIP state from prefs. An AsyncTask then queries
 * DownStatusProviderPro off the main thread and, back on it, builds a ResAdapter in charge mode,
 * adds a footer and installs a scroll listener sized to the row count. The notice views and
 * isAnimation are static so the static handler and listener can reach them.
 */
package net.garredor.emergencypro.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.adapter.ResAdapter;
import net.garredor.emergencypro.download.DownStatusProviderPro;
import net.garredor.emergencypro.util.ConfigUtils;
import net.garredor.emergencypro.util.PrefsUtil;

public class VideoSelectActivity extends BaseActivity {
	private ListView videoList;
	private static RelativeLayout moreView;
	private static Cursor mCursor;
	private boolean isLogin;
	private int payNum = 60;
	private int isVip;
	/**
	 * True only while the notice rests on screen: it is set when the notice appears and when its
	 * slide-in ends, and cleared as any slide animation starts, so a slide-out is not started
	 * twice.
	 */
	private static boolean isAnimation = false;
	private static TextView tvMoreText;
	private VideoHandler mHandler;
	static class VideoHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only message 0 acts, and only if the notice is visible and idle; it slides the text
			// down by its own height over 1200 ms, and MyAnimationListener hides the notice when
			// that finishes.
			if (isAnimation) {
				if (moreView.getVisibility() == View.VISIBLE
						&& msg.what == 0) {
					AnimationSet animationSet = new AnimationSet(false);
					TranslateAnimation trans = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 1.0f);
					trans.setDuration(1200);
					animationSet.addAnimation(trans);
					tvMoreText.startAnimation(animationSet);
					animationSet
							.setAnimationListener(new MyAnimationListener());
				}
			}
		}
	}

	private LinearLayout loading;
	private ResAdapter mResAdapter;

	@Override
	protected void onDestroy() {
		// Drops the pending delayed hide message so it cannot act on views after this activity is
		// gone, and closes the list's cursor.
		mHandler.removeCallbacksAndMessages(null);
		if (mResAdapter != null) {
			mResAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConfigUtils.reflect(this);
		// Created before inflateList so the scroll listener always has a handler to post to.
		mHandler = new VideoHandler();
		LayoutInflater.from(this).inflate(R.layout.activity_videoselect,
				viewGroup);
		loading = (LinearLayout) findViewById(R.id.selectvideo_loading_layout);
		videoList = (ListView) findViewById(R.id.selectvideo_list);
		moreView = (RelativeLayout) findViewById(R.id.selectvideo_rl_more_video);
		tvMoreText = (TextView) findViewById(R.id.selectvideo_tv_more_text);
		isLogin = PrefsUtil.getBoolean(this, "userInfo", "isLogin", false);
		payNum = PrefsUtil.getInt(this, "userInfo", "payNum", 60);
		isVip = PrefsUtil.getInt(this, "userInfo", "isvip", 0);
		inflateList(this);
	}

	private void inflateList(final Context context) {
		new AsyncTask<Void, Void, Cursor>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loading.setVisibility(View.VISIBLE);
				videoList.setVisibility(View.INVISIBLE);
			}
			@Override
			protected Cursor doInBackground(Void... params) {
				// Selects only rows whose isfree column equals "1", sorted by that flag, download
				// state, type and jijiuorder; the cursor is also kept in the static mCursor.
				String[] selectionArgs = { "1" };
				mCursor = context
						.getContentResolver()
						.query(DownStatusProviderPro.getURI(context),
								null,
								"isfree = ?",selectionArgs,
								"isfree desc,downloaded_flag desc,type asc,jijiuorder asc");
				return mCursor;
			}

			@Override
			protected void onPostExecute(Cursor result) {
				super.onPostExecute(result);
				// This locally inflated footer is a different view from the static moreView
				// notice, which it shadows here; the footer only marks the end of the list.
				View moreView = View.inflate(context, R.layout.more_listitem,
						null);
				mResAdapter = new ResAdapter(context, result, isLogin, payNum,
						isVip, "charge");
				videoList.addFooterView(moreView);
				videoList.setAdapter(mResAdapter);
				// The listener gets the row count because the footer's position equals that count.
				videoList.setOnScrollListener(new MyOnScrollListener(result
						.getCount()));
				videoList.setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	@Override
	public int getCustomTitle() {
		return R.string.selectVideo;
	}

	class MyOnScrollListener implements AbsListView.OnScrollListener {

		private int lastItem;
		private int count = 0;

		public MyOnScrollListener(int count) {
			this.count = count;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// onScroll stores the last visible position, footer included. With 10 rows the footer
			// sits at position 10, so if the first visible item is 5 and 6 items show, lastItem is
			// 10 and the notice appears once scrolling stops.
			if (lastItem == count && scrollState == SCROLL_STATE_IDLE) {
				tvMoreText.setText("已加载全部，更多内容敬请期待");
				moreView.setVisibility(View.VISIBLE);
				isAnimation = true;
				AnimationSet animationSet = new AnimationSet(true);
				// Slides the text up into place from one own height below, over 800 ms.
				TranslateAnimation trans = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				trans.setDuration(800);
				animationSet.addAnimation(trans);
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
				// After 2.5 s the handler slides the notice back out, unless a scroll has already
				// done so and cleared isAnimation.
				mHandler.sendEmptyMessageDelayed(0, 2500);
			} else {
				// Any other scroll state change while the notice rests on screen slides it out
				// faster, in 500 ms.
				if (isAnimation && moreView.getVisibility() == View.VISIBLE) {
					AnimationSet animationSet = new AnimationSet(false);
					TranslateAnimation trans = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 1.0f);
					trans.setDuration(500);
					animationSet.addAnimation(trans);
					tvMoreText.startAnimation(animationSet);
					animationSet
							.setAnimationListener(new MyAnimationListener());
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastItem = firstVisibleItem + visibleItemCount - 1;
		}
	}

	static class MyAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
			isAnimation = false;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Hides the notice after any slide-out, so a later end-of-list scroll can show it
			// again.
			moreView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	public int getVideoCount() {
		int count = 0;
		// 得到视频总数
		Cursor cursor = getContentResolver().query(
				DownStatusProviderPro.getURI(this), new String[] { " count(_id) " }, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}
}
