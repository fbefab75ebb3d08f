/*
 * Presenter contract for the share screen; init takes the location and number strings.
 */
package app.location;

import app.mvp.Presenter;

public interface LocationSharePresenter extends Presenter<LocationShareView, String[]> {
    void sendLocation(String number);
}
