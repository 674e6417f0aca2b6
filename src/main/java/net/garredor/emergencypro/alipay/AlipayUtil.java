/*
 * Builds order ids and the unsigned order string for the payment app.
 */
package net.garredor.emergencypro.alipay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import net.garredor.emergencypro.constant.ServerConstants;

/**
 * 订单工具类
 */
public class AlipayUtil {

	/**
	 * 订单号:时间(yyMMddHHmmss)加4位随机数
	 */
	public static String getOrderId() {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
		// nextInt(10000) gives 0 to 9999, and %04d pads it, so 7 becomes 0007. Every id therefore
		// has 12 time digits plus 4 random ones; Locale.US keeps those digits ASCII.
		return format.format(new Date()) + String.format(Locale.US, "%04d", new Random().nextInt(10000));
	}

	/**
	 * 订单信息(待签名)
	 */
	public static String getOrderInfo(String number, String totalPrice, String orderId) {
		// Each pair is written as key="value" and joined by &, with the values inserted as given.
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"PARTNER_ID_PLACEHOLDER\"");
		sb.append("&seller=\"SELLER_ID_PLACEHOLDER\"");
		sb.append("&out_trade_no=\"").append(orderId).append("\"");
		sb.append("&subject=\"急救视频账号\"");
		sb.append("&body=\"").append(number).append("个账号\"");
		sb.append("&total_fee=\"").append(totalPrice).append("\"");
		sb.append("&notify_url=\"").append(ServerConstants.AlipaySuccessNotify).append("\"");
		return sb.toString();
	}
}
