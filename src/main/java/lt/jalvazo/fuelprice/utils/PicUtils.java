/*
 * Loads drawables from the app's assets. Flag lookup maps a name to a PNG under flags/ and falls
 * back to the bundled flag resource when that asset can't be opened or decoded.
 */
package lt.jalvazo.fuelprice.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import lt.jalvazo.fuelprice.R;

public final class PicUtils {
	
	private static final String TAG = "gpstats.pic_utils";
    
    private static final boolean DEBUG = false;
	
	private PicUtils() {}

	public static Drawable getPicFromAssets(String name, AssetManager am) {

		Drawable pic = null;

		try {
			InputStream is = am.open(name);
			pic = Drawable.createFromStream(is, null);
			is.close();
		} catch (Exception Ex) {

			pic = null;
		}

		return pic;
	}
	
	public static Drawable getFlagFromAssets(String name, AssetManager am, Context c)
	{
		// "United Kingdom" becomes "flags/united_kingdom.png".
		Drawable pic = getPicFromAssets("flags/" + name.toLowerCase().replaceAll(" ", "_") + ".png", am);
		
		if (pic == null)
		{
			pic = c.getResources().getDrawable(R.drawable.flag);
		}
			
		
		return pic;
	}

}
