/*
 * A VideoView that toggles between two sizes computed from the screen's display metrics. Each
 * setLayoutStyle call flips the style, then sets the layout size from the screen's aspect ratio
 * and the video's.
 */
package net.garredor.emergencypro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.VideoView;

public class MyVideoView extends VideoView {

	private float mVideoAspectRatio;
	public static final int STYLE_ZOOM = 1;
	public static final int STYLE_STRETCH = 2;
	Context mContext = null;
	private float mAspectRatio = 0f;
	public int mCurrentStyle = STYLE_STRETCH;

	public MyVideoView(Context context) {
		super(context);
		mContext = context;
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	public void setLayoutStyle() {
		// With no ratio set, the measured size is used, so call this only after the view has been
		// measured.
		if (mVideoAspectRatio == 0.0f) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			float aspectRatio = (float) width / height;
			setVideoAspectRatio(aspectRatio);
		}
		// The style flips before sizing, so the first call from the default STYLE_STRETCH lays out
		// as STYLE_ZOOM.
		if (mCurrentStyle == STYLE_STRETCH) {
			mCurrentStyle = STYLE_ZOOM;
		} else {
			mCurrentStyle = STYLE_STRETCH;
		}
		ViewGroup.LayoutParams lp = getLayoutParams();
		DisplayMetrics disp = mContext.getResources().getDisplayMetrics();
		int windowWidth = disp.widthPixels;
		int windowHeight = disp.heightPixels;
		float viewAspectRatio = (float) windowWidth / windowHeight;

		float videoAspectRatio = (mAspectRatio <= 0.01f) ? mVideoAspectRatio
				: mAspectRatio;

		switch (mCurrentStyle) {
		case STYLE_STRETCH:
			// Example: on a 1080x1920 screen (0.5625) with a 16:9 video (1.778), width is 1080 and
			// height is (int)(1080/1.778) = 607, so the whole video fits.
			lp.width = (viewAspectRatio < videoAspectRatio) ? windowWidth
					: (int) (windowHeight * videoAspectRatio);
			lp.height = (viewAspectRatio > videoAspectRatio) ? windowHeight
					: (int) (windowWidth / (videoAspectRatio));
			break;
		case STYLE_ZOOM:
			// On the same screen, height is 1920 and width is (int)(1920*1.778) = 3413, so the
			// video fills the height and overflows the screen's width.
			lp.width = (viewAspectRatio > videoAspectRatio) ? windowWidth
					: (int) (windowHeight * videoAspectRatio);
			lp.height = (viewAspectRatio < videoAspectRatio) ? windowHeight
					: (int) (windowWidth / (videoAspectRatio));
			break;
		}
		setLayoutParams(lp);
	}

	public void setVideoAspectRatio(float aspectRatio) {
		mVideoAspectRatio = aspectRatio;
	}
}
