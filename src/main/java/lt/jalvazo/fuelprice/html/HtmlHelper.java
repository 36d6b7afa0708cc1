/*
 * Fetches HTML from a URL, a stream or a string, cleans it with HtmlCleaner into a TagNode tree,
 * and checks whether a usable network connection exists. Each Update method overwrites the shared
 * rootNode field with its result and also returns it. On any exception it sets the field to null,
 * so callers must check the returned value for null. isNetConn does not touch the parsing state;
 * it reads a wifi-only preference and the connected networks.
 */
package lt.jalvazo.fuelprice.html;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

import lt.jalvazo.fuelprice.R;
import lt.jalvazo.fuelprice.utils.LogUtils;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class HtmlHelper {
	private static final boolean DEBUG = false;
	private static final String TAG = "fuelprice.htmlcleaner";
	
	URL url;
	HtmlCleaner cleaner;
	/**
	 * Holds the result of the latest Update call; it is null before any call and after a failed
	 * one.
	 */
	TagNode rootNode;

	public HtmlHelper() {
		// These settings apply to every parse this cleaner does: entities are translated, reserved
		// characters become numeric references, comments are dropped and namespaces are kept.
		CleanerProperties props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
		props.setTransResCharsToNCR(true);
		props.setOmitComments(true);
		props.setNamespacesAware(true);
		
		cleaner = new HtmlCleaner(props);
		rootNode = null;
	}
	
	public TagNode Update(String web_link) {
		try {
			url = new URL(web_link);
			rootNode = cleaner.clean(url);		
		}catch (Exception e) {
			rootNode = null;
			Log.e(TAG, LogUtils.getErr(e));			
		}
		return rootNode;
	}	
	
	/**
	 * Unlike the other update methods, this one does not log a failure; the caller only sees null.
	 */
	public TagNode Update(InputStream is) {
		try {
			rootNode = cleaner.clean(is);
		}catch (Exception e) {
			rootNode = null;
		}
		return rootNode;
	}	
	
	public TagNode UpdateText(String text) {
		try {			
			rootNode = cleaner.clean(text);
		}catch (Exception e) {
			rootNode = null;
			Log.e(TAG, LogUtils.getErr(e));
		}
		
		return rootNode;
	}
	
	/**
	 * The encoding is passed to the cleaner when it reads the URL; context and silent do not
	 * change what this method does.
	 */
	public TagNode UpdateEnc(String web_link, Context context, boolean silent,String encoding) {
		try {
			url = new URL(web_link);
			rootNode = cleaner.clean(url,encoding);
		}catch (Exception e) {
			rootNode = null;
			Log.e(TAG, LogUtils.getErr(e));
		}
		return rootNode;
	}
	
	public boolean isNetConn(Context context, boolean silent) {
		boolean res = false, wifiAvailable = false, mobileAvailable = false;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean wifiOnly = sharedPref.getBoolean("pref_wifi_only", false);
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        // A network counts only if its type name is WIFI or MOBILE, in any case, and it is
        // connected.
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) wifiAvailable = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) mobileAvailable = true;
        }
        
		// With pref_wifi_only set, a connected mobile network alone yields false, and unless
		// silent is true the no_wifi toast is shown.
		if (wifiOnly) {
			if ((!silent) && (!wifiAvailable)) Toast.makeText(context.getApplicationContext(), context.getString(R.string.no_wifi), Toast.LENGTH_LONG).show();
			res = wifiAvailable;
		}
		else {
			if ((!silent) && (!wifiAvailable) && (!mobileAvailable)) Toast.makeText(context.getApplicationContext(), context.getString(R.string.no_conn), Toast.LENGTH_LONG).show();
			res = wifiAvailable || mobileAvailable;
		}
		
		return res;
	}
}
