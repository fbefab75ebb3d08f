package callbacks;

import android.content.Context;

import core.AppContext;

/**
 * The app as the meeting SDK is handed it (LiveSessionClient.joinAnonymously): its context.
 */
public final class AppContextHolder {
    private static final AppContextHolder INSTANCE = new AppContextHolder();

    private AppContextHolder() {
    }

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return AppContext.getContext();
    }
}
