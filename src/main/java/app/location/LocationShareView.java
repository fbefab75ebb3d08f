/*
 * Display callbacks the share presenter drives, plus dialPhone to start dialing.
 */
package app.location;

import app.mvp.BaseView;

public interface LocationShareView extends BaseView {
    void showCount(String count);
    void showAddress(String address);
    void showMeetingId(String id);
    void showLocation(String location, String number);
    void dialPhone(String number);
}
