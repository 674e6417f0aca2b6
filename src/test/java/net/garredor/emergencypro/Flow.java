package net.garredor.emergencypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.garredor.emergencypro.activity.LoginActivity;
import net.garredor.emergencypro.activity.MainActivity;
import net.garredor.emergencypro.activity.RechargeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Steps of the tests: the device's part (time, storage, network), screens, clicks, what a screen or toast says. */
public class Flow {
	/** Runs the main looper until the condition holds, while background work goes on (15 s at most). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is 15 s of real time, not looper time.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Posted results reach the main thread before the condition is read. The condition
			// itself runs on the test thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Real sleep lets background threads make progress between checks.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Starts, as the system does, the activity that the app asked for last; it must be of the given class. */
	public static <T extends Activity> T next(Class<T> type) {
		// This takes the intent off the queue, so the next call sees the following one.
		Intent intent = nextStarted();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() drives the activity through create, start and resume, so it is ready for clicks.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The intent of the next activity that the app asked for (null when none). */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The text of the newest custom toast (null when none was shown). */
	public static String toast() {
		// The toast's view must hold tv_toast_text. The same toast is returned until a newer one
		// is shown.
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null
				: ((TextView) toast.getView().findViewById(R.id.tv_toast_text)).getText().toString();
	}

	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Which networks are connected. */
	public static void network(boolean mobile, boolean wifi) {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		int[] types = { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI };
		boolean[] on = { mobile, wifi };
		for (int i = 0; i < 2; i++) {
			NetworkInfo.State state = on[i] ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
			// State and DetailedState share the names CONNECTED and DISCONNECTED, so valueOf maps
			// one to the other. Both types are set on every call, so a later call replaces all of
			// the earlier state.
			shadowOf(manager).setNetworkInfo(types[i], ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.valueOf(state.name()), types[i], 0, true, state));
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Starts the main screen (with the intent, when given) and waits until its list is loaded. */
	public static ActivityController<MainActivity> openMain(Intent intent) throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The adapter is only set once the list is loaded.
		waitUntil(() -> rows(main.get().getListView()) != null);
		return main;
	}

	/** The side-menu item with this title. */
	public static View menuItem(MainActivity main, String title) {
		ViewGroup items = (ViewGroup) main.findViewById(R.id.ll_user_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (title.equals(text(items.getChildAt(i), R.id.tv_user_item_name))) {
				return items.getChildAt(i);
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The adapter of the list's rows (the one inside, when the list has a header). */
	public static ListAdapter rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// For a list with a header, getAdapter wraps the row adapter.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** Row i of the screen's list as the list shows it now. */
	public static View row(ListActivity screen, int i) {
		// With no convertView, each call builds a fresh row. A row kept from an earlier call does
		// not follow later changes in the list.
		return rows(screen.getListView()).getView(i, null, screen.getListView());
	}

	/** Presses the button that shows this text. */
	public static void click(Activity screen, String label) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches substrings and ignores case, so the exact text is checked
		// below.
		screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button && label.equals(((Button) v).getText().toString())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError(label);
	}

	/** Types the account and password into the login screen and presses 登录. */
	public static void pressLogin(LoginActivity login, String cardno, String password) {
		((EditText) login.findViewById(R.id.et_login_account)).setText(cardno);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		click(login, "登录");
	}

	/** Logs in on the login screen and waits until the screen closes. */
	public static void logIn(LoginActivity login, String cardno, String password) throws Exception {
		pressLogin(login, cardno, password);
		// The login screen finishes only after a successful login, so a failed login times out
		// here.
		waitUntil(login::isFinishing);
	}

	/** Types the recharge card's number and password and presses 充值. */
	public static void pressRecharge(RechargeActivity recharge, String cardno, String password) {
		((EditText) recharge.findViewById(R.id.rechargeCode)).setText(cardno);
		((EditText) recharge.findViewById(R.id.rechargePsd)).setText(password);
		click(recharge, "充值");
	}

	/** Presses a button of the newest dialog; the main looper then runs what it posted. */
	public static void pressDialogButton(int which) {
		// This acts on the newest dialog even if it is already closed. With no dialog at all, it
		// throws.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The texts of these views, joined by "|". */
	public static String text(Object parent, int... ids) {
		String s = "";
		for (int i = 0; i < ids.length; i++) {
			// parent is an Activity or a View. Anything else throws ClassCastException.
			View v = parent instanceof Activity ? ((Activity) parent).findViewById(ids[i]) : ((View) parent).findViewById(ids[i]);
			// Only texts after the first get a separator: ids a and b give "a|b".
			s += (i > 0 ? "|" : "") + ((TextView) v).getText();
		}
		return s;
	}
}
