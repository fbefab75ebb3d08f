/*
 * Callback contract reporting a loaded user binder, or an error code with its message.
 */
package app.workflow;

import app.model2.UserBinder;
import app.mvp.BaseView;

public interface MemberListListener extends BaseView {
    void onBinderLoaded(final UserBinder binder);

    void onError(int errCode, String errMsg);
}
