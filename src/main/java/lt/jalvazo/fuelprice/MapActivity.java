/*
 * Shows one map picked by the extras of the launching intent, with an ad banner shown or hidden by
 * MainActivity's flags. onCreate reads the MAP, TYPE and WAGE extras, chooses a link and an action
 * bar title, and then setupViews shows the map. With TYPE true the map is a WebView loading a
 * local HTML file; otherwise it is a zoomable image fetched through AQuery. The refresh menu item
 * calls setupViews again. The ad lifecycle calls use the same SA and FULL_AD test as loading, so
 * pause, resume and destroy reach only a banner that was loaded.
 */
package lt.jalvazo.fuelprice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ortiz.touch.TouchImageView;

import im.delight.android.languages.CustomLanguage;

public class MapActivity extends SherlockFragmentActivity {
	private final static boolean DEBUG=false;
	private static final String TAG="fuelprice.map_act";
	private boolean SA=true;
	
	private AdView mAdView;
	int MAP;
	String map_link="";
	boolean NEW_TYPE=true;
	boolean WAGE_MAP=false;


	AQuery aq;
	WebView wv;
	TouchImageView ti;

	@Override protected void onCreate(Bundle savedInstanceState) {
		/** Setting the selected language */
		CustomLanguage.setLanguage(this,PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", "en"));

		super.onCreate(savedInstanceState);		

		setContentView(R.layout.activity_map);
		
		// Copied from MainActivity once, at creation.
		SA=MainActivity.SA;		
		mAdView = (AdView) this.findViewById(R.id.adView);

		// The banner is loaded only when SA is true and FULL_AD is false; in both other cases it
		// is hidden.
		if (SA)
			if (!MainActivity.FULL_AD){
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			}
			else{
				mAdView.setVisibility(View.GONE);
			}
		else
			mAdView.setVisibility(View.GONE);

		Bundle values = getIntent().getExtras();
		// Defaults apply when an extra is absent: map 1, the HTML type, and not the wage map.
		MAP = values.getInt("MAP",1);
		NEW_TYPE = values.getBoolean("TYPE",true);
		WAGE_MAP = values.getBoolean("WAGE",false);

		aq = new AQuery(this);

		String map_html;

		// WAGE picks which local HTML path maps 1 to 3 use when NEW_TYPE is set.
		if (WAGE_MAP) map_html=MainActivity.MAP_WAGE_HTML; else map_html=MainActivity.MAP_RU_HTML;

		// Maps 1 to 3 share the same HTML link when NEW_TYPE is set and differ only in title;
		// otherwise each uses its own remote image. A value outside 1 to 4 leaves map_link empty
		// and sets no title.
		switch(MAP){
		case 1:
			if (NEW_TYPE) map_link="file://"+map_html; 
				else map_link="http://fuelmaps.example/fuel/maps/95.jpg";
			if (WAGE_MAP) getSupportActionBar().setTitle(R.string.title_map_w_95);
			else getSupportActionBar().setTitle(R.string.title_map_95);
			break;
		case 2:
			if (NEW_TYPE) map_link="file://"+map_html;
			else		 map_link="http://fuelmaps.example/fuel/maps/diesel.jpg";
			if (WAGE_MAP) getSupportActionBar().setTitle(R.string.title_map_w_diesel);
			else getSupportActionBar().setTitle(R.string.title_map_diesel);
			break;
		case 3:
			if (NEW_TYPE) map_link="file://"+map_html;
			else			 map_link="http://fuelmaps.example/fuel/maps/lpg.jpg";
			if (WAGE_MAP) getSupportActionBar().setTitle(R.string.title_map_w_lpg);
			else getSupportActionBar().setTitle(R.string.title_map_lpg);

			break;
		case 4:
			// Map 4 ignores WAGE and NEW_TYPE when choosing its link; with NEW_TYPE true, this
			// image link is loaded in the WebView.
			map_link="http://fuelmaps.example/fuel/maps/stations.jpg";
			getSupportActionBar().setTitle(R.string.title_map_stations);

			break;
		}		

		setupViews();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@SuppressLint("SetJavaScriptEnabled") public void setupViews(){
		// Only one of the two views is visible at a time; the other is hidden.
		if (NEW_TYPE){
			aq.id(R.id.map_full_imageView).gone();
			wv=(WebView) findViewById(R.id.map_webView);
			wv.setVisibility(View.VISIBLE);
			wv.getSettings().setJavaScriptEnabled(true);
			// Clearing the cache makes a refresh load the page again instead of a stored copy.
			wv.clearCache(true);
			wv.loadUrl(map_link);

		}
		else{
			aq.id(R.id.map_webView).gone();

			// Loads with AQuery's memory and file caching on and fades in only when the image
			// comes from the network.
			aq.id(R.id.map_full_imageView).image(map_link,true,true,0,0,null, AQuery.FADE_IN_NETWORK).visible();

		}
	}

	@Override public void onPause() {
		// Must match the loading condition in onCreate, or an unloaded banner would be paused.
		if (SA) if (!MainActivity.FULL_AD)
			mAdView.pause();
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		if (SA) if (!MainActivity.FULL_AD)
			mAdView.resume();
	}

	@Override protected void onDestroy() {
		if (SA) if (!MainActivity.FULL_AD)
			mAdView.destroy();
		super.onDestroy();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}


	/**
	 * Returns true for every item, including ones not handled here.
	 */
	@Override @SuppressLint("SetJavaScriptEnabled")public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_refresh:
			setupViews();
			break;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		}

		return true;
	}
}
