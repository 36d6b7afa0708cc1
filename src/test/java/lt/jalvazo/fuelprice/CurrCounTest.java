/*
 * Robolectric tests of the currency and country tabs, each on an activity launched fresh in setUp.
 * tab() switches the pager and finds the page's list fragment by the tag that FragmentPagerAdapter
 * gives it, then waits for rows to appear. row() looks up the data row whose texts contain a given
 * string.
 */
package lt.jalvazo.fuelprice;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurrCounTest {
	MainActivity a;

	@Before public void setUp() throws Exception {
		Device.setUp();
		a = Device.launch();
	}
	@After public void tearDown() throws Exception { Device.tearDown(); }

	ListView tab(int position) throws Exception {
		a.mViewPager.setCurrentItem(position);
		Device.until(() -> a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position) != null);
		final ListView list = ((android.support.v4.app.ListFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)).getListView();
		Device.until(() -> Device.rows(list).size() > 0);
		return list;
	}

	View row(ListView list, String text) {
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (Device.texts(v).toString().contains(text)) return v;
		}
		throw new AssertionError(text);
	}

	@Test
	public void markedCurrencyComesFirstAndStaysSo() throws Exception {
		// Tab 4 lists six currencies, with the marked one first and prefixed My.
		ListView list = tab(4);
		List<String> rows = Device.rows(list);
		assertEquals(6, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("My Czech koruna "));
		// Tapping a row's space view marks the currency, stores the mark in preferences and moves
		// the row to the top.
		row(list, "Pound sterling").findViewById(R.id.coun_space_textView).performClick();
		assertTrue(Device.prefs().getBoolean("my_cur_united_kingdom", false));
		assertTrue(Device.rows(list).get(0).startsWith("My Pound sterling "));
		// A new launch reads the preference, so the mark survives.
		a = Device.launch();
		assertTrue(Device.rows(tab(4)).get(0).startsWith("My Pound sterling "));
	}

	@Test
	public void converterConvertsBothWays() throws Exception {
		// At a rate of 4, 10 EUR converts to 40.00 PLN, and 6 PLN converts back to 1.50 EUR; the
		// focused field is the one converted from.
		a.onCurrSelected(0, 4f, "PLN", "Poland");
		Dialog d = ShadowDialog.getLatestDialog();
		EditText eur = (EditText) d.findViewById(R.id.editText1);
		EditText pln = (EditText) d.findViewById(R.id.editText2);
		eur.requestFocus();
		eur.setText("10");
		assertEquals("40.00", pln.getText().toString());
		pln.requestFocus();
		pln.setText("6");
		assertEquals("1.50", eur.getText().toString());
		// the amounts are kept for the same currency
		a.onCurrSelected(0, 4f, "PLN", "Poland");
		assertEquals("6", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText2)).getText().toString());
	}

	@Test
	public void tickedCountryShowsUnderMyCountries() throws Exception {
		// Tab 5 lists eleven countries.
		ListView list = tab(5);
		assertEquals(11, Device.rows(list).size());
		// Ticking Poland saves my_poland, and position 2 of the Prices tab's first spinner then
		// lists Poland alone.
		list.performItemClick(row(list, "Poland"), 8, 8);
		assertTrue(Device.prefs().getBoolean("my_poland", false));
		final PriceFragment f = a.getPriceFrag();
		f.SPIN1.setSelection(2);
		Device.until(() -> Device.rows(f.getListView()).size() == 1);
		assertTrue(Device.rows(f.getListView()).get(0).startsWith("Poland 1.4"));
	}
}
