package com.mivorio.dev710560.app899058;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;

/** Colours and styles read from the theme; a style's resource id is its handle. */
public final class ThemeUtils {
    /** For each handle: its text colour and its colorPrimary. */
    private static final SparseArray<int[]> STYLE_COLORS = new SparseArray<>();

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value. An attribute that is
        // not set leaves data at its initial 0, which is transparent black.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource a theme attribute points to; 0 when it is not set. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, the reference itself is kept, so data is the resource id rather
        // than the value it points to.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * Must run for a style before getActiveColor or getInactiveColor is used with it. Until then,
     * both fall back to white and black.
     */
    public static int getThemeStyle(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.textColorPrimary, R.attr.colorPrimary});
        // An unset text colour becomes white. An unset colorPrimary takes the context theme's
        // colorPrimary.
        STYLE_COLORS.put(styleRes, new int[]{a.getColor(0, Color.WHITE), a.getColor(1, getAttrColor(context, R.attr.colorPrimary))});
        // The TypedArray is recycled only after both colours have been read out of it.
        a.recycle();
        return styleRes;
    }

    /** The style's text colour: the tint of active controls. */
    public static int getActiveColor(int theme) {
        return STYLE_COLORS.get(theme, new int[]{Color.WHITE, Color.BLACK})[0];
    }

    /** A muted mix of the primary and active colours, for controls that are off. */
    public static int getInactiveColor(int theme, int activeColor) {
        int primary = STYLE_COLORS.get(theme, new int[]{Color.WHITE, Color.BLACK})[1];
        // Each channel is averaged with integer division. For example, white active with black
        // primary gives alpha 255 and 127 for each colour.
        return Color.argb((Color.alpha(activeColor) + Color.alpha(primary)) / 2,
                (Color.red(activeColor) + Color.red(primary)) / 2,
                (Color.green(activeColor) + Color.green(primary)) / 2,
                (Color.blue(activeColor) + Color.blue(primary)) / 2);
    }
}
