/*
 * Stand-in for the TouchImageView library (not served by a registry): an ImageView that shows the
 * whole image; the app calls nothing beyond what ImageView has.
 */
package com.ortiz.touch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
