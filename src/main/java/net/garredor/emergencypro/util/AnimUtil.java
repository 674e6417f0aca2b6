/*
 * Factory methods that each return a new, unstarted one-second view animation: a shake, a fade-in
 * and an endless spin.
 */
package net.garredor.emergencypro.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimUtil {
	/**左右摇动
	 */
	public static Animation cycleShake(){
		TranslateAnimation animation = new TranslateAnimation(0, 10, 0, 0);
		animation.setDuration(1000);
		// The cycle interpolator swings the 10-pixel offset back and forth 8 times within the 1000
		// ms, about 125 ms per swing.
		animation.setInterpolator(new CycleInterpolator(8));
		return animation;
	}
	
	/**alpha从0到1
	 */
	public static Animation alphaEnter(){
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(1000);
		return animation;
	}

	/**
	 * 无限循环旋转
	 */
	public static Animation rotate() {
		// Pivots at half the view's own width and height, so it spins about its centre; a repeat
		// count of -1 repeats forever.
		RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(-1);
		return animation;
	}

}
