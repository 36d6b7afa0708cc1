/*
 * Shows the shared country list as rows with a name, flag and checkbox, and lets the user toggle
 * each country's "my" flag. onActivityCreated applies the saved language, creates the AQuery
 * helper and a preferences editor, then calls UpdateData. UpdateData drops, rebuilds or refreshes
 * the adapter depending on the list's size. A click flips the country's flag, saves it under a key
 * built from its name, redraws the list and reports the position to the host through
 * OnCounSelectedListener. The adapter reads row data straight from DU.COUNTRIES by position, so
 * that list and the adapter's count must stay in step.
 */
package lt.jalvazo.fuelprice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import im.delight.android.languages.CustomLanguage;

import lt.jalvazo.fuelprice.db.DataStructs;
import lt.jalvazo.fuelprice.utils.MiscUtils;
import lt.jalvazo.fuelprice.utils.PicUtils;

public class CounFragment extends ListFragment {
	private final static boolean DEBUG = false;
	private static final String TAG="fuelprice.coun_frag";

	/**
	 * The same static DataUpdates instance as MainActivity.DU, so flag changes made here are seen
	 * by the activity and by the other fragments.
	 */
	public static final DataUpdates DU = MainActivity.DU;
	private AQuery aq;
	Editor editor;
	SharedPreferences sharedPrefs;
	
	// called when fragment should be created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DEBUG) Log.d(TAG, "onCreate()");

		// Retaining the instance keeps this fragment, and with it dataAdapter, across
		// configuration changes.
		setRetainInstance(true);
		setListAdapter(null);
	}

	// called when fragment visible to user
	@Override
	public void onResume() {
		super.onResume();
		if (DEBUG) Log.d(TAG, "onResume()");
	}

	// called when fragment no longer interacting with user
	@Override
	public void onPause() {
		super.onPause();
		if (DEBUG) Log.d(TAG, "onPause()");
	}

	// called when fragment no longer visible to user
	@Override
	public void onStop() {
		super.onStop();
		if (DEBUG) Log.d(TAG, "onStop()");
	}

	/**
	 * Set in onAttach, so it is available before any list click can arrive.
	 */
	OnCounSelectedListener mCallback;

	// Container Activity must implement this interface
	public interface OnCounSelectedListener {
		public void onCounSelected(int pos);
	}

	@Override
	public void onActivityCreated(Bundle saveState) {
		// The language is applied before super.onActivityCreated and before any string resource is
		// read, so the rows use the chosen language; "en" is used when nothing is saved.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		/** Setting the selected language */
		CustomLanguage.setLanguage(getActivity(),sharedPrefs.getString("pref_language", "en"));

		super.onActivityCreated(saveState);
		if (DEBUG) Log.d(TAG, "onActivityCreated()");

		// Bound to this fragment's view, which exists by the time onActivityCreated runs.
		aq = new AQuery(getActivity(), getView());
		editor = sharedPrefs.edit();

		UpdateData();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallback = (OnCounSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity's name so a host that lacks the interface fails at attach
			// time rather than on the first click.
			throw new ClassCastException(activity.toString() + " must implement OnSelectedListener");
		}
	}

	private ArrayAdapter<String> dataAdapter;

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Any exception here, such as a position no longer in DU.COUNTRIES, is caught and ignored,
		// and the callback is then not made.
		try{
			DU.COUNTRIES.get(position).setMy(!DU.COUNTRIES.get(position).getMy());
			// Builds the key from the lower-cased name with spaces replaced by underscores, e.g.
			// "United Kingdom" becomes "my_united_kingdom".
			editor.putBoolean("my_"+DU.COUNTRIES.get(position).getName().toLowerCase().replaceAll(" ", "_"), DU.COUNTRIES.get(position).getMy());
			editor.commit();

			// Redraws the rows so the checkbox shows the flag that was just flipped.
			dataAdapter.notifyDataSetChanged(); // for populating list data			
			mCallback.onCounSelected(position);
		}catch(Exception e){}
	}
	
	/**
	 * Covers three cases: an empty list removes the adapter; a missing adapter or a count that
	 * differs from the list (e.g. 10 rows against 12 countries) builds a new one; an equal count
	 * only refreshes the rows in place.
	 */
	public void UpdateData(){
		setListShown(true);
		if (DU.COUNTRIES.isEmpty()) {
			dataAdapter=null;
			setListAdapter(null);
			if (DEBUG) Log.d(TAG, "dataAdapter=null");
		}
		else if (dataAdapter==null || dataAdapter.getCount()!=DU.COUNTRIES.size()){
			dataAdapter = new MySimpleArrayAdapter(getActivity(), R.layout.fragment_coun, R.id.coun_name_textView, DU.getCountriesIds());
			setListAdapter(dataAdapter);
			if (DEBUG) Log.d(TAG, "dataAdapter=create");
		}
		else{
			// The returned array is not used; rows read DU.COUNTRIES directly, so
			// notifyDataSetChanged is enough when the size has not changed.
			DU.getCountriesIds();
			dataAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Cached in each row's tag so a reused row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView name;
		ImageView flag;
		CheckBox my;
	}

	private class MySimpleArrayAdapter extends ArrayAdapter<String> {
		AssetManager _am = getResources().getAssets();

		String[] c_en,c_lang;

		public MySimpleArrayAdapter(Context context, int fragmentlayout,
				int imageid, String[] values) {
			super(context, fragmentlayout, imageid, values);

			//Setting Language
			CustomLanguage.setLanguage(getActivity(),sharedPrefs.getString("pref_language", "en"));
		
			// c_en and c_lang are parallel arrays: the same index gives the English name and its
			// translation.
			c_en = getResources().getStringArray(R.array.vv_countries);
			c_lang = getResources().getStringArray(R.array.vv_countries_lang);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row content comes from DU.COUNTRIES by position, not from the id array given to the
			// constructor.
			DataStructs.AItem ai = DU.COUNTRIES.get(position);
			View row;
			ViewHolder holder;
			// A row is reused only if it carries a holder; otherwise super.getView inflates it and
			// fills the name view from the id array, which is then overwritten below.
			if(null != convertView && convertView.getTag() != null) {
				row = convertView;
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				row = super.getView(position, convertView, parent);
				holder.name = (TextView) row.findViewById(R.id.coun_name_textView);
				holder.my = (CheckBox) row.findViewById(R.id.coun_checkBox);
				holder.flag = (ImageView) row.findViewById(R.id.coun_flag_imageView);
				row.setTag(holder);
			}
			try{
				// The index that MiscUtils.getCountryId returns for the name within c_en picks the
				// translated label; if this throws, the checkbox and flag are left as they were.
				holder.name.setText(c_lang[MiscUtils.getCountryId(ai.getName(),c_en)]);
				holder.my.setChecked(ai.getMy());
				
				aq.id(holder.flag).image(PicUtils.getFlagFromAssets(ai.getName(), _am, getActivity()));
			}catch(Exception e){}

			return row;
		}
	}

}
