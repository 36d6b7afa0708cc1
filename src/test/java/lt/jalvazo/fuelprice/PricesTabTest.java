/*
 * Robolectric tests of the prices tab list. Setup launches the main activity and waits for the
 * eleven default rows; each test then turns one of the fragment's three spinners and waits for the
 * list to settle. Rows are compared as text, so the expected strings pin both the filtering and
 * the formatting.
 */
package lt.jalvazo.fuelprice;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import lt.jalvazo.fuelprice.utils.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class PricesTabTest {
	MainActivity a;
	PriceFragment f;

	@Before public void setUp() throws Exception {
		Device.setUp();
		a = Device.launch();
		f = a.getPriceFrag();
		// Eleven rows is the full default diesel list, and the tests start only once it is shown.
		Device.until(() -> Device.rows(f.getListView()).size() == 11);
	}
	@After public void tearDown() throws Exception { Device.tearDown(); }

	@Test
	public void listsNewestDieselPricesCheapestFirstWithChange() {
		List<String> rows = Device.rows(f.getListView());
		// Cheapest first puts Russia on top, and a non-euro country's row ends with its currency
		// code.
		assertTrue(rows.get(0), rows.get(0).startsWith("Russia 0.7 + 0.05 "));
		assertTrue(rows.get(0), rows.get(0).endsWith(" RUB"));
		assertTrue(rows.contains("Germany (EU) 1.65 + 0.05"));
		// no change: a euro country shows its price alone
		assertTrue(rows.contains("Lithuania (EU) 1.45"));
		assertFalse(rows.toString().contains("Kosovo"));
		String header = ((TextView) a.findViewById(R.id.header_textView)).getText().toString();
		assertEquals("Last update: " + DateUtils.getStrFromTempl2("d MMMM, yyyy", DateUtils.getDateStrFromTempl("yyyy-MM-dd", null, null), null), header);
		assertEquals("Change compared with 3 months ago", ((TextView) a.findViewById(R.id.header_sub_textView)).getText().toString());
	}

	@Test
	public void euFilterLeavesOutOthers() throws Exception {
		// Entry 1 of the region spinner is the EU list, which keeps seven of the eleven countries.
		f.SPIN1.setSelection(1);
		Device.until(() -> Device.rows(f.getListView()).size() == 7);
		assertFalse(Device.rows(f.getListView()).toString().contains("Norway"));
		// on the EU list the rows carry no EU mark
		assertTrue(Device.rows(f.getListView()).contains("Germany 1.65 + 0.05"));
	}

	@Test
	public void lpgLeavesOutCountriesWithoutIt() throws Exception {
		f.SPIN2.setSelection(2);
		Device.until(() -> Device.rows(f.getListView()).size() == 10);
		assertFalse(Device.rows(f.getListView()).toString().contains("Norway"));
		assertTrue(Device.rows(f.getListView()).get(0).startsWith("Russia 0.35"));
	}

	@Test
	public void sortsDearestFirstOrByCountry() throws Exception {
		// Sort entry 2 puts the dearest country first; entry 0 sorts by country name, so Austria
		// leads.
		f.SPIN3.setSelection(2);
		Device.until(() -> Device.rows(f.getListView()).get(0).startsWith("Norway 1.9"));
		f.SPIN3.setSelection(0);
		Device.until(() -> Device.rows(f.getListView()).get(0).startsWith("Austria (EU) 1.52"));
	}

	@Test
	public void myFilterShowsNothingWhenNoCountryIsMarked() throws Exception {
		// Entry 2 shows only marked countries; none are marked here, so the list becomes empty.
		f.SPIN1.setSelection(2);
		Device.until(() -> Device.rows(f.getListView()).isEmpty());
	}
}
