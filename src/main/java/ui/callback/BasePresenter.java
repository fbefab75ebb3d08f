package ui.callback;

import java.util.List;

import api.ChatItem;
import app.event.BusEvent;
import app.chat.ChatController;
import app.model2.BinderInfo;
import app.model2.UserBinder;
import app.upload.ContentUploader;
import callback.Emitter;

/**
 * Base of the presenters of one binder's screens (BinderPresenterImpl): the view as mView, the
 * bound binder as mUserBinder, its info, the chat's controller, where member changes go as chat
 * events (the chat handler), and the uploader that tags uploads with a location.
 */
public abstract class BasePresenter<V, T> extends app.mvp.BasePresenter<V, T> {
    protected V mView;
    protected UserBinder mUserBinder;
    protected BinderInfo mBinderInfo;
    protected ChatController mChatController;
    /** 0 while bound and running; subclasses keep their own meanings above 0. */
    protected int mState;
    protected Emitter<List<ChatItem>> chatHandler;
    protected ContentUploader geotagListener;

    /** Keeps the binder (when it is a UserBinder); subclasses load it. */
    public void bindBinder(T binder) {
        if (binder instanceof UserBinder) {
            mUserBinder = (UserBinder) binder;
        }
    }

    public void setView(V view) {
        mView = view;
        this.view = view;
    }

    @Override
    public void attachView(V view) {
        setView(view);
    }

    @Override
    public void detachView() {
        setView(null);
    }

    public void setChatHandler(Emitter<List<ChatItem>> handler) {
        chatHandler = handler;
    }

    public void setGeotagListener(ContentUploader uploader) {
        geotagListener = uploader;
    }

    @Override
    public void cleanup() {
        mView = null;
        view = null;
        chatHandler = null;
        geotagListener = null;
    }

    // The binder screen's events (app bus events about the open binder); a subclass handles the
    // ones it needs.

    public void onBinderInfoChanged(BusEvent event) {
    }

    public void onEditableChanged(BusEvent event) {
    }

    public void onNotice(BusEvent event) {
    }

    public void onTitleChanged(BusEvent event) {
    }

    public void onBinderNameChanged(BusEvent event) {
    }

    public void onMemberSelected(BusEvent event) {
    }

    public void onCallEvent(BusEvent event) {
    }

    public void onCallEnded(BusEvent event) {
    }

    public void onBadgeReset(BusEvent event) {
    }
}
