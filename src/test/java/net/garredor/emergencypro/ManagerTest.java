/*
 * Walks the download manager screen from start to finish, reusing DownloadTest's helpers to tap
 * main-screen rows, run the download service and read stored rows by video id. Video 1 is
 * downloaded fully and video 2 only started, then 我的下载 is opened to check row order, playback and
 * removal.
 */
package net.garredor.emergencypro;

import static net.garredor.emergencypro.DownloadTest.file;
import static net.garredor.emergencypro.DownloadTest.runService;
import static net.garredor.emergencypro.DownloadTest.stored;
import static net.garredor.emergencypro.DownloadTest.tap;
import static net.garredor.emergencypro.Flow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import java.util.Locale;

import net.garredor.emergencypro.activity.MainActivity;
import net.garredor.emergencypro.activity.ManagerActivity;
import net.garredor.emergencypro.activity.PlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The download manager (我的下载). */
@RunWith(AppTestRunner.class)
public class ManagerTest {
	/**
	 * Lists the finished, downloading and paused rows newest first; browse mode plays a finished row;
	 * "操作" shows the checkboxes and the remove bar, and removing resets each ticked row and deletes its file.
	 */
	@Test
	public void managerListsPlaysAndDeletes() throws Exception {
		// The expected 已下载:0.0% text uses a dot, so the percentage must come out with a dot even
		// under a decimal-comma locale.
		Locale.setDefault(Locale.GERMANY); // a decimal comma; Robolectric restores the locale after the test
		DownloadTest.device(true, true);
		MainActivity main = openMain(null).get();
		tap(main, 0);
		runService();
		// Video 1 must reach status 4 before row 1 is tapped, which leaves one finished row and
		// one unfinished row.
		DownloadTest.waitStatus(1, 4);
		tap(main, 1);
		menuItem(main, "我的下载").performClick();
		ManagerActivity manager = Flow.next(ManagerActivity.class);

		// Newest first: the video tapped second is listed above the finished one.
		assertEquals(2, manager.getListView().getAdapter().getCount());
		assertEquals("海姆立克急救法", text(row(manager, 0), R.id.tv_complete_name));
		assertEquals("已下载:0.0%", text(row(manager, 0), R.id.tv_video_state));
		assertEquals(View.VISIBLE, row(manager, 0).findViewById(R.id.tv_video_state).getVisibility());
		View done = row(manager, 1);
		assertEquals("心肺复苏", text(done, R.id.tv_complete_name));
		assertEquals(View.VISIBLE, done.findViewById(R.id.iv_video_play).getVisibility());
		assertEquals(View.INVISIBLE, done.findViewById(R.id.cb_remove).getVisibility());
		done.performClick();
		PlayActivity play = Flow.next(PlayActivity.class);
		// Playback gets the local file path of video 1 and a from value of 1.
		assertEquals(file(1).getPath(), play.getIntent().getStringExtra("url"));
		assertEquals(1, play.getIntent().getIntExtra("from", -1));

		// Manage mode relabels the button to 取消 and shows the remove bar as a popup window.
		manager.findViewById(R.id.bt_manage).performClick();
		assertEquals("取消", text(manager.getWindow().getDecorView(), R.id.bt_manage));
		PopupWindow bar = shadowOf(app()).getLatestPopupWindow();
		assertTrue(bar.isShowing());
		View remove = bar.getContentView().findViewById(R.id.completed_remove);
		remove.performClick();
		assertEquals("没有选中任何视频", Flow.toast());
		// The row is fetched again because manage mode redraws the list with its checkboxes shown.
		done = row(manager, 1);
		assertEquals(View.VISIBLE, done.findViewById(R.id.cb_remove).getVisibility());
		done.performClick();
		assertTrue(((CheckBox) done.findViewById(R.id.cb_remove)).isChecked());
		remove.performClick();
		assertEquals("共删除了1个视频", Flow.toast());
		// Removing resets video 1's status and downloaded flag to "0" and deletes its file, while
		// unticked video 2 keeps status "3".
		assertEquals("0", stored(1, "status"));
		assertEquals("0", stored(1, "downloaded_flag"));
		assertFalse(file(1).exists());
		assertEquals("3", stored(2, "status"));
	}
}
