package app.actionitems;

import app.model2.BinderInfo;
import app.model2.UserBinder;

import app.mvp.Presenter;

/**
 * Presenter contract for the dashboard view: opening chats, chat events, and load, refresh and
 * visibility states.
 */
public interface DashboardPresenter extends Presenter<com.belrazo.mepsdk.dashboard.DashboardView, Void> {
    void onOpenChat(UserBinder chat);

    void onChatEvent(UserBinder chat, BinderInfo status);

    void onError();

    default void onEmpty() {
    }

    default void onLoad() {
    }

    void onRefreshed();

    void onShow();

    void onHide();

    void showProgress();

    void startTimer();

    void stopTimer();
}
