/*
 * Screen callbacks that the call presenter uses to close, show a user name, open a meet or
 * contact, and report forward success, joins and meet end.
 */
package app.call2;

import app.mvp.BaseView;

import app.model2.BinderInfo;
import app.model2.UserBinder;

public interface CallView extends BaseView {

    void dismiss();

    void setUserName(String userName);

    void showMeet(UserBinder meet);

    void showContact(BinderInfo contact);

    void onForwardSuccess();

    void onUserJoined();

    void onMeetEnded();
}
