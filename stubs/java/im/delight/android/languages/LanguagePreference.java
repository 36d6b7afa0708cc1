/*
 * Stand-in for the android-languages library (not served by a registry): a list preference of
 * the app's languages, whose entries and values the preference XML gives.
 */
package im.delight.android.languages;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class LanguagePreference extends ListPreference {

	public LanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
