/*
 * Drives a first launch under Robolectric, from the splash screen through the guide's start button
 * to the main screen. It then prints the side menu and the video list to standard output and
 * renders the main window into a PNG. The real sleeps let background threads run, while idleFor
 * moves the paused main looper's clock forward so that its delayed messages fire.
 */
package net.garredor.emergencypro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import net.garredor.emergencypro.activity.MainActivity;
import net.garredor.emergencypro.activity.NavActivity;
import net.garredor.emergencypro.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part on a first run. Splash, then the guide, its start button, the main screen;
 * prints what the main screen shows and saves target/main-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		// Flow.next takes the activity intent the app asked for last, asserts its class and builds
		// that activity, as the system would.
		NavActivity nav = Flow.next(NavActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		nav.findViewById(R.id.ib_start).performClick();
		final MainActivity main = Flow.next(MainActivity.class);
		// The list's adapter is set later, so this idles the main looper and polls for up to 15
		// seconds.
		Flow.waitUntil(() -> main.getListView().getAdapter() != null);

		System.out.println("== " + text(main, R.id.tv_user_info));
		ViewGroup items = (ViewGroup) main.findViewById(R.id.ll_user_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			System.out.println("menu: " + text(item, R.id.tv_user_item_name)
					+ (item.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		// The cast expects the list to have a header, so that its adapter is a
		// HeaderViewListAdapter; any other adapter throws ClassCastException.
		ListAdapter rows = ((HeaderViewListAdapter) main.getListView().getAdapter()).getWrappedAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh, unattached row for each index.
			View row = rows.getView(i, null, main.getListView());
			System.out.println("video: " + text(row, R.id.tv_downloaed_item_name) + " | "
					+ text(row, R.id.tv_downloaed_item_duration) + " | " + state(row));
		}
		View screen = main.getWindow().getDecorView();
		// The decor view must already be laid out, because createBitmap throws on a width or
		// height of zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and try-with-resources closes the stream
		// even when compress fails.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/main-screen.png");
	}

	/** The row's state as its overlays show it. */
	private static String state(View row) {
		// ids and states are parallel arrays. The first visible overlay in this order decides, so
		// a row showing both the pause and play icons reports the pause state. When none is
		// visible, the fixed text below is returned.
		int[] ids = { R.id.iv_video_download, R.id.iv_video_pause, R.id.iv_video_play, R.id.iv_video_waiting,
				R.id.tv_video_state };
		String[] states = { "可下载", "已暂停", "已下载", "等待中", text(row, R.id.tv_video_state) };
		for (int i = 0; i < ids.length; i++) {
			if (row.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
				return states[i];
			}
		}
		return "未解锁";
	}

	/**
	 * parent must be a View or a MainActivity; any other object throws ClassCastException.
	 */
	private static String text(Object parent, int id) {
		View view = parent instanceof View ? ((View) parent).findViewById(id)
				: ((MainActivity) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
