/*
 * Robolectric tests of the Act tab, run against a live backend. setUp resets the device and purges
 * the PriceObj and BlockedObj classes through the REST helper. Records are seeded with price().
 * Each test then launches the activity, switches to tab 2 and uses Device.until to wait on
 * MainActivity.ACT_UPDATED or on the list's contents. The tests cover the submit dialog's checks,
 * the spinners' filters and sort, blocked users, a failed load and deleting one's own record.
 */
package lt.jalvazo.fuelprice;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import lt.jalvazo.fuelprice.utils.DateUtils;

/** The Act tab against the running parse-server (backend/services.sh start). */
@RunWith(RobolectricTestRunner.class)
public class ActTest {
	/**
	 * The activity under test, set by Device.launch in each test.
	 */
	MainActivity a;

	@Before public void setUp() throws Exception {
		Device.setUp();
		// Both classes are purged before every test, so counts and lists see only what the test
		// itself adds.
		rest("DELETE", "purge/PriceObj", null);
		rest("DELETE", "purge/BlockedObj", null);
	}
	@After public void tearDown() throws Exception { Device.tearDown(); }

	/** A call to the backend's REST interface with the master key, as an administrator makes it. */
	static JSONObject rest(String method, String path, String body) throws Exception {
		// Each call carries the app id and master key headers and a JSON content type.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", "fuelprice");
		c.setRequestProperty("X-Parse-Master-Key", "fuelprice-master");
		c.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
		}
		// For status 400 and above the error stream is read, so the backend's error JSON is
		// returned instead of an IOException being thrown.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// The \\A delimiter makes the whole response a single token.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		return new JSONObject(text);
	}

	/**
	 * Seeds one record and returns its objectId. price_e is set to price whatever the currency, so
	 * Poland at 7.0 PLN also gets price_e 7.0. station is empty, and day is today minus daysAgo in
	 * DateUtils' integer form.
	 */
	static String price(String country, int fuel, double price, String currency, String town, String user, int daysAgo) throws Exception {
		return rest("POST", "classes/PriceObj", new JSONObject().put("country", country).put("fuel_type", fuel).put("price", price)
				.put("price_e", price).put("currency", currency).put("town", town).put("station", "").put("user", user)
				.put("eu", 1).put("day", DateUtils.dateMinusDInt(daysAgo)).toString()).getString("objectId");
	}

	/**
	 * where is a Parse JSON query, URL-encoded; the result is how many records match it, and {}
	 * counts all of them.
	 */
	static int count(String where) throws Exception {
		return rest("GET", "classes/PriceObj?where=" + java.net.URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results").length();
	}

	/**
	 * Tab 2 is the Act tab; the wait lasts until its load is done and its fragment has a view.
	 */
	ListView actTab() throws Exception {
		a.mViewPager.setCurrentItem(2);
		Device.until(() -> MainActivity.ACT_UPDATED && a.getActFrag() != null && a.getActFrag().getView() != null);
		return a.getActFrag().getListView();
	}

	void reloadWith(Runnable change) throws Exception {
		// ACT_UPDATED is cleared first, so the wait can end only on the load that the change sets
		// off.
		MainActivity.ACT_UPDATED = false;
		change.run();
		Device.until(() -> MainActivity.ACT_UPDATED);
	}

	Dialog openSubmit() throws Exception {
		a.onActClicked();
		// Waits until the activity has set ACT_VAL, then takes the newest dialog as the submit
		// form.
		Device.until(() -> a.ACT_VAL != null);
		return ShadowDialog.getLatestDialog();
	}

	void submit(Dialog d, String price, String town) {
		((EditText) d.findViewById(R.id.act_price_editText)).setText(price);
		((EditText) d.findViewById(R.id.act_town_editText)).setText(town);
		d.findViewById(R.id.act_button).performClick();
	}

	@Test
	public void submittedPriceIsSavedAndListed() throws Exception {
		// Marking Lithuania as one of my countries lets the form open; submitChecks shows it is
		// refused when none is marked.
		Device.prefs().edit().putBoolean("my_lithuania", true).commit();
		a = Device.launch();
		final ListView list = actTab();
		assertTrue(Device.rows(list).isEmpty());
		Dialog d = openSubmit();
		assertEquals("EUR", a.ACT_VAL);
		((EditText) d.findViewById(R.id.act_station_editText)).setText("Circle");
		submit(d, "1.50", "Vilnius");
		Device.until(() -> Device.rows(list).size() == 1);
		assertEquals(a.getString(R.string.vv_act_input_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());
		// The euro price may be written with a point or a comma, depending on the locale; Delete
		// shows because the record is this device's own.
		assertTrue(Device.rows(list).get(0), Device.rows(list).get(0).matches("Lithuania Vilnius, Circle today 1.5 EUR 1[.,]500 EUR Delete"));
		// The stored record carries the device's ANDROID_ID as user, fuel type 1 and today's day.
		assertEquals(1, count("{\"user\":\"" + Device.ANDROID_ID + "\",\"price_e\":1.5,\"fuel_type\":1,\"day\":" + DateUtils.dateMinusDInt(0) + "}"));
		assertEquals("Newest record: today, Lithuania", ((android.widget.TextView) a.getActFrag().getView().findViewById(R.id.header_textView)).getText());
	}

	@Test
	public void filtersSortAndBlockedUsers() throws Exception {
		price("Lithuania", 1, 1.3, "EUR", "Old town", "u2", 10);
		price("Poland", 1, 7.0, "PLN", "Warsaw", "u1", 0);
		price("Lithuania", 0, 1.55, "EUR", "Vilnius", "u2", 0);
		price("Latvia", 1, 1.2, "EUR", "Riga", "spammer", 0);
		// The spammer is now blocked, so the Riga record is never listed.
		rest("POST", "classes/BlockedObj", "{\"user\":\"spammer\"}");
		price("Lithuania", 1, 1.4, "EUR", "Kaunas", "u2", 2);
		Device.prefs().edit().putBoolean("my_poland", true).commit();
		a = Device.launch();
		final ListView list = actTab();
		// With the default filters only Kaunas and Warsaw are listed, in this order; Old town,
		// Vilnius and Riga are left out.
		assertEquals(Device.rows(list).toString(), 2, Device.rows(list).size());
		assertTrue(Device.rows(list).toString(), Device.rows(list).get(0).startsWith("Lithuania Kaunas 2 days ago 1.4 EUR"));
		assertTrue(Device.rows(list).get(1), Device.rows(list).get(1).startsWith("Poland Warsaw today 7 PLN"));
		assertEquals("Newest record: 2 days ago, Lithuania", ((android.widget.TextView) a.getActFrag().getView().findViewById(R.id.header_textView)).getText());
		final ActFragment f = a.getActFrag();
		// SPIN3 at position 2 changes the sort so that Warsaw comes first.
		reloadWith(() -> f.SPIN3.setSelection(2));
		assertTrue(Device.rows(list).get(0).startsWith("Poland Warsaw"));
		// Position 1 is my countries, and only Poland is marked.
		reloadWith(() -> f.SPIN1.setSelection(1));
		assertEquals(1, Device.rows(list).size());
		assertTrue(Device.rows(list).get(0).startsWith("Poland Warsaw"));
		// Country entries start at position 2, so this picks DU.COUNTRIES.get(5), whose name the
		// fragment saves.
		reloadWith(() -> f.SPIN1.setSelection(2 + 5));
		assertEquals("Lithuania", Device.prefs().getString("SPIN1_SELECTION_C_A", ""));
		assertTrue(Device.rows(list).get(0).startsWith("Lithuania Kaunas"));
		// SPIN2 at position 0 lists the fuel type 0 record instead of the type 1 ones.
		reloadWith(() -> f.SPIN2.setSelection(0));
		assertEquals(1, Device.rows(list).size());
		assertTrue(Device.rows(list).get(0).startsWith("Lithuania Vilnius"));
	}

	@Test
	public void submitChecks() throws Exception {
		a = Device.launch();
		a.onActClicked();
		// With no country marked, the form is refused with a toast.
		assertEquals(a.getString(R.string.vv_act_select_country), ShadowToast.getTextOfLatestToast());
		// Marking country 5 as mine lets the form open.
		MainActivity.DU.COUNTRIES.get(5).setMy(true);
		Dialog d = openSubmit();
		submit(d, "1.50", "");
		assertEquals(a.getString(R.string.vv_act_err_town), ShadowToast.getTextOfLatestToast());
		// A failed check keeps the dialog open for another try.
		assertTrue(d.isShowing());
		submit(d, "3.00", "Vilnius");
		assertEquals(a.getString(R.string.vv_act_err_price_big), ShadowToast.getTextOfLatestToast());
		submit(d, "0", "Vilnius");
		assertEquals(a.getString(R.string.vv_act_err_price), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		// every try counts: the fourth one today is refused before the dialog opens
		a.onActClicked();
		assertEquals(a.getString(R.string.vv_act_confirm_count), ShadowToast.getTextOfLatestToast());
		// None of the tries stored a record.
		assertEquals(0, count("{}"));
	}

	@Test
	public void aFailedLoadShowsTheListAgain() throws Exception {
		price("Lithuania", 1, 1.4, "EUR", "Kaunas", "u2", 0);
		a = Device.launch();
		final ListView list = actTab();
		// the backend can't be reached for the next load; the SDK's retries come at once
		ClassLoader cl = getClass().getClassLoader();
		// Points the SDK's private server field at a local port with no backend, so the next load
		// fails.
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(cl, "com.parse.ParseRESTCommand"), "server", new URL("http://localhost:9/parse/"));
		Class<?> request = ReflectionHelpers.loadClass(cl, "com.parse.ParseRequest");
		ReflectionHelpers.callStaticMethod(request, "setDefaultInitialRetryDelay", ReflectionHelpers.ClassParameter.from(long.class, 1L));
		// The sort change starts a reload that can only fail.
		a.getActFrag().SPIN3.setSelection(2);
		Device.until(() -> !MainActivity.SHOW_UPDATE_PROGRESS_A);
		assertEquals(View.GONE, a.getActFrag().getView().findViewById(R.id.head_progressBar).getVisibility());
		// After the failed load the progress bar is gone and the list still shows the earlier row.
		assertTrue(list.isShown());
		assertEquals(1, Device.rows(list).size());
		// Restores the SDK's retry delay to 1000 ms for later tests in this process.
		ReflectionHelpers.callStaticMethod(request, "setDefaultInitialRetryDelay", ReflectionHelpers.ClassParameter.from(long.class, 1000L));
	}

	@Test
	public void ownRecordCanBeDeleted() throws Exception {
		// Seeded with the device's ANDROID_ID as user, so the app lists it as this device's own
		// record.
		final String own = price("Lithuania", 1, 1.4, "EUR", "Kaunas", Device.ANDROID_ID, 0);
		price("Lithuania", 1, 1.5, "EUR", "Vilnius", "u2", 0);
		a = Device.launch();
		ListView list = actTab();
		// Only the own record's row shows the Delete control.
		assertTrue(Device.rows(list).get(0).endsWith(" Delete"));
		assertFalse(Device.rows(list).get(1).endsWith(" Delete"));
		// The list's adapter counts the header, so position 1 is the first record, the own one.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.act_delete_textView).performClick();
		// Confirms the delete in the alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.until(() -> count("{\"objectId\":\"" + own + "\"}") == 0);
		// Only the other user's record is left.
		assertEquals(1, count("{}"));
	}
}
