/*
 * Reads grid settings from resources and colours from themes, and picks a text colour that stands
 * out on a given background.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;

public class ScreenUtils {

    /** Whether grids choose their span count from their width (R.bool.grid_auto_span). */
    public static boolean isAutoSpanEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.grid_auto_span);
    }

    /** The width, in px, that a grid's requested span count is meant for (R.dimen.preferred_grid_width). */
    public static int getPreferredGridWidth(Context context) {
        // getDimensionPixelSize converts the dimension to whole pixels for the current density.
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }

    /** The resource the current theme gives attr, 0 if unset. */
    public static int getThemeAttributeResource(Context context, int attr) {
        // This overload resolves attr against the context's current theme.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        // Recycled before returning, so the TypedArray goes back to the pool and is not read after
        // this.
        a.recycle();
        return resId;
    }

    /** The colorPrimary of the theme themeRes, -1 if unset. */
    public static int getThemePrimaryColor(Context context, int themeRes) {
        // This overload reads the style themeRes itself, not the context's theme, so any theme can
        // be asked.
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{R.attr.colorPrimary});
        // -1 is also the int of opaque white, 0xFFFFFFFF, so an unset colour and white come back
        // as the same value.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** A readable text colour on backgroundColor: near-white on dark colours, near-black on light ones. */
    public static int getLabelColor(int backgroundColor) {
        // 0.179 is the luminance at which black and white text have the same contrast.
        return ColorUtils.calculateLuminance(backgroundColor) > 0.179 ? 0xde000000 : 0xdfffffff;
    }
}
