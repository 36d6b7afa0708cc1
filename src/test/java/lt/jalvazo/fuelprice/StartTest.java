package lt.jalvazo.fuelprice;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before public void setUp() { Device.setUp(); }
	@After public void tearDown() { Device.tearDown(); }

	@Test
	public void startOpensPricesTabOfSixAndRefreshes() throws Exception {
		MainActivity a = Device.launch();
		List<String> titles = new ArrayList<String>();
		texts(a.findViewById(R.id.tabs), titles);
		assertEquals(6, titles.size());
		assertEquals("PRICES", titles.get(1));
		assertEquals(1, a.mViewPager.getCurrentItem());
		assertTrue(new File(MainActivity.MAP_WAGE_HTML).exists());
		assertEquals(a.getString(R.string.vv_update_ok), ShadowToast.getTextOfLatestToast());
	}

	static void texts(View v, List<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
	}
}
