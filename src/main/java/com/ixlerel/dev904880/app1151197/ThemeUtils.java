/*
 * Helpers that read the current screen's theme: resolving an attribute to a resource id or a
 * colour, and reading a style's primary and secondary text colours through a TypedArray.
 */
package com.ixlerel.dev904880.app1151197;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screen's theme.
 */
public final class ThemeUtils {

    /**
     * The order matters: index 0 is the primary text colour and index 1 the secondary, and the two
     * getters below read those indices.
     */
    private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, or 0.
     */
    static int getAttributeResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // When the attribute resolves to a plain value rather than a resource, resourceId is 0, so
        // this also returns 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int resolveColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A colour resource is looked up with the theme; an inline colour is already in data. The
        // result is unspecified if the attribute is not found at all.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /**
     * The text colours of a style; the caller reads them with getTextColor and
     * getSecondaryTextColor.
     */
    static TypedArray getThemeStyle(Context context, int styleResId) {
        // The caller owns the returned TypedArray and must call recycle on it once both colours
        // have been read.
        return context.obtainStyledAttributes(styleResId, STYLE_COLORS);
    }

    static int getTextColor(TypedArray style) {
        // The fallback is -1, which as an ARGB int is opaque white, for styles that set no primary
        // text colour.
        return style.getColor(0, -1);
    }

    static int getSecondaryTextColor(TypedArray style, int fallback) {
        return style.getColor(1, fallback);
    }
}
