/*
 * Shows the chart in a zoomable TouchImageView built in code. AQuery loads OIL_LINK into it with
 * memory and file caching, no downsampling and no fallback image, and fades it in only when the
 * image comes from the network.
 */
package lt.jalvazo.fuelprice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.ortiz.touch.TouchImageView;

/**
 * Tab 0: the crude-oil price chart, loaded from the maps folder of the server.
 */
public class OilFragment extends Fragment {

	static final String OIL_LINK = "http://fuelmaps.example/fuel/maps/oil.jpg";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TouchImageView ti = new TouchImageView(getActivity());
		new AQuery(getActivity()).id(ti).image(OIL_LINK, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
		return ti;
	}
}
