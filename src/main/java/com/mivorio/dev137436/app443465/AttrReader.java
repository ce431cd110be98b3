/*
 * Static helpers over TypedValue and TypedArray. The get methods resolve one attribute against the
 * context's current theme. getThemeValue builds a separate theme from a style, so that
 * getTextColor and getAltTextColor can read its colours without touching the context's theme.
 * Missing attributes give null, 0 or a fallback instead of an exception.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads attributes of the current theme and colours of a theme overlay. */
final class AttrReader {

    private AttrReader() {
    }

    /** The string value of a theme attribute, or null when it is unset or not a string. */
    static String getString(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value, so a string attribute
        // that points at a string resource still comes back as TYPE_STRING.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_STRING
                && value.string != null) {
            return value.string.toString();
        }
        return null;
    }

    /** The resource id a theme attribute refers to, else its integer value; 0 when unset. */
    static int getInt(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A resolved reference keeps the id of the resource it came from, and that id wins over
        // the data: a colour given as a resource gives its id, not the colour.
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        // Only the integer types (decimal, hex, boolean and colours) carry a number in data;
        // anything else, such as a float or a dimension, gives 0.
        return value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT ? value.data : 0;
    }

    /** The style or theme a theme attribute refers to, or 0. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, resolution stops at the first reference, so data holds the
        // style's id rather than its contents.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** A theme made of the given theme or overlay style, to read its colours. */
    static Resources.Theme getThemeValue(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values replace any value already in the new theme.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour (black when it sets none). */
    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or fallback when it sets none. */
    static int getAltTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // The array asks for a single attribute, so its value sits at index 0.
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // TypedArrays are pooled; recycling in finally returns it even when getColor throws.
            a.recycle();
        }
    }
}
