package core;

/**
 * The app's resources without a Context at hand.
 */
public final class AppResources {
    private AppResources() {
    }

    public static String getString(int resId) {
        return AppContext.getContext().getString(resId);
    }
}
