/*
 * Drives the 推荐好友 screen and WXEntryActivity, reusing PurchaseTest's helpers and its cleanUp.
 * Umeng shares answer at once with the code set by UMServiceFactory.setShareResult, which is -101
 * unless changed. WeChat shares leave as an intent to com.tencent.mm once installWeChat has run. A
 * WeChat reply is given by starting WXEntryActivity with the _wxapi_baseresp_errcode extra that
 * IWXAPI.handleIntent reads. What follows a successful reply depends on the ISBUY flag in
 * userInfo.
 */
package net.garredor.emergencypro;

import static net.garredor.emergencypro.Flow.*;
import static net.garredor.emergencypro.PurchaseTest.assertPay;
import static net.garredor.emergencypro.PurchaseTest.grid;
import static net.garredor.emergencypro.PurchaseTest.installWeChat;
import static net.garredor.emergencypro.PurchaseTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.umeng.socialize.controller.UMServiceFactory;

import net.garredor.emergencypro.activity.PurchaseToLoginActivity;
import net.garredor.emergencypro.activity.ShareActivity;
import net.garredor.emergencypro.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Sharing: 推荐好友 (ShareActivity) through Umeng share and WeChat, and WeChat's answer (WXEntryActivity). */
@RunWith(AppTestRunner.class)
public class ShareTest {

	@After
	public void tearDown() {
		PurchaseTest.cleanUp();
	}

	@Test
	public void recommendToFriends() throws Exception {
		ShareActivity a = open(ShareActivity.class, null);
		// Five platforms that share directly through Umeng; with no result set, each must fail
		// with -101.
		for (int id : new int[] { R.id.ib_share_sina, R.id.ib_share_qqweibo, R.id.ib_share_renren,
				R.id.ib_share_qzone, R.id.ib_share_douban }) {
			// Clearing the toasts first means the toast checked is the one from this button, not
			// from the one before.
			ShadowToast.reset();
			a.findViewById(id).performClick();
			assertEquals("分享失败[-101] 没有授权", Flow.toast());
		}
		// Failed shares leave isShare unset; one share answered 200 sets it.
		assertFalse(prefs("userInfo").getBoolean("isShare", false));
		UMServiceFactory.setShareResult(200);
		a.findViewById(R.id.ib_share_qzone).performClick();
		assertTrue(prefs("userInfo").getBoolean("isShare", false));

		// This button shares through WeChat instead of Umeng, so it needs the package installed
		// first.
		a.findViewById(R.id.ib_share_pyq).performClick();
		assertEquals("你还没有安装微信", Flow.toast());
		installWeChat();
		a.findViewById(R.id.ib_share_pyq).performClick();
		Intent sent = nextStarted();
		assertEquals("com.tencent.mm", sent.getPackage());
		assertTrue(sent.getStringExtra("_wxobject_text").startsWith("赢得时间意味着留住生命"));
		// A share from this screen stores ISBUY false, unlike the purchase screen, so a later
		// WeChat answer opens no pay screen.
		assertFalse(prefs("userInfo").getBoolean("ISBUY", true));
	}

	@Test
	public void weChatAnswerAfterPurchaseShare() throws Exception {
		PurchaseToLoginActivity buy = open(PurchaseToLoginActivity.class, null);
		Flow.waitUntil(() -> text(buy, R.id.tv_price_purchase_to_login).equals("￥30.00"));
		installWeChat();
		grid(buy, 5); // 微信朋友圈
		assertEquals("com.tencent.mm", nextStarted().getPackage());

		// errCode 0 is BaseResp.ErrCode.ERR_OK.
		WXEntryActivity wx = answer(0);
		assertEquals("分享成功", Flow.toast());
		assertTrue(prefs("userInfo").getBoolean("isShare", false));
		// After a purchase share, the answer opens the pay screen with the share discount: 25.00
		// total, 5.0 off, 30.00 list, for one account.
		assertEquals("1", assertPay("25.00", "5.0", "30.00").getStringExtra("NUMBER"));
		assertTrue(wx.isFinishing());
	}

	@Test
	public void weChatFailureOrPlainShare() throws Exception {
		// -2 is a failed share: the screen still finishes, shows 分享失败 and leaves isShare unset.
		assertTrue(answer(-2).isFinishing());
		assertEquals("分享失败", Flow.toast());
		assertFalse(prefs("userInfo").getBoolean("isShare", false));

		// With ISBUY false, a successful answer only records isShare and starts nothing.
		prefs("userInfo").edit().putBoolean("ISBUY", false).commit(); // as 推荐好友 leaves it
		assertTrue(answer(0).isFinishing());
		assertTrue(prefs("userInfo").getBoolean("isShare", false));
		assertNull(nextStarted());
	}

	/** WeChat's answer to WXEntryActivity, as the WeChat app sends it. */
	private static WXEntryActivity answer(int errCode) {
		// handleIntent turns this extra into a BaseResp. Without it the intent gives -1 and is not
		// handled as an answer.
		Intent intent = new Intent(app(), WXEntryActivity.class)
				.putExtra("_wxapi_baseresp_errcode", errCode);
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}
}
