/*
 * Hosts the six-tab pager and drives what the tabs trigger: the daily fuel-price refresh, wage and
 * user-submitted ("act") price loading, map data export, a currency converter dialog and a price
 * submission dialog. Static flags such as SHOW_UPDATE_PROGRESS, WAGE_UPDATED and ACT_UPDATED are
 * shared with the fragments. Each background task sets its flag and then calls notifyChange on the
 * prices URI so observers of that URI redraw. A fuel refresh goes through showUpdating, which
 * either starts updateFuel at once or first loads an interstitial ad. Submissions are saved to
 * Parse as PriceObj rows, and GetDataFromParse reads them back into DU.APRICES for the act tab.
 */
package lt.jalvazo.fuelprice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import im.delight.android.languages.CustomLanguage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.jalvazo.fuelprice.db.DBContract;
import lt.jalvazo.fuelprice.db.DataStructs;
import lt.jalvazo.fuelprice.utils.DateUtils;
import lt.jalvazo.fuelprice.utils.LogUtils;
import lt.jalvazo.fuelprice.utils.MiscUtils;
import lt.jalvazo.fuelprice.utils.PicUtils;

/**
 * Implements the listener interfaces of the fragments so that their country changes, map taps,
 * currency taps and act actions all call back into this activity.
 */
