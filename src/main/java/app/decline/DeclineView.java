/*
 * View contract through which the presenter requests the deletion confirmation dialog.
 */
package app.decline;

import app.mvp.BaseView;

public interface DeclineView extends BaseView {

    void showDeclineConfirm();
}
