/*
 * Lists user-submitted station prices under a header that has three filter spinners and an add
 * control. onActivityCreated builds the header, restores each spinner from the default shared
 * preferences and draws the list. Each spinner choice is written back to the preferences and
 * reported to the hosting activity through OnActSelectedListener, which does the reloading.
 * UpdateData only reads state the activity keeps: DU.APRICES for the rows, and MainActivity's
 * static LAST_RECORD and SHOW_UPDATE_PROGRESS_A for the header. MySimpleArrayAdapter draws the
 * rows, reading each item from DU.APRICES by its position.
 */
package lt.jalvazo.fuelprice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;

import im.delight.android.languages.CustomLanguage;

import java.util.ArrayList;
import java.util.List;

import lt.jalvazo.fuelprice.db.DataStructs;
import lt.jalvazo.fuelprice.utils.MiscUtils;
import lt.jalvazo.fuelprice.utils.PicUtils;

/**
 * Tab 2: prices that users submitted at stations, as MainActivity's GetDataFromParse leaves them in
 * DU.APRICES. The header's spinners save the filter and call onActFilter; its add control calls
 * onActClicked; a row of this device's user offers delete through onActDelete.
 */
public class ActFragment extends SherlockListFragment {
	/**
	 * The same object as MainActivity.DU, so APRICES and COUNTRIES here are whatever the activity
	 * last loaded.
	 */
	public final static DataUpdates DU = MainActivity.DU;
	private AQuery aq;
	/**
	 * Null while the list has no rows; UpdateData creates it once and afterwards only notifies it.
	 */
	ArrayAdapter<String> dataAdapter;
	/**
	 * Set in onAttach to the host activity; every header and row action goes through it.
	 */
	OnActSelectedListener mCallback;
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor editor;
	Spinner SPIN1, SPIN2, SPIN3;
	ArrayAdapter<String> SPIN1_AD, SPIN2_AD, SPIN3_AD;

	public interface OnActSelectedListener { public void onActFilter(); public void onActClicked(); public void onActDelete(String name); }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity has to implement OnActSelectedListener; otherwise attaching fails with
		// a ClassCastException.
		try { mCallback = (OnActSelectedListener) activity; }
		catch (ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement OnSelectedListener"); }
	}

