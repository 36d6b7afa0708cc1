/*
 * Settings row whose widget layout holds three image buttons; once the row is bound, each button
 * present opens a fixed web profile through an ACTION_VIEW intent.
 */
package lt.jalvazo.fuelprice.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import lt.jalvazo.fuelprice.R;

public class PrefFollow extends Preference {
	
	private final static String TAG = "fuelprice.pref_follow";
	
	Context _context;
	
	public PrefFollow(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Kept so the click handlers can start activities long after construction.
		_context = context;
		
		// The layout is expected to hold fb_imageView, tw_imageView and gp_imageView; the null
		// checks in onBindView skip any that are absent.
		setWidgetLayoutResource(R.layout.pref_folow2);
	}
	
	@Override
	protected void onBindView(View view) {
		
		// Called first so the standard title and summary binding happens before the listeners are
		// attached.
		super.onBindView(view);
		
		ImageView iv1 = (ImageView) view.findViewById(R.id.fb_imageView);
		
		if (iv1 != null) {
			
			iv1.setOnClickListener( new View.OnClickListener() {  
	            
			    @Override 
			    public void onClick(View arg0) {
			    	
			    	// An implicit view intent; with no app able to handle it, startActivity throws
			    	// ActivityNotFoundException.
			    	_context.startActivity(
							new Intent(Intent.ACTION_VIEW, 
									Uri.parse("https://www.facebook.com/profile.php?id=100000000000000")));
			    	 
			    }
			});
			
		}
		
		ImageView iv2 = (ImageView) view.findViewById(R.id.tw_imageView);
		
		if (iv2 != null) {
			
			iv2.setOnClickListener( new View.OnClickListener() {  
	            
			    @Override 
			    public void onClick(View arg0) {
			    	
			    	_context.startActivity(
							new Intent(Intent.ACTION_VIEW, 
									Uri.parse("https://twitter.com/example_dev")));
			    	 
			    }
			});
			
		}
		
		ImageView iv3 = (ImageView) view.findViewById(R.id.gp_imageView);
		
		if (iv3 != null) {
			
			iv3.setOnClickListener( new View.OnClickListener() {  
	            
			    @Override 
			    public void onClick(View arg0) {
			    	
			    	_context.startActivity(
							new Intent(Intent.ACTION_VIEW, 
									Uri.parse("https://plus.google.com/100000000000000000000")));
			    	 
			    }
			});
			
		}
		
	}

}
