package appres;

import analytics.Analytics;
import app.interactor.Callback2;
import app.res.AppRegistry;
import signing.SignProvider;

/** What the page viewer asks of the app around it: opening a binder's transcript, the sign provider. */
public class AppDelegate {

    private static final SignProvider SIGN_PROVIDER = () -> Analytics.getInstance().track("sign_confirmed");

    /** Opens the binder's conversation at the feed with the sequence (0 or less: the latest). */
    public static void openTranscript(String binderId, long sequence, Callback2<Void> callback) {
        AppRegistry.openFeed(binderId, Math.max(sequence, 0), callback);
    }

    /** The sign provider: a confirmed signing is reported to the analytics. */
    public static Object getSignProvider() {
        return SIGN_PROVIDER;
    }
}
