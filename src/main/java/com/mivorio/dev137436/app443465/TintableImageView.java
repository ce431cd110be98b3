/*
 * ImageView that tints its image with a color filter taken from a ColorStateList, set either from
 * the tintColor XML attribute or through setTint and bindTint. The color for the current drawable
 * state is applied with tintMode, and drawableStateChanged applies it again when the list is
 * stateful, so states such as pressed or focused can change the tint.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    private void applyTint() {
		if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
			setColorFilter(color, tintMode);
		}
	}
	
    /**
     * A Resources.NotFoundException while resolving the attribute is swallowed, leaving tintList
     * as it was; a null context returns before anything is read.
     */
    private void readTintAttributes(Context context, AttributeSet attrs, int defStyle) {
		try {
			if (context == null) return;

            TintTypedArray a =
                    TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView,
                            defStyle, 0);

            // tintColor can hold either a resource reference or an inline color. A nonzero
            // resource id is tried first.
            int tint = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);

            // A resource id is resolved through AppCompatResources, so color state list resources
            // load the same way they do in AppCompat widgets.
            if (tint != 0) {
                tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tint);
            } else {
                tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
            }

            a.recycle();

			applyTint();
		}
		catch ( Resources.NotFoundException ex ){ }
	}
	
	/**
	 * This constructor reads no attributes, so the view stays untinted until setTint is called.
	 */
	public TintableImageView	(Context context){
		super(context);
	}
	
	public TintableImageView	(Context context, AttributeSet attrs){
		super(context, attrs);
		readTintAttributes(context, attrs, 0 );		
	}
	
	public TintableImageView	(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		readTintAttributes(context, attrs, defStyle);		
	}

	public static void bindTint(TintableImageView view, ObservableInt color) {
		// Wraps one color in a stateless list, so later drawable-state changes never recompute it.
		view.setTint(ColorStateList.valueOf(color.get()), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A null list clears the color filter.
	 */
	public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
		tintList = tint;
		tintMode = mode;

		if (tintList != null ) {
			super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
			invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Drawable state has changed, we need to update the tint
        if (tintList != null ) {
            if (tintList.isStateful()) {
                applyTint();
            }
        }
    }
}
