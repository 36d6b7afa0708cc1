/*
 * Lists per-country fuel rate and wage data from the prices content provider, filtered and sorted
 * by three header spinners whose positions persist in the default SharedPreferences. After
 * onAttach stores the host activity as a callback, onActivityCreated builds the header, spinners
 * and adapter and starts loader 1. Each spinner change writes its position to preferences and
 * restarts the loader. onCreateLoader reads those positions back into TYPE_COUNT, TYPE_FUEL and
 * TYPE_SORT to build the query, onLoadFinished updates the header date and swaps the cursor, and
 * the adapter formats each row from the same fields.
 */
package lt.jalvazo.fuelprice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;

import im.delight.android.languages.CustomLanguage;

import java.util.Locale;

import lt.jalvazo.fuelprice.db.DBContract;
import lt.jalvazo.fuelprice.utils.DateUtils;
import lt.jalvazo.fuelprice.utils.MiscUtils;
import lt.jalvazo.fuelprice.utils.PicUtils;

/**
 * the fragment listing wage data and fuel rates per country
 */
public class WageFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "fuelprice.wage_frag";
    private static final boolean DEBUG = false;
    /**
     * Same object as MainActivity.DU; here it only supplies the list of the user's own countries
     * for the third country filter.
     */
    public static final DataUpdates DU = MainActivity.DU;

    ArrayAdapter<String> SPIN1_AD;
    ArrayAdapter<String> SPIN2_AD;
    ArrayAdapter<String> SPIN3_AD;
    myCursorAdapter dataAdapter;
    /**
     * Set in onAttach; the map icon click reports the current fuel type through it.
     */
    OnWageSelectedListener mCallback;

    /**
     * Bound to the fragment's root view in onActivityCreated; the adapter also uses it to load
     * flag images into row views.
     */
    private AQuery aq;
    SharedPreferences sharedPrefs;
    /**
     * One editor is shared by all three spinner listeners, and each listener commits right away.
     */
    SharedPreferences.Editor editor;
	
    /**
     * Stays empty until the first non-empty load, so the header first shows only the last-update
     * label and a space.
     */
    String MAX_DATE = "";

    /**
     * Equals the country spinner position; any value other than 1 or 2 gives the all-countries
     * query.
     */
    int TYPE_COUNT = 0;    // 0 = all, 1 = eu, 2 = my
    /**
     * Only 2 adds the lpg_e filter and shows the LPG map icon; a value above 2 leaves the sort
     * order null and rows show "-" as their only price.
     */
    int TYPE_FUEL = 1;     // 0 = pet, 1 = dyz, 2 = lpg
    /**
     * 1 orders ascending by the chosen fuel rate, 2 descending, any other value by country name.
     */
    int TYPE_SORT = 1;     // 0 = alpha, 1 = asc, 2 = desc

 	
	/**
	 * empty onCreate method
	 *
	 * @param android.os.Bundle
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	
	/**
	 * empty onResume method
	 */
    @Override
    public void onResume() {
        super.onResume();
    }

	
	/**
	 * empty onPause method
	 */
    @Override
    public void onPause() {
        super.onPause();
    }

	
	/**
	 * empty onStop method
	 */
    @Override
    public void onStop() {
        super.onStop();
    }
	
	
	/**
	 * The onActivityCreated setup the fragment's contents
	 *
	 * @param android.os.Bundle
	 */
	@Override
	public void onActivityCreated(Bundle saveState) {
		
		// preferences
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// set locale
		CustomLanguage.setLanguage(getActivity(), sharedPrefs.getString("pref_language", "en"));
				
		// The language from pref_language (default "en") is applied before any resource strings or
		// arrays below are read.
		super.onActivityCreated(saveState);
		aq = new AQuery(getActivity(), getView());

		editor = sharedPrefs.edit();
		// Clears the adapter so the header view can be added; the real adapter is set near the end
		// of this method.
		setListAdapter(null);

		// set HEADER TEXT
		View head = getActivity().getLayoutInflater().inflate(R.layout.header, null);
		getListView().addHeaderView(head);

		// MAX_DATE holds either the date from an earlier load or an empty string here.
		aq.id(R.id.header_textView).text(getResources().getString(R.string.vv_last_update) + " " + MAX_DATE);
		aq.id(R.id.header_sub_textView).gone();
		
		// The progress bar shows while either update flag in MainActivity is set; onLoadFinished
		// repeats this check after each load.
		if ( MainActivity.SHOW_UPDATE_PROGRESS || MainActivity.SHOW_UPDATE_PROGRESS_W ) {
			aq.id(R.id.head_progressBar).visible();
		} else {
			aq.id(R.id.head_progressBar).gone();
		}
		
		// The LPG map icon is hidden for petrol and diesel and shown for LPG.
		if (TYPE_FUEL < 2) {
			aq.id(R.id.map_lgp_imageView).gone();
		}
		
		// OPEN MAP
		aq.id(R.id.map_imageView).clicked(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
		    	// Sends the fuel code (0, 1 or 2) to the host activity.
		    	mCallback.onMapWageClicked(TYPE_FUEL);
		    }
		});

		
		// setup spinner 1 (countries)
		SPIN1_AD = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.vv_spin1));
		
		SPIN1_AD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinner fields are declared near the end of the class.
		SPIN1 = (Spinner) getView().findViewById(R.id.head_spinner1);
		SPIN1.setAdapter(SPIN1_AD);
		SPIN1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The position is used directly as the country code, so vv_spin1 entries must be
				// in the order all, EU, mine.
				TYPE_COUNT = pos;
				editor.putInt("SPIN1_SELECTION_W", pos);
				// The commit must come before restartLoader because onCreateLoader overwrites the
				// fields with the stored positions.
				editor.commit();
				// Restoring a stored selection also fires this listener once the spinner is laid
				// out, so the loader restarts with the saved filter.
				restartLoader();
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// restore selection
		SPIN1.setSelection(sharedPrefs.getInt("SPIN1_SELECTION_W", 0));
		
		
		
		// setup spinner 2 (types)
		SPIN2_AD = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.vv_spin2));
		
		SPIN2_AD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SPIN2 = (Spinner) getView().findViewById(R.id.head_spinner2);
		SPIN2.setAdapter(SPIN2_AD);
		SPIN2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				TYPE_FUEL = pos;
				// Petrol (0) and diesel (1) hide the LPG map icon; LPG (2) shows it.
				if (TYPE_FUEL < 2) {
					aq.id(R.id.map_lgp_imageView).gone();
				} else {
					aq.id(R.id.map_lgp_imageView).visible();
				}

				editor.putInt("SPIN2_SELECTION_W", pos);
				editor.commit();
				
				restartLoader();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// restore selection
		SPIN2.setSelection(sharedPrefs.getInt("SPIN2_SELECTION_W", 1));
		
			
		
		// setup spinner 3 (sort)
		SPIN3_AD = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.vv_spin3w));
		
		SPIN3_AD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SPIN3 = (Spinner) getView().findViewById(R.id.head_spinner3);
		SPIN3.setAdapter(SPIN3_AD);
		SPIN3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				TYPE_SORT = pos;
				
				editor.putInt("SPIN3_SELECTION_W", pos);
				// As with the other spinners, the stored value is what onCreateLoader will use.
				editor.commit();
				
				restartLoader();
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// restore selection
		SPIN3.setSelection(sharedPrefs.getInt("SPIN3_SELECTION_W", 1));
		
		// Tapping the sort icon opens the sort spinner's dropdown.
		aq.id(R.id.sort_imageView).getView().setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				SPIN3.performClick();
			}
			
		});
		

		// Starts with no cursor; onLoadFinished supplies one. The "_id" binding to the name view
		// is overwritten in getView.
		dataAdapter = new myCursorAdapter(
				getActivity(),
				R.layout.fragment_wage,
				null,
				new String[] { "_id" },
				new int[] { R.id.pri_name_textView },
				Adapter.NO_SELECTION);
		setListAdapter(dataAdapter);

		// initialize loader
		getActivity().getSupportLoaderManager().initLoader(1, null, this);
	}
	
	
	/**
	 * method restartLoader restarts database query and data load
	 */
	public void restartLoader() {
		// Uses the same loader id as initLoader, so the old query is dropped and onCreateLoader
		// builds a new one from the current selections.
		getActivity().getSupportLoaderManager().restartLoader(1, null, this);
	}
	

	/**
	 * The onCreateLoader method builds the prices query and returns a cursor loader
	 *
	 * @param int loader, android.os.Bundle
	 * @return android.support.v4.content.Loader<Cursor>
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loader, Bundle bundle) {

		String[] projection = { "*" };
		String selection = null;
		String order = null;
		String[] selectionArgs = null;
		
		// sync with default values
		try {
			// Prefs are read back so the query matches what the spinners stored; if prefs are not
			// loaded yet, the current field values are used.
			if (sharedPrefs != null) {
				TYPE_COUNT = sharedPrefs.getInt("SPIN1_SELECTION_W", 0);
				TYPE_FUEL = sharedPrefs.getInt("SPIN2_SELECTION_W", 1);
				TYPE_SORT = sharedPrefs.getInt("SPIN3_SELECTION_W", 1);
			}
		} catch (Exception e) {
		}
		
		// Every branch keeps only rows whose date equals the newest date in the prices table, so
		// only the latest snapshot is listed.
		switch (TYPE_COUNT) {
			case 1: 
				selection = "date=(select max(p.date) from prices p) and eu=1";
				break;
				
			case 2: 
				// The returned string is pasted into the IN list unchanged, so it must already be
				// a valid SQL value list.
				String my = DU.getMyCountries();
				// A null or empty list is replaced by a single quoted value so the IN list always
				// has one member.
				if (my == null || my.length() == 0) { my = "'UUU'"; }
				
				selection = "date=(select max(p.date) from prices p) and country in (" + my + ")";
			break;

			default: 
				// Kosovo is excluded only from the all-countries list; the EU and own-country
				// filters keep it.
				selection = "date=(select max(p.date) from prices p) and country<>'Kosovo'"; 
				break;
		}
		
		// add query requirements based on spinner (TYPE_FUEL)
		if (TYPE_FUEL == 2) {
			// The LPG view lists only countries with a positive lpg_e value.
			selection += " and lpg_e>0";
		}
				
		// Example: TYPE_SORT 2 with TYPE_FUEL 1 gives "rate_dyz desc, country". A fuel code
		// outside 0 to 2 leaves order null and the provider's default order applies.
		switch (TYPE_SORT) {
			case 1: 
				switch (TYPE_FUEL) {
					case 0: order = "rate_pet, country"; break;
					case 1: order = "rate_dyz, country"; break;
					case 2: order = "rate_lpg, country"; break;
				}
				break;

			case 2: 
				switch (TYPE_FUEL) {
					case 0: order = "rate_pet desc, country"; break;
					case 1: order = "rate_dyz desc, country"; break;
					case 2: order = "rate_lpg desc, country"; break;
				}
				break;

			default: order = "country"; break;
		}

		CursorLoader cursorLoader = new CursorLoader(getActivity(), 
				DBContract.CONTENT_URI_PRICES, projection, selection,
				selectionArgs, order);

		return cursorLoader;
	}

	
	/**
	 * The onLoadFinished method sets the last update date and swaps the cursor
	 *
	 * @param android.support.v4.content.Loader<Cursor> cursorLoader, Cursor data
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {

		// The language is set again before the header strings are read.
		CustomLanguage.setLanguage(getActivity(), sharedPrefs.getString("pref_language", "en"));		
		
		// set HEADER TEXT
		try {
			// All rows share the latest date because of the query filter, so the first row gives
			// the update date. An empty cursor leaves the header unchanged, and the cursor is
			// still swapped in.
			if (data.moveToFirst()) {

				// Lithuanian uses the pattern "yyyy MMMM d" followed by " d.", then passes the
				// result through getLTMonth. Other languages use "d MMMM, yyyy".
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("lt")) {
					MAX_DATE = DateUtils.getLTMonth(DateUtils.getStrFromTempl2("yyyy MMMM d", data.getString(data.getColumnIndex("date")), null) + " d.");
				} else {
					MAX_DATE = DateUtils.getStrFromTempl2("d MMMM, yyyy", data.getString(data.getColumnIndex("date")), null);
				}

				// Only a positive wage in the first row sets the flag; nothing here clears it.
				if (data.getFloat(data.getColumnIndex("wage")) > 0) { MainActivity.WAGE_UPDATED = true; }

				aq.id(R.id.header_textView).text(getResources().getString(R.string.vv_last_update) + " " + MAX_DATE);
				aq.id(R.id.header_sub_textView).gone();
		
				if ( MainActivity.SHOW_UPDATE_PROGRESS || MainActivity.SHOW_UPDATE_PROGRESS_W ) {
					aq.id(R.id.head_progressBar).visible();
				} else {
					aq.id(R.id.head_progressBar).gone();
				}
			}
		} catch (Exception e) {
		}
		
		// The loader owns the cursor, so the cursor that swapCursor returns is not closed here.
		dataAdapter.swapCursor(data);
	}

	
	/**
	 * The onLoaderReset method release loader instance
	 *
	 * @param android.support.v4.content.Loader<Cursor> cursorLoader
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the adapter's reference when the loader's data is reset.
		dataAdapter.swapCursor(null);
	}

	
	/** 
	 * The onListItemClick method does nothing.
	 *
	 * @param ListView listView, View view, int position, long id
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	
	/**
	 * The myCursorAdapter class is a cursor adapter. Occasionally needs to change the text view color or content.
	 */
	private class myCursorAdapter extends SimpleCursorAdapter {

		/**
		 * Used to load flag images from the app's assets.
		 */
		AssetManager _am = WageFragment.this.getResources().getAssets();
		String[] c_en;
		String[] c_lang;
		
		
		/**
		 * method myCursorAdapter constructor
		 *
		 * @param Context context, int layout, Cursor c, String[] from, int[] to, int flags
		 */
		public myCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {

			super(context, layout, c, from, to, flags);

			// c_en and c_lang are read after the language is set. They are used as parallel
			// arrays: an index found in c_en selects the translated name in c_lang.
			CustomLanguage.setLanguage(getActivity(), sharedPrefs.getString("pref_language", "en"));
			c_en = getResources().getStringArray(R.array.vv_countries);
	    	c_lang = getResources().getStringArray(R.array.vv_countries_lang);
		}
		

		/**
		 * method getView has required calls for main component: main TextView
		 *
		 * @param int position, View convertView, ViewGroup parent
		 * @return class View object
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			Cursor cur = getCursor();
			cur.moveToPosition(position);

			// check if the view already exist
			if (convertView != null && convertView.getTag() != null) {

				// use an existing view instead of inflating a new one
				holder = (ViewHolder) convertView.getTag();

			} else {

				// create a new view
				holder = new ViewHolder();
				// The superclass inflates the row and binds "_id" into the name view, which the
				// code below replaces.
				convertView = super.getView(position, convertView, parent);
				holder.name = (TextView) convertView.findViewById(R.id.pri_name_textView);
				holder.price = (TextView) convertView.findViewById(R.id.pri_price_textView);
				holder.val = (TextView) convertView.findViewById(R.id.pri_val_textView);
				holder.price2 = (TextView) convertView.findViewById(R.id.pri_price2_textView);
				holder.flag = (ImageView) convertView.findViewById(R.id.pri_flag_imageView);
				holder.ch = (TextView) convertView.findViewById(R.id.pri_ch_textView);
				holder.chs = (TextView) convertView.findViewById(R.id.pri_chs_textView);
			
				// associate the holder with the view
				convertView.setTag(holder);
			}

			if (cur != null) {
				
				try {
					String name = cur.getString(cur.getColumnIndex("country"));
					// The database holds the country name that is looked up in c_en. If any lookup
					// or column read throws, the catch leaves the row with whatever text it
					// already had.
					String name_lang = c_lang[MiscUtils.getCountryId(name, c_en)];
					
					// mark EU countries with a grey suffix when all countries are listed
					if (TYPE_COUNT == 0 && cur.getInt(cur.getColumnIndex("eu")) > 0) {
						holder.name.setText(Html.fromHtml(name_lang + MiscUtils.addColor(" (" + getString(R.string.vv_eu) + ")", "GREY")));
					} else {
						holder.name.setText(name_lang); 
					}
					
					
					// The flag is chosen by the country name from the database, not by the
					// translated name.
					aq.id(holder.flag).image(PicUtils.getFlagFromAssets(name, _am, getActivity()));

					// define texts based on spinner TYPE_FUEL selection
					switch (TYPE_FUEL) {
					case 0:
						String price = cur.getString(cur.getColumnIndex("rate_pet"));
						
						// A zero rate shows "-"; otherwise a percent sign is appended, for example
						// "12.5" becomes "12.5 %".
						if (MiscUtils.toFloat(price) == 0) {
							price = "-";
						} else {
							price += " %";
						}
						holder.price.setText(price);
						
						
						String ch = cur.getString(cur.getColumnIndex("pet_e"));
						
						if (MiscUtils.toFloat(ch) == 0) {
							ch = "-";
						} else {
							// The value is multiplied by 50 and rounded to two decimals, for
							// example 1.234 becomes "61.70". String.format uses the default
							// locale, so the separator may be a comma.
							ch = String.format("%.2f", MiscUtils.toFloat(ch) * 50);
						}
						holder.ch.setText(ch);
						
						// Wage is shown as stored, or "-" when it is zero.
						String val = cur.getString(cur.getColumnIndex("wage"));
						if (MiscUtils.toFloat(val) == 0) {
							val = "-";
						}
						holder.price2.setText(val);
						break;

					// Diesel rows follow the petrol layout, using the rate_dyz and dyz_e columns.
					case 1:
						String price2 = cur.getString(cur.getColumnIndex("rate_dyz"));
						
						if (MiscUtils.toFloat(price2) == 0) {
							price2 = "-";
						} else {
							price2 += " %";
						}
						holder.price.setText(price2);
						
						
						String ch2 = cur.getString(cur.getColumnIndex("dyz_e"));
						
						if (MiscUtils.toFloat(ch2) == 0) {
							ch2 = "-";
						} else {
							ch2 = String.format("%.2f", MiscUtils.toFloat(ch2) * 50);
						}
						holder.ch.setText(ch2);

						String val2 = cur.getString(cur.getColumnIndex("wage"));
						if (MiscUtils.toFloat(val2) == 0) {
							val2 = "-";
						}
						holder.price2.setText(val2);
						break;
					
					// LPG rows follow the same layout, using the rate_lpg and lpg_e columns.
					case 2:
						String price3 = cur.getString(cur.getColumnIndex("rate_lpg"));
						
						if (MiscUtils.toFloat(price3) == 0) {
							price3 = "-";
						} else {
							price3 += " %";
						}
						holder.price.setText(price3);
						
						
						String ch3 = cur.getString(cur.getColumnIndex("lpg_e"));
						
						if (MiscUtils.toFloat(ch3) == 0) {
							ch3 = "-";
						} else {
							ch3 = String.format("%.2f", MiscUtils.toFloat(ch3) * 50);
						}
						holder.ch.setText(ch3);

						String val3 = cur.getString(cur.getColumnIndex("wage"));
						if (MiscUtils.toFloat(val3) == 0) {
							val3 = "-";
						}
						holder.price2.setText(val3);
						break;
						
					// Only the price text is set here, so the other views in a recycled row keep
					// their previous text.
					default:
						holder.price.setText("-");
					} // end of switch

				} catch (Exception e) {
				}
			}

			return convertView;
		}
	}


	/**
	 * The ViewHolder class is used to implement holder pattern. It increases list responsiveness and makes it more smooth.
	 */
	private static class ViewHolder {

		/**
		 * Each field caches a view looked up once when its row is inflated.
		 */
		TextView name;
		TextView price;
		TextView val;
		TextView price2;
		ImageView flag;
		TextView ch;
		TextView chs;
	}
	
	// spinners
    Spinner SPIN1;
    /**
     * Assigned in onActivityCreated; the sort icon opens SPIN3 through performClick.
     */
    Spinner SPIN2;
    Spinner SPIN3;
    
    
    /**
	 * The callback to update activity from fragment
	 */
    public interface OnWageSelectedListener {
        /**
         * fuel_type is the TYPE_FUEL code: 0 petrol, 1 diesel, 2 LPG.
         */
        public void onMapWageClicked(int fuel_type);
    }

    
    /**
     * onAttach overrides the default one
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The host activity must implement OnWageSelectedListener; if it does not, attaching
        	// fails with a ClassCastException that names the activity.
        	mCallback = (OnWageSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSelectedListener");
        }
    }

}
