/*
 * Robolectric tests of the settings screen and the oil tab. They cover the language and compare
 * choices and how the main activity then shows them, the ad-free check and dialog, the follow
 * icons, cache clearing, the Wi-Fi-only rule and the oil chart. Settings are driven through the
 * preference screen itself, either by setting list values or by clicking a row through the click
 * helper.
 */
package lt.jalvazo.fuelprice;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.ImageView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsOilTest {
	@Before public void setUp() { Device.setUp(); }
	@After public void tearDown() throws Exception { Device.tearDown(); }

	@SuppressWarnings("deprecation")
	static void click(SettingsActivity s, String key) {
		PreferenceScreen screen = s.getPreferenceScreen();
		screen.onItemClick(null, null, screen.findPreference(key).getOrder(), 0);
	}

	@Test
	@SuppressWarnings("deprecation")
	public void languageAndCompareChosenInSettingsApply() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("English", s.findPreference("pref_language").getSummary());
		assertEquals("1.0 (click for changes)", s.findPreference("pref_version").getSummary());
		((ListPreference) s.findPreference("pref_compare")).setValue("6");
		((ListPreference) s.findPreference("pref_language")).setValue("lt");
		// Setting a list value updates its summary at once, before any activity is launched.
		assertEquals("Lietuvių", s.findPreference("pref_language").getSummary());
		assertEquals("6 months ago", s.findPreference("pref_compare").getSummary());
		// An activity launched after the change uses Lithuanian: the tab titles, ES as the EU
		// mark, a comma decimal in the change and a six-month compare header.
		MainActivity a = Device.launch();
		assertEquals("[NAFTA, KAINOS, AKT, ALGOS, VALIUTOS, ŠALYS]", Device.texts(a.findViewById(R.id.tabs)).toString());
		final PriceFragment f = a.getPriceFrag();
		Device.until(() -> Device.rows(f.getListView()).contains("Vokietija (ES) 1.65 + 0,1"));
		assertEquals("Pokytis per 6 mėnesius", ((TextView) f.getView().findViewById(R.id.header_sub_textView)).getText().toString());
		String header = ((TextView) f.getView().findViewById(R.id.header_textView)).getText().toString();
		// the Lithuanian form: year, month, day and "d."
		assertTrue(header, header.matches("Atnaujinta: \\d{4} \\S+ \\d+ d\\."));
	}

	@Test
	public void adFreeCheckIsRefused() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(s, "pref_getadfree");
		Device.until(() -> ShadowToast.getTextOfLatestToast() != null);
		// The refused check shows a toast naming Device.EMAIL and stores SHP_EMS as false.
		assertEquals("No ad-free licence for " + Device.EMAIL, ShadowToast.getTextOfLatestToast());
		assertFalse(Device.prefs().getBoolean("SHP_EMS", true));
	}

	@Test
	public void adFreeDialogAndFollowIconsOpenTheirPages() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(s, "pref_adfree");
		// The dialog's positive button starts an intent whose data is the download page address.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.until(() -> shadowOf(s).peekNextStartedActivity() != null);
		assertEquals("http://www.appmaker.example/32215/download.html", shadowOf(s).getNextStartedActivity().getDataString());
		android.widget.ListView list = s.getListView();
		int follow = s.findPreference("pref_follow").getOrder();
		// The follow row has its own layout, so the adapter builds that row to reach its Twitter
		// icon and fire its click.
		list.getAdapter().getView(follow, null, list).findViewById(R.id.tw_imageView).performClick();
		assertEquals("https://twitter.com/example_dev", shadowOf(s).getNextStartedActivity().getDataString());
	}

	@Test
	public void clearCacheEmptiesTheCacheFolder() throws Exception {
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The file sits in an aquery subfolder of the cache, so the test also checks that clearing
		// removes folders, not only files.
		File f = new File(s.getCacheDir(), "aquery/old.jpg");
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile());
		click(s, "pref_cache");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.until(() -> !f.exists());
		assertFalse(f.getParentFile().exists());
	}

	@Test
	public void wifiOnlyRefusesOtherNetworks() throws Exception {
		Device.prefs().edit().putBoolean("pref_wifi_only", true).commit();
		Device.wifi = false;
		MainActivity a = Device.launch();
		a.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(R.id.action_refresh)));
		assertEquals(a.getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(Device.price("dyz_e", "Germany"));
	}

	@Test
	public void oilTabShowsTheChartImage() throws Exception {
		MainActivity a = Device.launch();
		a.mViewPager.setCurrentItem(0);
		// The tag has the android:switcher:<pager id>:<position> form that the support
		// FragmentPagerAdapter gives its pages, so tab 0 is found by that tag.
		Device.until(() -> a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0") != null);
		// The chart is the first child of the oil fragment's root view; its drawable appears only
		// after loading, so the test waits for it.
		final ImageView oil = (ImageView) ((android.view.ViewGroup) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView()).getChildAt(0);
		Device.until(() -> oil.getDrawable() != null);
		assertEquals(160, oil.getDrawable().getIntrinsicWidth());
	}
}
