package feature;

import android.content.Context;
import android.content.res.Resources;

import com.belrazo.util.Log;

/**
 * The app's on/off switches. Each switch is a bool resource (R.bool.*, named in app.res.FeatureFlags);
 * the values are read from the resources once {@link #init(Context)} has run.
 */
public class FeatureToggles {

    private static final String TAG = "FeatureToggles";
    private static final FeatureToggles INSTANCE = new FeatureToggles();

    private Resources resources;

    public static FeatureToggles getInstance() {
        return INSTANCE;
    }

    public static FeatureToggles get() {
        return INSTANCE;
    }

    public void init(Context context) {
        resources = context.getApplicationContext().getResources();
    }

    /** The value of the bool resource boolResId; false before init or for an unknown id. */
    public boolean isEnabled(int boolResId) {
        if (resources == null || boolResId == 0) {
            return false;
        }
        try {
            return resources.getBoolean(boolResId);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "isEnabled: no bool resource {}", Integer.toHexString(boolResId));
            return false;
        }
    }

    public boolean getBoolean(int boolResId) {
        return isEnabled(boolResId);
    }

    public boolean get(int boolResId) {
        return isEnabled(boolResId);
    }
}
