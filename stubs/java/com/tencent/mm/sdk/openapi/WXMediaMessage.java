// Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk.openapi); not the real library.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public IMediaObject mediaObject;
	public String title;
	public String description;

	public interface IMediaObject {
	}
}
