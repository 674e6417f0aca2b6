// Stand-in for Umeng share's SocializeListeners (com.umeng.socialize.controller.listener); not the real library.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

	public interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}

	public interface DirectShareListener {
		void onAuthenticated(SHARE_MEDIA platform);

		void onOauthComplete(String usid, SHARE_MEDIA platform);
	}
}
