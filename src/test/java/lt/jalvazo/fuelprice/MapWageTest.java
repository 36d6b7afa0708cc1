/*
 * Robolectric tests of the map icons and the wages tab. Each test launches the main activity, taps
 * a map icon, and checks the intent that tap starts, the price data file written for the map page,
 * and the map activity built from that intent. Preferences and database rows changed before the
 * tap decide which map and which data are produced.
 */
package lt.jalvazo.fuelprice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import lt.jalvazo.fuelprice.db.DBContract;

@RunWith(RobolectricTestRunner.class)
public class MapWageTest {
	MainActivity a;

	/**
	 * The map icon lives in the prices fragment's view, so setup waits for that view to exist
	 * after launch.
	 */
	@Before public void setUp() throws Exception {
		Device.setUp();
		a = Device.launch();
		Device.until(() -> a.getPriceFrag().getView() != null);
	}
	@After public void tearDown() throws Exception { Device.tearDown(); }

	/**
	 * Taps the map icon in the given fragment view and waits until an activity start is queued. It
	 * returns that start through getNextStartedActivity, which also takes it off the queue, so a
	 * later call sees only newer starts.
	 */
	Intent clickMap(View fragmentView) throws Exception {
		fragmentView.findViewById(R.id.map_imageView).performClick();
		Device.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Reads the whole map data file as UTF-8 so the tests can check the JavaScript object literals
	 * written into it.
	 */
	static String mapData() throws Exception {
		return new String(Files.readAllBytes(Paths.get(MainActivity.MAP_DATA)), StandardCharsets.UTF_8);
	}

	@Test
	public void mapIconWritesPriceDataAndOpensTheMapPage() throws Exception {
		Intent intent = clickMap(a.getPriceFrag().getView());
		assertEquals(2, intent.getIntExtra("MAP", 0));
		assertTrue(intent.getBooleanExtra("TYPE", false));
		String data = mapData();
		// The file holds two JavaScript objects keyed by country code, with every entry ending in
		// a comma; Russia's price sits in its own priceDataRu object.
		assertTrue(data, data.startsWith("var priceData = {'AT': 1.52,"));
		assertTrue(data, data.contains("'LT': 1.45,"));
		assertTrue(data, data.endsWith("}; var priceDataRu = {'RU': 0.7,};"));
		MapActivity m = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		WebView wv = (WebView) m.findViewById(R.id.map_webView);
		assertEquals("file://" + MainActivity.MAP_RU_HTML, shadowOf(wv).getLastLoadedUrl());
		assertEquals("Diesel map", m.getSupportActionBar().getTitle());
	}

	@Test
	public void priceDataWithoutRussiaHasNoRussianPart() throws Exception {
		// Once Russia's rows are deleted, the file ends right after the main object and has no
		// priceDataRu part.
		a.getContentResolver().delete(DBContract.CONTENT_URI_PRICES, "country=?", new String[] { "Russia" });
		clickMap(a.getPriceFrag().getView());
		String data = mapData();
		assertTrue(data, data.startsWith("var priceData = {'AT': 1.52,") && data.endsWith(",}; "));
	}

	@Test
	public void oldMapsShowTheServersImage() throws Exception {
		// With the old-maps preference on, the intent's TYPE extra is false and the map activity
		// hides its web view; it loads the image from map_link instead.
		Device.prefs().edit().putBoolean("pref_map_old", true).commit();
		Intent intent = clickMap(a.getPriceFrag().getView());
		assertFalse(intent.getBooleanExtra("TYPE", true));
		MapActivity m = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		assertEquals(View.GONE, m.findViewById(R.id.map_webView).getVisibility());
		final ImageView image = (ImageView) m.findViewById(R.id.map_full_imageView);
		Device.until(() -> image.getDrawable() != null);
		assertEquals("http://fuelmaps.example/fuel/maps/diesel.jpg", m.map_link);
	}

	@Test
	public void lpgStationsOpenTheStationsImage() throws Exception {
		final View stations = a.getPriceFrag().getView().findViewById(R.id.map_lgp_imageView);
		// The LPG stations icon stays hidden until the fuel spinner is set to its third entry, the
		// LPG list.
		assertEquals(View.GONE, stations.getVisibility());
		a.getPriceFrag().SPIN2.setSelection(2);
		Device.until(() -> stations.getVisibility() == View.VISIBLE);
		stations.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(4, intent.getIntExtra("MAP", 0));
		MapActivity m = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		assertEquals("LPG stations", m.getSupportActionBar().getTitle());
		assertEquals("http://fuelmaps.example/fuel/maps/stations.jpg", shadowOf((WebView) m.findViewById(R.id.map_webView)).getLastLoadedUrl());
	}

	@Test
	public void wagesTabLoadsWagesAndShowsTheirShare() throws Exception {
		a.mViewPager.setCurrentItem(3);
		Device.until(() -> MainActivity.WAGE_UPDATED);
		assertEquals("2950", Device.price("wage", "Ireland"));
		assertEquals("450", Device.price("wage", "Macedonia"));
		assertEquals("2700", Device.price("wage", "United Kingdom"));
		// 50 l of diesel at 1.65 is 82.50 of a 2900 wage
		assertEquals("2.8", Device.price("rate_dyz", "Germany"));
		final WageFragment w = a.getWageFrag();
		// A wage row reads country, share, cost and wage: 82.50 / 2900 is 2.84 %, shown as 2.8.
		Device.until(() -> Device.rows(w.getListView()).contains("Germany (EU) 2.8 % 82.50 2900"));
		Intent intent = clickMap(w.getView());
		// A map tap from the wages tab sets WAGE on the intent, writes the wage shares into the
		// data file and leads to the wages map page.
		assertTrue(intent.getBooleanExtra("WAGE", false));
		assertTrue(mapData().contains("'DE': 2.8,"));
		MapActivity m = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		assertEquals("file://" + MainActivity.MAP_WAGE_HTML, shadowOf((WebView) m.findViewById(R.id.map_webView)).getLastLoadedUrl());
	}
}
