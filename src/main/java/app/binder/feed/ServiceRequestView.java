/*
 * Screen side of the files page; it receives file lists to replace, append or load.
 */
package app.binder.feed;

import java.util.List;

import app.model2.Document2;
import app.mvp.BaseView;

public interface ServiceRequestView extends BaseView {

    void showRefreshed(List<Document2> items);

    void showAppended(List<Document2> items);

    void showLoaded(List<Document2> items);
}
