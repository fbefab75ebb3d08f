package app.binder.presenter;

import app.model2.UserBinder;
import app.mvp.Presenter;

/** The presenter of a binder's screen (BinderFragment): bound to one UserBinder, shown in a MemberListView. */
public interface BinderPresenter extends Presenter<MemberListView, UserBinder> {
    void bindBinder(UserBinder binder);

    @Override
    void cleanup();
}
