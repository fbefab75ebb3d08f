/*
 * Lets the card presenter deliver a loaded binder or report failure.
 */
package app.workflow;

import app.mvp.BaseView;

import app.model2.Binder2;

public interface StartConversationCardView extends BaseView {
    void onBinderReady(Binder2 binder2);

    void showAlert();
}
