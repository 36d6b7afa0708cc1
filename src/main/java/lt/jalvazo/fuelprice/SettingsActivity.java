/*
 * Preference screen that keeps the summaries of the compare, ad type, language and version entries
 * in step with their values and applies the saved language. A click on pref_getadfree fetches a
 * JSON document through AQuery and copies its "snooker" array into MK. daf then passes MK to
 * MiscUtils.isAFK, stores the result under SHP_EMS and shows a toast. The change listener is
 * registered in onResume and removed in onPause, so summaries follow changes only while the screen
 * is in front.
 */
package lt.jalvazo.fuelprice;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import im.delight.android.languages.CustomLanguage;
import im.delight.android.languages.LanguagePreference;

import lt.jalvazo.fuelprice.utils.DialExPref.onDialogClosedListener;
import lt.jalvazo.fuelprice.utils.LogUtils;
import lt.jalvazo.fuelprice.utils.MiscUtils;

import org.json.JSONArray;
import org.json.JSONObject;

// Prefs Activity

public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, onDialogClosedListener{
	private final static boolean DEBUG = false;
	private static final String TAG="gpstats.settingsactivity";

	/**
	 * Reset to one empty string on each click before the fetch and replaced by the fetched array
	 * on success; if the fetch fails MK keeps that one element and daf is not called.
	 */
	public String[] MK;

	@SuppressWarnings("deprecation") @Override
	public void onCreate(Bundle savedInstanceState) {
		/** Setting the selected language*/
		CustomLanguage.setLanguage(this, PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", "en"));

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Preference myPref = (Preference) findPreference("pref_getadfree");
		myPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MK=new String[]{""};
				readAfk();
				return true;
			}
		});		

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	public void readAfk(){
		AQuery aq = new AQuery(this);
		String url = "http://fuelmaps.example/adk.htm";
		// The request runs asynchronously, so readAfk returns before MK is filled; all the later
		// work happens in the callback.
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// json is null when the request or parsing fails; nothing is stored and no toast
				// is shown.
				if(json != null){
					try{
						JSONArray ja = json.getJSONArray("snooker");
						if (ja != null){
							MK = new String[ja.length()];
							for (int i=0; i < MK.length; i++){
								String ts;
								// Each element is turned into a string, so ["a",5] becomes
								// {"a","5"}.
								ts = ja.optString(i);
								if (ts == null) ts="";
								MK[i]=ts;
							}

							// Runs only after the whole array has been copied.
							daf();
						}
					}
					catch(Exception e){}
				}
			}
		});
	}

	void daf(){
		try{
			Editor editor;
			SharedPreferences sharedPrefs;
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			editor = sharedPrefs.edit();

			// The result is written either way, so a false result clears an earlier true.
			if (MiscUtils.isAFK(this,MK)){
				editor.putBoolean("SHP_EMS", true);
				Toast.makeText(getApplicationContext(),getString(R.string.afk_1), Toast.LENGTH_LONG).show();
			}
			else{
				editor.putBoolean("SHP_EMS", false);
				// A failure message is followed by MainActivity.A_EMS.
				Toast.makeText(getApplicationContext(),getString(R.string.afk_2)+" "+MainActivity.A_EMS, Toast.LENGTH_LONG).show();

			}
			editor.commit();
		}
		catch(Exception e){}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only these two keys trigger a refresh here; the other summaries are refreshed in
		// onResume and onDialogClosed.
		if (key.equals("pref_compare") || key.equals("pref_language"))
			updateSummary();
	}

	@SuppressWarnings("deprecation") @Override
	protected void onResume() {
		super.onResume();
		updateSummary();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation") @Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// Reads pref_language again on every pause, so a language chosen on this screen is applied
		// as the screen is left.
		CustomLanguage.setLanguage(this, PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", "en"),true);
	}

	@SuppressWarnings("deprecation")
	public void updateSummary(){
		// A missing preference or a failed cast stops the remaining summaries and is only logged,
		// so the order of these steps matters.
		try{
			ListPreference pref_l = (ListPreference) findPreference("pref_compare");
			// getEntry gives the label of the stored value, so the summary shows the readable
			// label rather than the saved value.
			pref_l.setSummary(pref_l.getEntry());
			pref_l = (ListPreference) findPreference("pref_ad_type");
			pref_l.setSummary(pref_l.getEntry());
			LanguagePreference pref_la = (LanguagePreference) findPreference("pref_language");
			pref_la.setSummary(pref_la.getEntry());

			Preference pref= findPreference("pref_version");
			// The installed version name is followed by the pref_click string.
			pref.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName+" "+getString(R.string.pref_click));
		}catch(Exception e){
			Log.d(TAG,LogUtils.getErr(e)); 
		}

	}

	@Override
	public void onDialogClosed() {
		updateSummary();		
	}
}
