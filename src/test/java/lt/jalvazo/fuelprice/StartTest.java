/*
 * Robolectric tests of app start: the tab set and start tab with the first update, rates worked
 * out from stored prices, and the double back press that ends the process.
 */
package lt.jalvazo.fuelprice;

import static org.junit.Assert.*;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import lt.jalvazo.fuelprice.db.DBContract;
import lt.jalvazo.fuelprice.utils.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before public void setUp() { Device.setUp(); }
	@After public void tearDown() throws Exception { Device.tearDown(); }

	@Test
	public void startOpensPricesTabOfSixAndRefreshes() throws Exception {
		// A plain launch opens tab 1, PRICES, writes both map HTML files and runs an update that
		// ends with the success toast.
		MainActivity a = Device.launch();
		List<String> titles = Device.texts(a.findViewById(R.id.tabs));
		assertEquals("[OIL, PRICES, ACT, WAGES, CURRENCIES, COUNTRIES]", titles.toString());
		assertEquals(1, a.mViewPager.getCurrentItem());
		assertTrue(new File(MainActivity.MAP_WAGE_HTML).exists());
		assertTrue(new File(MainActivity.MAP_RU_HTML).exists());
		assertEquals(a.getString(R.string.vv_update_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("1.65", Device.price("dyz_e", "Germany"));
	}

	@Test
	public void startDerivesRatesFromStoredPrices() throws Exception {
		String today = DateUtils.getDateStrFromTempl("yyyy-MM-dd", null, null);
		// Today's date is stored as the last update, and the two rows inserted below are the
		// stored prices the rates come from.
		Device.prefs().edit().putString("FUEL_LAST_UPDATE", today).commit();
		insert(today, "Poland", "PLN", "1.50", "6.00");
		insert(today, "Norway", "NOK", "0", null);
		Device.start();
		// Poland's rate is dyz_v over dyz_e: 6.00 / 1.50 = 4.
		Device.until(() -> MainActivity.DU.getRateByCurrency("PLN") == 4f);
		// a zero euro price gives no rate, so it stays at 1
		assertEquals(1f, MainActivity.DU.getRateByCurrency("NOK"), 0f);
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		MainActivity a = Device.launch();
		// Clearing earlier kill records means wasKilled reflects only the presses below.
		ShadowProcess.clearKilledProcesses();
		a.onBackPressed();
		assertEquals(a.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		a.onBackPressed();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/**
	 * Writes one prices row through the content resolver; dyz_v may be null, as it is for Norway.
	 */
	static void insert(String date, String country, String val, String dyz_e, String dyz_v) {
		ContentValues cv = new ContentValues();
		cv.put("date", date);
		cv.put("country", country);
		cv.put("val", val);
		cv.put("dyz_e", dyz_e);
		cv.put("dyz_v", dyz_v);
		Device.context().getContentResolver().insert(DBContract.CONTENT_URI_PRICES, cv);
	}
}
