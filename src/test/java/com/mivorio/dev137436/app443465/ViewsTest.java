/*
 * Checks the app's custom views on their own, with native graphics so that drawn pixels can be
 * read. It covers inset scrims in three layout types and image tint from an attribute, a resource
 * and a binding. It also covers per-orientation divider offsets and drawing, nested scrolling from
 * a web view to a recording parent, and a panel's duration attribute. Each view is measured and
 * laid out with the shared layout helper before its geometry or pixels are checked.
 */
package com.mivorio.dev137436.app443465;

import android.app.Activity;
import android.content.Context;
import android.databinding.ObservableInt;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** The custom views: scrim insets, tint, divider decoration, nested scrolling web view, sliding panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Exact measure specs, then a layout at the origin, give a view a fixed size without a window.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void scrimLayoutsDrawTheirScrimInTheInsets() {
        // The scrim colour is opaque green, so any scrim pixel reads as Color.GREEN.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(context, attrs), new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs)};
        for (ViewGroup layout : layouts) {
            // The insets are left 8, top 10, right 6 and bottom 20. On 100x100 the scrim covers y
            // 0..9, y 80..99, x 0..7 and x 94..99; the checks take one pixel inside each band and
            // three just inside the content, which must stay transparent (0).
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(8, 10, 6, 20)).build());
            layout(layout, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            String name = layout.getClass().getSimpleName();
            assertEquals(name, Color.GREEN, bitmap.getPixel(50, 9));   // top
            assertEquals(name, Color.GREEN, bitmap.getPixel(50, 80));  // bottom
            assertEquals(name, Color.GREEN, bitmap.getPixel(7, 50));   // left
            assertEquals(name, Color.GREEN, bitmap.getPixel(94, 50));  // right
            assertEquals(name, 0, bitmap.getPixel(50, 11));
            assertEquals(name, 0, bitmap.getPixel(8, 50));
            assertEquals(name, 0, bitmap.getPixel(93, 79));
        }
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndBinding() {
        TintableImageView inline = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#ffff0000").build());
        // A literal colour gives a SRC_IN colour filter of that colour.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), inline.getColorFilter());
        TintableImageView reference = new TintableImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "@color/accent").build());
        // A colour reference is resolved through resources to 0xFFFF4081.
        assertEquals(new PorterDuffColorFilter(0xFFFF4081, PorterDuff.Mode.SRC_IN), reference.getColorFilter());
        // The binding replaces the attribute's tint, and a null tint removes the filter
        // altogether.
        TintableImageView.bindTint(reference, new ObservableInt(Color.BLUE));
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), reference.getColorFilter());
        reference.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(reference.getColorFilter());
    }

    /** A holder that asks for a divider before its item. */
    private static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerShown() {
            return true;
        }
    }

    @Test
    public void dividerDecorationReservesAndDrawsPerOrientation() {
        // The drawable must have different width and height, so that using the wrong dimension for
        // an orientation shows up in the offsets.
        int dividerRes = R.drawable.abc_textfield_search_default_mtrl_alpha;
        Drawable sample = ContextCompat.getDrawable(context, dividerRes);
        int w = sample.getIntrinsicWidth();
        int h = sample.getIntrinsicHeight();
        assertNotEquals(w, h);
        int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            boolean vertical = orientation == LinearLayoutManager.VERTICAL;
            RecyclerView list = new RecyclerView(context);
            list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
            list.setAdapter(new RecyclerView.Adapter<Holder>() {
                @Override
                public Holder onCreateViewHolder(ViewGroup parent, int type) {
                    return new Holder(new View(parent.getContext()));
                }

                @Override
                public void onBindViewHolder(Holder holder, int position) {
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                }

                @Override
                public int getItemCount() {
                    return 3;
                }
            });
            // The listDivider attribute names the same drawable measured above.
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context,
                    Robolectric.buildAttributeSet().addAttribute(android.R.attr.listDivider,
                            "@drawable/abc_textfield_search_default_mtrl_alpha").build(), orientation);
            list.addItemDecoration(decoration);
            // A 400x400 list lays out all three 50x50 items.
            layout(list, 400, 400);

            // Header at 0: none; first item: edge padding + divider; last item: divider + end padding.
            int[][] expected = vertical
                    ? new int[][]{{0, 0, 0, 0}, {0, pad + h + pad, 0, 0}, {0, h + pad, 0, pad}}
                    : new int[][]{{0, 0, 0, 0}, {pad + w + pad, 0, 0, 0}, {w + pad, 0, pad, 0}};
            for (int i = 0; i < 3; i++) {
                Rect offsets = new Rect();
                // The state argument is null here.
                decoration.getItemOffsets(offsets, list.getChildAt(i), list, null);
                assertArrayEquals(expected[i], new int[]{offsets.left, offsets.top, offsets.right, offsets.bottom});
            }
            // The divider drawable's bounds after onDraw are the ones set for the last item drawn,
            // which is read through the private "divider" field.
            decoration.onDraw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)), list, null);
            Rect drawn = ((Drawable) ReflectionHelpers.getField(decoration, "divider")).getBounds();
            View last = list.getChildAt(2); // its divider starts the gap it reserved, before the padding
            // Across the full 400 cross size, the divider ends pad before the last item and
            // reaches h (or w) further back.
            assertEquals(vertical ? new Rect(0, last.getTop() - pad - h, 400, last.getTop() - pad)
                    : new Rect(last.getLeft() - pad - w, 0, last.getLeft() - pad, 400), drawn);
        }
    }

    /** A nested-scrolling parent that records what its child hands it and moves it by what the page left. */
    private static class Parent extends FrameLayout {
        final List<String> scrolls = new ArrayList<>();

        Parent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return true;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrolls.add(dyConsumed + "/" + dyUnconsumed);
            target.offsetTopAndBottom(-dyUnconsumed);
        }
    }

    @Test
    public void nestedScrollWebViewHandsTheParentWhatItCannotScroll() {
        Parent parent = new Parent(context);
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);
        // At scrollY 5, dragging down 20 (dy -20) lets the page consume only -5 and leaves -15,
        // and dragging up 40 is consumed whole, giving "[-5/-15, 40/0]".
        web.scrollTo(0, 5);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 520, 0)); // drag down 20 at scrollY 5
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, 480, 0)); // drag up 40
        web.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 0, 480, 0));
        assertEquals("[-5/-15, 40/0]", parent.scrolls.toString());
    }

    /** WebView's own touch handling: records the y of each event it is given. */
    @Implements(WebView.class)
    public static class ShadowTouchedWebView extends ShadowWebView {
        static final List<Float> touchesY = new ArrayList<>();

        @Implementation(methodName = "onTouchEvent")
        protected boolean touched(MotionEvent event) {
            touchesY.add(event.getY());
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowTouchedWebView.class)
    public void nestedScrollWebViewGivesThePageTheDragInItsGesturesCoordinates() {
        Parent parent = new Parent(context);
        NestedScrollWebView web = new NestedScrollWebView(context, null);
        parent.addView(web);
        // The parent is set as an activity's content so the web view is attached while events
        // arrive.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent); // in a window
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 120, 0)); // the parent moves the view down 20
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, 110, 0)); // 10 more: at 110 in the moved view
        assertEquals("[100.0, 140.0, 140.0]", ShadowTouchedWebView.touchesY.toString()); // no jump: the view moved with the finger
    }

    @Test
    public void slidingPanelReadsItsDuration() {
        SlidingPanel set = new SlidingPanel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "500").build());
        // The private duration field is read by reflection: the attribute gives 500, and null
        // attributes leave 300.
        assertEquals(500, (int) ReflectionHelpers.getField(set, "duration"));
        assertEquals(300, (int) ReflectionHelpers.getField(new SlidingPanel(context, null), "duration"));
    }
}
