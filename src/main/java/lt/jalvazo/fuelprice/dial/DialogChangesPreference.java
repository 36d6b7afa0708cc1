/*
 * Dialog preference with no behavior of its own; its dialog comes entirely from DialogPreference
 * and the attributes it is inflated with.
 */
package lt.jalvazo.fuelprice.dial;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class DialogChangesPreference extends DialogPreference {

    public DialogChangesPreference(Context oContext, AttributeSet attrs) {
        super(oContext, attrs);
    }

}
