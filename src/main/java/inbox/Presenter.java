package inbox;

import app.model2.BinderInfo;

/**
 * What the inbox screens ask of InboxEntryPresenter. MyProfilePresenter drives it under the
 * names attachView and onViewDestroy, which reach attach and pause.
 */
public interface Presenter {

    void attach(InboxView view);

    void detach();

    void pause();

    void loadRelationConversation(BinderInfo conversation);

    /** Told the number of entries (MyProfilePresenter's updates count). */
    void setCountView(CountView countView);

    default void attachView(InboxView view) {
        attach(view);
    }

    default void onViewDestroy() {
        pause();
    }
}
