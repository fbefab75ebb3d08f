/*
 * Binder listener used while a cross-binder copy waits for its source binder. Only
 * onUpToDateChanged does work: it runs the copy action prepared by CopyBinderFilesCallback,
 * whatever the flag value. Every other callback is handed to BinderCallbackLogger with this
 * adapter.
 */
package app.actionobject;

import java.util.List;

import app.model2.BoardUser;

import app.interactor.BinderCallbackLogger;
import app.interactor.BinderRepository;

class WorkflowListenerAdapter implements BinderRepository.BinderEventListener {

    final Runnable action;
    final CopyBinderFilesCallback callback;

    WorkflowListenerAdapter(CopyBinderFilesCallback copyBinderFilesCallback, Runnable runnable) {
        super();
        callback = copyBinderFilesCallback;
        action = runnable;
    }

    @Override
    public void onMembersAdded(List list) {
        BinderCallbackLogger.onMembersAdded(this, list);
    }

    @Override
    public void onRoutingUpdated() {
        BinderCallbackLogger.onRoutingUpdated(this);
    }

    @Override
    public void onMembersRemoved(List list) {
        BinderCallbackLogger.onMembersRemoved(this, list);
    }

    @Override
    public void onUpdateFailed(int errorCode, String errorMessage) {
        BinderCallbackLogger.onUpdateFailed(this, errorCode, errorMessage);
    }

    @Override
    public void onErrorReceived(int errorCode, String errorMsg) {
        BinderCallbackLogger.onErrorReceived(this, errorCode, errorMsg);
    }

    /**
     * The flag is not checked, so any up-to-date change notice starts the copy.
     */
    @Override
    public void onUpToDateChanged(boolean upToDate) {
        action.run();
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogger.onThumbnailUpdated(this);
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember member) {
        BinderCallbackLogger.onMemberChanged(this, member);
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        BinderCallbackLogger.onFailed(this, errorCode, errorMessage);
    }

    @Override
    public void onRsvpUpdated() {
        BinderCallbackLogger.onRsvpUpdated(this);
    }

    @Override
    public void onMembersUpdated(List list) {
        BinderCallbackLogger.onMembersUpdated(this, list);
    }

    @Override
    public void onCleared() {
        BinderCallbackLogger.onCleared(this);
    }

    @Override
    public void onStatusChanged(int status) {
        BinderCallbackLogger.onStatusChanged(this, status);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogger.onSessionsUpdated(this);
    }

    @Override
    public void onTyping(BoardUser user, long ts) {
        BinderCallbackLogger.onTyping(this, user, ts);
    }

    @Override
    public void onUpToDate() {
        BinderCallbackLogger.onUpToDate(this);
    }

    @Override
    public void onDeleted() {
        BinderCallbackLogger.onDeleted(this);
    }
}
