package session;

import android.app.Activity;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;
import app.model2.Document2;
import app.model2.Document3;
import app.util2.BinderUtil;
import app.util2.DownloadTracker;
import app.util2.FileOpener;

/**
 * Holds what a screen hands over before opening an item elsewhere: the activity, the object that
 * answers for the item (presenter, callbacks or data provider), the item or resource itself, and
 * the last open request. Screens reset (or clear) it first, fill it, then start/show/open it.
 */
public class SessionCache {
    private static final String TAG = "SessionCache";
    private static final SessionCache INSTANCE = new SessionCache();

    private Activity activity;
    private Object callbacks;
    private Object dataProvider;
    private Object item;
    private Object resource;
    private boolean open;
    private boolean shareable;
    private boolean shareOrIgnore;
    private String targetId;
    private int type;

    public static SessionCache getInstance() {
        return INSTANCE;
    }

    public void reset() {
        activity = null;
        callbacks = null;
        dataProvider = null;
        item = null;
        resource = null;
        open = false;
        shareable = false;
        shareOrIgnore = false;
        targetId = null;
        type = 0;
    }

    public void clear() {
        reset();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setCallbacks(Object callbacks) {
        this.callbacks = callbacks;
    }

    public void setPresenter(Object presenter) {
        setCallbacks(presenter);
    }

    public void setController(Object controller) {
        setCallbacks(controller);
    }

    public Object getCallbacks() {
        return callbacks;
    }

    public void setDataProvider(Object dataProvider) {
        this.dataProvider = dataProvider;
    }

    public Object getDataProvider() {
        return dataProvider;
    }

    public void setItem(Object item) {
        this.item = item;
    }

    public void setPage(Object page) {
        setItem(page);
    }

    /** The object (file or sign file) the held action is about: the held item. */
    public void setTarget(Object target) {
        setItem(target);
    }

    public Object getItem() {
        return item;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    public Object getResource() {
        return resource;
    }

    /** Opens the held item with the default options. */
    public void start() {
        open(true, false, null, 0);
    }

    /**
     * The viewer's download (onDownloadRequested: a sign file, 2, or a file, 3): the held file's
     * original resource is fetched through the client core, then opened as a downloaded file is
     * (FileOpener.open, DownloadTracker).
     */
    public void start(boolean shareable, boolean shareOrIgnore, String targetId, int type) {
        open(shareable, shareOrIgnore, targetId, type);
        Document2 file = item instanceof Document2 ? (Document2) item : null;
        Document3 resource = file != null ? file.getOriginalResource() : null;
        if (resource == null) {
            return;
        }
        Activity host = activity;
        BinderUtil.downloadBinderResource(file.getObjectId(), String.valueOf(resource.getSequence()), new ResultCallback<String>() {
            @Override
            public void onSuccess(String path) {
                FileOpener.open(host, path, file.getName());
                DownloadTracker.track(file);
            }
        });
    }

    public void show(boolean shareable, boolean shareOrIgnore, String targetId, int type) {
        open(shareable, shareOrIgnore, targetId, type);
    }

    public void open(boolean shareable, boolean shareOrIgnore, String targetId, int type) {
        this.shareable = shareable;
        this.shareOrIgnore = shareOrIgnore;
        this.targetId = targetId;
        this.type = type;
        this.open = true;
        Log.i(TAG, "open: item={}, resource={}, target={}, type={}", item, resource, targetId, type);
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isShareable() {
        return shareable;
    }

    public boolean isShareOrIgnore() {
        return shareOrIgnore;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getType() {
        return type;
    }
}
