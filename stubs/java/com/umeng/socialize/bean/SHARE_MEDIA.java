// Stand-in for Umeng share's SHARE_MEDIA (com.umeng.socialize.bean); not the real library.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, TENCENT, RENREN, DOUBAN, QZONE
}
