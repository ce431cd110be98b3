/*
 * LinearLayout that reads a panelDuration attribute and loads the fade animation when inflated
 * from XML. animationListener sets the panel to GONE once an animation it is attached to ends.
 * SavedState carries a visibility int through a Parcel after the superclass state.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;

	private boolean animating = false;
    private Animation fadeAnimation = null;
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
        public final void onAnimationStart (Animation animation) {
        }

		@Override
        public final void onAnimationRepeat (Animation animation) {
        }

		@Override
        public final void onAnimationEnd (Animation animation) {
			// Hiding as GONE rather than INVISIBLE frees the panel's layout space once the
			// animation is over; the start and repeat callbacks do nothing.
			SlidingPanel.this.setVisibility(View.GONE);
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

       // 300 is used when the panelDuration attribute is absent.
       duration =  a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
       // The TypedArray goes back to the shared pool here, so every value must be read before this
       // call.
       a.recycle();
	   fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
	    int visibility;

        /**
         * Reads in the same order writeToParcel writes, superclass state first and then
         * visibility; changing one side without the other misreads the parcel.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

		@Override
        public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(visibility);
		}

	}
}
