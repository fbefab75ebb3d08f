package chatcreation;

import app.mvp.BaseView;
import app.model2.UserBinder;

/**
 * What the chat creation presenter asks of its screen: open the new chat, or show why it failed.
 */
public interface ChatCreationView extends BaseView {

    void onBinderCreated(UserBinder binder);

    void onError(int errorCode, String errorMsg);
}
