/*
 * Reserves space before list items and paints the theme's list divider into it, for a RecyclerView
 * laid out vertically or horizontally. getItemOffsets and onDraw both ask shouldDrawDivider for
 * each child, so the space reserved and the line drawn come from the same choice. A view holder
 * that implements DividerVisibility decides for itself, and any other holder falls back to
 * dividerByDefault. The first content item also gets edgePadding before it and the last item gets
 * it after, and the item at position 0 never gets a divider.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * An item decoration that draws a line between list items
 * according to some user-definable criteria
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Read from the theme's android:listDivider; its intrinsic height (vertical) or width
     * (horizontal) is the divider thickness in both the offsets and the drawing.
     */
    private Drawable divider;
    private boolean dividerByDefault;
    private int orientation;
    private int dividerPadding;
    private int edgePadding;
    /**
     * While true, position 1 rather than 0 counts as the first content item for edge padding.
     */
    private boolean headerPresent;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context
                .obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager constants are accepted, since both other methods test
        // for VERTICAL and treat anything else as horizontal.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        headerPresent = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = dividerPadding;
    }

    /**
     * Resolves the divider choice for one child through its view holder; offsets and drawing both
     * call this, so they stay in agreement.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerVisibility) {
            return ((DividerVisibility) holder).isDividerShown();
        }
        return dividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int startInset = 0;
        int endInset = 0;

        // The else-if means an item that is both the first content item and the last gets only the
        // leading padding: with a header and two items, position 1 gets edgePadding before it and
        // nothing after.
        if (pos == (headerPresent ? 1 : 0)) {
            startInset = edgePadding;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            endInset = edgePadding;
        }

        // Example, vertical, with a 2px divider and 16px padding, at position 3 with its divider
        // shown: startInset = 0 + 2 + 16 = 18, so 18px is reserved above the item, and onDraw
        // paints the divider in the first 2px of that gap.
        if (pos > 0 && shouldDrawDivider(view, parent)) {
            startInset += orientation == LinearLayoutManager.VERTICAL
                    ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
            startInset += dividerPadding;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, startInset, 0, endInset);
        } else {
            outRect.set(startInset, 0, endInset, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left;
        final int right;
        final int top;
        final int bottom;
        final int dividerH;
        final int dividerW;
        final int childCount;

        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            childCount = parent.getChildCount();
            dividerH = divider.getIntrinsicHeight();

            // As in getItemOffsets, the item at position 0 never gets a divider drawn before it.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Rounded translation, so the divider moves with the child while item
                    // animations shift it instead of staying at the laid-out position.
                    final int childTop = (int) (child.getTranslationY() + 0.5f);
                    // The divider fills the start of the reserved inset: it ends dividerPadding
                    // before the child, outside the child's top margin.
                    final int dividerTop = child.getTop() - params.topMargin - dividerPadding - dividerH + childTop;
                    final int dividerBottom = dividerTop + dividerH;
                    divider.setBounds(left, dividerTop, right, dividerBottom);
                    divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            childCount = parent.getChildCount();
            dividerW = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    final int childLeft = (int) (child.getTranslationX() + 0.5f);
                    // Horizontal counterpart: the divider spans the parent's padded height and
                    // ends dividerPadding to the left of the child's left margin.
                    final int dividerLeft = child.getLeft() - params.leftMargin - dividerPadding - dividerW + childLeft;
                    final int dividerRight = dividerLeft + dividerW;
                    divider.setBounds(dividerLeft, top, dividerRight, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    public interface DividerVisibility {
        boolean isDividerShown();
    }
}
