/*
 * Dialog preference that, when closed with a positive result, empties the app cache directory
 * through CacheMan and then notifies the hosting context through onDialogClosedListener.
 */
package lt.jalvazo.fuelprice.utils;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class DialExPref extends DialogPreference {
	
	Context _context;
	
	public interface onDialogClosedListener{
	    public void onDialogClosed();
	}
	
	onDialogClosedListener mCallback;
	
	public DialExPref(Context oContext, AttributeSet attrs) {
		super(oContext, attrs);
		_context = oContext;
		try{
			// If the context does not implement the listener, mCallback stays null; the callback
			// call in onDialogClosed then throws inside its try and is caught.
			mCallback = (onDialogClosedListener) oContext;
	    }catch(ClassCastException e){ 
	    	LogUtils.getErr(e); 
	    }
	}

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", clear the cache and notify the listener
        super.onDialogClosed(positiveResult);	

        if (positiveResult) {
        	try{
        		CacheMan.cleanDir(_context.getCacheDir());    	
        		mCallback.onDialogClosed();
    	    }catch(Exception e){
    	    	LogUtils.getErr(e);
    	    }
	    }
    }    
}
