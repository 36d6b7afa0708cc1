/*
 * Shows one row per country with its latest fuel price, filtered and ordered by three header
 * spinners: country group, fuel type and sort order. Each spinner choice is written to shared
 * preferences and restarts loader 0. onCreateLoader reads those preferences back and turns them
 * into a query on the prices content URI. onLoadFinished uses the first row's date to refresh the
 * header and hands the cursor to the inner adapter. The adapter binds each row's localized country
 * name, price, change, extra value and flag for the fuel index that is current.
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
 * The hosting activity must implement OnPriceSelectedListener, because onAttach casts it; list
 * rows come from a CursorLoader with id 0.
 */
public class PriceFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private final static boolean DEBUG = false;
	private final static String TAG = "fuelprice.price_frag";
	private AQuery aq;
	/**
	 * Shared with MainActivity; onCreateLoader reads the user's own country list from it.
	 */
	public final static DataUpdates DU = MainActivity.DU;
	myCursorAdapter dataAdapter;
	OnPriceSelectedListener mCallback;
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor editor;
	Spinner SPIN1, SPIN2, SPIN3;
	ArrayAdapter<String> SPIN1_AD, SPIN2_AD, SPIN3_AD;
	/**
	 * Stays empty until the first load finishes, so the header first shows the update label
	 * followed by a blank.
	 */
	String MAX_DATE = "";
	/**
	 * TYPE_FUEL picks the column family: 0 pet, 1 dyz, 2 lpg. TYPE_SORT 0 orders by country, 1 by
	 * price ascending, 2 by price descending. The starting values match the preference defaults
	 * used for SPIN2 and SPIN3.
	 */
	int TYPE_COUNT = 0, TYPE_FUEL = 1, TYPE_SORT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {	
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle saveState) {
		// Preferences
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The language is applied before any resource strings are read below, so the header and
		// spinner labels use the chosen language.
		CustomLanguage.setLanguage(getActivity(), sharedPrefs.getString("pref_language", "en"));
		super.onActivityCreated(saveState);
		aq = new AQuery(getActivity(), getView());
		editor = sharedPrefs.edit();
		// On older ListView versions a header view must be added before an adapter is set, so the
		// adapter is cleared here and the real one is set at the end of this method.
		setListAdapter(null);
		// Header
		View head = getActivity().getLayoutInflater().inflate(R.layout.header, null);		
		getListView().addHeaderView(head);
		aq.id(R.id.header_textView).text(getResources().getString(R.string.vv_last_update) + " " + MAX_DATE);
		// Compare in months
		int month = MiscUtils.toInt(sharedPrefs.getString("pref_compare", getResources().getString(R.string.pref_compare_default)));
		switch (month){
			case 1:		aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_one));		break;
			case 2:		aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_two));		break;
			case 5:		aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_five));		break;
			case 6:		aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_six));		break;
			case 9: 	aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_nine)); 		break;
			case 12:	aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_12));		break;
			case 24:	aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_24));		break;
			default:	aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_three));	break;
		}
		// Mirrors the static MainActivity flag, and onLoadFinished refreshes it after every load.
		if(MainActivity.SHOW_UPDATE_PROGRESS==true)	aq.id(R.id.head_progressBar).visible(); else aq.id(R.id.head_progressBar).gone();
		// The LPG stations map icon is hidden for the first two fuel positions and shown for LPG.
		if(TYPE_FUEL<2)aq.id(R.id.map_lgp_imageView).gone();
		aq.id(R.id.map_imageView).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current fuel index so the activity knows which fuel the map is for.
                mCallback.onMapClicked(TYPE_FUEL);
            }
        });
		// Filter: countries
		SPIN1_AD = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.vv_spin1));
		SPIN1_AD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SPIN1 = (Spinner) getView().findViewById(R.id.head_spinner1);
		SPIN1.setAdapter(SPIN1_AD);		
		SPIN1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {	
				// commit() writes synchronously, so onCreateLoader, which reads the preferences
				// again, sees this index when restartLoader runs straight after.
				TYPE_COUNT = pos;
				editor.putInt("SPIN1_SELECTION", pos); editor.commit();
				restartLoader();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Restores the last country filter. The listener above then stores it and reloads whenever
		// the spinner reports the selection.
		SPIN1.setSelection(sharedPrefs.getInt("SPIN1_SELECTION", 0));
		// Filter: fuel
		SPIN2_AD = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.vv_spin2));
		SPIN2_AD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SPIN2 = (Spinner) getView().findViewById(R.id.head_spinner2);
		SPIN2.setAdapter(SPIN2_AD);
		SPIN2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {	
				TYPE_FUEL = pos;
				// The LPG map icon is shown only when index 2 is selected.
				if(TYPE_FUEL<2)aq.id(R.id.map_lgp_imageView).gone(); else aq.id(R.id.map_lgp_imageView).visible();
				editor.putInt("SPIN2_SELECTION", pos); editor.commit();
				restartLoader();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Defaults to 1, the same value TYPE_FUEL starts with.
		SPIN2.setSelection(sharedPrefs.getInt("SPIN2_SELECTION", 1));
		// Sort
		SPIN3_AD = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.vv_spin3));
		SPIN3_AD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SPIN3 = (Spinner) getView().findViewById(R.id.head_spinner3);
		SPIN3.setAdapter(SPIN3_AD);
		SPIN3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {	
				TYPE_SORT = pos;
				editor.putInt("SPIN3_SELECTION", pos); editor.commit();
				restartLoader();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		SPIN3.setSelection(sharedPrefs.getInt("SPIN3_SELECTION", 1));
		// sort icon
		aq.id(R.id.sort_imageView).getView().setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) { SPIN3.performClick(); }
		});
		// Data		
		dataAdapter = new myCursorAdapter(getActivity(), R.layout.fragment_price, null, new String[] { "_id" }, new int[] { R.id.pri_name_textView },  Adapter.NO_SELECTION);
		setListAdapter(dataAdapter);
		// Reuses loader 0 if it already exists; restartLoader below rebuilds the same id.
		getActivity().getSupportLoaderManager().initLoader(0, null, this);
	}

	public void restartLoader(){
		// Discards the current query and calls onCreateLoader again, so the current spinner
		// preferences take effect.
		getActivity().getSupportLoaderManager().restartLoader(0, null, this);		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// All columns are needed, because getView reads price, change and extra-value columns for
		// all three fuels, plus country, eu and val.
		String[] projection = {"*"};
		String selection, sort=null;
		String[] selectionArgs=null;
		//READ PREFERENCES	
		try{ if(sharedPrefs!=null){TYPE_COUNT = sharedPrefs.getInt("SPIN1_SELECTION", 0); TYPE_FUEL = sharedPrefs.getInt("SPIN2_SELECTION", 1); TYPE_SORT = sharedPrefs.getInt("SPIN3_SELECTION", 1);}}catch(Exception e){}
		// COUNTRY SELECTION
		switch(TYPE_COUNT){
			// Every branch limits rows to the newest date in prices, so only the latest snapshot
			// is listed.
			case  1: selection = "date=(select max(p.date) from prices p) and eu=1"; break;
			// The country list from DU is placed as-is inside the IN parentheses. A null or empty
			// list is replaced by a single quoted literal so the SQL stays well formed.
			case  2: String my = DU.getMyCountries(); if(my==null || my.length()==0)my="'UUU'";   selection = "date=(select max(p.date) from prices p) and country in (" +my+ ")";  break;						
			default: selection = "date=(select max(p.date) from prices p) and country<>'Kosovo'"; break;						
		}// fuel
		// For LPG, countries without a positive LPG price are dropped from the list.
		if(TYPE_FUEL==2)selection +=" and lpg_e>0";		
		// Sort
		switch(TYPE_SORT){
		case  1:
			switch(TYPE_FUEL){
			case  0:	sort = "pet_e, country"; break;
			case  1:	sort = "dyz_e, country"; break;
			case  2:	sort = "lpg_e, country"; break;
			}
			break;
		case  2:			
			switch(TYPE_FUEL){
			case  0:	sort = "pet_e desc, country"; break;
			case  1:	sort = "dyz_e desc, country"; break;
			case  2:	sort = "lpg_e desc, country"; break;
			}
			break;
		default: sort = "country"; break;
		}		
		// selectionArgs stays null because every value is written directly into the selection
		// string.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), DBContract.CONTENT_URI_PRICES, projection, selection, selectionArgs, sort);			
		return cursorLoader;		 
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Update language
		CustomLanguage.setLanguage(getActivity(), sharedPrefs.getString("pref_language", "en"));		
		// Update header
		try{if (data.moveToFirst()) {
			// For a Lithuanian default locale the date is formatted year first, given a trailing
			// "d.", and passed through DateUtils.getLTMonth. Other locales get a day-first "d
			// MMMM, yyyy" form.
			if(Locale.getDefault().getLanguage().equalsIgnoreCase("lt"))MAX_DATE=DateUtils.getLTMonth(DateUtils.getStrFromTempl2("yyyy MMMM d", data.getString(data.getColumnIndex("date")), null)+" "+"d."); else
			MAX_DATE=DateUtils.getStrFromTempl2("d MMMM, yyyy", data.getString(data.getColumnIndex("date")), null);
			// Also stored in a static field on MainActivity, so the activity can read the latest
			// date.
			MainActivity.UPDATE_DATE=MAX_DATE;
			aq.id(R.id.header_textView).text(getResources().getString(R.string.vv_last_update) + " " + MAX_DATE);
			// compare
			int month = MiscUtils.toInt(sharedPrefs.getString("pref_compare", getResources().getString(R.string.pref_compare_default)));
			switch (month){
				case 1:		aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_one));   break;
				case 2:		aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_two));   break;
				case 5:		aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_five));  break;
				case 6:		aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_six));   break;
				case 9:		aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_nine));  break;
				case 12:	aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_12));    break;
				case 24:	aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_24));    break;
				default:	aq.id(R.id.header_sub_textView).text(getResources().getString(R.string.vv_compared_three)); break;
			}
			if(MainActivity.SHOW_UPDATE_PROGRESS==true)	aq.id(R.id.head_progressBar).visible(); else aq.id(R.id.head_progressBar).gone();
		} }catch(Exception e){}
		// Update list
		dataAdapter.swapCursor(data);	
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so rows are never
		// bound from a closed cursor.
		dataAdapter.swapCursor(null);
	}

	// click on item
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {	
	}

	// attach to parent activity
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);     

		// Fails fast with a readable message if the host activity does not implement the callback
		// interface.
		try { mCallback = (OnPriceSelectedListener) activity; } 
		catch (ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement OnSelectedListener"); }
	}

	/**
	 * onMapClicked receives the fuel spinner index, 0 to 2.
	 */
	public interface OnPriceSelectedListener{ public void onPriceSelected(int id); public void onMapClicked(int i); }	

	//--- Adapter ------------------------------------------------------------------------------
	private class myCursorAdapter extends SimpleCursorAdapter {
		/**
		 * Used by PicUtils to load flag images from the app's assets.
		 */
		AssetManager _am=PriceFragment.this.getResources().getAssets();
		String[] c_lang, c_en;

		public myCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			CustomLanguage.setLanguage(getActivity(), sharedPrefs.getString("pref_language", "en"));
			// c_en and c_lang are parallel arrays. getCountryId finds the English name's index in
			// c_en, and that index selects the localized name from c_lang.
			c_en=getResources().getStringArray(R.array.vv_countries);
			c_lang=getResources().getStringArray(R.array.vv_countries_lang);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean ch_yra = false;
			Cursor cur = getCursor();
			// The cursor is moved before super.getView, which binds from the cursor's current
			// position.
			cur.moveToPosition(position);		
			ViewHolder holder;
			// Only views built here carry a ViewHolder tag, so untagged recycled views are built
			// again.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = super.getView(position, convertView, parent);
				holder.name = (TextView) convertView.findViewById(R.id.pri_name_textView);
				holder.price = (TextView) convertView.findViewById(R.id.pri_price_textView);				
				holder.price2 = (TextView) convertView.findViewById(R.id.pri_price2_textView);
				holder.val = (TextView) convertView.findViewById(R.id.pri_val_textView);
				holder.flag = (ImageView) convertView.findViewById(R.id.pri_flag_imageView);
				holder.ch = (TextView) convertView.findViewById(R.id.pri_ch_textView);
				holder.chs = (TextView) convertView.findViewById(R.id.pri_chs_textView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}		
			if(cur!=null){
				try{
					String name = cur.getString(cur.getColumnIndex("country")); // English name	- for flag file				
					String name_lang=c_lang[MiscUtils.getCountryId(name, c_en)];// Name in current locale
					// The grey EU suffix is added only under the first country filter, where EU
					// and non-EU countries appear together.
					if(TYPE_COUNT==0 && cur.getInt(cur.getColumnIndex("eu"))>0)
						holder.name.setText(Html.fromHtml(name_lang+MiscUtils.addColor(" ("+getString(R.string.vv_eu)+")", "GREY")));
					else
						holder.name.setText(name_lang);
					String price, val, ch, chs;
					switch(TYPE_FUEL){
					case 0:
						// A stored price of "0" is shown as "-". The same dash is then passed to
						// getCh.
						price = cur.getString(cur.getColumnIndex("pet_e"));		if(price!=null && price.equalsIgnoreCase("0"))price="-"; holder.price.setText(price);
						// getCh returns markup that may contain a PLUS or MINUS marker. The marker
						// becomes a coloured sign in chs (green minus, red plus) and is then
						// removed from ch.
						ch  = MiscUtils.getCh(price, cur.getString(cur.getColumnIndex("pet_c")));
						// Change sign
						chs="";
						// ch_yra becomes true only when the change carries a sign marker. It
						// decides where the extra value is displayed.
						if(ch!=null && ch.contains("MINUS")){ch_yra=true; chs=MiscUtils.addColor("-", "#006400");}else if(ch!=null && ch.contains("PLUS")){ch_yra=true; chs=MiscUtils.addColor("+", "RED");}
						ch=ch.replaceAll("PLUS", "").replaceAll("MINUS", "");
						aq.id(holder.ch).text(Html.fromHtml(ch)).visible();
						aq.id(holder.chs).text(Html.fromHtml(chs)).visible();
						val = cur.getString(cur.getColumnIndex("val"));
						// A non-empty val means the row has an extra value. With a signed change
						// it goes in the price2 and val fields; without one it reuses the change
						// slots in grey.
						if(val!=null && val.length()>0){
							price = cur.getString(cur.getColumnIndex("pet_v"));		if(price!=null && price.equalsIgnoreCase("0"))price="-";							
							if(ch_yra==true){
								aq.id(holder.price2).text(price).visible();
								aq.id(holder.val).text(val).visible();
							}else{
								aq.id(holder.price2).gone();
								aq.id(holder.val).gone();								
								aq.id(holder.ch).text(Html.fromHtml(MiscUtils.addColor(price, "GREY"))).visible();
								aq.id(holder.chs).text(Html.fromHtml(MiscUtils.addColor(val, "GREY"))).visible();
							}
						}else{
							// With neither an extra value nor a signed change, all four secondary
							// fields are hidden.
							if(ch_yra==false){aq.id(holder.ch).gone(); aq.id(holder.chs).gone();}
							aq.id(holder.price2).gone();
							aq.id(holder.val).gone();
						}
					break;

					case 1:
						// Same flow as the pet case, but using the dyz columns.
						price = cur.getString(cur.getColumnIndex("dyz_e"));		if(price!=null && price.equalsIgnoreCase("0"))price="-"; holder.price.setText(price);
						ch  = MiscUtils.getCh(price, cur.getString(cur.getColumnIndex("dyz_c")));
						// Change sign
						chs="";
						if(ch!=null &&ch.contains("MINUS")){ch_yra=true; chs=MiscUtils.addColor("-", "#006400");}else if(ch!=null && ch.contains("PLUS")){ch_yra=true; chs=MiscUtils.addColor("+", "RED");}
						ch=ch.replaceAll("PLUS", "").replaceAll("MINUS", "");
						aq.id(holder.ch).text(Html.fromHtml(ch)).visible();
						aq.id(holder.chs).text(Html.fromHtml(chs)).visible();
						val = cur.getString(cur.getColumnIndex("val"));
						if(val!=null && val.length()>0){
							price = cur.getString(cur.getColumnIndex("dyz_v"));		if(price!=null && price.equalsIgnoreCase("0"))price="-";
							if(ch_yra==true){
								aq.id(holder.price2).text(price).visible();
								aq.id(holder.val).text(val).visible();
							}else{
								aq.id(holder.price2).gone();
								aq.id(holder.val).gone();
								aq.id(holder.ch).text(Html.fromHtml(MiscUtils.addColor(price, "GREY"))).visible();
								aq.id(holder.chs).text(Html.fromHtml(MiscUtils.addColor(val, "GREY"))).visible();
							}
						}else{
							if(ch_yra==false){aq.id(holder.ch).gone(); aq.id(holder.chs).gone();}
							aq.id(holder.price2).gone();
							aq.id(holder.val).gone();
						}
					break;

					case 2:
						// Same flow as the pet case, but using the lpg columns.
						price = cur.getString(cur.getColumnIndex("lpg_e"));		if(price!=null && price.equalsIgnoreCase("0"))price="-"; holder.price.setText(price);
						ch  = MiscUtils.getCh(price, cur.getString(cur.getColumnIndex("lpg_c")));
						// Change sign
						chs="";
						if(ch!=null && ch.contains("MINUS")){ch_yra=true; chs=MiscUtils.addColor("-", "#006400");}else if(ch!=null && ch.contains("PLUS")){ch_yra=true; chs=MiscUtils.addColor("+", "RED");}
						ch = ch.replaceAll("PLUS", "").replaceAll("MINUS", "");
						aq.id(holder.ch).text(Html.fromHtml(ch)).visible();
						aq.id(holder.chs).text(Html.fromHtml(chs)).visible();
						val = cur.getString(cur.getColumnIndex("val"));
						if(val!=null && val.length()>0){
							price = cur.getString(cur.getColumnIndex("lpg_v"));	if(price!=null && price.equalsIgnoreCase("0"))price="-";						
							if(ch_yra==true){
								aq.id(holder.price2).text(price).visible();
								aq.id(holder.val).text(val).visible();
							}else{
								aq.id(holder.price2).gone();
								aq.id(holder.val).gone();
								aq.id(holder.ch).text(Html.fromHtml(MiscUtils.addColor(price, "GREY"))).visible();
								aq.id(holder.chs).text(Html.fromHtml(MiscUtils.addColor(val, "GREY"))).visible();
							}
						}else{
							if(ch_yra==false){aq.id(holder.ch).gone(); aq.id(holder.chs).gone();}
							aq.id(holder.price2).gone();
							aq.id(holder.val).gone();							
						}
					break;
					// A fuel index outside 0 to 2 shows only a dash and leaves the secondary
					// fields as they were on the recycled view.
					default: holder.price.setText("-"); break;
					}
					// The flag is looked up by the English country name, not the localized one.
					aq.id(holder.flag).image(PicUtils.getFlagFromAssets(name,_am, getActivity()));
				}catch(Exception e){}
			}
			return convertView;
		}		
	}
	/**
	 * Caches the row's child views, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView name, price, val, ch, chs, price2;
		ImageView flag;
	}	
}
