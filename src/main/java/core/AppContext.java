/*
 * Keeps process-wide state behind one static INSTANCE plus static fields. That state is the
 * Application given to setApplication (also kept in the static context that the static getters
 * read) and a weak reference to the current activity. It also holds the user's current binder,
 * caches and presence, the handlers set at start, and the shared Settings and Config. Many methods
 * are aliases that return the same object. setApplication has to run before any static resource,
 * folder or package getter, because those dereference context and throw NullPointerException while
 * it is null; isReady tells whether it ran. resetState clears the per-user part on sign-out.
 */
package core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.databinding.BaseObservable;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.mepwl.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.activity.ActivityStack;
import app.client.SdkClient;
import app.interactor.AppSession;
import app.model2.ChatConfig;
import app.model2.UserBinder;
import app.protocol.Request;
import app.protocol.Response;
import app.res.MepClientInternal;

/**
 * The app's process-wide state: the Application, the current activity, the client of the server,
 * and static access to resources.
 */
public class AppContext {

    /**
     * The one instance that static methods such as resetState and Config.getDataSource read.
     */
    private static final AppContext INSTANCE = new AppContext();

    /** The Application; Kotlin callers read it as AppContext.context. */
    public static Context context;

    /**
     * Weak, so a destroyed activity can still be collected; it starts empty, which makes
     * getCurrentActivity fall back to the activity stack.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /**
     * One Settings and one Config are shared, so every alias getter returns the same object and
     * observers see the same changes.
     */
    private static final Settings SETTINGS = new Settings();
    private static final Config CONFIG = new Config();
    /**
     * Static although it is set through an instance method, so getSessionHandler can read it
     * without the instance.
     */
    private static SessionHandler sessionHandler;

    private Application application;
    private boolean cleanup;
    private UserBinder currentBinder;
    private MeetLauncher meetLauncher;
    private ActionHandler actionHandler;
    /**
     * Zero until set and set back to zero by resetState; nothing here checks it.
     */
    private long clientMaxBodySize;
    private long userCloudMax;
    /**
     * Created lazily by getAppState.
     */
    private AppState appState;
    /** The signed-in user's office status (presence), as last read from the server. */
    private final MutableLiveData<Integer> officeStatus = new MutableLiveData<>();
    /** Boards kept while a flow screen is open; cleared when it closes. */
    private final Map<String, Object> cachedBoards = new HashMap<>();
    /** Values the step screens keep while one step is open; cleared when another step opens. */
    private final Map<String, Object> stepCache = new HashMap<>();

    public static AppContext getInstance() {
        return INSTANCE;
    }

    /** The signed-in user's live-chat (ACD) boards; listeners hear of them as they come and go. */
    public app.workspace.AcdBoardList getAcdService() {
        // Fetched from MepCoreManager on every call; nothing is kept here.
        return app.workspace.MepCoreManager.getInstance().getAcdBoardList();
    }

    // ---- the Application and the current activity ----

    public void setApplication(Application application) {
        // Both fields are set together: the instance field feeds getApplication and isInitialized,
        // and the static context feeds every static getter.
        this.application = application;
        context = application;
    }

