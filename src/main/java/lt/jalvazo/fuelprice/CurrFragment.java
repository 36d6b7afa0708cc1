/*
 * Shows the shared currency list under a header with the last update time; each row shows a rate,
 * a code, a long name, a flag and a marker whose opacity reflects the "my" flag. Tapping a row's
 * main area passes its rate, code and name to the host through OnCurrSelectedListener. Tapping its
 * space view calls selectCurr, which toggles and saves the flag, re-sorts the list with
 * DU.sortCurr and rebuilds the adapter. UpdateData compares counts to decide between no adapter, a
 * new adapter or an in-place refresh. Each row's current values are kept in a ViewHolder, so the
 * listeners, attached once per inflated row, act on whatever position the row shows now.
 */
package lt.jalvazo.fuelprice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import im.delight.android.languages.CustomLanguage;

import java.util.Locale;

import lt.jalvazo.fuelprice.db.DataStructs;
import lt.jalvazo.fuelprice.utils.PicUtils;

public class CurrFragment extends ListFragment {
	private final static boolean DEBUG = false;
	private static final String TAG="fuelprice.curr_frag";

	/**
	 * The same static instance as MainActivity.DU; re-sorting it here also changes the order other
	 * users of it see.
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

		// Keeps the fragment and its adapter across configuration changes.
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

	OnCurrSelectedListener mCallback;

	// Container Activity must implement this interface
	public interface OnCurrSelectedListener {
		/**
		 * The row listener in this file always passes 0 as pos.
		 */
		public void onCurrSelected(int pos, float cur, String cur_curr, String cur_name);
	}

	@Override
	public void onActivityCreated(Bundle saveState) {
		// Applied before super and before any resources are read, with "en" as the default.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		/** Setting the selected language */
		CustomLanguage.setLanguage(getActivity(),sharedPrefs.getString("pref_language", "en"));

		super.onActivityCreated(saveState);
		if (DEBUG) Log.d(TAG, "onActivityCreated()");

		aq = new AQuery(getActivity(), getView());
		editor = sharedPrefs.edit();

		// On older Android versions addHeaderView must be called before an adapter is set, so any
		// adapter is dropped first; nulling dataAdapter also makes UpdateData create a fresh one.
		setListAdapter(null);
		dataAdapter=null;

		View head = getActivity().getLayoutInflater().inflate(R.layout.header2, null);
		getListView().addHeaderView(head);

		// The header text is the vv_last_update string followed by MainActivity.UPDATE_DATE, read
		// once here; UpdateData does not change it.
		aq.id(R.id.header_textView).text(getResources().getString(R.string.vv_last_update)+" "+MainActivity.UPDATE_DATE);	

		UpdateData();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallback = (OnCurrSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSelectedListener");
		}
	}

	private ArrayAdapter<String> dataAdapter;

	/**
	 * Left empty because each row's clicks are handled by the listeners set in getView.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	/**
	 * The same three-way choice as for countries: an empty list gives no adapter, a new or changed
	 * count builds a new adapter, and an equal count only redraws.
	 */
	public void UpdateData(){
		setListShown(true);
		if (DU.CURRENCIES.isEmpty()) {
			dataAdapter=null;
			setListAdapter(null);
			if (DEBUG) Log.d(TAG, "dataAdapter=null");
		}
		else if (dataAdapter==null || dataAdapter.getCount()!=DU.CURRENCIES.size()){
			dataAdapter = new MySimpleArrayAdapter(getActivity(), R.layout.fragment_curr, R.id.coun_id_textView, DU.getCurrenciesIds());
			setListAdapter(dataAdapter);
			if (DEBUG) Log.d(TAG, "dataAdapter=create");
		}
		else{
			DU.getCurrenciesIds();
			dataAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * pos is an adapter position taken from the row's holder. The "my_cur_" prefix keeps these
	 * keys apart from the country keys, e.g. "Czech Republic" becomes "my_cur_czech_republic".
	 * Sorting can reorder rows without changing the count, so dataAdapter is nulled to force
	 * UpdateData to rebuild.
	 */
	public void selectCurr(int pos){
		// Logged whether or not DEBUG is set.
		Log.d(TAG,"selected = "+String.valueOf(pos)+", "+DU.CURRENCIES.get(pos).getName());

		DU.CURRENCIES.get(pos).setMy(!DU.CURRENCIES.get(pos).getMy());
		editor.putBoolean("my_cur_"+DU.CURRENCIES.get(pos).getName().toLowerCase().replaceAll(" ", "_"), DU.CURRENCIES.get(pos).getMy());
		editor.commit();
		DU.sortCurr();
		dataAdapter=null;
		UpdateData();
	}

	private static class ViewHolder {
		TextView space;
		TextView curr;
		TextView curr_long;
		ImageView top;
		ImageView flag;
		/**
		 * Stays at 1 until the row is first bound.
		 */
		float rate=1;

		RelativeLayout rl0;

		int pos;

		String curr_val = "";
		String name = "";
	}

	private class MySimpleArrayAdapter extends ArrayAdapter<String> {
		AssetManager _am = getResources().getAssets();
		int sel_pos=-1;

		public MySimpleArrayAdapter(Context context, int fragmentlayout, int imageid, String[] values) {
			super(context, fragmentlayout, imageid, values);

			//Setting Language
			CustomLanguage.setLanguage(getActivity(),sharedPrefs.getString("pref_language", "en"));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row's data comes from DU.CURRENCIES by position, not from the id array.
			DataStructs.CItem ai = DU.CURRENCIES.get(position);

			View row;
			ViewHolder holder;
			if(null != convertView && convertView.getTag() != null) {
				row = convertView;
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				row = super.getView(position, convertView, parent);

				holder.space = (TextView) row.findViewById(R.id.coun_space_textView);
				holder.curr = (TextView) row.findViewById(R.id.coun_curr_textView);
				holder.curr_long = (TextView) row.findViewById(R.id.coun_curr_long_textView);
				holder.top = (ImageView) row.findViewById(R.id.coun_top_imageView);
				holder.flag = (ImageView) row.findViewById(R.id.coun_flag_imageView);
				
				holder.rl0 = (RelativeLayout) row.findViewById(R.id.RelativeLayout2);
				row.setTag(holder);
				// The listeners read the holder's fields when clicked, not when attached, so they
				// follow the row as it is reused for other positions.
				final ViewHolder rowHolder = holder;
				holder.rl0.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mCallback.onCurrSelected(0,rowHolder.rate,rowHolder.curr_val, rowHolder.name);
					}
				});
				holder.space.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						selectCurr(rowHolder.pos);
					}
				});
			}
			try{
				// The holder fields are filled first so the click listeners get the new data even
				// if a later step throws.
				holder.rate=ai.getRate();
				holder.curr_val=ai.getCur();
				holder.name=ai.getName();
				holder.pos=position;

				// Locale.US keeps a dot as the decimal mark; a rate of 4.3528 with "EUR" shows as
				// "4.35 EUR".
				holder.curr.setText(String.format(Locale.US,"%.2f ",ai.getRate())+ai.getCur());
				holder.curr_long.setText(ai.getCurLong());
				
				// setAlpha exists only from Honeycomb on; on older versions the marker keeps its
				// default full opacity whatever the flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					if (ai.getMy())
						aq.id(holder.top).getView().setAlpha(1);
					else
						aq.id(holder.top).getView().setAlpha(0.5f);
				}

				aq.id(holder.flag).image(PicUtils.getFlagFromAssets(ai.getName(), _am, getActivity()));

				if (DEBUG) Log.d(TAG, "C2: "+ai.getRate()+" "+ai.getCur()+" "+ai.getCurLong()+" "+ai.getName()+"; ");
			}catch(Exception e){
				if (DEBUG) Log.d(TAG, "Not all data available!");
			}
			return row;
		}
	}

}
