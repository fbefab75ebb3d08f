package base;

import android.content.res.Resources;

/**
 * The app's resources seen through a component's own Resources object (same assets, metrics and
 * configuration as the wrapped ones).
 */
public class ResourcesWrapper extends Resources {

    public ResourcesWrapper(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }
}
