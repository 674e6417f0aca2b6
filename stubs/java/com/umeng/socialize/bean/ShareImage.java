// Stand-in for Umeng share's ShareImage (com.umeng.socialize.bean); not the real library.
package com.umeng.socialize.bean;

import android.content.Context;
import android.graphics.Bitmap;

public class ShareImage {
	public ShareImage(Context context, Bitmap bitmap) {
	}
}
