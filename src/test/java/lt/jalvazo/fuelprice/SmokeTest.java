package lt.jalvazo.fuelprice;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void opens() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<String> t = new ArrayList<String>();
		collect(a.findViewById(R.id.tabs), t);
		System.out.println("TABS " + t);
		assertEquals(1, a.mViewPager.getCurrentItem());
	}
	static void collect(View v, List<String> out) {
		if (v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
