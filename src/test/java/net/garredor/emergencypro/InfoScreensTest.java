/*
 * Drives the side menu's information screens from MainActivity under Robolectric and checks both
 * what each screen shows and what reaches ApiServer. Each test opens a new main screen with
 * main(), which keeps its controller in the main field so that back() can later pause and resume
 * it. open() clicks a menu item, takes the started activity from Flow.next and checks that its
 * title bar matches. Login tests register the account in ApiServer first, and tearDown resets the
 * server after every test.
 */
package net.garredor.emergencypro;

import static net.garredor.emergencypro.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import net.garredor.emergencypro.activity.AboutExpertActivity;
import net.garredor.emergencypro.activity.AboutUsActivity;
import net.garredor.emergencypro.activity.FeedbackActivity;
import net.garredor.emergencypro.activity.LoginActivity;
import net.garredor.emergencypro.activity.LongYuanQiKanActivity;
import net.garredor.emergencypro.activity.MainActivity;
import net.garredor.emergencypro.activity.StatementActivity;
import net.garredor.emergencypro.util.PrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** The side menu's information screens: disclaimer, about, experts, feedback, journal. */
@RunWith(AppTestRunner.class)
public class InfoScreensTest {
	/**
	 * Set by main() and used by back() to replay a return to the screen, so back() must only be
	 * called after main() in the same test.
	 */
	private ActivityController<MainActivity> main;

	@After
	public void tearDown() {
		// JUnit runs this after every test, whether it passed or failed, so server state built up
		// in one test does not reach the next.
		ApiServer.reset();
	}

	@Test
	public void statementShowsFourPartsAsRenderedHtml() throws Exception {
		StatementActivity s = open("免责声明", StatementActivity.class);
		String[] heads = { "一、内容说明", "二、使用责任", "三、账号与费用", "四、其他" };
		int[] ids = { R.id.statement1, R.id.statement2, R.id.statement3, R.id.statement4 };
		// Each of the four views must start with its numbered head, contain no leftover '<' and
		// carry at least one StyleSpan. Together these show that the HTML source was parsed into
		// styled text and not shown raw.
		for (int i = 0; i < ids.length; i++) {
			CharSequence t = ((TextView) s.findViewById(ids[i])).getText();
			assertTrue(t.toString(), t.toString().startsWith(heads[i]));
			assertFalse(t.toString(), t.toString().contains("<"));
			assertTrue(((Spanned) t).getSpans(0, t.length(), StyleSpan.class).length > 0);
		}
	}

	@Test
	public void aboutShowsAppNameAndVersion() throws Exception {
		AboutUsActivity a = open("关于我们", AboutUsActivity.class);
		assertEquals("急救宝典", text(a, R.id.tv_about_app_name));
		assertEquals("版本：1.0", text(a, R.id.tv_about_version));
	}

	@Test
	public void expertsListsWhatTheServerSends() throws Exception {
		AboutExpertActivity a = open("专家团队", AboutExpertActivity.class);
		final ListView list = (ListView) a.findViewById(R.id.lv_about_expert);
		// The adapter is only set once the expert call has answered, so reading it straight away
		// could give null.
		Flow.waitUntil(() -> list.getAdapter() != null);
		ListAdapter rows = list.getAdapter();
		String[][] experts = { { "张建华", "急诊科主任医师", "从事院前急救工作二十余年，擅长心肺复苏与创伤救治。" },
				{ "李晓梅", "急救中心副主任护师", "长期开展社区急救培训，擅长止血包扎与骨折固定。" },
				{ "王志强", "儿科急救专家", "专注儿童意外伤害的预防与现场处置。" } };
		// The row count must equal the three experts expected from the server: no more, no fewer.
		assertEquals(experts.length, rows.getCount());
		for (int i = 0; i < experts.length; i++) {
			// A null convertView makes the adapter build a new row each time. The three texts are
			// compared as one list so that a mismatch reports all of them together.
			View row = rows.getView(i, null, list);
			assertEquals(Arrays.asList(experts[i]), Arrays.asList(text(row, R.id.tv_expert_name),
					text(row, R.id.tv_expert_title), text(row, R.id.tv_expert_intro)));
			final ImageView img = (ImageView) row.findViewById(R.id.iv_expert_img);
			// Each row's picture arrives separately from its texts, so the test waits for every
			// row's drawable in turn.
			Flow.waitUntil(() -> img.getDrawable() != null);
		}
	}

	@Test
	public void feedbackRefusesEmptyTextAndSendsText() throws Exception {
		final FeedbackActivity f = open("意见反馈", FeedbackActivity.class);
		TextView content = (TextView) f.findViewById(R.id.et_feedback_content);
		// The send button is taken as the second child of the text field's parent, not looked up
		// by id.
		View send = ((ViewGroup) content.getParent()).getChildAt(1);
		// Spaces only: the refusal below shows that blank text counts as empty.
		content.setText("  ");
		send.performClick();
		assertEquals("请输入反馈内容", Flow.toast()); // shown at once: no call was made
		assertFalse(f.isFinishing());
		content.setText("希望增加溺水急救的视频");
		send.performClick();
		// The screen only finishes after the send call has completed, so the test waits for it.
		Flow.waitUntil(() -> f.isFinishing());
		assertEquals("感谢您的反馈", Flow.toast());
		assertEquals(Arrays.asList("希望增加溺水急救的视频"), ApiServer.feedbacks());
		// Exactly two toasts over the whole test, the refusal and the thanks, so the refused click
		// showed nothing more.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void journalOpensItsSiteForLoggedInAccount() throws Exception {
		ApiServer.addAccount("81000001", "123456");
		MainActivity m = main();
		// Before any login the journal item is hidden.
		assertEquals(View.GONE, menuItem(m, "龙源期刊").getVisibility());
		// login() returns once a toast has appeared; the screen finishing is what marks the login
		// as successful.
		assertTrue(login(m, "81000001", "123456").isFinishing());
		back(m);
		menuItem(m, "龙源期刊").performClick();
		LongYuanQiKanActivity l = Flow.next(LongYuanQiKanActivity.class);
		assertEquals("龙源期刊", text(l, R.id.tv_base_title));
		WebView web = (WebView) l.findViewById(R.id.wv_longyuan);
		// The web view must have been asked to load the journal's site.
		assertEquals("http://www.qikan.com.cn/", shadowOf(web).getLastLoadedUrl());
	}

