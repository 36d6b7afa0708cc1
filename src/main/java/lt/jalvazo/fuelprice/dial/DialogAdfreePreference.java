/*
 * On a positive result, closing this dialog preference opens a fixed web address through an
 * ACTION_VIEW intent. The intent is started with the context passed to the constructor. A negative
 * result does nothing beyond the base DialogPreference handling.
 */
package lt.jalvazo.fuelprice.dial;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import lt.jalvazo.fuelprice.utils.LogUtils;

public class DialogAdfreePreference extends DialogPreference {

    /**
     * Kept from construction so that onDialogClosed can start an activity.
     */
    Context _context;

    public DialogAdfreePreference(Context oContext, AttributeSet attrs) {

        super(oContext, attrs);
        _context = oContext;

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        // Any exception from parsing the address or starting the activity is only logged. This
        // includes the case where no app can view the address, so closing the dialog does not
        // propagate the failure.
        if (positiveResult) {

            try {
                Uri uri = Uri.parse("http://www.appmaker.example/32215/download.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    _context.startActivity(intent);
                } catch (Exception e) {
                    LogUtils.getErr(e);
                }
            } catch (Exception e) {
                LogUtils.getErr(e);
            }

        }

    }
}
