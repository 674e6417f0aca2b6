// Stand-in for Umeng share's UMSocialService (com.umeng.socialize.controller); not the real library.
// directShare answers at once on the caller's thread: the sign-in ends (empty usid unless the share result
// is 200), then each registered SnsPostListener gets onStart and onComplete with the share result.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.ShareImage;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {
	private final List<SocializeListeners.SnsPostListener> listeners = new ArrayList<SocializeListeners.SnsPostListener>();
	private final SocializeConfig config = new SocializeConfig();
	private final SocializeEntity entity = new SocializeEntity();
	private String shareContent;
	private ShareImage shareImage;

	UMSocialService() {
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareImage(ShareImage image) {
		shareImage = image;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void registerListener(SocializeListeners.SnsPostListener listener) {
		listeners.add(listener);
	}

	public void unregisterListener(SocializeListeners.SnsPostListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Content and image are kept but never sent here, unlike Umeng, which posts them to the
	 * platform.
	 */
	public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.DirectShareListener listener) {
		int eCode = UMServiceFactory.shareResult;
		listener.onOauthComplete(eCode == 200 ? "1" : "", platform);
		for (SocializeListeners.SnsPostListener l : new ArrayList<SocializeListeners.SnsPostListener>(listeners)) {
			l.onStart();
			l.onComplete(platform, eCode, entity);
		}
	}
}
