/*
 * View contract for the custom message screen: report a failed save, or close.
 */
package app.ooo;

import app.mvp.BaseView;

public interface CustomPresenceMessageView extends BaseView {

    void showSaveError();

    void close();
}
