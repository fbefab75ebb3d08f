/*
 * Reads colors and color state lists out of the current theme, and combines colors by alpha.
 * Attributes are resolved through MaterialAttributes in two ways: the lenient lookups get null for
 * a missing attribute and return the caller's default, while the view and name lookups use the
 * throwing variants. Each resolved TypedValue then goes through the private resolveColor or
 * resolveColorStateList. These follow a resource reference when one is set and otherwise use the
 * literal data. Several public methods only forward to getThemeColor or getColor(View, int).
 */
package app.color;

import com.google.android.material.resources.MaterialAttributes;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public class ThemeColors {
    /**
     * Scales the color's own alpha rather than replacing it. An opaque color (255) with alpha 128
     * gets 128, while a color already at 128 gets 128 * 128 / 255 = 64, since integer division
     * truncates 64.25.
     */
    public static int withAlpha(int color, int alpha) {
        return ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255);
    }

    /**
     * Returns defaultValue when the attribute does not resolve in the context's theme; otherwise
     * the value is converted by the private resolveColor.
     */
    public static int getThemeColor(Context context, int attribute, int defaultValue) {
        int themeColor = defaultValue;
        TypedValue typedValue = MaterialAttributes.resolve(context, attribute);
        if (typedValue != null) {
            themeColor = resolveColor(context, typedValue);
        }
        return themeColor;
    }

    public static int getThemeColorByName(Context context, int parentAttr, String styleableAttr) {
        TypedValue typedValue = MaterialAttributes.resolveTypedValueOrThrow(context, parentAttr, styleableAttr);
        return resolveColor(context, typedValue);
    }

    /**
     * There is no default here: if the attribute cannot be resolved, MaterialAttributes throws.
     */
    public static int getViewColor(View view, int attr) {
        TypedValue typedValue = MaterialAttributes.resolveTypedValueOrThrow(view, attr);
        return resolveColor(view.getContext(), typedValue);
    }

    public static int getViewThemeColor(View view, int attribute, int defaultValue) {
        Context context = view.getContext();
        int themeColor = getThemeColor(context, attribute, defaultValue);
        return themeColor;
    }

    /**
     * Falls back to defaultValue when the attribute is unresolved and also when
     * resolveColorStateList returns null for a resource reference.
     */
    public static ColorStateList getColorStateListOrDefault(Context context, int colorAttributeResId, ColorStateList defaultValue) {
        ColorStateList colorStateList = defaultValue;
        TypedValue typedValue = MaterialAttributes.resolve(context, colorAttributeResId);
        ColorStateList themeColorStateList = typedValue != null ? resolveColorStateList(context, typedValue) : null;
        if (themeColorStateList != null) {
            colorStateList = themeColorStateList;
        }
        return colorStateList;
    }

    /**
     * Returns null when the attribute is unresolved, and also when it holds neither a resource
     * reference nor non-zero data, so a literal color of 0 yields null here.
     */
    public static ColorStateList getThemeColorStateList(Context context, int colorAttributeResId) {
        TypedValue value = MaterialAttributes.resolve(context, colorAttributeResId);
        if (value == null) {
            return null;
        } else if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId);
        } else if (value.data != 0) {
            return ColorStateList.valueOf(value.data);
        }
        return null;

    }

    // True for a non-zero color whose luminance is above 0.5
    public static boolean isLight(int color) {
        return (color != 0) && (ColorUtils.calculateLuminance(color) > 0.5);
    }

    // Draws foreground over background
    public static int compositeColors(int background, int foreground) {
        // ColorUtils takes the foreground first, so the arguments are swapped relative to this
        // method's own order.
        return ColorUtils.compositeColors(foreground, background);
    }

    // Draws foreground, with its alpha scaled by fgAlpha, over background
    public static int blendColors(int background, int foreground, float fgAlpha) {
        // fgAlpha multiplies the foreground's existing alpha and the result is rounded. An opaque
        // foreground with fgAlpha 0.5 gets alpha round(127.5) = 128 before compositing.
        return compositeColors(background,
                ColorUtils.setAlphaComponent(foreground, Math.round(Color.alpha(foreground) * fgAlpha)));
    }

    // Same as blendColors, with both colors resolved from the view's attributes
    public static int blendViewColors(View v, int bgColorAttr, int fgColorAttr, float fgAlpha) {
        return blendColors(getViewColor(v, bgColorAttr), getViewColor(v, fgColorAttr), fgAlpha);
    }

    public static int getColor(Context context, int attribute, int defaultValue) {
        return getThemeColor(context, attribute, defaultValue);
    }

    public static int resolveColor(Context context, int attribute, int defaultValue) {
        return getThemeColor(context, attribute, defaultValue);
    }

    /** A theme attribute of the view's context; a plain color resource is read as it is. */
    public static int getColor(View view, int attrOrColor) {
        // getResourceTypeName separates a color resource id from an attribute id. Any other
        // resource type goes to getViewColor, which throws if it cannot resolve it.
        if ("color".equals(view.getResources().getResourceTypeName(attrOrColor))) {
            return ContextCompat.getColor(view.getContext(), attrOrColor);
        }
        return getViewColor(view, attrOrColor);
    }

    public static int resolveColor(View view, int attrOrColor) {
        return getColor(view, attrOrColor);
    }

    // Wrapper around resolving color based on resource id or specific value
    private static int resolveColor(Context context, TypedValue typedValue) {
        int color;
        // A non-zero resourceId means the attribute points at a color resource; otherwise data
        // already holds the color value itself.
        if (typedValue.resourceId != 0) {
            color = ContextCompat.getColor(context, typedValue.resourceId);
        } else {
            color = typedValue.data;
        }
        return color;
    }

    // Wrapper around resolving color state list based on resource id or specific value
    private static ColorStateList resolveColorStateList(Context context, TypedValue typedValue) {
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColorStateList(context, typedValue.resourceId);
        } else {
            return ColorStateList.valueOf(typedValue.data);
        }
    }
}
