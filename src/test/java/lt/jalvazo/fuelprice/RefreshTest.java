/*
 * Robolectric tests of when the fuel price update runs: at start in interstitial and banner ad
 * modes, with no network, and from the refresh menu. The main looper's clock is advanced by hand
 * to get past the wait before an update. The stored Germany diesel price shows whether an update
 * has written data.
 */
package lt.jalvazo.fuelprice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import lt.jalvazo.fuelprice.utils.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
	@Before public void setUp() { Device.setUp(); }
	@After public void tearDown() throws Exception { Device.tearDown(); }

	@Test
	public void interstitialModeStartsAfterTheAdFallback() throws Exception {
		final MainActivity a = Device.start();
		// At 14 seconds the update is running with its dialog up but has stored nothing yet; two
		// more seconds let it finish and close the dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertTrue(a.FUEL_UPDATING);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(Device.price("dyz_e", "Germany"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Device.until(() -> !a.FUEL_UPDATING);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1.65", Device.price("dyz_e", "Germany"));
		assertEquals(DateUtils.getDateStrFromTempl("yyyy-MM-dd", null, null), Device.prefs().getString("FUEL_LAST_UPDATE", ""));
	}

	@Test
	public void bannerModeStartsAtOnceAndShowsTheBanner() throws Exception {
		// Ad type 2 selects banner mode, in which the update starts without waiting for an ad.
		Device.prefs().edit().putString("pref_ad_type", "2").commit();
		final MainActivity a = Device.start();
		// the clock stands still: no ad fallback is waited for
		Device.until(() -> !a.FUEL_UPDATING);
		assertEquals("1.65", Device.price("dyz_e", "Germany"));
		// non-euro prices come from the rates of the day: 6.11 PLN / 4.0 * 0.92, and three
		// months back 6.33 PLN / 3.96 * 0.92
		assertEquals("1.405", Device.price("dyz_e", "Poland"));
		assertEquals("1.471", Device.price("dyz_c", "Poland"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void refreshWithoutNetworkFetchesNothing() throws Exception {
		Device.wifi = false;
		MainActivity a = Device.launch();
		assertNull(Device.price("dyz_e", "Germany"));
		assertEquals("", Device.prefs().getString("FUEL_LAST_UPDATE", ""));
		// Wrapping a Robolectric menu item in the ActionBarSherlock wrapper lets the test call the
		// menu handler the way a tap on Refresh would.
		a.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(R.id.action_refresh)));
		assertFalse(a.FUEL_UPDATING);
		assertEquals(a.getString(R.string.no_conn), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshMenuUpdatesAgainOnTheSameDay() throws Exception {
		final MainActivity a = Device.launch();
		// All prices are deleted first, so a Germany price found afterwards can come only from
		// this same-day refresh.
		Device.context().getContentResolver().delete(lt.jalvazo.fuelprice.db.DBContract.CONTENT_URI_PRICES, null, null);
		a.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(R.id.action_refresh)));
		assertTrue(a.FUEL_UPDATING);
		// Sixteen seconds matches the 14 plus 2 seconds the interstitial-mode test advances before
		// its update ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		Device.until(() -> !a.FUEL_UPDATING);
		assertEquals("1.65", Device.price("dyz_e", "Germany"));
	}
}
