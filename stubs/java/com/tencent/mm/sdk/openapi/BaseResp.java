// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.openapi); not the real library.
package com.tencent.mm.sdk.openapi;

public class BaseResp {
	public int errCode;

	public interface ErrCode {
		int ERR_OK = 0;
	}
}
