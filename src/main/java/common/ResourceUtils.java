package common;

import core.AppContext;

import com.belrazo.mepwl.R;

/** Texts and pictures of the app's resources. */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static String getString(int resId, Object... args) {
        return args.length == 0 ? AppContext.getString(resId) : AppContext.getFormattedString(resId, args);
    }

    public static android.graphics.drawable.Drawable getDrawable(int resId) {
        return androidx.core.content.ContextCompat.getDrawable(AppContext.getContext(), resId);
    }

    /** The picture shown for someone without an avatar. */
    public static int getDefaultAvatar() {
        return R.drawable.home_default_avatar;
    }
}