    public Application getApplication() {
        // Reads INSTANCE's field whichever object it is called on.
        return INSTANCE.application;
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    public static Context getApplicationContext() {
        return context;
    }

    public static Context current() {
        Activity activity = getCurrentActivity();
        // Falls back to the Application when no activity is found, so callers that need an
        // activity should test with getCurrentActivity instead.
        return activity != null ? activity : context;
    }

    public static Context getCurrentContext() {
        return current();
    }

    /** The activity set by setActivity (unless it is finishing), else the top one of the activity stack. */
    public static Activity getCurrentActivity() {
        Activity activity = currentActivity.get();
        // For example, after setActivity(a) and then a.finish(), a is skipped and the activity
        // stack's top activity is returned instead.
        return activity != null && !activity.isFinishing() ? activity : ActivityStack.getInstance().getTopActivity();
    }

    public static Activity getTopActivity() {
        return getCurrentActivity();
    }

    public static void setActivity(Activity activity) {
        // Replaces the reference; setActivity(null) makes the activity stack the only source.
        currentActivity = new WeakReference<>(activity);
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static String getAppPackageName() {
        return context.getPackageName();
    }

    public static String getAppName() {
        // The label from the package manager, as shown in the launcher.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isReady() {
        // Tests the static context, while isInitialized tests the instance field; setApplication
        // sets both.
        return context != null;
    }

    public static boolean isAppReady() {
        return isReady();
    }

    public boolean isInitialized() {
        return application != null;
    }

    public void setCleanup(boolean cleanup) {
        this.cleanup = cleanup;
    }


    /** Forgets the state of the signed-out user. */
    public static void resetState() {
        // Only the binder, the cached boards, the presence and the two size limits are cleared;
        // stepCache, the handlers, the activity and the cleanup flag stay as they are.
        INSTANCE.currentBinder = null;
        INSTANCE.cachedBoards.clear();
        // postValue can be called from any thread; observers receive the null later, on the main
        // thread.
        INSTANCE.officeStatus.postValue(null);
        INSTANCE.clientMaxBodySize = 0;
        INSTANCE.userCloudMax = 0;
    }

    public boolean isCleanup() {
        return cleanup;
    }

    // ---- the signed-in user ----

    public static AppSession getSession() {
        // This and the following user getters delegate to AppSession on each call.
        return AppSession.getInstance();
    }

    public static AppSession getAccountManager() {
        return AppSession.getInstance();
    }

    public ChatConfig getCurrentUser() {
        return AppSession.getInstance().getCurrentUser();
    }

    public ChatConfig currentUser() {
        return getCurrentUser();
    }

    public static String getCurrentUserId() {
        return AppSession.getInstance().getUserId();
    }

    public String getUserId() {
        return getCurrentUserId();
    }

    public void setCurrentBinder(UserBinder binder) {
        currentBinder = binder;
    }

    public UserBinder getCurrentBinder() {
        return currentBinder;
    }

    public Map<String, Object> getCachedBoards() {
        // getCache returns this same map, so changes through either name are seen by both;
        // stepCache is a separate map.
        return cachedBoards;
    }

    public Map<String, Object> getCache() {
        return cachedBoards;
    }

    public Map<String, Object> getStepCache() {
        return stepCache;
    }

    public MutableLiveData<Integer> getOfficeStatus() {
        // getUserState returns the same LiveData, so observers of either see the same values.
        return officeStatus;
    }

    public MutableLiveData<Integer> getUserState() {
        return officeStatus;
    }

    public static AppContext getUserPresence() {
        // Returns the singleton itself, where presence is reached through getOfficeStatus.
        return INSTANCE;
    }

    public void setClientMaxBodySize(long clientMaxBodySize) {
        this.clientMaxBodySize = clientMaxBodySize;
    }

    public long getClientMaxBodySize() {
        return clientMaxBodySize;
    }

    public void setUserCloudMax(long userCloudMax) {
        this.userCloudMax = userCloudMax;
    }

    public long getUserCloudMax() {
        return userCloudMax;
    }

    public static SessionConfig getSessionConfig() {
        return SessionConfig.INSTANCE;
    }

    /** The language sent with requests that take one, e.g. "en-US". */
    public String getLocale() {
        return Locale.getDefault().toLanguageTag();
    }

    public String getTimeZone() {
        // The default zone's ID, for example "Europe/Berlin".
        return TimeZone.getDefault().getID();
    }

    public static String getCountryId() {
        // The country code of the default locale, empty when that locale has no country.
        return Locale.getDefault().getCountry();
    }

    // ---- handlers set at start ----

    public void setSessionHandler(SessionHandler handler) {
        // An instance setter that writes the static field read by getSessionHandler.
        sessionHandler = handler;
    }

    public static SessionHandler getSessionHandler() {
        return sessionHandler;
    }

    public void setMeetDetailsLauncher(MeetLauncher launcher) {
        meetLauncher = launcher;
    }

    public MeetLauncher getMeetLauncher() {
        return meetLauncher;
    }

    public void setActionHandler(ActionHandler handler) {
        actionHandler = handler;
    }

    public ActionHandler getActionHandler() {
        return actionHandler;
    }

    public AppState getAppState() {
        // Created on first use, then the same object is returned every time.
        if (appState == null) {
            appState = new AppState();
        }
        return appState;
    }

    public AppState getState() {
        return getAppState();
    }

    // ---- what the device is busy with ----

    public static Settings getSettings() {
        return SETTINGS;
    }

    public static Settings getSessionState() {
        return SETTINGS;
    }

    public static Settings getPlaybackController() {
        return SETTINGS;
    }

    public void setAudioPlaying(boolean playing) {
        // Same as getSettings().setAudioPlaying, so Settings observers are notified.
        SETTINGS.setAudioPlaying(playing);
    }

    // ---- requests ----

    public Response sendRequest(Request request, SdkClient.ErrorCallback callback) {
        // Goes through the SdkClient singleton; the response and error reporting are SdkClient's.
        return getSdkClient().sendRequest(request, callback);
    }

    public Response send(Request request, SdkClient.ErrorCallback callback) {
        return sendRequest(request, callback);
    }

    // ---- the app and its server ----

    public static Config getConfig() {
        return CONFIG;
    }

    public static Config getAppConfig() {
        return CONFIG;
    }

    public static Config getAppInfo() {
        return CONFIG;
    }

    public static Config getServerConfig() {
        return CONFIG;
    }

    public static Config getEnvironment() {
        return CONFIG;
    }

    public Application getDataSource() {
        return application;
    }

    public Application getProvider() {
        return application;
    }

    public static String getServerUrl() {
        return CONFIG.getServerUrl();
    }

    public URL getTermsUrl() {
        // May be null, because Config.url returns null when the server address plus "/terms" is
        // not a valid URL.
        return CONFIG.url("/terms");
    }

    public static String getChannelIdPrefix() {
        // Notification channel IDs start with the app's package name.
        return context.getPackageName();
    }

    public static String getWaitEvreZaTitle() {
        return getString(R.string.wait_evreza_title);
    }

    // ---- the client of the server ----

    public static SdkClient getSdkClient() {
        return SdkClient.getInstance();
    }

    public static SdkClient getCurrent() {
        return SdkClient.getInstance();
    }

    public static SdkClient getSdk() {
        return getSdkClient();
    }

    public static SdkClient getClient() {
        return getSdkClient();
    }

    public static SdkClient get() {
        return getSdkClient();
    }

    public static SdkClient getBinderSdk() {
        return getSdkClient();
    }

    // ---- resources ----

    public static String getString(int resId, Object... args) {
        // With no arguments, or a null array, the plain getString is used, so the text is returned
        // as written and a bare percent sign does not go through String.format.
        return args == null || args.length == 0 ? context.getString(resId) : context.getString(resId, args);
    }

    public static String getFormattedString(int resId, Object... args) {
        return getString(resId, args);
    }

    public static String formatString(int resId, Object... args) {
        return getString(resId, args);
    }

    public static String format(int resId, Object... args) {
        return getString(resId, args);
    }

    public static String getText(int resId) {
        // Never formats, even when the resource has placeholders.
        return context.getString(resId);
    }

    /** The string as written in the resources, with its format placeholders left in. */
    public static String getRawString(int resId) {
        return context.getResources().getString(resId);
    }

    public static String getQuantityString(int resId, int quantity, Object... args) {
        // The quantity picks the plural form and the arguments fill it: for example, in English
        // quantity 1 picks the "one" form.
        return context.getResources().getQuantityString(resId, quantity, args);
    }

    public static String getQuantityText(int resId, int quantity, Object... args) {
        return getQuantityString(resId, quantity, args);
    }

    public static String getPlural(int resId, int quantity, Object... args) {
        return getQuantityString(resId, quantity, args);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(context, resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static int getDimensionPixelSize(int resId) {
        // The dimension is converted to whole pixels; a non-zero size is rounded to at least one
        // pixel.
        return context.getResources().getDimensionPixelSize(resId);
    }

    public static int getDimension(int resId) {
        // Returns pixels, not the raw dimension value.
        return getDimensionPixelSize(resId);
    }

    public static int getDimen(int resId) {
        return getDimensionPixelSize(resId);
    }

    /** A placeholder dimension (e.g. the corner radius of a placeholder image), in pixels. */
    public static int getPlaceholderDrawable(int resId) {
        return getDimensionPixelSize(resId);
    }

    // ---- folders ----

    public static String getCacheDirPath() {
        return context.getCacheDir().getAbsolutePath();
    }

    public static String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    public static File getTempDir() {
        File dir = new File(context.getCacheDir(), "temp");
        // Created when missing; the result of mkdirs is not checked, so the folder is returned
        // either way.
        dir.mkdirs();
        return dir;
    }

    public static String getTempDirPath() {
        return getTempDir().getAbsolutePath();
    }

    public static File getPictureDir() {
        // Kept under the files folder, which the system does not clear when it trims cache space.
        File dir = new File(context.getFilesDir(), "pictures");
        dir.mkdirs();
        return dir;
    }

    public static String getDataDir() {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getLogDir() {
        File dir = new File(context.getFilesDir(), "logs");
        // Log folder under the files folder, created when missing.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Shown when a session ends (e.g. the server no longer accepts its token). */
    public interface SessionHandler {
        void onSessionError(String reason);
    }

    /** Opens the details of a meet. */
    public interface MeetLauncher {
        void launch(Context context, Bundle arguments);
    }

    /** Handles the actions the app is asked to take. */
    public interface ActionHandler {
    }

    /** Whether the signed-in session has timed out. */
    public static final class SessionConfig {
        /**
         * The single instance handed out by getSessionConfig.
         */
        static final SessionConfig INSTANCE = new SessionConfig();

        public boolean isExpired() {
            // Asked of MepClientInternal on each call; nothing is kept here.
            return MepClientInternal.isSessionTimedOut();
        }
    }

    /**
     * What the device is busy with (audio playing, video capturing, a recording playing): a call
     * screen does not open over it. Observers are told of every change.
     */
    public static final class Settings extends BaseObservable {
        private boolean audioPlaying;
        private boolean videoCapturing;
        private boolean playbackActive;

        public boolean isBusy() {
            // The device counts as busy when any one of the three flags is set.
            return audioPlaying || videoCapturing || playbackActive;
        }

        public void setAudioPlaying(boolean playing) {
            audioPlaying = playing;
            // notifyChange tells observers that every property changed; the same happens in the
            // other two setters.
            notifyChange();
        }

        public void setVideoCapturing(boolean capturing) {
            videoCapturing = capturing;
            notifyChange();
        }

        public void setPlaybackActive(boolean active) {
            playbackActive = active;
            notifyChange();
        }

        public Config getAppInfo() {
            return CONFIG;
        }
    }

    /** The app's build and server settings, read from the resources. */
    public static final class Config {

        public String getAppName() {
            return AppContext.getAppName();
        }

        /** The product name: the app's own name. */
        public String getName() {
            return getAppName();
        }

        public Config getSdkInfo() {
            // This and the getters after it return this same Config under other names.
            return this;
        }

        public Config getBuildInfo() {
            return this;
        }

        public Config getProduct() {
            return this;
        }

        public Config getServer() {
            return this;
        }

        public Config getServerInfo() {
            return this;
        }

        public boolean isCallDisabled() {
            // Read from a boolean resource, so it is fixed per build.
            return context.getResources().getBoolean(R.bool.disable_call);
        }

        /** The preference key of the "record meetings" switch. */
        public String getRecordingPrefKey() {
            // A fixed key; the stored switch value itself is not read here.
            return "meet_auto_recording";
        }

        public Application getDataSource() {
            return INSTANCE.application;
        }

        /** The server's base address: the "server.base.url" setting, else the app's server_base_url. */
        public String getServerUrl() {
            // The system property wins when it is set; otherwise the server_base_url resource is
            // used.
            return System.getProperty("server.base.url", context.getString(R.string.server_base_url));
        }

        public String getBaseUrl() {
            return getServerUrl();
        }

        public String getWebUrl() {
            return getServerUrl();
        }

        public URL getAboutUrl() {
            return url("/about");
        }

        URL url(String path) {
            try {
                // The path is appended as it is: a base address ending in a slash gives a double
                // slash before "about".
                return new URL(getServerUrl() + path);
            } catch (MalformedURLException e) {
                // Returns null for a malformed address, and getAboutUrl and getTermsUrl pass that
                // null on.
                return null;
            }
        }
    }
}