	@Override
	public void onActivityCreated(Bundle saveState) {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The chosen language (default en) is applied before the country names and other strings
		// below are read from resources.
		CustomLanguage.setLanguage(getActivity(), sharedPrefs.getString("pref_language", "en"));
		super.onActivityCreated(saveState);
		aq = new AQuery(getActivity(), getView());
		editor = sharedPrefs.edit();
		// Starts with no adapter and no cached one, so the header is added to an empty list and
		// UpdateData builds a fresh adapter.
		setListAdapter(null);
		dataAdapter = null;
		// The header becomes the first list row, so the ListView's positions are one ahead of
		// those in DU.APRICES.
		View head = getActivity().getLayoutInflater().inflate(R.layout.header_act, null);
		getListView().addHeaderView(head);
		aq.id(R.id.act_add_textView).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) { mCallback.onActClicked(); }
		});
		// Filter: all, my countries, then each country by its local name
		String[] c_en = getResources().getStringArray(R.array.vv_countries);
		String[] c_lang = getResources().getStringArray(R.array.vv_countries_lang);
		String[] spin1 = getResources().getStringArray(R.array.vv_spin1);
		List<String> countries = new ArrayList<String>();
		countries.add(spin1[0]);
		countries.add(spin1[2]);
		// A country's local name is taken from vv_countries_lang at the index of its English name
		// in vv_countries, so both arrays must list the countries in the same order.
		for (DataStructs.AItem ai : DU.COUNTRIES) countries.add(c_lang[MiscUtils.getCountryId(ai.getName(), c_en)]);
		SPIN1_AD = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countries);
		SPIN1_AD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SPIN1 = (Spinner) getView().findViewById(R.id.head_spinner1);
		SPIN1.setAdapter(SPIN1_AD);
		SPIN1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				editor.putInt("SPIN1_SELECTION_A", pos);
				// Country entries start at position 2, after the two fixed ones, so position 7
				// saves the name of DU.COUNTRIES.get(5). For positions 0 and 1 the last saved name
				// is left as it is.
				if (pos > 1) editor.putString("SPIN1_SELECTION_C_A", DU.COUNTRIES.get(pos - 2).getName());
				// commit writes synchronously, so the new choice is stored before the activity is
				// asked to reload.
				editor.commit();
				mCallback.onActFilter();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// The listener is already set, so the restored position is reported like a user choice and
		// also sets off a reload.
		SPIN1.setSelection(sharedPrefs.getInt("SPIN1_SELECTION_A", 0));
		SPIN2 = filterSpinner(R.id.head_spinner2, R.array.vv_spin2, "SPIN2_SELECTION_A");
		SPIN3 = filterSpinner(R.id.head_spinner3, R.array.vv_spin3a, "SPIN3_SELECTION_A");
		// Draws whatever DU.APRICES holds now; reloads asked for by the spinners call UpdateData
		// again.
		UpdateData();
	}

	/**
	 * A spinner of the array whose choice is saved under key (default 1) and reloads the list.
	 */
	private Spinner filterSpinner(int id, int array, final String key) {
		ArrayAdapter<String> ad = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(array));
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spin = (Spinner) getView().findViewById(id);
		spin.setAdapter(ad);
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				editor.putInt(key, pos); editor.commit();
				mCallback.onActFilter();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Position 1 is used until the user picks another.
		spin.setSelection(sharedPrefs.getInt(key, 1));
		return spin;
	}

	/**
	 * Can be called again after each load: it sets the header text and progress bar from the
	 * activity's static fields, then the list.
	 */
	public void UpdateData() {
		aq.id(R.id.header_textView).text(getResources().getString(R.string.vv_last_record) + " " + MainActivity.LAST_RECORD);
		if (MainActivity.SHOW_UPDATE_PROGRESS_A) aq.id(R.id.head_progressBar).visible(); else aq.id(R.id.head_progressBar).gone();
		// Ends the list fragment's loading state, so the list area is shown even when there are no
		// rows.
		setListShown(true);
		// With no rows the adapter is dropped, so the next non-empty load builds a new one over
		// the new ids.
		if (DU.APRICES.isEmpty()) {
			dataAdapter = null;
			setListAdapter(null);
		} else if (dataAdapter == null) {
			dataAdapter = new MySimpleArrayAdapter(getActivity(), R.layout.fragment_act, R.id.act_name_textView, DU.getAPricesIds());
			setListAdapter(dataAdapter);
		} else {
			// An existing adapter is only notified; getView takes the item for each position from
			// DU.APRICES, not from the ids it was built with.
			dataAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Kept as the row view's tag; id_parse is rebound on each getView, so a recycled row's delete
	 * control reports the item it currently shows.
	 */
	private static class ViewHolder {
		TextView name, town, days, price, price_e, delete;
		ImageView flag;
		String id_parse = "";
	}

	private class MySimpleArrayAdapter extends ArrayAdapter<String> {
		AssetManager _am = getResources().getAssets();
		String[] c_en, c_lang;
		/**
		 * Compared with each item's getIdEmail(); only rows where the two match show the delete
		 * control.
		 */
		String user = MiscUtils.getGA(getActivity());

		public MySimpleArrayAdapter(Context context, int layout, int textid, String[] values) {
			super(context, layout, textid, values);
			CustomLanguage.setLanguage(getActivity(), sharedPrefs.getString("pref_language", "en"));
			c_en = getResources().getStringArray(R.array.vv_countries);
			c_lang = getResources().getStringArray(R.array.vv_countries_lang);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DataStructs.APItem ai = DU.APRICES.get(position);
			View row;
			ViewHolder holder;
			// A view is reused only if it carries a holder; any other view is built anew.
			if (convertView != null && convertView.getTag() != null) {
				row = convertView;
				holder = (ViewHolder) convertView.getTag();
			} else {
				// The base adapter inflates fragment_act and puts the row's id in
				// act_name_textView; that text is replaced with the country name below.
				row = super.getView(position, convertView, parent);
				holder = new ViewHolder();
				holder.flag = (ImageView) row.findViewById(R.id.act_flag_imageView);
				holder.name = (TextView) row.findViewById(R.id.act_name_textView);
				holder.town = (TextView) row.findViewById(R.id.act_town_textView);
				holder.days = (TextView) row.findViewById(R.id.act_days_textView);
				holder.price = (TextView) row.findViewById(R.id.act_price_textView);
				holder.price_e = (TextView) row.findViewById(R.id.act_price_e_textView);
				holder.delete = (TextView) row.findViewById(R.id.act_delete_textView);
				row.setTag(holder);
				// The listener is made once per row view and reads id_parse only when clicked, so
				// after the view is recycled it deletes the item bound last.
				final ViewHolder rowHolder = holder;
				holder.delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) { mCallback.onActDelete(rowHolder.id_parse); }
				});
			}
			holder.id_parse = ai.getIdParse();
			holder.name.setText(c_lang[MiscUtils.getCountryId(ai.getName(), c_en)]);
			// The station is added only when non-empty: town Vilnius with station Circle gives
			// Vilnius, Circle, and without a station just Vilnius.
			holder.town.setText(ai.getStation().length() > 0 ? ai.getTown() + ", " + ai.getStation() : ai.getTown());
			holder.days.setText(daysAgo(ai.getDay()));
			holder.price.setText(ai.getPriceV() + " " + ai.getVal());
			holder.price_e.setText(ai.getPriceE() + " EUR");
			holder.delete.setVisibility(ai.getIdEmail().equals(user) ? View.VISIBLE : View.GONE);
			aq.id(holder.flag).image(PicUtils.getFlagFromAssets(ai.getName(), _am, getActivity()));
			return row;
		}
	}

	/**
	 * Today, yesterday, or the days with vv_days_ago; in Lithuanian the number goes between its
	 * two words.
	 */
	String daysAgo(int days) {
		if (days == 0) return getString(R.string.vv_today);
		if (days == 1) return getString(R.string.vv_yesterday);
		// For 2 in English this gives 2 days ago; the Lithuanian branch uses only the first two
		// words of the split phrase.
		String[] words = getString(R.string.vv_days_ago).split(" ");
		if (sharedPrefs.getString("pref_language", "en").equalsIgnoreCase("lt")) return words[0] + " " + days + " " + words[1];
		return days + " " + getString(R.string.vv_days_ago);
	}
}
