package helper;

import androidx.core.content.ContextCompat;

import core.AppContext;

/**
 * The app's resources where no context is at hand.
 */
public class ResourceHelper {

    public static int getColor(int colorRes) {
        return ContextCompat.getColor(AppContext.getContext(), colorRes);
    }
}
