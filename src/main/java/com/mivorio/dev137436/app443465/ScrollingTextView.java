package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A convenience class to scroll text in a TextView, allowing long lines to scroll and the whole message to be shown via its ellipsis marquee setting.
 */
public class ScrollingTextView extends TextView {

	/**
	 * Constructs an instance of a {@link ScrollingTextView}.
	 *
	 * @param context The <code>Context</code> in which this instance is initialised.
	 */
	public ScrollingTextView(Context context) {
		// The marquee runs only when the text is single-line with ellipsize set to marquee. These
		// constructors set neither, so the layout must.
		super(context);
	}

	/**
	 * Constructs an instance of a {@link ScrollingTextView}.
	 *
	 * @param context The <code>Context</code> in which this instance is initialised.
	 * @param attrs   The attributes defined in the XML/layout for this view instance.
	 */
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructs an instance of a {@link ScrollingTextView}.
	 *
	 * @param context  The <code>Context</code> in which this instance is initialised.
	 * @param attrs    The attributes defined in the XML/layout for this view instance.
	 * @param defStyle The default style.
	 */
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Return <code>true</code> to force the marquee to start.
	 */
	@Override
	public boolean isFocused() {
		// Force marquee scrolling :-)
		return true;
	}

	/**
	 * Pass focus changes on only when this view gains focus, so that losing
	 * focus does not stop the marquee.
     * @see android.view.View#onFocusChanged(boolean, int, Rect)
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) {
			// Focus loss never reaches TextView, so the marquee is not stopped by it.
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	/**
	 * Pass window focus changes on only when the window gains focus, so that
	 * losing focus does not stop the marquee.
	 *
	 * @see android.view.View#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			// Losing window focus is not passed on, so the marquee keeps running while another
			// window has focus.
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
