package net.garredor.emergencypro.constant;

/**
 * 服务器地址常量
 */
public class ServerConstants {
	/** 支付成功通知 */
	public static final String AlipaySuccessNotify = "http://api.example/api/alipaysuccessnotify?";
}
