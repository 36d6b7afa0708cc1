package lt.jalvazo.fuelprice;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import lt.jalvazo.fuelprice.db.DBContract;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Sets the test device up as a phone has it (its ANDROID_ID, a Google account, a Wi-Fi network or
 * none), runs the main looper until background work is done, and resets the app's process-wide
 * state between tests, as a new process would have it.
 */
public final class Device {
	static final String ANDROID_ID = "a1b2c3d4e5f60718";
	static final String EMAIL = "driver@example.com";

	private Device() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/** A phone with its id and account, on Wi-Fi, in a fresh process. */
	static void setUp() {
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		shadowOf(AccountManager.get(context())).addAccount(new Account(EMAIL, "com.google"));
		wifi = true;
		MainActivity.WAGE_UPDATED = false;
		MainActivity.ACT_UPDATED = false;
		MainActivity.SHOW_UPDATE_PROGRESS = false;
		MainActivity.SHOW_UPDATE_PROGRESS_W = false;
		MainActivity.SHOW_UPDATE_PROGRESS_A = false;
		MainActivity.LAST_RECORD = "";
		MainActivity.A_EMS = "";
		MainActivity.DU.APRICES.clear();
		MainActivity.DU.jo = null;
	}

	/**
	 * Lets the app's loads in flight finish (10 s at most), so that none lands in the next test,
	 * then drops the Parse SDK's set-up, which it keeps per process: each test's application
	 * initialises it anew.
	 */
	static void tearDown() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while ((MainActivity.SHOW_UPDATE_PROGRESS || MainActivity.SHOW_UPDATE_PROGRESS_W || MainActivity.SHOW_UPDATE_PROGRESS_A)
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(Device.class.getClassLoader(), "com.parse.ParsePlugins"), "reset");
	}

	/** Whether the next launched activity finds a Wi-Fi network. */
	static boolean wifi;

	/** A connected Wi-Fi network, or none; the mobile network is down either way. */
	static void network(Context context, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
	}

	private static NetworkInfo info(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** Runs the main looper until the condition holds, at most 30 s. */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app as the launcher does, on the network that wifi says. */
	static MainActivity start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		network(c.get(), wifi);
		return c.start().postCreate(null).resume().visible().get();
	}

	/** Starts the app and waits out the daily refresh it makes on resume, ad fallback included. */
	static MainActivity launch() throws Exception {
		final MainActivity a = start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		until(() -> !a.FUEL_UPDATING && !MainActivity.SHOW_UPDATE_PROGRESS);
		return a;
	}

	/** The value of a column in today's row of the country. */
	static String price(String column, String country) {
		Cursor c = context().getContentResolver().query(DBContract.CONTENT_URI_PRICES, new String[] { column },
				"country=? and date=(select max(p.date) from prices p)", new String[] { country }, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** The shown texts of each list row below the header, joined by spaces. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
			rows.add(TextUtils.join(" ", texts(adapter.getView(i, null, list))));
		}
		return rows;
	}

	/** The texts of the visible text views in a view tree. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
