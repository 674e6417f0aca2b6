// Stand-in for the SlidingMenu UI library (com.slidingmenu.lib); not the real library. A small replacement
// with plain views: the activity's content and a menu at its left, shown or hidden by toggle().
package com.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout content;
	private final FrameLayout menu;
	/**
	 * In this stub, mode, touch mode, fade degree and shadow settings are only stored and never
	 * used. Unlike the SlidingMenu library, there is no dragging, fading or shadow.
	 */
	private int mode;
	private int touchModeAbove;
	private int behindOffset;
	private float fadeDegree;
	private int shadowWidthRes;
	private int shadowDrawableRes;

	public SlidingMenu(Activity activity) {
		super(activity);
		content = new FrameLayout(activity);
		menu = new FrameLayout(activity);
		menu.setVisibility(View.GONE);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidthRes = resId;
	}

	public void setShadowDrawable(int resId) {
		shadowDrawableRes = resId;
	}

	/** Moves the views of android.R.id.content into this menu's content and puts this in their place (both styles). */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			content.addView(child);
		}
		parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		LayoutInflater.from(getContext()).inflate(layoutRes, menu, true);
	}

	/**
	 * Here toggle shows or hides the menu at once, without the library's sliding animation.
	 */
	public void toggle() {
		if (menu.getVisibility() == View.VISIBLE) {
			menu.setVisibility(View.GONE);
			content.setTranslationX(0);
			return;
		}
		int parentWidth = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int width = parentWidth - behindOffset;
		menu.getLayoutParams().width = width;
		menu.setVisibility(View.VISIBLE);
		menu.requestLayout();
		content.setTranslationX(width);
	}
}
