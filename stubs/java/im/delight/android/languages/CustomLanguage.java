/*
 * Stand-in for the android-languages library (not served by a registry): sets the app's locale on
 * the resources of the given context and of the application.
 */
package im.delight.android.languages;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class CustomLanguage {

	public static void setLanguage(Context context, String language) {
		setLanguage(context, language, false);
	}

	/**
	 * Sets the default locale; with force the resources are updated even when their locale is
	 * already the given one.
	 */
	public static void setLanguage(Context context, String language, boolean force) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		if (!force && locale.equals(context.getResources().getConfiguration().locale)) return;
		update(context.getResources(), locale);
		update(context.getApplicationContext().getResources(), locale);
	}

	private static void update(Resources res, Locale locale) {
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
