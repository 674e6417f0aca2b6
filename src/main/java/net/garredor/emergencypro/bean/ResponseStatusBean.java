/*
 * Read-only status and message pair; FeedbackActivity shows the message without checking success.
 */
package net.garredor.emergencypro.bean;

/**
 * 服务器返回状态:success为"1"成功,"0"失败
 */
public class ResponseStatusBean {
	private String success;
	private String message;

	public String getSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
