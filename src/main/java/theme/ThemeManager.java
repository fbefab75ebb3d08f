package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;

import core.AppContext;

/**
 * The app's look: the theme the screens inflate with, its colours (read once from the theme and
 * kept until {@link #apply()} or {@link #reset()} reads them again) and the terms used for
 * internal and client users.
 */
public class ThemeManager {

    private static final String DEFAULT_INTERNAL_TERM = "Internal";
    private static final String DEFAULT_CLIENT_TERM = "Client";
    private static final int AVATAR_SIZE_DP = 40;

    private static ThemeManager instance;

    private Integer primaryColor;
    private Integer accentColor;
    private Integer secondaryColor;
    private String internalTerm = DEFAULT_INTERNAL_TERM;
    private String clientTerm = DEFAULT_CLIENT_TERM;

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    /** The app theme screens inflate their views with. */
    public int getThemeResId(Context context) {
        Context c = context != null ? context : AppContext.getAppContext();
        if (c == null) {
            return 0;
        }
        int theme = c.getApplicationInfo().theme;
        return theme != 0 ? theme : com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar;
    }

    public int getThemeRes(Context context) {
        return getThemeResId(context);
    }

    public int getThemeId(Context context) {
        return getThemeResId(context);
    }

    /** Reads the colours from the theme again, e.g. after another org's theme was applied. */
    public void apply() {
        reset();
        getPrimaryColor();
        getAccentColor();
        getSecondaryColor();
    }

    public void reset() {
        primaryColor = null;
        accentColor = null;
        secondaryColor = null;
        internalTerm = DEFAULT_INTERNAL_TERM;
        clientTerm = DEFAULT_CLIENT_TERM;
    }

    public int getPrimaryColor() {
        if (primaryColor == null) {
            primaryColor = resolveColor(androidx.appcompat.R.attr.colorPrimary);
        }
        return primaryColor;
    }

    /** The accent another member's chat bubble takes: a light colour, so the text on it reads. */
    public int getAccentColor() {
        if (accentColor == null) {
            accentColor = resolveColor(com.google.android.material.R.attr.colorTertiaryContainer);
        }
        return accentColor;
    }

    public int getSecondaryColor() {
        if (secondaryColor == null) {
            secondaryColor = resolveColor(com.google.android.material.R.attr.colorSecondary);
        }
        return secondaryColor;
    }

    public boolean hasAccentColor() {
        return getAccentColor() != 0;
    }

    public boolean hasSecondaryColor() {
        return getSecondaryColor() != 0;
    }

    /** Background of one's own chat bubbles. */
    public int getOwnBubbleColor() {
        return getPrimaryColor();
    }

    /** The primary colour at a fifth of its strength over white, for soft backgrounds. */
    public int getMixedColor() {
        int color = getPrimaryColor();
        return Color.argb(0x33, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Background of highlighted text, such as a mention of the reader. */
    public int getHighlightColor() {
        int color = getAccentColor();
        return Color.argb(0x40, Color.red(color), Color.green(color), Color.blue(color));
    }

    public ColorFilter getColorFilter(Context context) {
        return new PorterDuffColorFilter(getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }

    public ColorFilter getDisabledColorFilter() {
        return new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
    }

    public int getAvatarSize(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AVATAR_SIZE_DP,
                context.getResources().getDisplayMetrics());
    }

    /** Sets the user terms back to the defaults; term files for other names are fetched by the caller. */
    public void loadTerms() {
        internalTerm = DEFAULT_INTERNAL_TERM;
        clientTerm = DEFAULT_CLIENT_TERM;
    }

    public String getInternalTerm() {
        return internalTerm;
    }

    public String getClientTerm() {
        return clientTerm;
    }

    private int resolveColor(int attr) {
        Context context = AppContext.getAppContext();
        if (context == null) {
            return 0;
        }
        // The theme's own attribute references resolve only in a context themed with it.
        TypedArray a = new ContextThemeWrapper(context, getThemeResId(context)).obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
