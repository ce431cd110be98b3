/*
 * A WebView that takes part in nested scrolling as a child, so an enclosing parent can take part
 * of each vertical drag before and after the page scrolls. onTouchEvent turns each move into a
 * delta, offers it to the parent through dispatchNestedPreScroll, works out how much the page can
 * scroll without going above zero, and reports the rest through dispatchNestedScroll. The parent's
 * window offsets are added up and applied to later events, so coordinates stay steady while the
 * view itself moves. The NestedScrollingChild methods all delegate to one
 * NestedScrollingChildHelper.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNestedScrolling();
    }

    /**
     * Helper output arrays, reused on every move. Index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private int lastTouchY;
    /**
     * Total vertical shift of this view caused by the parent during the current gesture. It is
     * added to each incoming event.
     */
    private int nestedScrollOffset;

    private void initNestedScrolling() {
        // The helper must exist before setNestedScrollingEnabled runs, because that override
        // delegates to it.
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retVal = false;

        final int action = ev.getActionMasked();
        // Each new gesture starts with no accumulated shift.
        if (action == MotionEvent.ACTION_DOWN)
            this.nestedScrollOffset = 0;
        final int touchY = (int) ev.getY();
        ev.offsetLocation(0, this.nestedScrollOffset);

        // Copied after the accumulated offset is applied. MOVE shifts this copy further by the
        // parent's offsets and passes it to WebView; it is recycled on every path.
        MotionEvent eventCopy = MotionEvent.obtain(ev);

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, which means scrolling the content down.
                int deltaY = this.lastTouchY - touchY;
                if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
                    // Only the part the parent did not take is left for the page.
                    deltaY -= this.scrollConsumed[1];
                    eventCopy.offsetLocation(0, this.scrollOffset[1]);
                    this.nestedScrollOffset += this.scrollOffset[1];
                }

                int oldY = getScrollY();
                // Subtracting the parent's shift keeps the next delta relative to where the view
                // now sits.
                this.lastTouchY = touchY - this.scrollOffset[1];
                // Scrolling stops at the top. For example, with oldY 10 and deltaY -30, newScrollY
                // is 0, dyConsumed is -10 and dyUnconsumed is -20, which is offered to the parent.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
                    this.lastTouchY -= this.scrollOffset[1];
                    eventCopy.offsetLocation(0, this.scrollOffset[1]);
                    this.nestedScrollOffset += this.scrollOffset[1];
                }

                // WebView receives the shifted copy, so its own scrolling matches the corrected
                // position.
                retVal = super.onTouchEvent(eventCopy);
                break;

            case MotionEvent.ACTION_DOWN:
                this.lastTouchY = touchY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

                // DOWN passes the original event, already offset. The accumulated offset is zero
                // here because it was reset above.
                retVal = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A second pointer also ends the nested scroll, so multi-touch is not reported to
                // the parent.
                stopNestedScroll();

                retVal = super.onTouchEvent(ev);
                break;

            default:
                // Other actions are not passed to WebView and return false.
                break;
        }

        eventCopy.recycle();
        return retVal;
    }

    /**
     * Set by initNestedScrolling from both constructors, before any delegate below can run.
     */
    private NestedScrollingChildHelper childHelper;

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // The same touch type is used for stop and hasNestedScrollingParent.
        return this.childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
}
