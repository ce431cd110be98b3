/*
 * A LinearLayout that draws itself once to record the hardware canvas's maximum bitmap width and
 * height in the static TextureLimits fields, then turns its own drawing off.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewGroups skip onDraw by default, so without this the limits would never be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	// Records the maximum bitmap size of the hardware canvas on the first draw, then stops drawing.
	@Override
	public void onDraw(Canvas canvas){
	    super.onDraw(canvas);
	    // The getters need API 14. On a software canvas the TextureLimits values are left
	    // unchanged.
	    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && canvas.isHardwareAccelerated()) {
	    	TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
	    	TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
	    }
		setWillNotDraw(true);
	}
}