public class MainActivity extends SherlockFragmentActivity implements CounFragment.OnCounSelectedListener, PriceFragment.OnPriceSelectedListener,
		WageFragment.OnWageSelectedListener, CurrFragment.OnCurrSelectedListener,  ActFragment.OnActSelectedListener {

	private static final String TAG = "fuelprice.main_act";
	private static final boolean DEBUG = false;
	
	/**
	 * A single DataUpdates instance for the whole process; the tasks below fill and read its
	 * COUNTRIES, CURRENCIES and APRICES lists.
	 */
	public static final DataUpdates DU = new DataUpdates();
	/**
	 * Set once wages have loaded successfully; onPageSelected skips reloading while it is true,
	 * and a successful fuel update sets it back to false so the wage tab reloads the next time it
	 * is selected.
	 */
	public static boolean WAGE_UPDATED = false;
	/**
	 * Set by GetDataFromParse once the act list has been rebuilt; until then, selecting tab 2
	 * starts a load.
	 */
	public static boolean ACT_UPDATED = false;
	/**
	 * Gates all ad code. It is false when the SHP_EMS preference is set; otherwise it comes from
	 * MiscUtils.checkGA and is forced to false below API 9.
	 */
	static boolean SA = true;
	/**
	 * True when pref_ad_type is "1": the interstitial path in showUpdating is used and the banner
	 * is hidden. False shows the banner and updates without an interstitial.
	 */
	static boolean FULL_AD = true;	
	/**
	 * True only while updateFuel runs. execute() runs onPreExecute on the calling UI thread, so
	 * the flag is already set when execute returns, and the several start paths in showUpdating
	 * check it to avoid a second task.
	 */
	public static boolean SHOW_UPDATE_PROGRESS = false;
	/**
	 * Same role as SHOW_UPDATE_PROGRESS, for updateWage and for GetDataFromParse respectively.
	 */
	public static boolean SHOW_UPDATE_PROGRESS_W = false; 
	public static boolean SHOW_UPDATE_PROGRESS_A = false;
	/**
	 * Asset folder that copyAssets mirrors into the app data directory; the four paths below are
	 * built from it in onCreate and must be set before copyAssets runs.
	 */
	public static final String MAP_DIR = "map6";
	/**
	 * JavaScript data file that readPriceData and readWageData rewrite through writePriceData just
	 * before MapActivity is started.
	 */
	public static String MAP_DATA;
	public static String MAP_HTML;
	public static String MAP_RU_HTML;
	public static String MAP_WAGE_HTML;
	static String UPDATE_DATE = "";
	/**
	 * Readable age and country of the newest PriceObj, set in GetDataFromParse.onPostExecute;
	 * empty when that query fails or returns nothing.
	 */
	static String LAST_RECORD = "";
	public static String A_EMS = "";
	
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor EDITOR;
	
	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Marks that SA has already been decided, so onCreate does not call MiscUtils.checkGA when
	 * SHP_EMS has already forced SA off.
	 */
	private boolean SAC = false;
	private AdView mAdView;
	private InterstitialAd mInterstitialAd;
	private AdRequest.Builder adRequestBuilder;
	ProgressDialog P_DIAL;
	PagerSlidingTabStrip tabs;
	ViewPager mViewPager;
	/**
	 * True from the moment a fuel refresh is requested until updateFuel finishes. It blocks
	 * duplicate refreshes from the menu and onResume, and the interstitial is only shown while it
	 * is still true.
	 */
	boolean FUEL_UPDATING = false;
	/**
	 * True between the interstitial's onAdOpened and onAdClosed; cancelling the progress dialog
	 * during that window does not start a second update path.
	 */
	boolean AD_IS_OPENED = false;
	String CUR_LANG = "";
	/**
	 * Toast kept so a confirmed exit can cancel it before the process is killed.
	 */
	Toast back_toast;
	Context CONTEXT;
	EditText ED1,ED2;
	//dialog
	String ED1_VAL = "";
	String ED2_VAL = ""; 
	String CURR = "";
	/**
	 * Multiplier from the ED1 amount to the ED2 amount in the converter dialog.
	 */
	float CURR_RATE;
	String CURR_VAL = "";
	/**
	 * Time of the previous back press in milliseconds since the epoch; zero before the first
	 * press.
	 */
	long back_time = 0;
	boolean stopping = false;
	
	//ACT
	float ACT_PET_V,ACT_DYZ_V,ACT_LPG_V;
	float ACT_PET_E,ACT_DYZ_E,ACT_LPG_E;		
	/**
	 * Today's yyyy-MM-dd string, captured when the submit dialog opens. onActConfirm compares the
	 * stored confirm date with it and builds the eight-digit day from it.
	 */
	String NOW;
	EditText ACT_STATION, ACT_TOWN, ACT_PRICE;
	Dialog ACT_DIALOG;
	Spinner ACT_SPIN1,ACT_SPIN2;
	/**
	 * English names of the countries the user marked, index-aligned with the localized names shown
	 * in ACT_SPIN1, so a spinner position maps straight to a country.
	 */
	List<String> ACT_COUNTRIES;
	ArrayAdapter<String> ACT_SPIN1_AD,ACT_SPIN2_AD;
	/**
	 * Currency code of the chosen country's newest row, read from the val column; becomes "EUR"
	 * when that column is null.
	 */
	String ACT_VAL;
	TextView ACT_VAL_TV;
	/**
	 * Parse objectId held between the delete prompt and its YES handler.
	 */
	private String DEL_PRICE_ID = "";
	/**
	 * Value of the eu column for the chosen country; any value other than 0 or 1 is turned into 0
	 * before saving.
	 */
	int ACT_EU;
	
	
	/**
	 * The saved language is applied before super.onCreate and setContentView so the inflated
	 * layout uses localized resources. DU's country and currency lists are filled before
	 * updateCurr, which writes rates into DU.CURRENCIES.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		EDITOR = sharedPrefs.edit();
		CUR_LANG = sharedPrefs.getString("pref_language", "en");
        CustomLanguage.setLanguage(this, CUR_LANG);		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		CONTEXT = this;
		
		MAP_HTML = getApplicationInfo().dataDir + "/" + MAP_DIR + "/fuel_map.html";
		MAP_RU_HTML = getApplicationInfo().dataDir + "/" + MAP_DIR + "/fuel_map_ru.html";
		MAP_WAGE_HTML = getApplicationInfo().dataDir + "/" + MAP_DIR + "/fuel_map_wage3.html";
		MAP_DATA = getApplicationInfo().dataDir + "/" + MAP_DIR + "/price-data.js";
		
    	DU.fillCountries(getResources().getStringArray(R.array.vv_countries), sharedPrefs);
    	DU.fillCurrencies(getResources().getStringArray(R.array.vv_countries), getResources().getStringArray(R.array.vv_currencies), sharedPrefs);    	

    	// Any pref_ad_type other than "1" (case-insensitive) selects banner mode.
    	String ad_type = sharedPrefs.getString("pref_ad_type", "1");
    	if(ad_type.equalsIgnoreCase("1")) {
    		FULL_AD = true;
    	} else {
    		FULL_AD = false;
    	}

    	// When SHP_EMS is true, ads are switched off and the checkGA probe below is skipped.
    	if(sharedPrefs.getBoolean("SHP_EMS", false)) {
    		SA = false;
    		SAC = true;
    	}
    	
        if(!SAC){
            SA = MiscUtils.checkGA(this);
            if (android.os.Build.VERSION.SDK_INT < 9) SA=false;
            SAC = true;
        }
		
		
		mAdView = (AdView)findViewById(R.id.adView);
		// The banner loads only in banner mode with ads on; onPause, onResume and onDestroy test
		// the same condition before touching mAdView.
		if(SA && !FULL_AD) {
			mAdView.loadAd(new AdRequest.Builder().build());
		} else {
			mAdView.setVisibility(View.GONE);
		}
		
		// tabs must be assigned before the adapter is built, because the SectionsPagerAdapter
		// constructor registers its page listener on it.
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		mViewPager = (ViewPager) findViewById(R.id.pager);		
		mViewPager.setAdapter(mSectionsPagerAdapter);
		tabs.setViewPager(mViewPager);
		
		// Opens on position 1, the PriceFragment page; with an offscreen limit of 1 only the
		// neighbours of the current page are kept created.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setCurrentItem(1);
		
		// Assets are copied synchronously on the UI thread. updateCurr then derives exchange rates
		// in the background from the prices already stored locally.
		copyAssets();
		new updateCurr(this,true).execute();
		
	}
    
	/* ===================================================================================== */	
	/*    onPause()                                                                          */
	/* ===================================================================================== */
	@Override
	protected void onPause() {
		if(SA && !FULL_AD) {
			// Ad view failures are swallowed so that a lifecycle callback never throws because of
			// ads.
			try {
				mAdView.pause();
			} catch (Exception e){};
		}
		stopping = true;
		super.onPause();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		stopping = false;
		if(SA && !FULL_AD) {
			try {
				mAdView.resume();
			} catch (Exception e){};
		}
		// Each resume may start the daily refresh; fuelUpdate itself decides whether today's data
		// is still missing.
		if (!FUEL_UPDATING)	{
			fuelUpdate(true);
		}
	}
	
	/* ===================================================================================== */	
	/*    onDestroy()                                                                        */
	/* ===================================================================================== */
	@Override
	protected void onDestroy() {
		if(SA && !FULL_AD) {
			try {
				mAdView.destroy();
			} catch (Exception e){};
		}
		stopping = true;
		super.onDestroy();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		stopping = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The saved language is applied again before inflating, so menu titles match it even if
		// the locale was reset.
		CustomLanguage.setLanguage(this, sharedPrefs.getString("pref_language", "en"));
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh acts on the visible tab: 2 reloads the act list, 3 reloads wages, and any other
		// tab forces a fuel update even when today's data has already been loaded. Nothing happens
		// while a fuel update is running or when DU.htmlHelper.isNetConn returns false.
		switch (item.getItemId()) {
			case R.id.action_refresh:
				if (FUEL_UPDATING) {
					return true;
				}
				if(!DU.htmlHelper.isNetConn(this,false)) {
					return true;
				}
				if(mViewPager.getCurrentItem() == 2) {
					startActUpdate();
				} else if(mViewPager.getCurrentItem() == 3) {
					startWageUpdate();
				} else {
					FUEL_UPDATING = true;				
					showUpdating();					
				}
				break;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
		}
		return true;
	}

	/**
	 * Starts a refresh only when the stored FUEL_LAST_UPDATE string differs from today's
	 * yyyy-MM-dd and DU.htmlHelper.isNetConn(this, silent) returns true. On a first run the stored value
	 * is "", which never equals today, so a refresh starts. Otherwise, with ads on, it only
	 * applies the saved language again.
	 */
	public void fuelUpdate(boolean silent) {
		String last = sharedPrefs.getString("FUEL_LAST_UPDATE", "");
		String now = DateUtils.getDateStrFromTempl("yyyy-MM-dd", null, null);
		if (!last.equalsIgnoreCase(now) && DU.htmlHelper.isNetConn(this,silent)) {
			FUEL_UPDATING = true;
			showUpdating();
		} else if (SA) {
			CustomLanguage.setLanguage(this, sharedPrefs.getString("pref_language", "en"));
		}
	}
			
	/**
	 * Creates and loads a new interstitial whose listener drives the rest of the refresh. The
	 * emulator is registered as a test device.
	 */
	public void createIsAdd(){
		CustomLanguage.setLanguage(this, sharedPrefs.getString("pref_language", "en"));
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id_IS));

		adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		
		mInterstitialAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
				// An ad that finishes loading after the update has completed, or after
				// hideUpdating has cleared mInterstitialAd, is not shown.
				if (!FUEL_UPDATING) return;
				if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();					
				}
			}
			
			// Once the ad covers the screen, the progress dialog is closed and updateFuel starts,
			// unless another path has already started it.
			public void onAdOpened() {
				AD_IS_OPENED = true;
				hideUpdating();
				Toast.makeText(MainActivity.this,getString(R.string.vv_updating2), Toast.LENGTH_LONG).show();	
				if (!SHOW_UPDATE_PROGRESS) {
					try{
						startPriceUpdate();
					} catch (Exception e){};
				}
		    }

			
			public void onAdClosed() {
				AD_IS_OPENED = false;
				if(SA) {
					CustomLanguage.setLanguage(MainActivity.this, sharedPrefs.getString("pref_language", "en"));		
				}
		    }
			
		});

		mInterstitialAd.loadAd(adRequestBuilder.build());
		
	}
	
	/**
	 * Performs no connectivity check of its own; fuelUpdate and the refresh menu check before
	 * reaching here.
	 */
	public void startPriceUpdate() {
		new updateFuel(this,false).execute();
	}
	
	/**
	 * Runs only when DU.htmlHelper.isNetConn(this, true) returns true; startActUpdate below uses the same
	 * gate.
	 */
	public void startWageUpdate() {
		if(DU.htmlHelper.isNetConn(this,true)) {
			new updateWage(this,false).execute();
		}
	}

	public void startActUpdate() {
		if(DU.htmlHelper.isNetConn(this,true)) {
			new GetDataFromParse().execute();
		}
	}
	
	/**
	 * Opens a progress dialog and starts the fuel update in one of two ways. With ads off or in
	 * banner mode, updateFuel starts at once. In interstitial mode an ad is loaded, and updateFuel
	 * starts from whichever comes first: the ad opening, the dialog being cancelled before the ad
	 * opens, or the 15000 ms timer. Each path checks SHOW_UPDATE_PROGRESS, so only the first one
	 * starts a task. updateFuel's onPostExecute closes the dialog through hideUpdating.
	 */
	public void showUpdating() {
		P_DIAL = new ProgressDialog(this);
		P_DIAL.setMessage(getString(R.string.vv_updating));
		P_DIAL.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {				
				if (SA) {
					// Cancelling before the ad opens drops the ad reference, so a late onAdLoaded
					// finds it null and shows nothing, and the update starts immediately.
					if (FULL_AD && !AD_IS_OPENED ) {
						mInterstitialAd = null;
						FUEL_UPDATING = true;
						CustomLanguage.setLanguage(MainActivity.this, sharedPrefs.getString("pref_language", "en"));
						if (!SHOW_UPDATE_PROGRESS) {
							try{
								startPriceUpdate();
							} catch (Exception e){};
						}
					}
				} else {
					// With ads off the update is already running, so cancelling only hides the
					// dialog and sends a change notification.
					getContentResolver().notifyChange(DBContract.CONTENT_URI_PRICES, null);
				}									
			}
		});
		P_DIAL.show();
		if (!SA || !FULL_AD) { 
			try{
				startPriceUpdate();
			} catch (Exception e){};
		} else {			
			createIsAdd();
			// Fallback for an ad that never loads or never opens. After 15 s the update starts if
			// it is still pending and not already running.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (FUEL_UPDATING && !SHOW_UPDATE_PROGRESS) {
						try{
							startPriceUpdate();
						} catch (Exception e){};
					}
				}
			}, 15000);
		}
	}

	/**
	 * Clears the ad reference first, so an ad still loading is never shown after the update ends,
	 * then closes the dialog if one exists.
	 */
	public void hideUpdating() {
		try {
			mInterstitialAd = null;
			if (P_DIAL != null) {
				P_DIAL.dismiss();
			}
		} catch (Exception e){};		
	}	
	
	/**
	 * Two presses within 2000 ms end the whole process. For example, presses at 10000 and 11500 ms
	 * differ by 1500 and exit; a second press at 12500 ms differs by 2500, so it only shows the
	 * toast again and restarts the window.
	 */
	@Override
	public void onBackPressed() {
		long now = new Date().getTime();
		if (now - back_time < 2000) {
			if (back_toast != null) {
			   try {back_toast.cancel(); }  catch(Exception e) {} 
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			back_time = now;
			back_toast = Toast.makeText(this, getResources().getString(R.string.exit),Toast.LENGTH_SHORT);		 
		    back_toast.show();
		}
	}
		
	/**
	 * Tab order is fixed by position. Positions 1, 2 and 3 must stay PriceFragment, ActFragment
	 * and WageFragment, because getPriceFrag, getActFrag, getWageFrag and onOptionsItemSelected
	 * look them up by those indexes.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){				
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				public void onPageSelected(int arg0) {
					// The act and wage tabs load lazily the first time they are selected, and
					// again whenever their UPDATED flag has been cleared.
					if (arg0 == 2) {
						if (!ACT_UPDATED) {
							startActUpdate();
						}
					} else if (arg0 == 3) {
						if (!WAGE_UPDATED) {
							startWageUpdate();	
						}
					}
				}
				public void onPageScrollStateChanged(int arg0) {
				}				
			});
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
				case 0:
					fragment = new OilFragment();					
					break;
				case 1:
					fragment = new PriceFragment();
					break;
				case 2:
					fragment = new ActFragment();
					break;
				case 3:
					fragment = new WageFragment();
					break;
				case 4:
					fragment = new CurrFragment();
					break;
				case 5:
					fragment = new CounFragment();
					break;
				default:
					fragment = new DummySectionFragment();
					Bundle args = new Bundle();
					args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
					fragment.setArguments(args);
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem and getPageTitle.
			return 6;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are upper-cased with the default locale so language-specific case rules
			// apply.
			Locale l = Locale.getDefault();
			switch (position) {
			case 0:
				return getString(R.string.title_section1).toUpperCase(l);
			case 1:
				return getString(R.string.title_section2).toUpperCase(l);
			case 2:
				return getString(R.string.title_section3).toUpperCase(l);
			case 3:
				return getString(R.string.title_section4).toUpperCase(l);
			case 4:
				return getString(R.string.title_section5).toUpperCase(l);
			case 5:
				return getString(R.string.title_section6).toUpperCase(l);
			}
			return null;
		}
	}

	public static class DummySectionFragment extends Fragment {
		
		public static final String ARG_SECTION_NUMBER = "section_number";
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);
			TextView dummyTextView = (TextView) rootView.findViewById(R.id.section_label);
			dummyTextView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
			return rootView;
		}
	}
	
	public PriceFragment getPriceFrag() {
		// Looks the page up by the tag FragmentPagerAdapter gives it, "android:switcher:" + pager
		// id + ":" + position. It returns null until that page has been created, so callers check
		// for null. The two methods below follow the same pattern.
		PriceFragment fragment = (PriceFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":1");
		return fragment;	
	}
	
	public WageFragment getWageFrag() {
		WageFragment fragment = (WageFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":3");
		return fragment;
	}

	public ActFragment getActFrag() {
		ActFragment fragment = (ActFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":2");
		return fragment;
	}
	
	/**
	 * Recursively mirrors an asset path into the app data directory. AssetManager.list returns an
	 * empty array for a plain file, which is then copied; for a folder, a matching directory is
	 * created and each child is visited. Any exception silently ends the copy of that path.
	 */
	private void copyFileOrDir(String path) {
	    AssetManager assetManager = this.getAssets();
	    String assets[] = null;
	    String root_dir = this.getApplicationInfo().dataDir;
	    try {
	        assets = assetManager.list(path);
	        if (assets.length == 0) {
	            copyFile(path, root_dir);
	        } else {
	            String fullPath = root_dir + "/" + path;
	            File dir = new File(fullPath);
	            if (!dir.exists()) {
	                dir.mkdir();
			    }
	            for (int i = 0; i < assets.length; ++i) {
	                copyFileOrDir(path + "/" + assets[i]);
	            }
	        }
	    } catch (Exception ex) {
	    }
	}
	
	/**
	 * Copies one asset to root_dir + "/" + filename in 1 KB chunks, replacing any existing file of
	 * that name; errors are ignored.
	 */
	private void copyFile(String filename, String root_dir) {
	    AssetManager assetManager = this.getAssets();
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	      in = assetManager.open(filename);
	      String newFileName = root_dir + "/" + filename;
	      out = new FileOutputStream(newFileName);
	      byte[] buffer = new byte[1024];
	      int read;
	      while ((read = in.read(buffer)) != -1) {
	        out.write(buffer, 0, read);
	      }
	      in.close();
	      in = null;
	      out.flush();
	      out.close();
	      out = null;
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * fuel_map_wage3.html serves as the marker of a finished copy. If it exists, nothing is
	 * copied, so the asset files are only copied again when that file is missing.
	 */
	private void copyAssets() {
		File f = new File(MAP_WAGE_HTML);
		if (!f.exists()) {
			copyFileOrDir(MAP_DIR);
		}
	}
	
	/**
	 * Opens MapActivity with MAP set to 4 and no TYPE or WAGE extras.
	 */
	public void mapLpgClick(View view) {
		Intent activity = new Intent(getBaseContext(), MapActivity.class);
        Bundle values = new Bundle();
        values.putInt("MAP", 4);
        activity.putExtras(values);
        startActivity(activity);
	}
	
	@Override
	public void onCounSelected(int pos) {
		try {
			PriceFragment frag = getPriceFrag();		
			if (frag!=null) {
				if (frag.TYPE_COUNT == 2) {
					frag.restartLoader();
				}
			}
			WageFragment frag2 = getWageFrag();
			if (frag2!=null) {
				if (frag2.TYPE_COUNT == 2) {
					frag2.restartLoader();
				}
			}
		} catch (Exception e){};
	}
		
	@Override
	public void onPriceSelected(int pos) {
	}

	/**
	 * pos + 1 selects the cursor column in readPriceData: column 0 is country, so pos 0 maps to
	 * pet_e, 1 to dyz_e and 2 to lpg_e. With pref_map_old set, MapActivity opens with TYPE false
	 * and no data file is written.
	 */
	@Override
	public void onMapClicked(int pos) {		
		if (!sharedPrefs.getBoolean("pref_map_old", false)) {
			new readPriceData(this,pos + 1).execute();
		} else {
			Intent activity = new Intent(getBaseContext(), MapActivity.class);
	        Bundle values = new Bundle();
	        values.putInt("MAP", pos + 1);
	        values.putBoolean("TYPE", false);
	        activity.putExtras(values);
	        startActivity(activity);
		}
	}
	
	/**
	 * Overwrites MAP_DATA with the string's bytes in the platform default charset; errors are
	 * ignored.
	 */
	public void writePriceData(String data) {
		try {
			OutputStream out = new FileOutputStream(MAP_DATA);
			out.write(data.getBytes());
			out.flush();
		    out.close();
		    out = null;
		} catch (Exception e) {			
		}
	}
	
	@Override
	public void onMapWageClicked(int pos) {
		if (!sharedPrefs.getBoolean("pref_map_old", false)) {
			new readWageData(this,pos + 1).execute();		
		}
	}
	
	@Override
	public void onCurrSelected(int pos, float rate, String val, String country) {
		CURR_RATE = rate;
		CURR = val;
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(R.layout.dialog_curr);
		dialog.setCanceledOnTouchOutside(true);
		RelativeLayout rl = (RelativeLayout) dialog.findViewById(R.id.rl4);
		rl.requestFocus();
		ED1 = (EditText) dialog.findViewById(R.id.editText1);
		ED2 = (EditText) dialog.findViewById(R.id.editText2);
		ImageView flag = (ImageView) dialog.findViewById(R.id.coun_flag_imageView);
		TextView curr = (TextView) dialog.findViewById(R.id.coun_curr_textView);
		// Locale.US is used so the decimal separator is always a dot, whatever the device locale.
		curr.setText(String.format(Locale.US, "%.2f ", rate) + val);
		AQuery aq = new AQuery(this);
		aq.id(flag).image(PicUtils.getFlagFromAssets(country,getResources().getAssets(), this));
		if (CURR_VAL.equalsIgnoreCase(CURR)) {
			ED1.setText(ED1_VAL);
			ED2.setText(ED2_VAL);
		} else {
			ED1.setText("");
			ED2.setText("");
		}		
		ED2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Only the focused field reacts. The setText on the other field fires that field's
				// watcher too, but it is unfocused and does nothing, which prevents an endless
				// update loop.
				if (ED2.isFocused()) {
					ED1.setText(String.format(Locale.US, "%.2f", MiscUtils.toFloat(ED2.getText().toString()) / CURR_RATE));
					CURR_VAL = CURR;
					ED1_VAL = ED1.getText().toString();
					ED2_VAL = ED2.getText().toString();
				}
			}
		});
		ED1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (ED1.isFocused()) {
						ED2.setText(String.format(Locale.US, "%.2f", MiscUtils.toFloat(ED1.getText().toString()) * CURR_RATE));
						CURR_VAL = CURR;
						ED1_VAL = ED1.getText().toString();
						ED2_VAL = ED2.getText().toString();
				}
			}
		});
		dialog.show();
	}
 
	/**
	 * Derives each currency's rate from the newest stored price rows as dyz_v / dyz_e, the local
	 * price over the euro price of the same fuel; for example, 5.20 / 1.30 gives 4.0. Only rows
	 * whose val is exactly three characters are used, the first CItem in DU.CURRENCIES with that
	 * code gets the rate, and Kosovo rows are excluded by the query. A zero dyz_e gives an
	 * infinite or NaN float rather than an exception.
	 */
	private class updateCurr extends AsyncTask<String, Void, Boolean> {
		Context _context;
		boolean _silent;
		public updateCurr(Context context, boolean silent) {
			_context = context;
			_silent = silent;
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			String[] projection = {"*"};
			String selection = "date=(select max(p.date) from prices p) and country<>'Kosovo'";
			Cursor cur = _context.getContentResolver().query(DBContract.CONTENT_URI_PRICES, projection, selection, null, null);
			if (cur != null) {
				cur.moveToFirst();
				for (int i = 0; i < cur.getCount(); i++) {
					String val = cur.getString(cur.getColumnIndex("val"));
					if (val == null) val = "";
					if (val.length() == 3) {
						for(int j = 0; j < DU.CURRENCIES.size();j++){
							DataStructs.CItem ci = DU.CURRENCIES.get(j);
							if (ci.getCur().equalsIgnoreCase(val)) {
								ci.setRate(MiscUtils.toFloat(cur.getString(cur.getColumnIndex("dyz_v"))) / MiscUtils.toFloat(cur.getString(cur.getColumnIndex("dyz_e"))));
								break;
							}
						}
					}
					cur.moveToNext();
				}
				cur.close();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean buvo) {		
		}
		
	}
	
	/**
	 * Loads wages for today's date. The progress flag is raised and observers are notified before
	 * the work and again afterwards, whether or not it succeeded.
	 */
	private class updateWage extends AsyncTask<String, Void, Boolean> {
		Context _context;
		boolean _silent;
		public updateWage(Context context, boolean silent) {
			_context = context;
			_silent = silent;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SHOW_UPDATE_PROGRESS_W = true;
			getContentResolver().notifyChange(DBContract.CONTENT_URI_PRICES, null);
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			String date = DateUtils.getDateStrFromTempl("yyyy-MM-dd",null,null);
			return DU.updateWages(_context, date);
		}
		
		@Override
		protected void onPostExecute(Boolean buvo) {
			if (buvo) {
				WAGE_UPDATED = true;
			}
			SHOW_UPDATE_PROGRESS_W = false;
			getContentResolver().notifyChange(DBContract.CONTENT_URI_PRICES, null);
		}
		
	}
	
	/**
	 * Runs DU.updateFromFile for today's date. onPostExecute always clears FUEL_UPDATING and
	 * SHOW_UPDATE_PROGRESS, notifies observers and closes the progress dialog, then shows a
	 * success or failure toast.
	 */
	private class updateFuel extends AsyncTask<String, Void, Boolean> {
		Context _context;
		boolean _silent;
		public updateFuel(Context context, boolean silent) {
			_context = context;
			_silent = silent;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SHOW_UPDATE_PROGRESS = true;
			getContentResolver().notifyChange(DBContract.CONTENT_URI_PRICES, null);
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			String date = DateUtils.getDateStrFromTempl("yyyy-MM-dd",null,null);
			return DU.updateFromFile(_context, date, sharedPrefs,getResources().getStringArray(R.array.vv_countries));
		}
		
		@Override
		protected void onPostExecute(Boolean buvo) {
			if (buvo) {
				WAGE_UPDATED = false;
			}
			FUEL_UPDATING = false;
			SHOW_UPDATE_PROGRESS = false;
			getContentResolver().notifyChange(DBContract.CONTENT_URI_PRICES, null);
			hideUpdating();
			if (buvo) {
				Toast toast = Toast.makeText(_context, getString(R.string.vv_update_ok), Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(_context, getString(R.string.vv_update_not_ok), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		
	}
	
	/**
	 * Builds the map data script "var priceData = {'K': v,...}; " from the newest rows whose
	 * column _map (1 to 3: rate_pet, rate_dyz, rate_lpg) parses above 0. Each country name is
	 * converted to its map key through its index in vv_countries, looked up in vv_countries_map.
	 * With two qualifying rows the result is "var priceData = {'K1': v1,'K2': v2,}; ", keeping the
	 * trailing comma. It returns "" when no row qualifies or the query throws.
	 */
	private class readWageData extends AsyncTask<Integer, Void, String> {
		Context _context;
		int _map;
		public readWageData(Context context, int map) {
			_context = context;
			_map = map;
		}		
		@Override
		protected String doInBackground(Integer... args) {
			String data = "";
			Cursor cur = null;
			String[] c_en = getResources().getStringArray(R.array.vv_countries);
			String[] c_map = getResources().getStringArray(R.array.vv_countries_map);
			try {
				cur = _context.getContentResolver().query(DBContract.CONTENT_URI_PRICES,
						new String[] { "country, rate_pet, rate_dyz, rate_lpg" },
						"date=(select max(p.date) from prices p)", null, null);
				while (cur.moveToNext()) {
					String ts = cur.getString(0);
					String ts2 = cur.getString(_map);
					if (ts != null && ts.length() > 0) {
						if (MiscUtils.toFloat(ts2) > 0f) {
							if (data.length() == 0) {
								data = "var priceData = {";
							}
							data += "'" + c_map[MiscUtils.getCountryId(ts, c_en)] + "': "
									+ cur.getString(_map) + ",";
						}
					}
				}
				if (cur != null)
					cur.close();
				if (data.length() > 0) {
					data += "}; ";
				}
			} catch (Exception e) {
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(String data) {
			// The map is opened with TYPE and WAGE true, after the data file has been written.
			Intent activity = new Intent(getBaseContext(), MapActivity.class);
	        Bundle values = new Bundle();
	        values.putInt("MAP", _map);
	        values.putBoolean("TYPE", true);
	        values.putBoolean("WAGE", true);
	        activity.putExtras(values);
            writePriceData(data);
	        startActivity(activity);
		}
	}
	
	/**
	 * Same construction as readWageData over pet_e, dyz_e and lpg_e, except that Russia rows go
	 * into a separate priceDataRu object appended after priceData. Because data2 is only appended
	 * inside the data.length() > 0 branch, priceDataRu is emitted only when at least one other
	 * country qualifies.
	 */
	private class readPriceData extends AsyncTask<Integer, Void, String> {
		Context _context;
		int _map;
		public readPriceData(Context context, int map) {
			_context = context;
			_map = map;
		}		
		@Override
		protected String doInBackground(Integer... args) {
			String data = "";
			String data2 = "";
			Cursor cur = null;
			String[] c_en = getResources().getStringArray(R.array.vv_countries);
			String[] c_map = getResources().getStringArray(R.array.vv_countries_map);
			try {
				cur = _context.getContentResolver().query(DBContract.CONTENT_URI_PRICES,
						new String[] { "country, pet_e, dyz_e, lpg_e" },
						"date=(select max(p.date) from prices p)", null, null);
				while (cur.moveToNext()) {
					String ts = cur.getString(0);
					String ts2 = cur.getString(_map);
					if (ts != null && ts.length() > 0) {
						if (MiscUtils.toFloat(ts2) > 0f) {
							if (!ts.equalsIgnoreCase("Russia")) {
								if (data.length() == 0) {
									data = "var priceData = {";
								}
								data += "'" + c_map[MiscUtils.getCountryId(ts, c_en)] + "': "
										+ cur.getString(_map) + ",";
							} else {
								if (data2.length() == 0) {
									data2 = "var priceDataRu = {";
								}
								data2 += "'" + c_map[MiscUtils.getCountryId(ts, c_en)] + "': "
										+ cur.getString(_map) + ",";
							}
						}
					}
				}
				if (cur != null) cur.close();
				if (data2.length() > 0) {
					data2 += "};";
				}
				if (data.length() > 0) {
					data += "}; " + data2;
				}
			} catch (Exception e) {
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(String data) {
			Intent activity = new Intent(getBaseContext(), MapActivity.class);
	        Bundle values = new Bundle();
	        values.putInt("MAP", _map);
	        values.putBoolean("TYPE", true);
	        values.putBoolean("WAGE", false);
	        activity.putExtras(values);
            writePriceData(data);
	        startActivity(activity);
		}
	}	
	
	@Override
	public void onActFilter() {
		// Reloads the act list only while the act tab (position 2) is visible.
		if (mViewPager.getCurrentItem() == 2) {
			if(DU.htmlHelper.isNetConn(this,true)) {
				new GetDataFromParse().execute();			
			}
		}
	}

	@Override
	public void onActClicked() {
		try {
			if(!DU.htmlHelper.isNetConn(this,false)) return;
			
			String[] c_en = getResources().getStringArray(R.array.vv_countries);
			String[] c_lang = getResources().getStringArray(R.array.vv_countries_lang);
			List<String> my_countries = new ArrayList<String>();
			ACT_COUNTRIES = new ArrayList<String>();			
			List<DataStructs.AItem> al = DU.COUNTRIES;
			for (int i = 0; i < al.size(); i++) {
				if(al.get(i).getMy()) {					
					my_countries.add(c_lang[MiscUtils.getCountryId(al.get(i).getName(), c_en)]);
					ACT_COUNTRIES.add(al.get(i).getName());
				}
			}
			if(ACT_COUNTRIES.size() > 0) {
				String last = sharedPrefs.getString("ACT_LAST_CONFIRM", "");
				NOW = DateUtils.getDateStrFromTempl("yyyy-MM-dd",null,null);
				int conf_count = sharedPrefs.getInt("ACT_LAST_CONF_COUNT", 0);
				// This blocks only when the last confirm date equals NOW and ACT_LAST_CONF_COUNT
				// is at least 3, so three confirmations are allowed per day. For example, a count
				// of 2 today still opens the dialog, while 3 shows the limit toast.
				if (last.equalsIgnoreCase(NOW) && conf_count >= 3) {
					Toast.makeText(this, getString(R.string.vv_act_confirm_count), Toast.LENGTH_LONG).show();
					return;					
				}
				ACT_DIALOG = new Dialog(this);
				ACT_DIALOG.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ACT_DIALOG.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				ACT_DIALOG.setContentView(R.layout.dial_new_act);
				ACT_DIALOG.setCanceledOnTouchOutside(true);
				
				String data;
				// Lithuanian gets a year-month-day form passed through DateUtils.getLTMonth with "
				// d." appended; other languages get "d MMMM, yyyy".
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("lt")) {
					data = DateUtils.getLTMonth(DateUtils.getStrFromTempl2("yyyy MMMM d",NOW, null) + " d.");
				} else {
					data = DateUtils.getStrFromTempl2("d MMMM, yyyy",NOW, null);
				}
				
				TextView data_v = (TextView) ACT_DIALOG.findViewById(R.id.act_date_textView);
				data_v.setText(data);

				ACT_SPIN1_AD = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item,
						my_countries.toArray(new String[my_countries.size()]));
				ACT_SPIN1_AD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ACT_SPIN1 = (Spinner) ACT_DIALOG.findViewById(R.id.act_country_spinner);
					ACT_SPIN1.setAdapter(ACT_SPIN1_AD);
					// The saved position is restored before the listener is attached. The first
					// onItemSelected, which the spinner delivers once it is laid out, then saves
					// it again and loads ACT_VAL and the ACT_* prices for that country.
					ACT_SPIN1.setSelection(sharedPrefs.getInt("NA_SPIN1_SELECTION",0));
					ACT_SPIN1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) {
							EDITOR.putInt("NA_SPIN1_SELECTION", pos);
							EDITOR.commit();
							
							ACT_DIALOG.findViewById(R.id.act_button).setEnabled(false);
							runOnActReadCurrency(CONTEXT, ACT_COUNTRIES.get(pos));
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});

				ACT_SPIN2_AD = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.vv_spin2));
				ACT_SPIN2_AD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				ACT_SPIN2 = (Spinner) ACT_DIALOG.findViewById(R.id.act_fuel_spinner);
					ACT_SPIN2.setAdapter(ACT_SPIN2_AD);
					// Fuel type defaults to position 1 when nothing has been saved.
					ACT_SPIN2.setSelection(sharedPrefs.getInt("NA_SPIN2_SELECTION",1));
					ACT_SPIN2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,View view, int pos, long id) {
							EDITOR.putInt("NA_SPIN2_SELECTION", pos);
							EDITOR.commit();
						}
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});

				ACT_PRICE = (EditText) ACT_DIALOG.findViewById(R.id.act_price_editText);
				ACT_PRICE.setText(sharedPrefs.getString("NA_PRICE_EDIT",""));
				ACT_PRICE.setSelection(ACT_PRICE.getText().length());
				ACT_TOWN = (EditText) ACT_DIALOG.findViewById(R.id.act_town_editText);
				ACT_TOWN.setText(sharedPrefs.getString("NA_TOWN_EDIT", ""));
					
				ACT_STATION = (EditText) ACT_DIALOG.findViewById(R.id.act_station_editText);
				ACT_STATION.setText(sharedPrefs.getString("NA_STATION_EDIT", ""));

				Button but = (Button) ACT_DIALOG.findViewById(R.id.act_button);
				if (but != null) {
					but.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							onActConfirm("test");
						}
					});
				}
				ACT_DIALOG.show();
			} else {
				Toast.makeText(this, getString(R.string.vv_act_select_country), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.d(TAG,LogUtils.getErr(e));
		}
	}

	/**
	 * Validates and submits the dialog. The confirm count and the field texts are saved first, so
	 * every attempt counts toward the daily limit, even a rejected one. Critical errors (date,
	 * country, fuel, currency, user) close the dialog. Errors flagged through ok (town, price
	 * range, zero price) leave it open for correction. err is overwritten by each failing check,
	 * so only the last one's message is shown.
	 */
	public void onActConfirm(String name) {
		try {
			int conf_count;
			String last = sharedPrefs.getString("ACT_LAST_CONFIRM", "");
			if (!last.equalsIgnoreCase(NOW)) {
				conf_count = 1;
			} else {
				conf_count = sharedPrefs.getInt("ACT_LAST_CONF_COUNT", 0) + 1;
			}
			// Stores a freshly computed today's date, while the comparison above uses NOW from
			// when the dialog opened.
			EDITOR.putString("ACT_LAST_CONFIRM", DateUtils.getDateStrFromTempl("yyyy-MM-dd",null,null));
			EDITOR.putInt("ACT_LAST_CONF_COUNT", conf_count);
			EDITOR.putString("NA_PRICE_EDIT", ACT_PRICE.getText().toString());
			EDITOR.putString("NA_TOWN_EDIT", ACT_TOWN.getText().toString());
			EDITOR.putString("NA_STATION_EDIT", ACT_STATION.getText().toString());
			EDITOR.commit();
			
			// Turns yyyy-MM-dd into the eight-digit yyyyMMdd form, checked below and saved as an
			// int.
			String day = NOW.replaceAll("-", "");
			String country = ACT_COUNTRIES.get(ACT_SPIN1.getSelectedItemPosition());
			int fuel_type = ACT_SPIN2.getSelectedItemPosition();
			String town = ACT_TOWN.getText().toString();
			String station = ACT_STATION.getText().toString();
			String user = MiscUtils.getGA(this);
			float price = MiscUtils.toFloat(ACT_PRICE.getText().toString());
			float price_e = 0;
			boolean ok = false,critical = false;
			String err = "";

			if (day == null || day.length() != 8) {
				critical = true;
				err = getString(R.string.vv_act_err_date);
			}
			if (country == null || country.length() == 0) {
				critical = true;
				err = getString(R.string.vv_act_err_country);
			}
			if (fuel_type < 0 || fuel_type > 2) {
				critical = true;
				err = getString(R.string.vv_act_err_fuel);
			}
			if (ACT_VAL == null || ACT_VAL.length() == 0) {
				critical = true;
				err = getString(R.string.vv_act_err_currency);
			} else {
				// A non-euro price is converted with the newest stored pair for the same fuel:
				// price_e = E × price ÷ V. With E 1.30, V 5.20 and a price of 5.00, price_e is
				// 1.25.
				if (ACT_VAL.equalsIgnoreCase("eur")) {
					price_e = price; 
				} else { 
					switch(fuel_type) {
						case 0:
							price_e = ACT_PET_E * price / ACT_PET_V;
							break;
						case 1:
							price_e = ACT_DYZ_E * price / ACT_DYZ_V;
							break;
						case 2:
							price_e = ACT_LPG_E * price / ACT_LPG_V;
							break;
					}
				}
			}
			if (town == null || town.length() == 0) {
				ok = true;
				err = getString(R.string.vv_act_err_town);
			}
			// Both the local and the euro price must fall between half and double the newest
			// stored price; with V 5.20 the allowed local range is 2.60 to 10.40.
			if (price < getActMinPrice(fuel_type,false) || price_e < getActMinPrice(fuel_type,true)) {
				ok = true;
				err = getString(R.string.vv_act_err_price_small);
			}  else if (price > getActMaxPrice(fuel_type,false) || price_e > getActMaxPrice(fuel_type,true)) {
				ok = true;
				err = getString(R.string.vv_act_err_price_big);
			}
			// These zero checks come after the range check, so their messages take priority over
			// it.
			if (price_e == 0) {
				ok = true;
				err = getString(R.string.vv_act_err_price_e);
			}
			if (price == 0) {
				ok = true;
				err = getString(R.string.vv_act_err_price);
			}
			if (station == null) station = "";
			if (ACT_EU != 1 && ACT_EU != 0) ACT_EU = 0;			
			if (user == null || user.length() == 0) {
				critical = true;
				err = getString(R.string.vv_act_err_user);
			}
			if (!critical && !ok) {				
				// The record is saved asynchronously, and the callback closes the dialog either
				// way; on success the list is reloaded through onActFilter.
				ParseObject PriceObj = new ParseObject("PriceObj");
				PriceObj.put("country",country);
				PriceObj.put("fuel_type",fuel_type);
				PriceObj.put("price",price);
				PriceObj.put("price_e",price_e);				
				PriceObj.put("station",station);
				PriceObj.put("town", town);
				PriceObj.put("user",user);
				PriceObj.put("currency",ACT_VAL);
				PriceObj.put("eu",ACT_EU);
				PriceObj.put("day",MiscUtils.toInt(day));
				
				PriceObj.saveInBackground(new SaveCallback() {
				    public void done(ParseException e) {
				      if (e == null) {				        
				        onActSavedOk();
				      } else {
				    	Log.e(TAG,"save not ok");
				    	Log.e(TAG,LogUtils.getErr(e));
				        onActNotSavedOk();
				      }
				    }
				  });				
			} else {
				Toast.makeText(this, err, Toast.LENGTH_LONG).show();
				if (critical) {
					ACT_DIALOG.dismiss();
				}
			}	
		} catch(Exception e) {
			Toast.makeText(this, getString(R.string.vv_act_input_not_ok), Toast.LENGTH_LONG).show();
			ACT_DIALOG.dismiss();
			Log.e(TAG,LogUtils.getErr(e));
		}
	}
	
	public void onActSavedOk() {
		Toast.makeText(this, getString(R.string.vv_act_input_ok), Toast.LENGTH_LONG).show();
		ACT_DIALOG.dismiss();
		onActFilter();
	}

	public void onActNotSavedOk() {
		Toast.makeText(this, getString(R.string.vv_act_input_not_ok), Toast.LENGTH_LONG).show();
		ACT_DIALOG.dismiss();		
	}
	
	/**
	 * Returns half the stored price of the fuel type in euro or in local currency, and 0 for any
	 * other type. With ACT_DYZ_V 5.20 the minimum is 2.60; getActMaxPrice doubles it to 10.40.
	 */
	public float getActMinPrice(int fuel_type, boolean EUR) {
		float f = 0;
		switch(fuel_type) {
			case 0:
				f = (EUR) ? ACT_PET_E /2 : ACT_PET_V /2;
				break;
			case 1:
				f = (EUR) ? ACT_DYZ_E /2 : ACT_DYZ_V /2;
				break;
			case 2:
				f = (EUR) ? ACT_LPG_E /2 : ACT_LPG_V /2;
				break;
		}
		return f;
	}
	
	public float getActMaxPrice(int fuel_type, boolean EUR) {
		float f = 0;
		switch(fuel_type) {
			case 0:
				f = (EUR) ? ACT_PET_E * 2 : ACT_PET_V * 2;
				break;
			case 1:
				f = (EUR) ? ACT_DYZ_E * 2 : ACT_DYZ_V * 2;
				break;
			case 2:
				f = (EUR) ? ACT_LPG_E * 2 : ACT_LPG_V * 2;
				break;
		}
		return f;
	}

	public void runOnActReadCurrency(Context context, String country) {
		new onActReadCurrency(context, country).execute();
	}
	
	/**
	 * Reads the chosen country's newest row into ACT_EU, ACT_VAL and the six ACT_* prices on a
	 * background thread, then shows the currency code in the dialog. If no row matches, the fields
	 * keep the previous country's values.
	 */
	private class onActReadCurrency extends AsyncTask<Integer, Void, String> {
		Context _context;
		String _country;
		
		public onActReadCurrency(Context context, String country) {
			_context = context;
			_country = country;
		}		
		
		@Override
		protected String doInBackground(Integer... args) {
			try{
				Cursor cur = _context.getContentResolver().query(
						DBContract.CONTENT_URI_PRICES,
						new String[] { "eu, val, pet_e, pet_v, dyz_e, dyz_v, lpg_e, lpg_v" }, 
						"country = ? and date = (select max(p.date) from prices p)",
						new String[] { _country }, null);
				if (cur != null && cur.moveToFirst()) {	
						
						ACT_EU = cur.getInt(0);
						ACT_VAL = cur.getString(1);
						if(ACT_VAL == null) ACT_VAL = "EUR";
						ACT_PET_E = cur.getFloat(2);
						ACT_PET_V = cur.getFloat(3); 
						ACT_DYZ_E = cur.getFloat(4);
						ACT_DYZ_V = cur.getFloat(5);
						ACT_LPG_E = cur.getFloat(6);
						ACT_LPG_V = cur.getFloat(7);
						
						// For euro countries the local values are copied from the euro ones, so
						// the conversion and range checks compare like with like.
						if(ACT_VAL.equalsIgnoreCase("eur")) {
							ACT_PET_V = ACT_PET_E;
							ACT_DYZ_V = ACT_DYZ_E;
							ACT_LPG_V = ACT_LPG_E;
						}
				}
				cur.close();
			} catch (Exception e){
				Log.e(TAG,LogUtils.getErr(e));
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String data) {
			try {
				ACT_VAL_TV = (TextView) ACT_DIALOG.findViewById(R.id.act_val_textView);
				ACT_VAL_TV.setText(ACT_VAL);
				ACT_DIALOG.findViewById(R.id.act_button).setEnabled(true);
			} catch (Exception e) {
				Log.e(TAG,LogUtils.getErr(e));	
			}
		}
	}
	
	/**
	 * Asks for confirmation, then fetches the PriceObj by id and deletes it in the background.
	 * onActFilter runs right away, without waiting for the fetch and delete to finish.
	 */
	@Override
	public void onActDelete(String name) {		
		DEL_PRICE_ID = name;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage("Delete this record?");
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ParseQuery<ParseObject> query = ParseQuery.getQuery("PriceObj");
				query.getInBackground(DEL_PRICE_ID, new GetCallback<ParseObject>() {
				  public void done(ParseObject object, ParseException e) {
				    if (e == null) {
				    	object.deleteInBackground();				    
				    }
				  }
				});
				dialog.dismiss();				
				onActFilter();
			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
	    alert.show();
	}

	/**
	 * Loads up to 30 PriceObj rows for the act tab and, separately, the single newest PriceObj
	 * with no filters for LAST_RECORD. If either find throws, both results become null.
	 */
	private class GetDataFromParse extends AsyncTask<Void, Void, Void> {
		private List<ParseObject> records;
		private List<ParseObject> last;
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SHOW_UPDATE_PROGRESS_A = true;
			ActFragment frag = getActFrag();
			if (frag!=null) {
				frag.setListShown(false);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) { 
			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("PriceObj");
			ParseQuery<ParseObject> lquery = new ParseQuery<ParseObject>("PriceObj");
			ParseQuery<ParseObject> blockQuery = new ParseQuery<ParseObject>("BlockedObj");
			// Keeps rows whose day is greater than the value DateUtils.dateMinusDInt(8) returns.
			query.whereGreaterThan("day",DateUtils.dateMinusDInt(8));
			int type_c = sharedPrefs.getInt("SPIN1_SELECTION_A", 0);
			// Country filter from SPIN1_SELECTION_A: 0 means all countries, 1 means the countries
			// the user marked, and a higher value means the single country stored in
			// SPIN1_SELECTION_C_A.
			if (type_c == 1) {
				List<DataStructs.AItem> al = DU.COUNTRIES;
	    		ArrayList<String> countries = new ArrayList<String>();
				for (int i = 0; i < al.size(); i++) {
					if (al.get(i).getMy()) {
						countries.add(al.get(i).getName());
					}
				}
				if (countries.size() > 0) {
					query.whereContainedIn("country",countries);
				} else {
					// With no country marked, the query filters on the fixed value "aaa" rather
					// than dropping the country filter.
					query.whereEqualTo("country","aaa");
				}				
			} else if (type_c > 1) {
				query.whereEqualTo("country", sharedPrefs.getString("SPIN1_SELECTION_C_A", "aaa"));
			}			
			query.whereEqualTo("fuel_type",sharedPrefs.getInt("SPIN2_SELECTION_A", 1));
			// Sort order from SPIN3_SELECTION_A, 0 to 5; the default 1 sorts by ascending euro
			// price. The same index is passed to DU.sortAct after loading.
			int type_o = sharedPrefs.getInt("SPIN3_SELECTION_A", 1);
			if (type_o == 0) {
				query.orderByAscending("country");
				query.addAscendingOrder("town");
				query.addAscendingOrder("price_e");				
			} else if (type_o == 1) {
				query.orderByAscending("price_e");
			} else if (type_o == 2) {
				query.orderByDescending("price_e");
			} else if (type_o == 3) {
				query.orderByDescending("day");
				query.addAscendingOrder("price_e");				
			} else if (type_o == 4) {
				query.orderByAscending("town");
				query.addAscendingOrder("price_e");				
			} else if (type_o == 5) {
				query.orderByDescending("_created_at");
			}
			// Excludes rows whose user value appears in the user field of any BlockedObj.
			query.whereDoesNotMatchKeyInQuery("user", "user", blockQuery);
			query.setLimit(30);			
		
			lquery.orderByDescending("_created_at");
			lquery.setLimit(1);
			
			try {
				records = query.find();
				last = lquery.find();
			} catch (Exception e) {
				Log.e(TAG,LogUtils.getErr(e));
				records = null;
				last = null;
			}
			return null;
		}
	
		protected void onPostExecute(Void result) {
			if (last != null && last.size() > 0) {
				try {
					String[] c_en = getResources().getStringArray(R.array.vv_countries);
					String[] c_lang = getResources().getStringArray(R.array.vv_countries_lang);
					String day = last.get(0).get("day").toString();			
					if(day != null && day.length() == 8) {
						// For example, days 0 gives the "today" string and 1 gives "yesterday".
						// For Lithuanian, with 5 days, the number goes between the first two words
						// of vv_days_ago, giving "word1 5 word2". Other languages get "5 "
						// followed by the whole string. The localized country name is then
						// appended after a comma.
						int days = DateUtils.countDays(day.substring(0, 4),day.substring(4, 6), day.substring(6, 8));
						switch (days) {
						case 0 :
							LAST_RECORD = getString(R.string.vv_today);
							break;
						case 1 :
							LAST_RECORD = getString(R.string.vv_yesterday);
							break;								
						default :
							if (CUR_LANG.equalsIgnoreCase("lt")){
								LAST_RECORD = getString(R.string.vv_days_ago).split(" ")[0] + " " + String.valueOf(days) + " " + getString(R.string.vv_days_ago).split(" ")[1];
							} else {
								LAST_RECORD = String.valueOf(days) + " " + getString(R.string.vv_days_ago);
							}
						}
						LAST_RECORD = LAST_RECORD + ", " + c_lang[MiscUtils.getCountryId(last.get(0).getString("country"), c_en)];
					}
				} catch (Exception e){
					Log.e(TAG,LogUtils.getErr(e));	
					LAST_RECORD = "";
				}				
			} else {
				Log.e(TAG,"last tuscias");	
				LAST_RECORD = "";
			}
			
			
			// Only a successful query rebuilds DU.APRICES and sets ACT_UPDATED. After a failed
			// query the previous list is shown again and ACT_UPDATED stays as it was.
			if (records != null) {
				DU.APRICES.clear();
				for(ParseObject record : records) {
					try {
					DataStructs.APItem ai = new DataStructs.APItem();
					ai.setIdParse(record.getObjectId());
					ai.setName(record.get("country").toString());
					ai.setTown(record.get("town").toString());
					ai.setStation(record.get("station").toString());
					ai.setVal(record.get("currency").toString());
					ai.setPriceV(record.get("price").toString());
					ai.setEmail(record.get("user").toString());
					String val = ai.getVal();
					if(val == null) val = "EUR";					
					// The euro price is recomputed from the stored price and the current rate in
					// DU rather than read from price_e. A price of 5.20 at rate 4.0 becomes
					// "1.300", and a rate of 0 or less keeps the raw price. String.format uses the
					// default locale's decimal separator.
					if(val.equalsIgnoreCase("eur")) {
						ai.setPriceE(String.format("%.3f", record.getDouble("price")));
					} else {
						float rate = DU.getRateByCurrency(val);
						if(rate > 0f ) {
							ai.setPriceE(String.format("%.3f", record.getDouble("price") / rate));
						} else {
							ai.setPriceE(String.format("%.3f", record.getDouble("price")));
						}
					}
					String day = record.get("day").toString();
					if(day != null && day.length() == 8) {
						ai.setDay(DateUtils.countDays(day.substring(0, 4),day.substring(4, 6), day.substring(6, 8)));
					}
					DU.APRICES.add(ai);
					} catch (Exception e){};
				}
			
				if (DU.APRICES.size() > 0) {
					int type_o = sharedPrefs.getInt("SPIN3_SELECTION_A", 1);
					DU.sortAct(type_o);
				}
				
				ACT_UPDATED = true;
			}
			SHOW_UPDATE_PROGRESS_A = false;
				
			ActFragment frag = getActFrag();
			if (frag!=null) {
				frag.dataAdapter = null;
				frag.UpdateData();
			}
		} 
	}
}