	/** The menu shows the journal only to a logged-in account whose jump is 1, and opens it only online. */
	@Test
	public void journalNeedsLoginJumpOneAndNetwork() throws Exception {
		ApiServer.addAccount("81000002", "123456");
		MainActivity m = main();
		LoginActivity l = login(m, "81000002", "654321");
		assertEquals("账号或密码错误", Flow.toast()); // the server's success "0" message
		assertFalse(l.isFinishing());
		back(m);
		assertEquals(View.GONE, menuItem(m, "龙源期刊").getVisibility());

		assertTrue(login(m, "81000002", "123456").isFinishing());
		// Writing jump straight into the userInfo preferences takes the place of the server's
		// answer, so each visibility rule can be checked on its own.
		PrefsUtil.setInt(m, "userInfo", "jump", 0);
		back(m);
		assertEquals(View.GONE, menuItem(m, "龙源期刊").getVisibility());

		PrefsUtil.setInt(m, "userInfo", "jump", 1);
		back(m);
		// Offline, even a visible item only shows a toast and starts no screen.
		network(false, false);
		menuItem(m, "龙源期刊").performClick();
		assertEquals("检查网络连接", Flow.toast());
		assertNull(nextStarted());
	}

	/** A failed expert call: no network (refused before the call), then a server that can't be reached. */
	@Test
	public void expertsCallFailures() throws Exception {
		MainActivity m = main();
		// With no network the call is refused before it is made, so the toast shows and no adapter
		// is set.
		network(false, false);
		AboutExpertActivity a = open(m, "专家团队", AboutExpertActivity.class);
		assertEquals("请检查网络", Flow.toast());
		assertNull(((ListView) a.findViewById(R.id.lv_about_expert)).getAdapter());

		network(true, false);
		// These proxy settings apply to the whole JVM, so the finally block must clear them, or
		// later connections in this run would fail too.
		System.setProperty("socksProxyHost", "127.0.0.1"); // the connection to the server fails
		System.setProperty("socksProxyPort", "9");
		try {
			a = open(m, "专家团队", AboutExpertActivity.class);
			final String failure = a.getString(R.string.request_failure);
			Flow.waitUntil(() -> failure.equals(Flow.toast()));
			assertNull(((ListView) a.findViewById(R.id.lv_about_expert)).getAdapter());
		} finally {
			System.clearProperty("socksProxyHost");
			System.clearProperty("socksProxyPort");
		}
		// The JSON is handed directly to the screen's result handler without any network call,
		// which tests the branch where success is "1" but the list is missing.
		a.onPostExecute("{\"success\":\"1\",\"message\":\"\"}"); // an answer without the list
		assertEquals(a.getString(R.string.response_failure), Flow.toast());
	}

	/** MainActivity with its video list loaded. */
	private MainActivity main() throws Exception {
		main = openMain(null);
		return main.get();
	}

	/**
	 * Opens a fresh main screen first, so each call starts from a newly set up MainActivity.
	 */
	private <T extends Activity> T open(String title, Class<T> type) throws Exception {
		return open(main(), title, type);
	}

	/** Clicks the side-menu item and starts its screen, whose title bar must show the title. */
	private static <T extends Activity> T open(MainActivity m, String title, Class<T> type) {
		// The item must be clickable from the closed menu; the title is then checked on the
		// started screen.
		menuItem(m, title).performClick();
		T screen = Flow.next(type);
		assertEquals(title, text(screen, R.id.tv_base_title));
		return screen;
	}

	/** Logs in from the menu's account line; returns the login screen once the call has ended. */
	private static LoginActivity login(MainActivity m, String cardno, String password) throws Exception {
		m.findViewById(R.id.user_info).performClick();
		final LoginActivity l = Flow.next(LoginActivity.class);
		// Clearing the toasts makes the wait below end on this login's toast only, not on one left
		// over from an earlier step.
		ShadowToast.reset();
		pressLogin(l, cardno, password);
		// Any toast ends the wait, whether the login succeeded or failed; callers decide which it
		// was from isFinishing.
		Flow.waitUntil(() -> ShadowToast.getLatestToast() != null);
		return l;
	}

	/** Back on the main screen (its reload after a login ended). */
	private void back(final MainActivity m) throws Exception {
		// Pausing and resuming replays the return from the login screen. The wait then needs the
		// reLoad flag cleared and a list adapter set before the test goes on.
		main.pause().resume();
		Flow.waitUntil(() -> !PrefsUtil.getBoolean(m, "userInfo", "reLoad", false) && m.getListView().getAdapter() != null);
	}
}
